/*
 * Draws 2D shapes, textured images and text for OpenGL ES by turning each call into vertices and
 * indices on a GraphicsQueue. Each batch is tagged with the current transform, blend mode,
 * thickness and smoothing, and the batches wait until commit() passes them to queue.commit(). One
 * static current instance owns the GL state: validate() commits the previous owner's queue, then
 * rebinds this target and rebuilds projection, client arrays and stencil setup, and draw calls run
 * it before queueing. A linked stack of State levels, driven by push(), pop() and reset(), carries
 * transform, color, font, blend mode and a nested stencil clip depth. Text uses a shared glyph
 * atlas, format strings add quoted \a, \c and \f escapes, and drawAnimation() replays byte records
 * onto the same calls.
 */
package com.zalrivio.android.igame.graphics;

import static javax.microedition.khronos.opengles.GL10.*;

import android.opengl.Matrix;
import android.text.TextPaint;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.RootImage;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.ColorPoint;
import com.zalrivio.android.igame.types.Font;
import com.zalrivio.android.igame.types.ImageColorPoint;
import com.zalrivio.android.igame.types.ImagePoint;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;

import java.util.Vector;

import junit.framework.Assert;

public class Graphics {
	/**
	 * One level of the push/pop stack: prev points to the enclosing level, and next caches a child
	 * that later pushes reinitialize instead of allocating a new one.
	 */
	private class State {
		/**
		 * 4x4 matrix in android.opengl.Matrix layout, handed to the queue with every batch begun
		 * while this level is current.
		 */
		public float[] transform = new float[16];
		public Color color = new Color();
		public float thickness;
		public Font font;
		/**
		 * stencilMode is this level's clipping phase: STENCIL_NONE draws normally,
		 * STENCIL_INCLUSIVE adds drawn shapes to the clip and STENCIL_EXCLUSIVE cuts them out.
		 * stencilDepth counts the nested clip levels written into the stencil buffer.
		 */
		public int stencilMode;
		public int stencilDepth;
		public int blendMode;
		public boolean smoothing;
		
		/**
		 * Records that this level has already raised stencilDepth. clearStencil then only undoes a
		 * level that really added one, and a second switch to STENCIL_INCLUSIVE does not add
		 * another.
		 */
		public boolean stencilUsed;
		public State next;
		public State prev;
		
		public State() {
		}
				
		/**
		 * Resets to a root level: identity transform, white, thickness 1, alpha blending,
		 * smoothing on and DEFAULT_FONT. The stencil fields are left as they were.
		 */
		public void init() {
			Matrix.setIdentityM(transform, 0);
			color.init(Color.White);
			thickness = 1;
			blendMode = BLEND_ALPHA;
			smoothing = true;
			font = DEFAULT_FONT;
		}
		
		/**
		 * Copies the parent's drawing settings and stencilDepth but starts in STENCIL_NONE.
		 * stencilUsed is not copied, so the child must raise the depth itself before it owns a
		 * clip level. The next link is kept for reuse.
		 */
		public void init(State state) {
			System.arraycopy(state.transform, 0, transform, 0, 16);
			color.init(state.color);
			thickness = state.thickness;
			font = state.font;
			stencilMode = STENCIL_NONE;
			stencilDepth = state.stencilDepth;
			blendMode = state.blendMode;
			smoothing = state.smoothing;	
			prev = state;
		}
	};
	
	private GraphicsTarget graphicsTarget;
	private State state;	
	/**
	 * Collects the vertices and indices of every draw call until commit() hands them on.
	 */
	private GraphicsQueue queue;
	
	/**
	 * Logical projection size set by projection(). A value of 0 means the target's pixel size is
	 * used, and the ratio of logical size to pixels gives horizontalScale() and verticalScale().
	 */
	private float width;
	private float height;
	private boolean perspective;
	
	//Graphics 2D primitive type
	public static final int POINT_LINE			= 0;
	public static final int POINT_STRIP		= 1;
	public static final int POINT_FAN			= 2;
	public static final int POINT_FAN_LOOP		= 3;
	
	/**
	 * Outline rectangles move each corner this far inward, so the line vertices sit just inside
	 * the rectangle's edges rather than exactly on them.
	 */
	private static final float RECT_LINE_FACTOR = 0.0001f;
	
	//Stencil mode
	public static final int STENCIL_NONE		= 0;
	public static final int STENCIL_INCLUSIVE	= 1;
	public static final int STENCIL_EXCLUSIVE	= 2;
	
	//Blend mode
	public static final int BLEND_ALPHA			= 0;
	public static final int BLEND_ADD			= 1;
	public static final int BLEND_SUBTRACT		= 2;
	public static final int BLEND_MULTIPLY		= 3;
	public static final int BLEND_SCREEN		= 4;
	public static final int BLEND_NONE			= 5;
	
	//Align
	public static final int ALIGN_LEFT			= 0;
	/**
	 * Alignment flags combine by OR. LEFT and TOP are 0, so they are the default, and the low four
	 * bits (mask 0xf) hold every non-default flag; for instance ALIGN_RIGHT_BOTTOM is 0x02 | 0x08
	 * = 0x0A.
	 */
	public static final int ALIGN_TOP			= 0;
	public static final int ALIGN_CENTER		= 0x01;	
	public static final int ALIGN_RIGHT			= 0x02;
	public static final int ALIGN_MIDDLE		= 0x04;	
	public static final int ALIGN_BOTTOM		= 0x08;
	public static final int ALIGN_CENTER_MIDDLE	= ALIGN_CENTER | ALIGN_MIDDLE;
	public static final int ALIGN_RIGHT_MIDDLE	= ALIGN_RIGHT | ALIGN_MIDDLE;
	public static final int ALIGN_CENTER_BOTTOM	= ALIGN_CENTER | ALIGN_BOTTOM;
	public static final int ALIGN_RIGHT_BOTTOM	= ALIGN_RIGHT | ALIGN_BOTTOM;
	
	/**
	 * The Graphics whose target and GL state are currently bound. Only it may queue draws without
	 * rebinding, and validate() and invalidate() hand ownership over after flushing its queue.
	 */
	private static Graphics currentGraphics = null;
	
	/**
	 * Shared font that State.init() assigns, so every fresh stack root uses this same Font object.
	 */
	public static final Font DEFAULT_FONT = new Font();
	
	public Graphics(Image image) {
		this(new ImageGraphicsTarget(image));
	}
	public Graphics() {
		this(new RenderGraphicsTarget());
	}
	
	/**
	 * Any bound Graphics is flushed and released first, so construction never leaves another
	 * instance's pending draws in the queue. The new instance stays unbound until its first
	 * validate().
	 */
	private Graphics(GraphicsTarget graphicsTarget) {
		Graphics.invalidate();
		this.state = new State();
		state.init();
		this.queue = new GraphicsQueue();
		this.graphicsTarget = graphicsTarget;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.graphicsTarget.dispose();
	}
	
	public void dispose() {
		this.graphicsTarget.dispose();
	}
	
	/**
	 * Scratch color reused by gradient draws. Each use reinitializes it with init(...) and blends
	 * it with the state color before it goes to the queue.
	 */
	private Color adjustColor = new Color();
	
	/**
	 * Flushes and unbinds whichever Graphics is current. The next draw from any instance then runs
	 * a full validate() and reapplies its GL setup.
	 */
	public static void invalidate() {
		if (Graphics.currentGraphics != null) {
			Graphics.currentGraphics.commit();
			Graphics.currentGraphics = null;
		}
	}
	
	/**
	 * Binds this instance before drawing and returns at once if it is already current. Otherwise
	 * the previous owner's queue is committed first, because those vertices belong to its own
	 * target and projection. Then the target, client arrays, projection, modelview and stencil
	 * state are set anew.
	 */
	private void validate() {
		if (this == Graphics.currentGraphics) {
			return;
		}
		if (Graphics.currentGraphics != null) {
			Graphics.currentGraphics.commit();
		}

		Graphics.currentGraphics = this;
		
		// Local copies replace a zero logical size with the target's pixel size without
		// overwriting the fields, so a later change in pixel size is still picked up.
		float width = this.width;
		float height = this.height;
		
		this.graphicsTarget.validate();
		
		if (width == 0) {
			width = this.graphicsTarget.pixelWidth();
		}
		if (height == 0) {
			height = this.graphicsTarget.pixelHeight();
		}
		
		GLSupport.glEnableClientState(GL_VERTEX_ARRAY);
		GLSupport.glEnableClientState(GL_COLOR_ARRAY);
		GLSupport.glEnable(GL_TEXTURE_2D);
		GLSupport.glHint(GL_PERSPECTIVE_CORRECTION_HINT, GL_NICEST);
		
		// Orthographic projection spans 0..width by 0..height with a deep z range. Perspective
		// uses a 60 degree field of view at the logical aspect ratio; for example, 800 by 480
		// gives 1.667.
		GLSupport.glMatrixMode(GL_PROJECTION);
		GLSupport.glLoadIdentity();
		if (perspective) {
			GLSupport.gluPerspective(GLSupport.gl(), 60, width / height, 1, 10000);
		}
		else {
			GLSupport.glOrthof(0, width, 0, height, -10000, 10000);
		}
		GLSupport.glMatrixMode(GL_MODELVIEW);
		GLSupport.glLoadIdentity();
		GLSupport.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
		
		// Stencil state is reapplied from the current level, because another instance may have
		// changed it while this one was unbound. Each case mirrors the matching branch of
		// setStencilMode().
		switch (state.stencilMode) {
		case STENCIL_NONE:
			// During normal drawing, a non-zero depth lets a fragment pass only where the stored
			// stencil value is at least stencilDepth (GL_LEQUAL tests ref <= stored), that is,
			// inside every nested clip.
			if (state.stencilDepth != 0) {
				GLSupport.glEnable(GL_STENCIL_TEST);
				GLSupport.glStencilFunc(GL_LEQUAL, state.stencilDepth, 0xff);
				GLSupport.glStencilOp(GL_KEEP, GL_KEEP, GL_KEEP);
			}
			else {
				GLSupport.glDisable(GL_STENCIL_TEST);
			}
			GLSupport.glDisable(GL_ALPHA_TEST);
			GLSupport.glColorMask(true, true, true, true);
			break;
		// Clip building: color writes are off, and fragments with alpha above 0 raise the stencil
		// from depth-1 to depth. Only areas already inside the previous clip join the new one.
		case STENCIL_INCLUSIVE:
			GLSupport.glEnable(GL_STENCIL_TEST);
			GLSupport.glStencilFunc(GL_EQUAL, state.stencilDepth - 1, 0xff);
			GLSupport.glStencilOp(GL_KEEP, GL_KEEP, GL_INCR);
			GLSupport.glEnable(GL_ALPHA_TEST);
			GLSupport.glAlphaFunc(GL_GREATER, 0);
			GLSupport.glColorMask(false, false, false, false);
			break;
		// Cutting lowers the stencil from stencilDepth to depth-1 where shapes are drawn, which
		// removes those areas from the current clip.
		case STENCIL_EXCLUSIVE:
			GLSupport.glEnable(GL_STENCIL_TEST);
			GLSupport.glStencilFunc(GL_EQUAL, state.stencilDepth, 0xff);
			GLSupport.glStencilOp(GL_KEEP, GL_KEEP, GL_DECR);
			GLSupport.glColorMask(false, false, false, false);
			break;
		}
		
		if (perspective) {
			// camera distance matching the 60 degree field of view
			GLSupport.gluLookAt(GLSupport.gl(), width / 2, height / 2, height / 1.1547005f, width / 2, height / 2, 0, 0, 1, 0);
		}
	}
	
	/**
	 * Flushes queued geometry, validating first so it lands on this instance's target. With
	 * nothing queued it returns without touching GL or changing the current owner.
	 */
	public void commit() {
		if (queue.remaining()) {
			validate();
			queue.commit();
		}
	}
	public int commitCount() {
		return queue.commitCount();
	}

	/**
	 * Queued draws are committed under the old projection before the size changes. If this
	 * instance is bound, projection and modelview are rebuilt at once; otherwise the next
	 * validate() applies the new size. A size of 0 falls back to pixels.
	 */
	public void projection(float width, float height, boolean enablePerspective) {
		commit();
		
		this.width = width;
		this.height = height;
		this.perspective = enablePerspective;
		
		if (Graphics.currentGraphics == this) {
			float projWidth = this.width();
			float projHeight = this.height();
			
			GLSupport.glMatrixMode(GL_PROJECTION);
			GLSupport.glLoadIdentity();
			if (perspective) {
				GLSupport.gluPerspective(GLSupport.gl(), 60, projWidth / projHeight, 1, 10000);
			}
			else {
				GLSupport.glOrthof(0, projWidth, 0, projHeight, -10000, 10000);
			}
			GLSupport.glMatrixMode(GL_MODELVIEW);
			GLSupport.glLoadIdentity();
			// Example: with a logical height of 480 the eye sits 480 / 1.1547005, about 415.7
			// units, above the view centre, so the whole height is in view at z = 0.
			if (perspective) {
				GLSupport.gluLookAt(GLSupport.gl(), projWidth / 2, projHeight / 2, projHeight / 1.1547005f, projWidth / 2, projHeight / 2, 0, 0, 1, 0);
			}
		}
	}

	/**
	 * Undoes any clip made at this level, then resets this level's settings to its parent's, or to
	 * defaults at the root, without changing stack depth. Reapplying the parent's stencil mode
	 * keeps a level nested inside clip building still building.
	 */
	public void reset() {
		clearStencil();
		
		State prev = state.prev;
		if (prev != null) {
			state.init(prev);
			setStencilMode(prev.stencilMode);
		}
		else {
			state.init();
		}
	}
	
	/**
	 * The cached child is reused if present, initialized from the current level and made current.
	 * Reapplying the parent's stencil mode means a push during STENCIL_INCLUSIVE starts a new clip
	 * level, because the child raises stencilDepth. A push during STENCIL_EXCLUSIVE leaves the
	 * child drawing normally, since it has not raised the depth.
	 */
	public void push() {
		if (state.next == null) {
			state.next = new State();
		}
		state.next.init(state);
		state = state.next;	
		setStencilMode(state.prev.stencilMode);
	}
	
	/**
	 * Undoes this level's clip, if any, and returns to the parent. The child object stays linked
	 * as the parent's next for reuse. At the root, pop only resets to defaults.
	 */
	public void pop() {
		clearStencil();
		
		State prev = state.prev;
		if (prev != null) {
			state = prev;
		}
		else {
			state.init();
		}
	}
	
	public int pixelWidth() {
		return graphicsTarget.pixelWidth();
	}
	
	public int pixelHeight() {
		return graphicsTarget.pixelHeight();
	}
	
	/**
	 * Logical size: the projection value when one is set, otherwise the target's pixel size.
	 */
	public float width() {
		return this.width != 0 ? this.width : pixelWidth();
	}
	
	public float height() {
		return this.height != 0 ? this.height : pixelHeight();
	}
	
	/**
	 * Logical units per pixel. With width 480 on a 960-pixel target this is 0.5; with no logical
	 * width set it is 1. Text drawing and grab() use it to convert between logical units and
	 * pixels.
	 */
	public float horizontalScale() {
		return this.width > 0 ? this.width / pixelWidth() : 1;
	}
	
	public float verticalScale() {
		return this.height > 0 ? this.height / pixelHeight() : 1;
	}
	
	/**
	 * Binds this instance, then wipes color and stencil in one glClear with 0 as the stencil clear
	 * value before calling queue.clear().
	 */
	public void clear(Color color) {
		validate();
		
		GLSupport.glClearStencil(0);
		GLSupport.glClearColor(color.r, color.g, color.b, color.a);
		GLSupport.glClear(GL_COLOR_BUFFER_BIT | GL_STENCIL_BUFFER_BIT);
		
		queue.clear();
	}

	/**
	 * The color is combined with the parent level's color through colorBlend, so a color set
	 * inside push() is layered on the enclosing one. At the root it is used as given.
	 */
	public void setColor(Color color) {
		state.color.init(color);
		if (state.prev != null) {
			state.color.colorBlend(state.prev.color);
		}			
	}
	public Color color() {
		return Color.color(state.color);
	}
	
	/**
	 * Blend mode, thickness and smoothing are read from the state at each queue.begin(), so a
	 * change affects only later draws.
	 */
	public void setBlendMode(int type) {
		state.blendMode = type;
	}
	
	public int blendMode() {
		return state.blendMode;
	}
	
	public void setThickness(float thickness) {
		state.thickness = thickness;
	}
	public float thickness() {
		return state.thickness;
	}
	
	public void setSmoothing(boolean enable) {
		state.smoothing = enable;
	}
	public boolean smoothing() {
		return state.smoothing;
	}
	
	public int stencilMode() {
		return state.stencilMode;
	}
	
	/**
	 * Switches the clipping phase, committing first so queued draws keep the old stencil setup.
	 * STENCIL_EXCLUSIVE takes effect only after this level has raised the depth; otherwise the
	 * mode is left unchanged.
	 */
	public void setStencilMode(int type) {
		if (state.stencilMode != type) {
			commit();
			
			GLSupport.glEnable(GL_STENCIL_TEST);
			switch (type) {
			case STENCIL_NONE:
				// Back to normal drawing: color writes are on, and fragments pass only where the
				// stored stencil value is at least stencilDepth. At depth 0 every pixel passes.
				GLSupport.glStencilFunc(GL_LEQUAL, state.stencilDepth, 0xff);
				GLSupport.glStencilOp(GL_KEEP, GL_KEEP, GL_KEEP);
				GLSupport.glColorMask(true, true, true, true);
				GLSupport.glDisable(GL_ALPHA_TEST);
				state.stencilMode = type;
				break;
			// The depth rises once per level, and the assertion keeps it within the 8-bit mask.
			// Example: at depth 1 with stencilUsed false, the depth becomes 2, and shapes drawn
			// now raise the stencil from 1 to 2 where their alpha is above 0. Later normal drawing
			// passes only where the stencil reaches 2.
			case STENCIL_INCLUSIVE:
				if (!state.stencilUsed) {
					Assert.assertTrue(state.stencilDepth <= 0xfe);
					state.stencilDepth++;
					state.stencilUsed = true;
				}
				GLSupport.glStencilFunc(GL_EQUAL, state.stencilDepth - 1, 0xff);
				GLSupport.glStencilOp(GL_KEEP, GL_KEEP, GL_INCR);
				GLSupport.glColorMask(false, false, false, false);
				GLSupport.glEnable(GL_ALPHA_TEST);
				GLSupport.glAlphaFunc(GL_GREATER, 0);
				state.stencilMode = type;
				break;
			// Cutting lowers the stencil from stencilDepth to depth-1 under drawn shapes, so those
			// areas fall outside the clip when normal drawing resumes.
			case STENCIL_EXCLUSIVE:
				if (state.stencilUsed) {
					GLSupport.glStencilFunc(GL_EQUAL, state.stencilDepth, 0xff);
					GLSupport.glStencilOp(GL_KEEP, GL_KEEP, GL_DECR);
					GLSupport.glColorMask(false, false, false, false);
					GLSupport.glEnable(GL_ALPHA_TEST);
					GLSupport.glAlphaFunc(GL_GREATER, 0);
					state.stencilMode = type;
				}
				break;
			}
		}
	}
	
	/**
	 * Removes this level's clip. Above depth 1, a view-sized quad decrements every pixel at
	 * stencilDepth, returning the stencil to the parent's layout, and the test drops to GL_LEQUAL
	 * at the lower depth. At depth 1 or below, the stencil buffer is cleared and testing turned
	 * off. Either way the level ends in STENCIL_NONE with stencilUsed false.
	 */
	public void clearStencil() {
		if (state.stencilUsed) {
			commit();
			
			GLSupport.glDisable(GL_ALPHA_TEST);
			if (state.stencilDepth > 1) {
				GLSupport.glStencilFunc(GL_EQUAL, state.stencilDepth, 0xff);
				GLSupport.glStencilOp(GL_KEEP, GL_KEEP, GL_DECR);
				GLSupport.glColorMask(false, false, false, false);
				float width = this.width();
				float height = this.height();
				// The quad covers 0..width by 0..height in logical units as a triangle strip of
				// four corners.
				float[] vertices = {0, 0, width, 0, 0, height, width, height};
				GLSupport.glVertexPointer(2, 0, vertices, 0);
				GLSupport.glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
				state.stencilDepth--;
				GLSupport.glStencilFunc(GL_LEQUAL, state.stencilDepth, 0xff);
				GLSupport.glStencilOp(GL_KEEP, GL_KEEP, GL_KEEP);
			}
			else {
				GLSupport.glClear(GL_STENCIL_BUFFER_BIT);
				state.stencilDepth = 0;
				
				GLSupport.glDisable(GL_STENCIL_TEST);
			}
			GLSupport.glColorMask(true, true, true, true);	
			
			state.stencilUsed = false;
			state.stencilMode = STENCIL_NONE;
		}
	}
	
	/**
	 * Returns the current level's live matrix, not a copy, so changes to it apply to later draws.
	 */
	public float[] transform() {
		return state.transform;
	}
	
	/**
	 * Each call post-multiplies the current level's matrix through android.opengl.Matrix, so later
	 * calls act in the already transformed space. Rotation angles are in degrees.
	 */
	public void translate(float x, float y, float z) {		
		Matrix.translateM(state.transform, 0, x, y, z);
	}
	
	public void rotate(float angle, float x, float y, float z) {		
		Matrix.rotateM(state.transform, 0, angle, x, y, z);
	}
	
	public void scale(float x, float y, float z) {		
		Matrix.scaleM(state.transform, 0, x, y, z);
	}

	public void translate(float x, float y) {
		translate(x, y, 0);
	}
	
	public void rotate(float angle) {		
		rotate(angle, 0, 0, 1);
	}
	
	public void scale(float x, float y) {		
		scale(x, y, 1);
	}
	
	/**
	 * Starts a queued batch of pointCount vertices and writes the index pattern for the mode; the
	 * caller then adds pointCount vertices with addUnit. POINT_LINE closes the outline: 4 points
	 * give the 8 indices 0-1, 1-2, 2-3, 3-0. POINT_STRIP makes triangles (i, i+1, i+2), and
	 * POINT_FAN pivots every triangle on vertex 0.
	 */
	private void beginPointMode(Image image, int pointCount, int mode) {
    	switch (mode) {
    	case POINT_LINE:
    		int lineIndexCount = pointCount * 2;
        	queue.begin(image, state.transform, state.blendMode, GL_LINES, state.thickness, state.smoothing, pointCount, lineIndexCount);
        	for (int i = 0; i < pointCount; ++i) {
        		queue.addIndex(i);
        		queue.addIndex((i + 1) % pointCount);
        	}
    		break;
    	case POINT_STRIP:
    		int stripIndexCount = (pointCount - 2) * 3;
    		queue.begin(image, state.transform, state.blendMode, GL_TRIANGLES, state.thickness, state.smoothing, pointCount, stripIndexCount);
    		for (int i = 0; i < pointCount - 2; ++i) {
    			queue.addIndex(i);
    			queue.addIndex(i + 1);
    			queue.addIndex(i + 2);
    		}
    		break;
    	case POINT_FAN:
    		int fanIndexCount = (pointCount - 2) * 3;
    		queue.begin(image, state.transform, state.blendMode, GL_TRIANGLES, state.thickness, state.smoothing, pointCount, fanIndexCount);
    		for (int i = 0; i < pointCount - 2; ++i) {
    			queue.addIndex(0);
    			queue.addIndex(i + 1);
    			queue.addIndex(i + 2);
    		}
    		break;
    	// FAN_LOOP adds one triangle (0, 1, last) after the fan. Five points give 3 fan triangles
    	// plus that one, 12 indices, matching (pointCount - 1) * 3.
    	case POINT_FAN_LOOP:
    		int fanLoopIndexCount = (pointCount - 1) * 3;    		
    		queue.begin(image, state.transform, state.blendMode, GL_TRIANGLES, state.thickness, state.smoothing, pointCount, fanLoopIndexCount);			
    		for (int i = 0; i < pointCount - 2; ++i) {
    			queue.addIndex(0);
    			queue.addIndex(i + 1);
    			queue.addIndex(i + 2);
    		}
    		queue.addIndex(0);
    		queue.addIndex(1);
    		queue.addIndex(pointCount - 1);
    		break;
    	}		
	}
	
	//Draw 2D
	public void drawPoint(Point p) {
		drawPoint(p.x, p.y);
	}
	/**
	 * One GL_POINTS vertex with no image and texture coordinates 0. Thickness travels with the
	 * batch like every other primitive.
	 */
	public void drawPoint(float x, float y) {
		validate();
		
    	queue.begin(null, state.transform, state.blendMode, GL_POINTS, state.thickness, state.smoothing, 1, 1);
		queue.addIndex(0);
		
		queue.addUnit(x, y, 0, 0, 0, state.color);	
	}

	public void drawLine(Point src, Point dest) {
		drawLine(src.x, src.y, dest.x, dest.y);
	}
	public void drawLine(float sx, float sy, float dx, float dy) {
		validate();
		
    	queue.begin(null, state.transform, state.blendMode, GL_LINES, state.thickness, state.smoothing, 2, 2);
		queue.addIndex(0);
		queue.addIndex(1);
		
		queue.addUnit(sx, sy, 0, 0, 0, state.color);
		queue.addUnit(dx, dy, 0, 0, 0, state.color);		
	}

	public void drawGradientLine(ColorPoint src, ColorPoint dest) {
		drawGradientLine(src.x, src.y, src.color, dest.x, dest.y, dest.color);
	}
	/**
	 * Each end's color is blended with the state color into adjustColor before queueing; the same
	 * scratch object serves both ends and is reinitialized for each.
	 */
	public void drawGradientLine(float sx, float sy, Color scolor, float dx, float dy, Color dcolor) {
		validate();
		
    	queue.begin(null, state.transform, state.blendMode, GL_LINES, state.thickness, state.smoothing, 2, 2);
		queue.addIndex(0);
		queue.addIndex(1);
		
		queue.addUnit(sx, sy, 0, 0, 0, adjustColor.init(scolor).colorBlend(state.color));
		queue.addUnit(dx, dy, 0, 0, 0, adjustColor.init(dcolor).colorBlend(state.color));		
	}

	public void drawRect(Rect rect, boolean fill) {
		drawRect(rect.x, rect.y, rect.width, rect.height, fill);
	}
	/**
	 * Corners go in the order (x,y), (x+w,y), (x,y+h), (x+w,y+h). The fill uses triangles 0-1-2
	 * and 3-2-1, and the outline walks 0-1, 1-3, 3-2, 2-0 so it goes around the rectangle rather
	 * than across it.
	 */
	public void drawRect(float x, float y, float w, float h, boolean fill) {
		validate();
		if (fill) {
	    	queue.begin(null, state.transform, state.blendMode, GL_TRIANGLES, state.thickness, state.smoothing, 4, 6);
	    	queue.addIndex(0);
	    	queue.addIndex(1);
	    	queue.addIndex(2);
	    	queue.addIndex(3);
	    	queue.addIndex(2);
	    	queue.addIndex(1);
	    	queue.addUnit(x, y, 0, 0, 0, state.color);
	    	queue.addUnit(x + w, y, 0, 0, 0, state.color);
	    	queue.addUnit(x, y + h, 0, 0, 0, state.color);
	    	queue.addUnit(x + w, y + h, 0, 0, 0, state.color);			
		}
		else {
	    	queue.begin(null, state.transform, state.blendMode, GL_LINES, state.thickness, state.smoothing, 4, 8);
	    	queue.addIndex(0);
	    	queue.addIndex(1);
	    	queue.addIndex(1);
	    	queue.addIndex(3);
	    	queue.addIndex(3);
	    	queue.addIndex(2);
	    	queue.addIndex(2);
	    	queue.addIndex(0);
	    	queue.addUnit(x + RECT_LINE_FACTOR, y + RECT_LINE_FACTOR, 0, 0, 0, state.color);
	    	queue.addUnit(x + w - RECT_LINE_FACTOR, y + RECT_LINE_FACTOR, 0, 0, 0, state.color);
	    	queue.addUnit(x + RECT_LINE_FACTOR, y + h - RECT_LINE_FACTOR, 0, 0, 0, state.color);
	    	queue.addUnit(x + w - RECT_LINE_FACTOR, y + h - RECT_LINE_FACTOR, 0, 0, 0, state.color);
		}
	}
	
	/**
	 * Corners are listed around the perimeter rather than in drawRect's order, because the fan and
	 * line loop of drawGradientFigure both need perimeter order. The fill becomes triangles 0-1-2
	 * and 0-2-3.
	 */
	public void drawGradientRect(float x, float y, float width, float height, Color topleftColor, Color toprightColor, Color bottomleftColor, Color bottomrightColor, boolean fill) {
		if (fill) {
			ColorPoint[] colorPoints = {
					ColorPoint.make(x, y, topleftColor),
					ColorPoint.make(x + width, y, toprightColor), 
					ColorPoint.make(x + width, y + height, bottomrightColor),
					ColorPoint.make(x, y + height, bottomleftColor)
			};
			drawGradientFigure(colorPoints, POINT_FAN);			
		}
		else {
			ColorPoint[] colorPoints = {
					ColorPoint.make(x + RECT_LINE_FACTOR, y + RECT_LINE_FACTOR, topleftColor),
					ColorPoint.make(x + width - RECT_LINE_FACTOR, y + RECT_LINE_FACTOR, toprightColor), 
					ColorPoint.make(x + width - RECT_LINE_FACTOR, y + height - RECT_LINE_FACTOR, bottomrightColor),
					ColorPoint.make(x + RECT_LINE_FACTOR, y + height - RECT_LINE_FACTOR, bottomleftColor)
			};
			drawGradientFigure(colorPoints, POINT_LINE);
		}
	}
	
	public void drawVerticalGradientRect(float x, float y, float width, float height, Color topColor, Color bottomColor, boolean fill) {
		drawGradientRect(x, y, width, height, topColor, topColor, bottomColor, bottomColor, fill);
	}
	
	public void drawHorizontalGradientRect(float x, float y, float width, float height, Color leftColor, Color rightColor, boolean fill) {
		drawGradientRect(x, y, width, height, leftColor, rightColor, leftColor, rightColor, fill);
	}
	
	public void drawGradientRect(Rect rect, Color topleftColor, Color toprightColor, Color bottomleftColor, Color bottomrightColor, boolean fill) {
		drawGradientRect(rect.x, rect.y, rect.width, rect.height, topleftColor, toprightColor, bottomleftColor, bottomrightColor, fill);
	}
	
	public void drawVerticalGradientRect(Rect rect, Color topColor, Color bottomColor, boolean fill) {
		drawGradientRect(rect, topColor, topColor, bottomColor, bottomColor, fill);
	}
	
	public void drawHorizontalGradientRect(Rect rect, Color leftColor, Color rightColor, boolean fill) {
		drawGradientRect(rect, leftColor, rightColor, leftColor, rightColor, fill);
	}
	
	public void drawRoundRect(Rect rect, float radius, boolean fill) {
		drawRoundRect(rect.x, rect.y, rect.width, rect.height, radius, fill);
	}
	
	/**
	 * Builds the shape as one perimeter walk: four quarter arcs of the given radius joined by
	 * straight edge points. Each quarter loop steps t by 0.1 rad across about 1.5708 rad and emits
	 * 16 points. With the 8 edge points this gives the 72 vertices reserved. A fill fans from the
	 * first vertex, on the left edge.
	 */
	public void drawRoundRect(float x, float y, float w, float h, float radius, boolean fill) {
		validate();
		
		float t;
		float sx, sy;
		int pointCount = 72;    		
		beginPointMode(null, pointCount, fill ? POINT_FAN : POINT_LINE);
		

		// The first arc is centred on (x + radius, y + radius) and sweeps t from pi to 3pi/2; the
		// other three follow round the perimeter.
		queue.addUnit(x, y + radius, 0, 0, 0, state.color);			
		for (t = 3.1415f; t < 4.7122498f; t += 0.10f) {
			sx = x + radius + (float)Math.cos(t) * radius;
			sy = y + radius + (float)Math.sin(t) * radius;
			
			queue.addUnit(sx, sy, 0, 0, 0, state.color);			
		}			
		queue.addUnit(x + radius, y, 0, 0, 0, state.color);			
		queue.addUnit(x + w - radius, y, 0, 0, 0, state.color);			
		for (t = 4.7122498f; t < 6.2830f; t += 0.10f) {
			sx = x + w - radius + (float)Math.cos(t) * radius;
			sy = y + radius + (float)Math.sin(t) * radius;

			queue.addUnit(sx, sy, 0, 0, 0, state.color);						
		}
		
		queue.addUnit(x + w, y + radius, 0, 0, 0, state.color);
		queue.addUnit(x + w, y + h - radius, 0, 0, 0, state.color);
		for (t = 0f; t < 1.57075f; t += 0.10f) {
			sx = x + w - radius + (float)Math.cos(t) * radius;
			sy = y + h - radius + (float)Math.sin(t) * radius;
			
			queue.addUnit(sx, sy, 0, 0, 0, state.color);						
		}
		
		queue.addUnit(x + w - radius, y + h, 0, 0, 0, state.color);
		queue.addUnit(x + radius, y + h, 0, 0, 0, state.color);
		for (t = 1.57075f; t < 3.1415f; t += 0.10f) {
			sx = x + radius + (float)Math.cos(t) * radius;
			sy = y + h - radius  + (float)Math.sin(t) * radius;
			
			queue.addUnit(sx, sy, 0, 0, 0, state.color);						
		}
		
		queue.addUnit(x, y + h - radius, 0, 0, 0, state.color);
	}
	
	/**
	 * Same 72-vertex walk as drawRoundRect. Each corner's arc and its two adjoining edge points
	 * are queued with that corner's color blended with the state color.
	 */
	public void drawGradientRoundRect(Rect rect, float radius, Color topleftColor, Color toprightColor, Color bottomleftColor, Color bottomrightColor, boolean fill) {
		validate();
		
		float t;
		float sx, sy;
		int pointCount = 72;
		
		beginPointMode(null, pointCount, fill ? POINT_FAN : POINT_LINE);
		
		Color topLeftColorBlend = adjustColor.init(topleftColor).colorBlend(state.color);			
		queue.addUnit(rect.x, rect.y + radius, 0, 0, 0, topLeftColorBlend);
		for (t = 3.1415f; t < 4.7122498f; t += 0.10f) {
			sx = rect.x + radius + (float)Math.cos(t) * radius;
			sy = rect.y + radius + (float)Math.sin(t) * radius;
			
			queue.addUnit(sx, sy, 0, 0, 0, topLeftColorBlend);			
		}			
		queue.addUnit(rect.x + radius, rect.y, 0, 0, 0, topLeftColorBlend);
		
		Color topRightColorBlend = adjustColor.init(toprightColor).colorBlend(state.color);			
		queue.addUnit(rect.x + rect.width - radius, rect.y, 0, 0, 0, topRightColorBlend);
		for (t = 4.7122498f; t < 6.2830f; t += 0.10f) {
			sx = rect.x + rect.width - radius + (float)Math.cos(t) * radius;
			sy = rect.y + radius + (float)Math.sin(t) * radius;

			queue.addUnit(sx, sy, 0, 0, 0, topRightColorBlend);
		}
			
		queue.addUnit(rect.x + rect.width, rect.y + radius, 0, 0, 0, topRightColorBlend);
		
		Color bottomRightColorBlend = adjustColor.init(bottomrightColor).colorBlend(state.color);			
		queue.addUnit(rect.x + rect.width, rect.y + rect.height - radius, 0, 0, 0, bottomRightColorBlend);
		for (t = 0f; t < 1.57075f; t += 0.10f) {
			sx = rect.x + rect.width - radius + (float)Math.cos(t) * radius;
			sy = rect.y + rect.height - radius + (float)Math.sin(t) * radius;
			
			queue.addUnit(sx, sy, 0, 0, 0, bottomRightColorBlend);						
		}
		
		queue.addUnit(rect.x + rect.width - radius, rect.y + rect.height, 0, 0, 0, bottomRightColorBlend);
		
		Color bottomLeftColorBlend = adjustColor.init(bottomleftColor).colorBlend(state.color);			
		queue.addUnit(rect.x + radius, rect.y + rect.height, 0, 0, 0, bottomLeftColorBlend);
		for (t = 1.57075f; t < 3.1415f; t += 0.10f) {
			sx = rect.x + radius + (float)Math.cos(t) * radius;
			sy = rect.y + rect.height - radius + (float)Math.sin(t) * radius;
			
			queue.addUnit(sx, sy, 0, 0, 0, bottomLeftColorBlend);						
		}
		
		queue.addUnit(rect.x, rect.y + rect.height - radius, 0, 0, 0, bottomLeftColorBlend);
	}
	
	public void drawVerticalGradientRoundRect(Rect rect, float radius, Color topColor, Color bottomColor, boolean fill) {
		drawGradientRoundRect(rect, radius, topColor, topColor, bottomColor, bottomColor, fill);
	}
	
	public void drawHorizontalGradientRoundRect(Rect rect, float radius, Color leftColor, Color rightColor, boolean fill) {
		drawGradientRoundRect(rect, radius, leftColor, rightColor, leftColor, rightColor, fill);
	}
	
	/**
	 * One vertex per whole degree from startAngle to endAngle inclusive, on the ellipse inscribed
	 * in rect; 0 to 90 gives 91 points. Filling fans from the first arc point, so the filled area
	 * is bounded by the chord. The outline closes with a segment from the last point back to the
	 * first.
	 */
	public void drawArc(Rect rect, int startAngle, int endAngle, boolean fill) {
		validate();
		
		float hw = rect.width / 2;
		float hh = rect.height / 2;
		float cx = rect.x + hw;
		float cy = rect.y + hh;
		
		beginPointMode(null, endAngle - startAngle + 1, fill ? POINT_FAN : POINT_LINE);
		
		for (int a = startAngle; a <= endAngle; ++a) {
			// Degrees to radians: 90 becomes about 1.5708.
			float r = a * 3.1415927f / 180f;
			float x = cx + (float)Math.cos(r) * hw;
			float y = cy + (float)Math.sin(r) * hh;
			
			queue.addUnit(x, y, 0, 0, 0, state.color);
		}
	}
	
	/**
	 * Pie slice: the centre vertex comes first and the fan pivots on it, so the count is the
	 * degree range plus 2 (0 to 90 gives 92). The centre takes centerColor and the rim points take
	 * endColor, each blended with the state color.
	 */
	public void drawGradientArc(Rect rect, int startAngle, int endAngle, Color centerColor, Color endColor) {
		validate();
		
		float hw = rect.width / 2;
		float hh = rect.height / 2;
		float cx = rect.x + hw;
		float cy = rect.y + hh;
		
		beginPointMode(null, endAngle - startAngle + 2, POINT_FAN);
		
		queue.addUnit(cx, cy, 0, 0, 0, adjustColor.init(centerColor).colorBlend(state.color));
		Color color = adjustColor.init(endColor).colorBlend(state.color);
		for (int a = startAngle; a <= endAngle; ++a) {
			float r = a * 3.1415927f / 180f;
			float x = cx + (float)Math.cos(r) * hw;
			float y = cy + (float)Math.sin(r) * hh;
			
			queue.addUnit(x, y, 0, 0, 0, color);
		}
	}
	
	/**
	 * Queues the points as given, with the state color. The mode's index pattern decides whether
	 * they form an outline, a strip or a fan.
	 */
	public void drawFigure(Point[] points, int mode) {
		validate();		

		beginPointMode(null, points.length, mode);
		
		for (int i = 0; i < points.length; ++i) {
			queue.addUnit(points[i].x, points[i].y, 0, 0, 0, state.color);
		}
	}
	
	public void drawGradientFigure(ColorPoint[] points, int mode) {
		validate();		

		beginPointMode(null, points.length, mode);
		
		for (int i = 0; i < points.length; ++i) {
			Color color = adjustColor.init(points[i].color).colorBlend(state.color);
			queue.addUnit(points[i].x, points[i].y, 0, 0, 0, color);
		}
	}
	
	//Draw Image
	private void drawCheckedImage(Image image, Rect destRect, Rect srcRect) {
		// Callers validate() and check the texture first; this only queues. Texture coordinates
		// sit half a texel inside the source so sampling stays within it. A 16-texel source at x 0
		// in a 64-texel texture gives s from 0.5/64 = 0.0078 to 15.5/64 = 0.2422. The vertex at
		// destRect.y takes srcRect.y, and the vertex at y + height takes srcRect.y + height.
		float textureWidth = image.textureWidth();
		float textureHeight = image.textureHeight();
		float lx = (srcRect.x + 0.5f) / textureWidth;
		float rx = (srcRect.x + srcRect.width - 0.5f) / textureWidth;
		float ty = (srcRect.y + srcRect.height - 0.5f) / textureHeight;
		float by = (srcRect.y + 0.5f) / textureHeight;
		
		queue.begin(image, state.transform, state.blendMode, GL_TRIANGLES, state.thickness, state.smoothing, 4, 6);
		queue.addIndex(0);
		queue.addIndex(1);
		queue.addIndex(2);
		queue.addIndex(3);
		queue.addIndex(2);
		queue.addIndex(1);
		
		queue.addUnit(destRect.x, destRect.y, 0, lx, by, state.color);
		queue.addUnit(destRect.x + destRect.width, destRect.y, 0, rx, by, state.color);
		queue.addUnit(destRect.x, destRect.y + destRect.height, 0, lx, ty, state.color);
		queue.addUnit(destRect.x + destRect.width, destRect.y + destRect.height, 0, rx, ty, state.color);		
	}
	/**
	 * srcRect is in the image's logical units. Dividing by the image scale turns it into texels;
	 * it is then moved into the content frame and clipped to it. At scale 0.5, source (10, 10, 20,
	 * 20) becomes (20, 20, 40, 40), and a frame at (4, 4) shifts that to (24, 24, 40, 40) before
	 * the intersection. Null or untextured images draw nothing.
	 */
	public void drawImage(Image image, Rect destRect, Rect srcRect) {
		if (image == null || image.texture() == 0) {
			return;
		}
		validate();
		
		Rect frame = Rect.make(srcRect);
		frame.x /= image.horizontalScale();
		frame.y /= image.verticalScale();
		frame.width /= image.horizontalScale();
		frame.height /= image.verticalScale();
		Rect contentFrame = image.contentFrame();
		frame.offset(contentFrame.x, contentFrame.y);
		frame.intersect(contentFrame);
		
		drawCheckedImage(image, destRect, frame);
	}
	
	/**
	 * Scratch rectangle for the x/y/width/height overload. It is static, so all instances write to
	 * the same object.
	 */
	private static Rect drawImageRect = new Rect();
	
	public void drawImage(Image image, float x, float y, float width, float height) {
		if (image == null || image.texture() == 0) {
			return;
		}
		validate();

		drawCheckedImage(image, drawImageRect.init(x, y, width, height), image.contentFrame());
	}
	
	public void drawImage(Image image, Rect destRect) {
		if (image == null || image.texture() == 0) {
			return;
		}
		validate();
		
		drawCheckedImage(image, destRect, image.contentFrame());
	}
	
	public void drawImage(Image image, Point point, int align) {
		drawImage(image, point.x, point.y, align);
	}
	
	public void drawImage(Image image, float x, float y) {
		drawImage(image, x, y, ALIGN_LEFT | ALIGN_TOP);
	}

	/**
	 * Shifts x and y so the anchor lands on the requested edge or centre; ALIGN_CENTER wins over
	 * ALIGN_RIGHT, and ALIGN_MIDDLE over ALIGN_BOTTOM. An image 40 wide drawn at x 100 with
	 * ALIGN_CENTER starts at 80.
	 */
	public void drawImage(Image image, float x, float y, int align) {				
		float width = image.width();
		float height = image.height();
		
    	if ((align & ALIGN_CENTER) != 0) {
    		x -= width / 2;
    	}
    	else if ((align & ALIGN_RIGHT) != 0) {
    		x -= width;
    	}
    	if ((align & ALIGN_MIDDLE) != 0) {
    		y -= height / 2;
    	}
    	else if ((align & ALIGN_BOTTOM) != 0) {
    		y -= height;
    	}

		drawImage(image, x, y, width, height);
	}
	
	public void drawImage(Image image, Point point) {
		drawImage(image, point.x, point.y, ALIGN_LEFT | ALIGN_TOP);
	}
	
	/**
	 * Integer coordinates select this overload, which draws at the image's own size with no
	 * alignment step.
	 */
	public void drawImage(Image image, int x, int y) {
		drawImage(image, x, y, image.width(), image.height());
	}
	
	/**
	 * Each point pairs a destination (dx, dy) with a source (sx, sy) in image logical units. The
	 * source is scaled to texels, clamped half a texel inside the content frame, offset by the
	 * frame origin and divided by the texture size. The mode joins the points as in drawFigure.
	 */
	public void drawImage(Image image, ImagePoint[] points, int pointFormat) {
		if (image == null || image.texture() == 0) {
			return;
		}
		validate();		
		
		Rect contentFrame = image.contentFrame();
		Size textureSize = image.textureSize();

		beginPointMode(image, points.length, pointFormat);

		for (int i = 0; i < points.length; ++i) {
			float s = (Math.min(Math.max(points[i].sx / image.horizontalScale(), 0.5f), contentFrame.width - 0.5f) + contentFrame.x) / textureSize.width;
			float t = (Math.min(Math.max(points[i].sy / image.verticalScale(), 0.5f), contentFrame.height - 0.5f) + contentFrame.y) / textureSize.height;
			queue.addUnit(points[i].dx, points[i].dy, 0, s, t, state.color);
		}
	}
	
	/**
	 * Same texture mapping as drawImage with points, with each vertex's color blended with the
	 * state color.
	 */
	public void drawGradientImage(Image image, ImageColorPoint[] points, int pointFormat) {
		if (image == null || image.texture() == 0) {
			return;
		}
		validate();		
		
		Rect contentFrame = image.contentFrame();
		Size textureSize = image.textureSize();

		beginPointMode(image, points.length, pointFormat);

		for (int i = 0; i < points.length; ++i) {
			float s = (Math.min(Math.max(points[i].sx / image.horizontalScale(), 0.5f), contentFrame.width - 0.5f) + contentFrame.x) / textureSize.width;
			float t = (Math.min(Math.max(points[i].sy / image.verticalScale(), 0.5f), contentFrame.height - 0.5f) + contentFrame.y) / textureSize.height;
			adjustColor.init(points[i].color).colorBlend(state.color);
			queue.addUnit(points[i].dx, points[i].dy, 0, s, t, adjustColor);
		}
	}
	
	//Draw String
	public void setFont(Font font) {
		// The font belongs to the current level, so push() and pop() restore it.
		State state = this.state;
		state.font = font;
	}
	public Font font() {
		return this.state.font;
	}
	
	/**
	 * Returns the string unchanged if it fits. Otherwise it returns the longest prefix that fits
	 * together with "...", measured with the state font's TextPaint. If not even "..." fits beside
	 * any character, the result is "..." alone.
	 */
	public String truncateString(String string, float truncateWidth) {
		if (string == null) {
			return null;
		}
		TextPaint textPaint = this.state.font.getTextPaint();
		float width = textPaint.measureText(string);
		if (width > truncateWidth) {
			int e = string.length();
			float w = textPaint.measureText("...");
			// drop characters until the rest plus the ellipsis fits
			while (e > 0 && truncateWidth < w + textPaint.measureText(string, 0, e)) {
				--e;
			}
			string = string.substring(0, e) + "...";
		}
		return string;
	}
	
	public void drawString(String string, Point point) {
		drawString(string, point.x, point.y);
	}
	
	/**
	 * Glyphs come from the shared Characters atlas and are drawn left to right from (x, y). Each
	 * advances the pen by its floored width, and characters without a frame are skipped without
	 * advancing. This method has no newline or escape handling.
	 */
	public void drawString(String string, float x, float y) {
		if (string==null) {
			return;
		}
		validate();
		
		Characters chars = Characters.sharedCharacters();		
		float hscale = horizontalScale();
		float vscale = verticalScale();
		
		Font font = this.state.font;
		// When logical and pixel sizes differ, glyphs come from a font enlarged by 1/scale and are
		// drawn back down; each branch uses its scale on both axes, keeping glyph proportions. At
		// scale 0.5 a size 20 font is rendered at size 40, and a 30-pixel glyph is drawn 15 units
		// wide.
		if (hscale != 1 && hscale <= vscale) {
			font = new Font((int)(font.size() / hscale));	
			vscale = hscale;
		}
		else if (vscale != 1 && vscale <= hscale) {
			font = new Font((int)(font.size() / vscale));
			hscale = vscale;
		}
		
		int len = string.length();
		Rect destRect = Rect.make(0, 0, 0, 0);
		for (int i = 0; i < len; ++i) {
			char c = string.charAt(i);
			Rect srcRect = chars.frame(c, font);
			if (srcRect != null) {
				destRect.x = x;
				destRect.y = y;
				destRect.width = (float)Math.floor(srcRect.width * hscale);
				destRect.height = (float)Math.floor(srcRect.height * vscale);
				
				drawCheckedImage(chars.image, destRect, srcRect);
				
				x += destRect.width;				
			}
		}
	}
	public void drawString(String string, Point point, int align) {
		drawString(string, point.x, point.y, align);
	}
	/**
	 * Any bit in the low nibble triggers measuring the whole string with the state font's
	 * stringWidth and height. The pen is then shifted so the anchor lands on the aligned point.
	 */
	public void drawString(String string, float x, float y, int align) {
		if (string != null) {
			if ((align & 0xf) != 0) {
				float w = this.state.font.stringWidth(string);
				float h = this.state.font.height();
				
				if ((align & ALIGN_CENTER) != 0) {
					x -= w / 2;
				}
				else if ((align & ALIGN_RIGHT) != 0) {
					x -= w;
				}
				
				if ((align & ALIGN_MIDDLE) != 0) {
					y -= h / 2;
				}
				else if ((align & ALIGN_BOTTOM) != 0) {
					y -= h;
				}
			}			
			
			drawString(string, x, y);
		}
	}
	
	/**
	 * Like drawString, but cut to fit width. The first glyph whose right edge reaches the limit is
	 * replaced by "..." drawn at the pen, and drawing stops there.
	 */
	public void drawTruncateString(String string, float x, float y, float width) {
		if (string==null) {
			return;
		}
		validate();
		
		Characters chars = Characters.sharedCharacters();		
		float hscale = horizontalScale();
		float vscale = verticalScale();
		
		Font font = this.state.font;
		if (hscale != 1 && hscale <= vscale) {
			font = new Font((int)(font.size() / hscale));	
			vscale = hscale;
		}
		else if (vscale != 1 && vscale <= hscale) {
			font = new Font((int)(font.size() / vscale));
			hscale = vscale;
		}
		String nullString="...";
		// The limit reserves room for "..." at the right end: with x 0, width 100 and "..." 12
		// wide, glyphs may end before 88.
		float maxWidth=x+width-font.stringWidth(nullString);
		int len = string.length();
		Rect destRect = Rect.make(0, 0, 0, 0);
		for (int i = 0; i < len; ++i) {
			char c = string.charAt(i);
			Rect srcRect = chars.frame(c, font);
			if (srcRect != null) {
				destRect.x = x;
				destRect.y = y;
				destRect.width = (float)Math.floor(srcRect.width * hscale);
				destRect.height = (float)Math.floor(srcRect.height * vscale);
				if (destRect.width + x >= maxWidth) {
					for (int j = 0; j < nullString.length(); ++j) {
						c = nullString.charAt(j);
						srcRect = chars.frame(c, font);
						destRect = Rect.make(x, y, 
								(float)Math.floor(srcRect.width * hscale), (float)Math.floor(srcRect.height * vscale));
						drawCheckedImage(chars.image, destRect, srcRect);
						x += destRect.width;				
					}
					return;
				} else {
					drawCheckedImage(chars.image, destRect, srcRect);
					x += destRect.width;					
				}
			}
		}
	}
	public void drawTruncateString(String string, Point point, float width) {
		drawTruncateString(string, point.x, point.y, width);
	}
	/**
	 * The measured width is capped at the box width, because the truncated text does not extend
	 * past it; alignment then works as in drawString.
	 */
	public void drawTruncateString(String string, float x, float y, float width, int align) {
		if ((align & 0xf) != 0) {
			float w = this.state.font.stringWidth(string);
			float h = this.state.font.height();
			
			if (w > width) {
				w = width;
			}
			
			if ((align & ALIGN_CENTER) != 0) {
				x -= w / 2;
			}
			else if ((align & ALIGN_RIGHT) != 0) {
				x -= w;
			}
			
			if ((align & ALIGN_MIDDLE) != 0) {
				y -= h / 2;
			}
			else if ((align & ALIGN_BOTTOM) != 0) {
				y -= h;
			}
		}			
		drawTruncateString(string, x, y, width);
	}
	public void drawTruncateString(String string, Point point, float width, int align) {
		drawTruncateString(string, point.x, point.y, width, align);
	}
	

	
	// Reads quoted, comma separated parameters; returns the index of the last closing quote or 0 on failure.
	private static int formatStringParameters(String format, int index, String[] parameters, int parameterCount) {
		// Example: for \a"center" read from index 2, the quote at 2 opens and the quote at 9
		// closes, so 9 is returned; callers set their loop index to it, so the next ++ steps past
		// the command. A real result is greater than index, so 0 unambiguously means a malformed
		// command. With null parameters the values are only skipped.
		int p = 0;
		while (true) {
			if (index >= format.length() || format.charAt(index) != '"') {
				return 0;
			}
			int begin = index + 1;
			int end = begin;
			while (end < format.length() && format.charAt(end) != '"') {
				end++;
			}
			if (end >= format.length()) {
				return 0;
			}
			if (parameters != null) {
				Assert.assertTrue(p < parameters.length);
				parameters[p] = format.substring(begin, end);
			}
			if (++p >= parameterCount) {
				return end;
			}
			// A second parameter needs a comma right after the closing quote, and index then
			// points at its expected opening quote, as in "name","18".
			if (end + 2 >= format.length() || format.charAt(end + 1) != ',') {
				return 0;
			}
			index = end + 2;
		}
	}
	
	/**
	 * Measures a format string wrapped at screenWidth, using fallbackFont until an \f escape
	 * changes it. \a, \c and \f take no width, \n ends a line, and a character that would overflow
	 * closes the line. Width is the widest line and height the sum of line heights. Example:
	 * "ab\ncd" with 10-unit glyphs and height 20 gives 20 by 40. Null gives an empty Size.
	 */
	public static Size formatStringSize(String formatString, Font fallbackFont, float screenWidth) {
		Font font = fallbackFont;
		Size calculatedSize = new Size();	
		if (formatString == null) {
			return calculatedSize;
		}
		
		float width = 0;
		float height = font.height();
		for (int i = 0; i < formatString.length(); ++i) {
			char c = formatString.charAt(i);
			switch (c) {
			case '\n':
				if (calculatedSize.width < width) {
					calculatedSize.width = width;
				}
				calculatedSize.height += height;
				width = 0;
				height = font.height();
				continue;
			case '\r':
				continue;
			case '\\':
				// A backslash followed by a known letter and well-formed quoted parameters is
				// skipped as a command. Anything else falls through and is measured as an ordinary
				// character.
				if (i < formatString.length() - 1) {
					switch (formatString.charAt(i + 1)) {
					case 'A':
					case 'a':
					{
						int index = formatStringParameters(formatString, i + 2, null, 1);
						if (index != 0) {
							i = index;
							continue;
						}
					}
					break;
					case 'C':
					case 'c': 
					{
						int index = formatStringParameters(formatString, i + 2, null, 1);
						if (index != 0) {
							i = index;
							continue;
						}
					}
					break;
					case 'F':
					case 'f':
					{
						String[] parameters = new String[2];
						int index = formatStringParameters(formatString, i + 2, parameters, 2);
						if (index != 0) {
							// Both values give a named font at that size, only a name uses the
							// name constructor, only a size uses the size constructor, and two
							// empty values leave the font unchanged. Float.parseFloat throws on a
							// size that is not a number.
							if (parameters[0] != null && parameters[0].length() > 0) {
								if (parameters[1] != null && parameters[1].length() > 0) {
									font = new Font(parameters[0], Float.parseFloat(parameters[1]));
								}
								else {
									font = new Font(parameters[0]);
								}
							}
							else if (parameters[1] != null && parameters[1].length() > 0) {
								font = new Font(Float.parseFloat(parameters[1]));
							}
							i = index;
							continue;
						}
					}
						break;
					default:
						break;
					}
				}
				break;
			}
			
			float cellCx = font.stringWidth(formatString, i, i + 1);
			if (height < font.height()) {
				height = font.height();
			}
			if (width + cellCx > screenWidth) {
				if (calculatedSize.width < width) {
					calculatedSize.width = width;
				}
				calculatedSize.height += height;
				width = 0;
				height = font.height();
			}
			else {
				width += cellCx;
			}
		}
		if (calculatedSize.width < width) {
			calculatedSize.width = width;
		}
		// The last line counts only if it has width, so a trailing newline adds no empty line.
		if (width != 0) {
			calculatedSize.height += height;
		}		
		return calculatedSize;	
	}
	
	/**
	 * Walks the text like formatStringSize, subtracting each finished line's height from
	 * screenHeight. When less than one font height remains, or at the end, it returns "" if the
	 * remaining height exceeds the current line's height. Otherwise it returns the text from
	 * index, the start of the line after the last one subtracted. Null gives null.
	 */
	public static String shrinkFormatString(String formatString, Font fallbackFont, float screenWidth, float screenHeight) {
		Font font = fallbackFont;
		if (formatString == null) {
			return null;
		}

		int index = 0;
		float width = 0;
		float height = font.height();
		for (int i = 0; i < formatString.length(); ++i) {
			char c = formatString.charAt(i);
			switch (c) {
			case '\n':
				screenHeight -= height;
				index = i + 1;
				if (screenHeight < font.height()) {						
					if (screenHeight > height) {
						return "";
					}
					else {
						return formatString.substring(index);
					}
				}
				width = 0;
				height = font.height();
				continue;
			case '\r':
				continue;
			case '\\':
				if (i < formatString.length() - 1) {
					switch (formatString.charAt(i + 1)) {
					case 'A':
					case 'a':
					{
						int newIndex = formatStringParameters(formatString, i + 2, null, 1);
						if (newIndex != 0) {
							i = newIndex;
							continue;
						}
					}
					break;
					case 'C':
					case 'c': 
					{
						int newindex = formatStringParameters(formatString, i + 2, null, 1);
						if (newindex != 0) {
							i = newindex;
							continue;
						}
					}
					break;
					case 'F':
					case 'f':
					{
						String[] parameters = new String[2];
						int newindex = formatStringParameters(formatString, i + 2, parameters, 2);
						if (newindex != 0) {
							if (parameters[0] != null && parameters[0].length() > 0) {
								if (parameters[1] != null && parameters[1].length() > 0) {
									font = new Font(parameters[0], Float.parseFloat(parameters[1]));
								}
								else {
									font = new Font(parameters[0]);
								}
							}
							else if (parameters[1] != null && parameters[1].length() > 0) {
								font = new Font(Float.parseFloat(parameters[1]));
							}
							i = newindex;
							continue;
						}
					}
						break;
					default:
						break;
					}
				}
				break;
			}
			
			float cellCx = font.stringWidth(formatString, i, i + 1);
			float cellCy = font.height();
			if (height < cellCy) {
				height = cellCy;
			}
			if (width + cellCx > screenWidth) {
				screenHeight -= height;
				index = i;
				if (screenHeight < font.height()) {					
					break;
				}
				width = 0;
				height = cellCy;
			}
			else {
				width += cellCx;
			}
		}

		if (screenHeight > height) {
			return "";
		}
		else {
			return formatString.substring(index);
		}
	}
	
	public Size formatStringSize(String formatString, float screenWidth) {
		return formatStringSize(formatString, this.state.font, screenWidth);
	}
	
	/**
	 * Measures one visual line from index: it stops at \n or before the first character that would
	 * overflow screenWidth, skips escapes and lets \f change the font. It returns the line's width
	 * and tallest font height, and drawFormatString calls it at each line start to place aligned
	 * glyphs.
	 */
	private Size formatStringLineSize(String formatString, int index, Font font, float screenWidth) {
		Size calculatedSize = Size.make(0, font.height());
		calculatedSize.init(0, font.height());
		for (int i = index; i < formatString.length(); ++i) {
			char c = formatString.charAt(i);
			switch (c) {
			case '\n':
				return calculatedSize;
			case '\r':
				continue;
			case '\\':
				if (i < formatString.length() - 1) {
					switch (formatString.charAt(i + 1)) {
					case 'A':
					case 'a':
					{
						int newIndex = formatStringParameters(formatString, i + 2, null, 1);
						if (newIndex != 0) {
							i = newIndex;
							continue;
						}
					}
					break;
					case 'C':
					case 'c': 
					{
						int newIndex = formatStringParameters(formatString, i + 2, null, 1);
						if (newIndex != 0) {
							i = newIndex;
							continue;
						}
					}
					break;
					case 'F':
					case 'f':
					{
						String[] parameters = new String[2];
						int newIndex = formatStringParameters(formatString, i + 2, parameters, 2);
						if (newIndex != 0) {
							if (parameters[0] != null && parameters[0].length() > 0) {
								if (parameters[1] != null && parameters[1].length() > 0) {
									font = new Font(parameters[0], Float.parseFloat(parameters[1]));
								}
								else {
									font = new Font(parameters[0]);
								}
							}
							else if (parameters[1] != null && parameters[1].length() > 0) {
								font = new Font(Float.parseFloat(parameters[1]));
							}
							i = newIndex;
							continue;
						}
					}
						break;
					default:
						break;
					}
				}
				break;
			}
			
			float cellCx = font.stringWidth(formatString, i, i + 1);
			float cellCy = font.height();
			if (calculatedSize.height < cellCy) {
				calculatedSize.height = cellCy;
			}
			if (calculatedSize.width + cellCx > screenWidth) {
				break;
			}
			else {
				calculatedSize.width += cellCx;
			}
		}
		return calculatedSize;
	}
	
	/**
	 * Lays out a format string in a box. textCut first wraps it at word boundaries, then glyphs
	 * are drawn line by line. \a sets the alignment of following glyphs within width, \c sets a
	 * color blended with the state color, and \f changes the font. Drawing stops once the pen
	 * passes height, and nothing is drawn if the state font is taller than the box.
	 */
	public void drawFormatString(String formatString, float x, float y, float width, float height) {
		if (formatString==null) {
			return;
		}		
		validate();
		if (this.state.font.height() > height) {
			return;
		}		
	
		Characters chars = Characters.sharedCharacters();
		
		Font font = state.font;
		// fontColor and savedFontColor start as the state's own Color object. state.color is
		// swapped to fontColor for each glyph, and the return below and the end of the loop both
		// put savedFontColor back.
		Color fontColor = state.color;
		Color savedFontColor = state.color;
		int align_x = 0;
		
		float hscale = horizontalScale();
		float vscale = verticalScale();
		Font tempFont = this.state.font;
		if (hscale != 1 && hscale <= vscale) {
			tempFont = new Font((int)(font.size() / hscale));
			vscale = hscale;
		}
		else if (vscale != 1 && vscale <= hscale) {
			tempFont = new Font((int)(font.size() / vscale));
			hscale = vscale;
		}

		// The box width is truncated to int for textCut. The lines are rejoined with \n, so the
		// loop meets a newline after every wrapped line, including the last.
		int ww = (int) width;
		String[] arrString = textCut(formatString, ww, font);
		formatString="";
		for (int a = 0; a < arrString.length; a++) {
			formatString=formatString+arrString[a]+"\n";
		}
		
        // Size of the first line, used to align glyphs until the next newline or wrap measures a
        // new line.
        Size cellSize = formatStringLineSize(formatString, 0, font, width);
	    Point cell = Point.make(0, 0);	    
	    Rect rect = Rect.make(0, 0, 0, 0);
		
		for (int i = 0; i < formatString.length(); ++i) {
			char c = formatString.charAt(i);
			switch (c) {
			// A newline moves the pen down by the current line's height and measures the next line
			// for alignment. Passing height ends drawing with the color restored.
			case '\n': 
				cell.x = 0;
				cell.y += cellSize.height;
				cellSize = formatStringLineSize(formatString, i + 1, font, width);
				if (cell.y > height) {
					state.color = savedFontColor;
					return;
				}
				continue;
			case '\r':
				continue;
			case '\\':
				if (i < formatString.length() - 1) {
					switch (formatString.charAt(i + 1)) {
					case 'A':
					case 'a':
					{
						String[] parameters = new String[1];
						int index = formatStringParameters(formatString, i + 2, parameters, 1);
						if (index != 0) {
							Assert.assertTrue(parameters[0] != null);
							if (parameters[0].compareToIgnoreCase("left") == 0) {
								align_x = 0;
							}
							else if  (parameters[0].compareToIgnoreCase("center") == 0) {
								align_x = 1;
							}
							else if (parameters[0].compareToIgnoreCase("right") == 0) {
								align_x = 2;
							}
							i = index;
							continue;
						}
					}
						break;
					case 'C':
					case 'c': 
					{
						String[] parameters = new String[1];
						int index = formatStringParameters(formatString, i + 2, parameters, 1);
						if (index != 0) {
							// Parsing as long and casting keeps eight-digit values above
							// 0x7FFFFFFF, which Integer.parseInt would reject; the bits go
							// unchanged to Color.ui.
							int rgba = (int) Long.parseLong(parameters[0], 16);
							fontColor = Color.ui(rgba).colorBlend(savedFontColor);
							i = index;
							continue;
						}
					}
					break;
					case 'F':
					case 'f':
					{
						String[] parameters = new String[2];
						int index = formatStringParameters(formatString, i + 2, parameters, 2);
						if (index != 0) {
							if (parameters[0] != null && parameters[0].length() > 0) {
								if (parameters[1] != null && parameters[1].length() > 0) {
									font = new Font(parameters[0], Float.parseFloat(parameters[1]));
								}
								else {
									font = new Font(parameters[0]);
								}
							}
							else if (parameters[1] != null && parameters[1].length() > 0) {
								font = new Font(Float.parseFloat(parameters[1]));
							}
							if (hscale != 1 && hscale <= vscale) {
								tempFont = new Font(font, font.size() / hscale);
								vscale = vscale * vscale / hscale;
							}
							else if (vscale != 1 && vscale <= hscale) {
								tempFont = new Font(font, font.size() / vscale);
								hscale = hscale * hscale / vscale;
							}
							else {
								tempFont = font;
							}
							
							i = index;
							continue;
						}
					}
						break;
					default:
						break;
					}
				}
				break;
			}

			Rect frame = chars.frame(c, tempFont);
			if (frame!=null) {
				rect.width = (float)Math.floor(frame.width * hscale);
				rect.height = (float)Math.floor(frame.height * vscale);
				// A glyph that would cross the right edge moves the pen to a new line, even in the
				// middle of a word, and that line is measured again from this character.
				if (cell.x + rect.width > width) {
					cell.x = 0;
					cell.y += cellSize.height;
					cellSize = formatStringLineSize(formatString, i, font, width);
					if (cell.y > height) {
						break;
					}
				}
				if (cell.y + rect.height > 0) {
					rect.x = cell.x + x;
					switch (align_x) {
					case 1:
						rect.x += (width - cellSize.width) / 2;	
						break;
					case 2:
						rect.x += width - cellSize.width;
						break;
					}
					rect.y = cell.y + y;
					state.color = fontColor;
					drawCheckedImage(chars.image, rect, frame);
				}				
				cell.x += rect.width;				
			}
		}
		state.color = savedFontColor;
	}
	
	public void drawFormatString(String formatString, Rect rect) {
		drawFormatString(formatString, rect.x, rect.y, rect.width, rect.height);
	}
	
	/**
	 * Measures the whole block with formatStringSize and offsets the origin so the block sits
	 * centred, right or bottom inside the box. It then draws into a box shrunk to the measured
	 * size; a 120-wide block in a 200-wide box, centred, starts 40 in.
	 */
	public void drawFormatString(String formatString, float x, float y, float width, float height, int align) {
		if ((align & 0xf) != 0) {
			Size size = formatStringSize(formatString, width);
			if ((align & ALIGN_CENTER) != 0) {
				x += (width - size.width) / 2;
			}
			else if ((align & ALIGN_RIGHT) != 0) {
				x += width - size.width;
			}
			if ((align & ALIGN_MIDDLE) != 0) {
				y += (height - size.height) / 2;
			}
			else if ((align & ALIGN_BOTTOM) != 0) {
				y += height - size.height;
			}
			width = size.width;
			height = size.height;
		}
		drawFormatString(formatString, x, y, width, height);
	}
	
	public void drawFormatString(String formatString, Rect rect, int align) {
		drawFormatString(formatString, rect.x, rect.y, rect.width, rect.height, align);
	}	

	
	/**
	 * Draws a single line: the first \n or \r ends it. Escapes work as in drawFormatString, except
	 * that \a is skipped without effect. Once a glyph would pass the limit, "..." is drawn in the
	 * current font and color instead, and the loop stops.
	 */
	public void drawTruncateFormatString(String formatString, float x, float y, float width) {
		if (formatString==null) {
			return;
		}
		validate();
		
		Characters chars = Characters.sharedCharacters();
		
		Font font = state.font;
		Color fontColor = state.color;
		Color savedFontColor = state.color;
		float hscale = horizontalScale();
		float vscale = verticalScale();
		Font tempFont = state.font;
		
		if (hscale != 1 && hscale <= vscale) {
			tempFont = new Font((int)(font.size() / hscale));
			vscale = hscale;
		}
		else if (vscale != 1 && vscale <= hscale) {
			tempFont = new Font((int)(font.size() / vscale));
			hscale = vscale;
		}
		
	    Point cell = Point.make(x, y);	    
	    Rect rect = Rect.make(0, 0, 0, 0);
		
		String nullString="...";
		// The limit is computed once with the state font, before any escape is read; it keeps room
		// for "..." at the right end of width.
		float maxWidth=x+width-font().stringWidth(nullString);
		for (int i = 0; i < formatString.length(); ++i) {
			char c = formatString.charAt(i);
			switch (c) {
			case '\n':
			case '\r':
				state.color = savedFontColor;
				return;
			case '\\':
				if (i < formatString.length() - 1) {
					switch (formatString.charAt(i + 1)) {
					case 'A':
					case 'a':
					{
						String[] parameters = new String[1];
						int index = formatStringParameters(formatString, i + 2, parameters, 1);
						if (index != 0) {
							i = index;
							continue;
						}
					}
						break;
					case 'C':
					case 'c': 
					{
						String[] parameters = new String[1];
						int index = formatStringParameters(formatString, i + 2, parameters, 1);							
						if (index != 0) {
							int rgba = (int) Long.parseLong(parameters[0], 16);
							fontColor = Color.ui(rgba).colorBlend(savedFontColor);
							i = index;
							continue;
						}
					}
					break;
					case 'F':
					case 'f':
					{
						String[] parameters = new String[2];
						int index = formatStringParameters(formatString, i + 2, parameters, 2);
						if (index != 0) {
							if (parameters[0] != null && parameters[0].length() > 0) {
								if (parameters[1] != null && parameters[1].length() > 0) {
									font = new Font(parameters[0], Float.parseFloat(parameters[1]));
								}
								else {
									font = new Font(parameters[0]);
								}
							}
							else if (parameters[1] != null && parameters[1].length() > 0) {
								font = new Font(Float.parseFloat(parameters[1]));
							}
							if (hscale != 1 && hscale <= vscale) {
								tempFont = new Font(font, font.size() / hscale);
								vscale = vscale * vscale / hscale;
							}
							else if (vscale != 1 && vscale <= hscale) {
								tempFont = new Font(font, font.size() / vscale);
								hscale = hscale * hscale / vscale;
							}
							else {
								tempFont = font;
							}
							i = index;
							continue;
						}
					}
						break;
					default:
						break;
					}
				}
				break;
			}
			
			Rect frame = chars.frame(c, tempFont);
			if (frame!=null) {
				rect.width = (float)Math.floor(frame.width * hscale);
				rect.height = (float)Math.floor(frame.height * vscale);
				
				state.color = fontColor;
				if (cell.x + rect.width > maxWidth) {
					for (int j = 0; j < nullString.length(); ++j) {
						c = nullString.charAt(j);
						frame = chars.frame(c, tempFont);						
						rect.width = (float)Math.floor(frame.width * hscale);
						rect.height = (float)Math.floor(frame.height * vscale);
						rect.x = cell.x;
						rect.y = cell.y;
						drawCheckedImage(chars.image, rect, frame);
						cell.x += rect.width;
					}
					break;
				}		
				rect.x = cell.x;
				rect.y = cell.y;
				drawCheckedImage(chars.image, rect, frame);
				cell.x += rect.width;
			}
		}
		state.color = savedFontColor;
	}
	
	public void drawTruncateFormatString(String formatString, Point point, float width) {
		drawTruncateFormatString(formatString, point.x, point.y, width);
	}
	
	/**
	 * Horizontal alignment places the first line inside width, using formatStringLineSize.
	 * Vertical alignment treats y as an anchor and subtracts half or all of that line's height, as
	 * drawString does.
	 */
	public void drawTruncateFormatString(String formatString, float x, float y, float width, int align) {
		if ((align & 0xf) != 0) {
			Size size = formatStringLineSize(formatString,0 , state.font, width);
			if ((align & ALIGN_CENTER) != 0) {
				x += (width - size.width) / 2;
			}
			else if ((align & ALIGN_RIGHT) != 0) {
				x += width - size.width;
			}
			if ((align & ALIGN_MIDDLE) != 0) {
				y -= size.height / 2;
			}
			else if ((align & ALIGN_BOTTOM) != 0) {
				y -= size.height;
			}
		}
		drawTruncateFormatString(formatString, x, y, width);
	}
	public void drawTruncateFormatString(String formatString, Point point, float width, int align) {
		drawTruncateFormatString(formatString, point.x, point.y, width, align);
	}
	
	//Grabbed Image
	public RootImage grab(Rect rect, int format) {
		// Committing first puts the queued draws into the framebuffer before the copy. The rect is
		// converted to pixels with the inverse scales, truncating the origin, and
		// glCopyTexSubImage2D copies that region into a new RootImage. The image gets the same
		// scales, so its logical size matches rect.
		validate();
		queue.commit();
		
		float hscale = horizontalScale();
		float vscale = verticalScale();
		int x = (int)(rect.x / hscale);
		int y = (int)(rect.y / vscale);
		// Logical units are converted to pixels. Size is rounded up so partial pixels are
		// included: width 20.2 at scale 0.5 becomes 41.
		int width = (int)Math.ceil(rect.width / hscale);
		int height = (int)Math.ceil(rect.height / vscale);
		
		RootImage image = new RootImage(format, width, height);
		
		GLSupport.glBindTexture(GL_TEXTURE_2D, image.texture());
		GLSupport.glCopyTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, x, y, width, height);
		image.setScale(hscale, vscale);
		
		return image;
	}
	
	//Draw Animation
	public static final int ANM_COLOR				= 0;
	/**
	 * Action codes of the byte stream read by drawAnimation. Each record is an action byte, a
	 * payload length byte and the payload.
	 */
	public static final int ANM_BLEND_MODE			= 1;
	public static final int ANM_BRIGHTNESS			= 2;	
	public static final int ANM_CONTRAST			= 3;
	public static final int ANM_SATURATION			= 4;
	public static final int ANM_BLUR			    = 5;
	
	public static final int ANM_TRANSLATE			= 10;
	public static final int ANM_SCALE				= 11;
	public static final int ANM_ROTATE				= 12;
	public static final int ANM_HINVERT				= 13;
	public static final int ANM_VINVERT				= 14;
	public static final int ANM_RESET_TRANSFORM		= 15;
	
	public static final int ANM_IMAGE				= 20;
	public static final int ANM_TEXTURE				= 21;
	public static final int ANM_LINE				= 30;
	public static final int ANM_RECT				= 31;
	public static final int ANM_ARC					= 32;
	public static final int ANM_POINTS				= 33;
	public static final int ANM_EXTERN_FILTER		= 40;
	
	/**
	 * Callback for ANM_EXTERN_FILTER records. It receives this Graphics, the record's unsigned
	 * byte and the caller's parameter object.
	 */
	public interface AnimationFilter {
		public void filter(Graphics graphics, int param, Object parameter);
	}
	
	/**
	 * Resolves the group and index of an ANM_IMAGE or ANM_TEXTURE record to an Image; parameter is
	 * the object passed to drawAnimation.
	 */
	public interface AnimationImageEntry {
		public Image image(int group, int index, Object parameter);
	}
	
	/**
	 * Default resolver: parameter must be an Image[][] indexed [group][index]. The single-array
	 * overloads wrap their images as group 0.
	 */
	private AnimationImageEntry fixedAnimationImageEntry = new AnimationImageEntry() {
		@Override
		public Image image(int group, int index, Object parameter) {
			return ((Image[][])parameter)[group][index];
		}		
	};
	
	public void drawAnimation(byte[] animationData, Image[] images, Point point) {
		drawAnimation(animationData, fixedAnimationImageEntry, null, new Image[][]{images}, point.x, point.y);
	}
	
	public void drawAnimation(byte[] animationData, Image[][] images, Point point) {
		drawAnimation(animationData, fixedAnimationImageEntry, null, images, point.x, point.y);
	}
	
	public void drawAnimation(byte[] animationData, Image[] images, float x, float y) {
		drawAnimation(animationData, fixedAnimationImageEntry, null, new Image[][]{images}, x, y);
	}
	
	public void drawAnimation(byte[] animationData, Image[][] images, float x, float y) {
		drawAnimation(animationData, fixedAnimationImageEntry, null, images, x, y);
	}
	
	public void drawAnimation(byte[] animationData, AnimationImageEntry imageEntry, AnimationFilter filter, Object parameter, Point point) {
		drawAnimation(animationData, imageEntry, filter, parameter, point.x, point.y);	
	}
	
	/**
	 * Interprets animationData as records and issues the matching state or draw calls at offset
	 * (bx, by). Everything runs between push() and pop(), so color, blend and transform changes
	 * made by records end with the call. After each record the position jumps to its payload end,
	 * so extra payload bytes and action codes without a case are skipped.
	 */
	public void drawAnimation(byte[] animationData, AnimationImageEntry imageEntry, AnimationFilter filter, Object parameter, float bx, float by) {		
		if (animationData == null) {
			return;
		}
		validate();
		
		push();		
		translate(bx, by);
		
		Buffer trigger = Buffer.acquire().init(animationData);
		while (trigger.remaining() > 0) {
			int action = trigger.readByte();
			int length = trigger.readByte() & 0xff;
			// Example: an ANM_LINE record carries length 8 for its four shorts. If it carried 10
			// bytes, the last 2 would be passed over by the jump below.
			int triggerOffset = trigger.position() + length;
			switch (action) {
			case ANM_COLOR: {
				int rgba = trigger.readInt();
				setColor(Color.ui(rgba));
			}
				break;
			case ANM_BLEND_MODE: {
				int blendMode = trigger.readByte();
				setBlendMode(blendMode);
			}
				break;
			case ANM_TRANSLATE: {
				int x = trigger.readShort();
				int y = trigger.readShort();
				translate(x, y);
			}
				break;
			case ANM_SCALE: {
				// Scale is stored in hundredths: 150 becomes 1.5.
				float h = trigger.readShort() / 100.0f;
				float v = trigger.readShort() / 100.0f;
				scale(h, v);
			}
				break;
			case ANM_ROTATE:
				// Rotation is a whole number of degrees about the z axis.
				float r = trigger.readShort();
				rotate(r);
				break;
			case ANM_HINVERT:
				scale(-1, 1);
				break;
			case ANM_VINVERT:
				scale(1, -1);
				break;
			case ANM_RESET_TRANSFORM:
				// Restores the transform the animation started from by copying the parent level's
				// matrix, which exists because of the push above, and reapplying the base offset.
				System.arraycopy(state.prev.transform, 0, state.transform, 0, state.prev.transform.length);
				translate(bx, by);
				break;
			case ANM_IMAGE: {
				int group = trigger.readShort();
				int index = trigger.readShort();
				int x = trigger.readShort();
				int y = trigger.readShort();
				int type = trigger.readByte();
				// Type 0 draws at the image's own size, type 1 adds destination width and height,
				// and type 2 adds a source rectangle as well.
				switch (type) {
				case 0:
					drawImage(imageEntry.image(group, index, parameter), x, y);
					break;
				case 1: {
					int w = trigger.readShort();
					int h = trigger.readShort();
					drawImage(imageEntry.image(group, index, parameter), x, y, w, h);
				}
					break;
				case 2: {
					int w = trigger.readShort();
					int h = trigger.readShort();
					int sx = trigger.readShort();
					int sy = trigger.readShort();
					int sw = trigger.readShort();
					int sh = trigger.readShort();
					drawImage(imageEntry.image(group, index, parameter), Rect.make(x, y, w, h), Rect.make(sx, sy, sw, sh));
				}
					break;}
			}
				break;
			case ANM_TEXTURE: {
				int group = trigger.readShort();
				int index = trigger.readShort();
				int count = trigger.readByte();
				// Each point reads destination and then source shorts; the points are fanned from
				// the first.
				ImagePoint[] points = new ImagePoint[count];
				for (int i = 0; i < count; ++i) {
					int dx = trigger.readShort();
					int dy = trigger.readShort();
					int sx = trigger.readShort();
					int sy = trigger.readShort();
					points[i] = ImagePoint.make(dx, dy, sx, sy);
				}
				drawImage(imageEntry.image(group, index, parameter), points, POINT_FAN);
			}
				break;
			case ANM_LINE: {
				int sx = trigger.readShort();
				int sy = trigger.readShort();
				int dx = trigger.readShort();
				int dy = trigger.readShort();
				drawLine(sx, sy, dx, dy);
			}
				break;
			case ANM_RECT: {
				int x = trigger.readShort();
				int y = trigger.readShort();
				int w = trigger.readShort();
				int h = trigger.readShort();
				boolean fill = trigger.readBoolean();
				drawRect(x, y, w, h, fill);
			}
				break;
			case ANM_ARC: {
				int x = trigger.readShort();
				int y = trigger.readShort();
				int w = trigger.readShort();
				int h = trigger.readShort();
				int s = trigger.readShort();
				int e = trigger.readShort();
				boolean fill = trigger.readBoolean();
				drawArc(Rect.make(x, y, w, h), s, e, fill);
			}
				break;
			case ANM_POINTS: {
				Point[] points = new Point[trigger.readByte()];
				for (int i = 0; i < points.length; ++i) {
					int x = trigger.readShort();
					int y = trigger.readShort();
					points[i] = Point.make(x, y);
				}
				boolean fill = trigger.readBoolean();
				drawFigure(points, fill ? POINT_FAN : POINT_LINE);
			}
				break;
			case ANM_EXTERN_FILTER: {
				// The filter receives the parameter byte masked to 0..255. With no filter, the
				// record is just skipped.
				int param = (int) trigger.readByte() & 0xff;
				if (filter != null) {
					filter.filter(this, param, parameter);
				}
			}
				break;
			default:
				break;
			}
			trigger.position(triggerOffset);
		}
		// The buffer is released before pop() restores the state.
		trigger.release();
		
		pop();
	}
	
	public GraphicsQueue queue() {
		return queue;
	}

	/**
	 * Builder shared by textCut. It is static, so all calls use the same object.
	 */
	private static StringBuffer buffer = new StringBuffer(30);

	/**
	 * Word-wraps text for a width of ScreenWidth: it splits on '\n' into sentences and on spaces
	 * into words, then packs words greedily with one space between them. Each word is measured
	 * character by character, with format escapes taking no width, and an \f escape changes the
	 * font for later measurements. Space widths are not counted. Empty text gives an empty array.
	 */
	public static String[] textCut(String aText, int ScreenWidth, Font font) {
		Vector sentence = new Vector();
		Vector lines = new Vector();
		Vector Words = new Vector();
		int width = ScreenWidth;
		int foundAt = 0;
		int lastFoundAt = 0;
		while ( foundAt != -1 ) {
			foundAt = aText.indexOf( (char) 10, lastFoundAt );
			if ( foundAt >= 0 ) {
				sentence.addElement( aText.substring( lastFoundAt, foundAt ) );
				lastFoundAt = foundAt + 1;
			}
		}
		// Text after the last newline becomes the final sentence only when there is some, so a
		// trailing newline adds no empty line.
		if ( lastFoundAt != aText.length() ) {
			sentence.addElement( aText.substring( lastFoundAt, aText.length() ) );
		}
		while ( sentence.size() > 0 ) {
			String actualSentece = (String) sentence.firstElement();
			sentence.removeElement( actualSentece );
			Words.setSize( 0 );
			foundAt = 0;
			lastFoundAt = 0;
			// Consecutive spaces produce empty words, which add only a space to the line.
			while ( foundAt != -1 ) {
				foundAt = actualSentece.indexOf( (char) 32, lastFoundAt );
				if ( foundAt >= 0 ) {
					Words.addElement( (String) actualSentece.substring( lastFoundAt, foundAt ) );
				} else {
					Words.addElement( (String) actualSentece.substring( lastFoundAt ) );
				}
				lastFoundAt = foundAt + 1;
			}
			String a;
			String b;
			int lineLength = 0;
			buffer.delete( 0, buffer.length() );
			for ( int i = 0;i < Words.size();i++) {
				int wordLength = 0;
				a = (String) Words.elementAt( i );
				int len = 0;
				// measure the word, skipping format commands
				charLoop: for (int z = 0; z < a.length(); z++) {
					b = a.substring( z, z + 1 );
                  	// A known command jumps z to its closing quote, and measuring continues after
                  	// it. An unknown letter, a malformed command or a trailing backslash stops
                  	// measuring the rest of the word.
                  	if (b.charAt(0) == '\\') {
                 	   if (z >= a.length() - 1 ) {
                 		   break;
                 	   }
                 	  switch (a.charAt(z + 1)) {
					case 'A':
					case 'a':
							{
								int next = formatStringParameters(a, z + 2, null, 1);
								if (next != 0) {
									z = next;
									break;
								}
							}
							break charLoop;
					case 'C':
					case 'c': 
							{
								int next = formatStringParameters(a, z + 2, null, 1);
								if (next != 0) {
									z = next;
									break;
								}
							}
							break charLoop;
					case 'F':
					case 'f':
							{
								String[] parameters = new String[2];
								int next = formatStringParameters(a, z + 2, parameters, 2);
								if (next != 0) {
									if (parameters[0] != null && parameters[0].length() > 0) {
										if (parameters[1] != null && parameters[1].length() > 0) {
											font = new Font(parameters[0], Float.parseFloat(parameters[1]));
										}
										else {
											font = new Font(parameters[0]);
										}
									}
									else if (parameters[1] != null && parameters[1].length() > 0) {
										font = new Font(Float.parseFloat(parameters[1]));
									}
									z = next;
									break;
								}
							}
							break charLoop;
						default:
							break charLoop;
						}
                 	} else {
						int font_width = (int)font.stringWidth(b);
						len += font_width;
					}
				}
				
				wordLength = len;
				// Greedy fit with a strict comparison: for width 100 and words 40, 40, 40, the
				// first two total 80 and stay, while 80 + 40 = 120 starts a new line with the
				// third. A first word that alone is at least width wide is preceded by an empty
				// line.
				if ( ( lineLength + wordLength ) < width ) {
					lineLength += wordLength;
					buffer.append( (String) Words.elementAt( i ) );
					buffer.append( " " );
				} else {
					if (buffer.length() > 0) {
						// The space appended after the last word is dropped before the line is
						// stored.
						buffer.deleteCharAt( buffer.length() - 1 );
					}
					lines.addElement( buffer.toString() );
					buffer.delete( 0, buffer.length() );
					buffer.append( (String) Words.elementAt( i ) );
					buffer.append( " " );
					lineLength = wordLength;
				}
			}
			// Stores the sentence's last line without its trailing space.
			buffer.deleteCharAt( buffer.length() - 1 );
			lines.addElement( buffer.toString() );
		}
		String[] outText = new String[ lines.size() ];
		for ( int i = 0;i < outText.length;i++) {
			outText[ i ] = (String) lines.elementAt( i );
		}
		return outText;
	}
}
