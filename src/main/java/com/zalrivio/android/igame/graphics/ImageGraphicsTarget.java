/*
 * Directs rendering into an image's texture through a framebuffer object created in the
 * constructor; validate() rebinds it with a viewport matching the image's content frame.
 */
package com.zalrivio.android.igame.graphics;

import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Rect;

class ImageGraphicsTarget implements GraphicsTarget {
	private int framebuffer;
	private Image image;
	
	public ImageGraphicsTarget(Image i) {
		image = i;
		
		Graphics.invalidate();
		
		// Attaching the texture as colour attachment 0 leaves this framebuffer bound after
		// construction.
		framebuffer = GLSupport.glGenFramebuffersOES1();
		GLSupport.glBindFramebufferOES(GLSupport.GL_FRAMEBUFFER_OES, framebuffer);
		GLSupport.glFramebufferTexture2DOES(GLSupport.GL_FRAMEBUFFER_OES, GLSupport.GL_COLOR_ATTACHMENT0_OES,
					GLSupport.GL_TEXTURE_2D, image.texture(), 0);
	}
		
	/**
	 * Deletes only the framebuffer; the image and its texture stay with their owner.
	 */
	public void dispose() {
		GLSupport.glDeleteFramebuffersOES1(framebuffer);
	}
	
	public void validate() {
		Rect frame = image.contentFrame();
		
		GLSupport.glViewport((int)frame.x, (int)frame.y, (int)frame.width, (int)frame.height);
		GLSupport.glBindFramebufferOES(GLSupport.GL_FRAMEBUFFER_OES, framebuffer);
	}
	
	public int pixelWidth() {
		Rect frame = image.contentFrame();

		return (int)frame.width;
	}
	
	public int pixelHeight() {
		Rect frame = image.contentFrame();
		
		return (int)frame.height;
	}
}
