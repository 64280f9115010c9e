/*
 * Targets the default framebuffer, name 0, sized by the engine's screen dimensions; validate()
 * sets a viewport covering the whole screen.
 */
package com.zalrivio.android.igame.graphics;

import com.zalrivio.android.igame.view.IEngine;

class RenderGraphicsTarget implements GraphicsTarget {
	
	public void validate() {
		GLSupport.glViewport(0, 0, pixelWidth(), pixelHeight());
		GLSupport.glBindFramebufferOES(GLSupport.GL_FRAMEBUFFER_OES, 0);
	}
	
	public void dispose() {
		// the default framebuffer is owned by the system
	}
	
	public int pixelWidth() {
		return IEngine.screenWidth;
	}
	
	public int pixelHeight() {
		return IEngine.screenHeight;
	}
}
