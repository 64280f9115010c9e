/*
 * Runs a state machine driven by repeated run() calls from the view's tick loop. It owns EGL setup
 * and teardown and tells the delegate about creation, pause and resume. Surface callbacks record
 * the size and mark the surface dirty. On the next active run the window surface is rebuilt and
 * eaglCreated is reported. Each active run then asks the delegate to draw, and swaps buffers only
 * when it did. Pausing tears EGL down and flags a restart; a lost context does the same.
 */
package com.zalrivio.android.igame.view;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.zalrivio.android.igame.graphics.GLSupport;
import com.zalrivio.android.igame.image.ImageFinalyzer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import junit.framework.Assert;

public class EGLHandler implements Runnable
{

	public static interface Delegate
	{
		public SurfaceHolder getHolder();

		public void eaglCreated(int eaglWidth, int eaglHeight);
		public boolean timeout();
		public void eaglResumed();
		public void eaglPaused();
	}
	
	private GLSurfaceView.GLWrapper glWrapper;
	private EglHelper eglHelper; 
	private boolean created;
	/**
	 * Set whenever EGL was torn down, so the next active run re-initializes it before creating a
	 * surface.
	 */
	private boolean needStart;
	private boolean paused;
	/**
	 * True when a new window surface must be created and reported through eaglCreated.
	 */
	private boolean eaglDirty;
	/**
	 * These ensure eaglPaused and eaglResumed are each reported once per pause or resume, not on
	 * every run.
	 */
	private boolean tellPaused;
	private boolean tellResumed;
	private int eaglWidth;
	private int eaglHeight;
	
	private Delegate delegate;
	
	/**
	 * Requests no depth buffer and an 8-bit stencil buffer.
	 */
	private static final int configSpec[] = new int[] {
        EGL10.EGL_DEPTH_SIZE, 0,
        EGL10.EGL_STENCIL_SIZE, 8,
        EGL10.EGL_NONE
	};

	public EGLHandler(Delegate delegate)
	{
		this.delegate = delegate;
		
		paused = false;
		eaglDirty = true;
		tellPaused = true;
		tellResumed = true;
	
		// EGL is initialized at construction, so needStart starts false and the first sized run
		// only builds the surface.
		eglHelper = new EglHelper();
		eglHelper.start(configSpec);
		needStart = false;
	}

	/**
	 * Synchronized because setPause calls run() directly as well as from the tick loop.
	 */
	public synchronized void run()
	{
		// While paused, every run repeats the teardown; finish() ignores already-released objects,
		// so this is harmless. The GL handle and image state are cleared so nothing renders
		// without a context.
		if (paused) {
			needStart = true;
			tellResumed = true;
			
			if (tellPaused) {
				tellPaused = false;
				delegate.eaglPaused();
			}
			eglHelper.finish();
			
			GLSupport.setGL(null);
			ImageFinalyzer.clear();
			return;
		}
		
		// No surface size yet, or the surface was destroyed: nothing can be drawn.
		if (eaglWidth == 0 || eaglHeight == 0) return;
		
		if (needStart) {
			eglHelper.start(configSpec);
			needStart = false;
			eaglDirty = true;
		}
		
		if (eaglDirty) {
			GL10 gl = (GL10) eglHelper.createSurface(delegate.getHolder());
			Assert.assertNotNull(gl);
			GLSupport.setGL(gl);
			ImageFinalyzer.clear();
			
			delegate.eaglCreated(eaglWidth, eaglHeight);
			
			eaglDirty = false;
		}
			
		if (tellResumed) {
			tellResumed = false;
			delegate.eaglResumed();
		}
		
		// Swap buffers only when a frame was drawn
		if (delegate.timeout() && !eglHelper.swap()) {
			// Context lost: release EGL so the next pass restarts it and rebuilds the surface.
			eglHelper.finish();
			GLSupport.setGL(null);
			needStart = true;
		}
		
	}

	public void setPause()
	{
		if (!paused) {
			paused = true;
			tellPaused = true;
			
			// Runs once immediately so the pause callback and EGL teardown happen before setPause
			// returns.
			run();
		}
	}

	public boolean paused()
	{
		// Still counts as paused until a run has reported the resume, which keeps touches from
		// arriving before the delegate knows.
		return paused || tellResumed;
	}

	public void setResume()
	{
		if (paused) {
			paused = false;
			tellResumed = true;
		}
	}

	public void destroy()
	{
		eglHelper.finish();
		
		GLSupport.setGL(null);
		ImageFinalyzer.clear();
	}

	public void surfaceCreated()
	{
		created = true;
		// A size reported earlier means this new surface must be rebuilt on the next run.
		if (eaglWidth > 0 && eaglHeight > 0) {
			eaglDirty = true;
		}
	}

	public void surfaceChanged(int w, int h)
	{
		if (eaglWidth != w || eaglHeight != h) {
			eaglWidth = w;
			eaglHeight = h;
		}
			
		// Dirty is set even when the size is unchanged, since a change callback on a live surface
		// requires a rebuild.
		if (created) eaglDirty = true;
	}
	
	public void surfaceDestroyed()
	{
		created = false;
		// Zero size makes run() skip all work until surfaceChanged reports a new size.
		eaglWidth = eaglHeight = 0; 
	}

	private class EglHelper 
	{
	    EGL10 egl;
	    EGLDisplay eglDisplay;
	    EGLSurface eglSurface;
	    EGLConfig eglConfig;
	    EGLContext eglContext;

	    public EglHelper() {}
	
	    /**
	     * Initialize EGL for a given configuration spec.
	     */
	    public void start(int[] configSpec)
	    {
	        // Get an EGL instance
	        egl = (EGL10) EGLContext.getEGL();
	
	        // Get to the default display.
	        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	        
	        // Initialize EGL on the display
	        int[] version = new int[2];
	        egl.eglInitialize(eglDisplay, version);
	
	        // Just pick the first EGLConfig that matches configSpec
	        EGLConfig[] configs = new EGLConfig[1];
	        int[] num_config = new int[1];
	        egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, num_config);
	        
	        // Takes the first config EGL returns for configSpec.
	        eglConfig = configs[0];
	        
	        // Create a context.
	        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);

	        eglSurface = null;
	    }
	
	    /**
	     * Create the specified EGL surface.
	     */
	    public GL createSurface(SurfaceHolder holder) {
            /*
             * Destroy any previous surface.
             */
	        if (eglSurface != null) {
	            // The old surface is unbound from the context before it is destroyed, then the new
	            // one is made current.
	            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
	                EGL10.EGL_NO_SURFACE,
	                EGL10.EGL_NO_CONTEXT);

	            egl.eglDestroySurface(eglDisplay, eglSurface);
	        }         
	                         
	        /*
	         * Create an EGL surface we can render into.
	         */
	        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);

	        /*
	         * Before we can issue GL commands, we need to make sure
	         * the context is current and bound to a surface.
	         */
	        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
	
	        /*
	         * Create a GL interface for the current EGL display context.
	         */
	        GL gl = eglContext.getGL();
	        if (glWrapper != null) {
	           gl = glWrapper.wrap(gl);
	        }
	        
	        return gl;
	    }
	
	    /**
	     * Display the current render surface.
	     * @return false if the EGL context was lost.
	     */
	    public boolean swap() {
            egl.eglSwapBuffers(eglDisplay, eglSurface);
	
	        // Only EGL_CONTEXT_LOST counts as failure; other errors after the swap still return
	        // true.
	        return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
	    }
	
	    public void finish() {
	        // Releases the surface, then the context, then the display, nulling each so repeated
	        // calls do nothing.
	        if (eglSurface != null) {
	            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
	                    EGL10.EGL_NO_SURFACE,
	                    EGL10.EGL_NO_CONTEXT);
	            egl.eglDestroySurface(eglDisplay, eglSurface);
	            eglSurface = null;
	        }
	        if (eglContext != null) {
	            egl.eglDestroyContext(eglDisplay, eglContext);
	            eglContext = null;
	        }
	        if (eglDisplay != null) {
	            egl.eglTerminate(eglDisplay);
	            eglDisplay = null;
	        }
	    }
	}

}
