/*
 * Hosts a layer stack on a SurfaceView and feeds it frames, drawing and touch input. Each onResume
 * starts a MyHandler tick. On every tick it polls Battlenet and Bluetooth and then runs the
 * EGLHandler. EGLHandler calls back into EGLHandlerDelegate to build graphics, run layer timeouts
 * and redraw when the refresh flag is set. Touches are tracked in two maps shared across the
 * MotionEvent cases: pointer id to Touch, and Touch to the layers it hit. Those layers receive
 * began, moved, ended and cancelled commits.
 */
package com.zalrivio.android.igame.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Characters;
import com.zalrivio.android.igame.graphics.GLSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.graphics.ViewGraphics;
import com.zalrivio.android.igame.image.ImageFinalyzer;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.LayerParent;
import com.zalrivio.android.igame.layer.PopupCoverLayer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.ColorPoint;
import com.zalrivio.android.igame.types.ImageColorPoint;
import com.zalrivio.android.igame.types.ImagePoint;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;
import com.zalrivio.android.igame.types.Touch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the root LayerParent, so parent() and findParent() return null and the space conversions
 * other than convertToLocalSpace do nothing.
 */
public class EAGLView extends SurfaceView implements LayerParent
{
	public static interface StateDelegate {
		public void eaglDidFinishLaunching();
		public void eaglWillResignActive();
		public void eaglDidBecomeActive();
		public void eaglError(Throwable e);
	}
	
	/**
	 * Top-level layers in draw order; the last entry is the topmost and the only one hit-tested
	 * for new touches.
	 */
	private List<Layer> layers;
	
	/**
	 * Zero disables the FPS overlay; otherwise it holds the start time of the current one-second
	 * counting window.
	 */
	private long lastFrameCheck;
	private int lastFrameCount;
	private int frameCount;
	
	private Graphics graphics;
	
	/**
	 * Active touches keyed by MotionEvent pointer id; entries are removed on pointer up or by
	 * expireTouches().
	 */
	private Map<Integer, Touch> touches;
	/**
	 * Layers hit by each touch; ACTION_DOWN fills it and later events for the same touch go only
	 * to these layers.
	 */
	private Map<Touch, List<Layer>> touchLayers;
	
	private StateDelegate delegate;
	/**
	 * Set by layer changes and refresh(); the EGL timeout draws one frame and clears it, so
	 * nothing is redrawn while it stays false.
	 */
	private boolean refresh;
	private EGLHandler eglTask; 
	
	private MyHandler mainHandler;

	public EAGLView(Context context, StateDelegate delegate) {
		super(context);
		
		this.delegate = delegate;
		
		layers = new ArrayList<Layer>();
		
		touches = new HashMap<Integer, Touch>();
		touchLayers = new HashMap<Touch, List<Layer>>();
	}
	
	/**
	 * The surface callback and EGLHandler are created only on the first resume, while every resume
	 * starts a new MyHandler tick loop.
	 */
	public void onResume()
	{
		if (eglTask == null) {
			SurfaceHolder holder = getHolder();
			holder.addCallback(new SurfaceHolderCallback());
			holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);		
			eglTask = new EGLHandler(new EGLHandlerDelegate());
		}
		
		eglTask.setResume();
		mainHandler = new MyHandler(eglTask);
		mainHandler.start();
	}

	/**
	 * Touches are cancelled before pausing; setPause runs the EGL task synchronously, which stops
	 * and discards mainHandler through eaglPaused.
	 */
	public void onPause() {
		expireTouches();
		eglTask.setPause();
	}
	
	public boolean isPaused() {
		// With no EGL task yet, the view counts as paused.
		if (eglTask == null) return true;
		return eglTask.paused();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		eglTask.destroy();
		eglTask = null;
	}
	
	public void setShowfps(boolean showfps) {
		lastFrameCheck = showfps ? System.currentTimeMillis() : 0;
	}
	
	public void setForcedLandscape(boolean forcedLandscape) {
		IEngine.landscape = forcedLandscape;
	}

	public void setProjection(int width, int height, boolean perspective)
	{
		IEngine.projectionWidth = width;
		IEngine.projectionHeight = height;
		IEngine.perspective = perspective;
	}
	
	public void refresh()
	{
		refresh = true;
	}

	public EAGLView view() {
		return this;
	}
		
	public List<Layer> layers() {
		return Collections.unmodifiableList(layers);
	}
	
	public LayerParent parent() {
		return null;
	}
	
	public void clearLayers(boolean withTransition) {
		for (Layer layer : layers) {
			layer.removeFromParent(withTransition);
		}
	}
	
	public void addLayer(Layer layer) {
		// Layers that refuse attach() are not added, and they get no state change or message 5.
		if (layer.attach(this)) {
			layers.add(layer);
			layer.onStateChanged();
			refresh = true;
			layer.message(5, null);
		}
	}
	
	public void insertLayer(Layer layer, int idx) {
		if (layer.attach(this)) {
			// Same as addLayer, but places the layer at idx in draw order, where 0 is drawn first
			// and lies bottom-most.
			layers.add(idx, layer);
			layer.onStateChanged();
			refresh = true;
			layer.message(5, null);
		}
	}
	
	public void removeLayers(String name, boolean withTransition) {
		List<Layer> remove = findLayers(name);
		for (Layer layer : remove) {
			layer.removeFromParent(withTransition);
		}
	}

	public void remainLayers(String name, boolean withTransition) {
		// Walks from the top of the stack down; layers with the matching name keep their own
		// sub-layers of that name and all others are removed.
		for (int i = layers.size() - 1;i >= 0;i--) {
			Layer layer = layers.get(i);
			if (layer.name().equals(name)) {
				layer.remainLayers(name, withTransition);
			} else {
				layer.removeFromParent(withTransition);
			}
		}
	}

	public List<Layer> findLayers(String name) {
		List<Layer> finds = new ArrayList<Layer>();
		findLayers(name, finds);
		return finds;
	}

	/**
	 * Depth-first pre-order: each matching layer is added before any matches among its
	 * descendants.
	 */
	public void findLayers(String name, List<Layer> finds) {
		for (Layer layer : layers) {
			if (layer.name().equals(name)) {
				finds.add(layer);
			}
			layer.findLayers(name, finds);
		}
	}
	
	/**
	 * Returns the first match in the same depth-first order as findLayers, or null when nothing
	 * matches.
	 */
	public Layer findLayer(String name) {
		for (Layer layer : layers) {
			if (layer.name().equals(name)) {
				return layer;
			}
			Layer findLayer = layer.findLayer(name);
			if (findLayer != null) {
				return findLayer;
			}
		}
		return null;
	}

	public Layer findParent(String name) {
		return null;
	}
	
	public void addLayerAsPopup(Layer layer) {
		// Wraps the layer in a cover layer with default darkness 0.5.
		addLayer(new PopupCoverLayer(layer, 0.5f));
	}
	
	public void addLayerAsPopup(Layer layer, float darkness) {
		addLayer(new PopupCoverLayer(layer, darkness));
	}
	
	public void performLayout() {
	}

	public void convertToViewSpace(Point point)
	{
		
	}

	public void convertToParentSpace(Point point, String name)
	{
	}
	
	public void convertToLocalSpace(Point point)
	{
		// Maps view pixels to graphics coordinates. In landscape the axes swap: with a 480x800
		// view and 480x320 graphics, (120,400) becomes x=400*480/800=240 and
		// y=(480-120)*320/480=240. In portrait, a 480x800 view with 320x480 graphics maps
		// (240,400) to (160,240).
		if (((ViewGraphics)graphics).isLandscape()) {
			float x = point.x;
			point.x = point.y * graphics.width() / getHeight();
			point.y = (getWidth() - x) * graphics.height() / getWidth();
		} else {
			point.x = point.x * graphics.width() / getWidth();
			point.y = point.y * graphics.height() / getHeight();
		}
	}

	public void message(int code, Object message)
	{
		// Every top-level layer receives the message before codes 0 and 1 activate or deactivate
		// the shared Characters.
		for (Layer layer : layers) layer.message(code, message); 
		
		switch (code)
		{
		case 0:
			Characters.sharedCharacters().activate();
			break;
		case 1:
			Characters.sharedCharacters().deactivate();
			break;
		default:
			break;
		}
	}
		
	/**
	 * Counts every layer in the tree recursively; the FPS overlay reports it.
	 */
	private int layerCount(LayerParent parent) {
		int count = parent.layers().size();
		for (Layer layer: parent.layers()) count += layerCount(layer);
		return count;
	}
	
	public void drawView()
	{
		((ViewGraphics)graphics).start();
		graphics.push();
		
		// Drawing starts at the topmost covered layer, because layers below it are hidden. Take
		// layers 0..4 with 1 and 3 covered: index stops at 3. If layer 3 is transitioning
		// backward, layers 1 and 2 are drawn first and graphics are reset, then layers 3 and 4 are
		// drawn.
		if (layers.size() > 0) {
			// Find the topmost covering layer
			int index = layers.size() - 1;
			while (index > 0 && !layers.get(index).covered()) --index;
			// Transition backward
			if (index > 0 && layers.get(index).transitionBackward(graphics)) {
				int idx = index - 1;
				while (idx > 0 && !layers.get(idx).covered()) --idx;
				while (idx < index) layers.get(idx++).draw(graphics);
				graphics.reset();
			}
			// Draw
			for (int i = index < 0 ? 0 : index;i < layers.size();i++) {
				layers.get(i).draw(graphics);
			}
		}

		if (lastFrameCheck > 0) {
			// Calculate FPS
	        long tm = System.currentTimeMillis();
	        ++frameCount;
	        
			// Frames are counted within a one-second window, so lastFrameCount shows the previous
			// second's frame count.
			if (tm - lastFrameCheck >= 1000) {
				lastFrameCount	= frameCount;
				lastFrameCheck	= tm;
				frameCount		= 0;
			}
			
			// The overlay shows frames per second, top-level layer count, total layer count and
			// free heap in kilobytes.
			String msg = String.format("%d / %d / %d / %d kb", lastFrameCount, layers.size(), layerCount(this), Runtime.getRuntime().freeMemory() / 1024);
			// Draw FPS
			graphics.setColor(Color.Black);
			// Drawing the text in black one pixel offset and then in white gives it a shadow.
			graphics.drawString(msg, 6, 6);
			graphics.setColor(Color.White);
			graphics.drawString(msg, 5, 5);
		}
		
		graphics.pop();
		
		graphics.commit();
	}

	private static final int MEGG_MAIN_TASK = 0;

	/**
	 * Drives the main loop on the thread that owns this Handler by re-posting one message every 5
	 * ms until stop().
	 */
	private class MyHandler extends Handler
	{
		private boolean runnable;
		private long busyCount;
		private long lastRunning;
		private Runnable eglTask;
		
		public MyHandler(Runnable eglTask)
		{
			this.eglTask = eglTask;
		}
		
		public void start()
		{
			runnable = true;
			busyCount = 0;
			lastRunning = System.currentTimeMillis();
			sendEmptyMessage(MEGG_MAIN_TASK);
		}

		public void stop()
		{
			runnable = false;
			removeMessages(MEGG_MAIN_TASK);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops a message already queued before stop() so the loop cannot restart itself.
			if (!runnable) {
				removeMessages(MEGG_MAIN_TASK);
				return;
			}
			
			Battlenet.run();
			Bluetooth.run();
			
			eglTask.run();
			
			long tm = System.currentTimeMillis();
			// Short-circuit means busyCount only grows on ticks that arrive more than 2 ms after
			// the previous one. Starting from 0, the 502nd such tick sees 501 > 500, sleeps 100 ms
			// and resets the counter.
			if (lastRunning + 2 < tm && busyCount++ > 500) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
				busyCount = 0;
			}
			lastRunning = tm;
			
			sendEmptyMessageDelayed(MEGG_MAIN_TASK, 5);
		}
		
	}
	
	private class EGLHandlerDelegate implements EGLHandler.Delegate
	{
		public SurfaceHolder getHolder() {
			return EAGLView.this.getHolder();
		}

		public void eaglCreated(int eaglWidth, int eaglHeight) {
			IEngine.setScreenSize(eaglWidth, eaglHeight);
			// Graphics are only (re)built when framebuffer objects are supported. Only the first
			// creation sends message 2 and reports launch; later surface rebuilds just replace
			// graphics with the current projection.
			if (GLSupport.doesSupportsFrameBufferObject()) {
				if (graphics == null) {
					GLSupport.glViewport(0, 0, eaglWidth, eaglHeight);
					graphics = new ViewGraphics();
					((ViewGraphics)graphics).setLandscape(IEngine.landscape);
					graphics.projection(IEngine.projectionWidth, IEngine.projectionHeight, IEngine.perspective);
			
					message(2, null);
					delegate.eaglDidFinishLaunching();
				} else {
					GLSupport.glViewport(0, 0, eaglWidth, eaglHeight);
					graphics = new ViewGraphics();
					((ViewGraphics)graphics).setLandscape(IEngine.landscape);
					graphics.projection(IEngine.projectionWidth, IEngine.projectionHeight, IEngine.perspective);
				}
				refresh();
			}
		}

		public void eaglResumed() {
			delegate.eaglDidBecomeActive();
		}

		/**
		 * Stops the tick loop and lets the delegate react, then forces garbage collection and
		 * finalization before submitting pending image finalization.
		 */
		public void eaglPaused() {
			mainHandler.stop();
			mainHandler = null;
			
			delegate.eaglWillResignActive();
			
			System.gc();
			System.runFinalization();
			ImageFinalyzer.submit();
		}

		/**
		 * Runs once per active EGL tick. Its return value tells EGLHandler whether a frame was
		 * drawn and needs swapping.
		 */
		public boolean timeout() {
			Buffer.drain();
			Color.drain();
			Point.drain();
			Size.drain();
			Rect.drain();
			ColorPoint.drain();
			ImagePoint.drain();
			ImageColorPoint.drain();
			ImageFinalyzer.submit();
			
			// Passes each layer a level from the top down. It starts at 2 for the topmost layer,
			// drops to 1 below the first uncovered layer and to 0 below any covered layer. For [A,
			// B covered, C top], C gets 2, B gets 1 and A gets 0. The backward loop lets layers
			// that report true be removed without skipping entries.
			int needed = 2;
			for (int i = layers.size() - 1;i >= 0;i--) {
				Layer layer = layers.get(i);
				if (layer.timeout(needed)) {
					layers.remove(i);
				} else {
					if (layer.covered()) {
						needed = 0;
					} else if (needed == 2) needed = 1;
				}
			}
			
			boolean doDraw = false;
			if (refresh) {
				EAGLView.this.drawView();
				refresh = false;
				doDraw = true;
			}
			return doDraw;
		}
	}

	private class SurfaceHolderCallback implements SurfaceHolder.Callback
	{
		public void surfaceCreated(SurfaceHolder holder) {
			eglTask.surfaceCreated();
		}
	
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			eglTask.surfaceChanged(w, h);
		}
	
		public void surfaceDestroyed(SurfaceHolder holder) {
			eglTask.surfaceDestroyed();
		}
		
	}
	
	/**
	 * Detaches the layer from each of its touches but keeps the touches, so other layers hit by
	 * them still get events.
	 */
	public void expireTouches(Layer layer)
	{
		for (Touch touch : layer.touches()) {
			touchLayers.get(touch).remove(layer);
		}
	}
	
	public void expireTouches() 
	{
		// A set ensures a layer hit by several touches is cancelled only once before both maps are
		// cleared.
		Set<Layer> touchedLayers = new HashSet<Layer>(); 
		for (List<Layer> layers : touchLayers.values()) {
			touchedLayers.addAll(layers);
		}
		for (Layer layer : touchedLayers) {
			layer.commitTouchesCancelled();
		}
		touchLayers.clear();
		touches.clear();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are swallowed while paused or before the resume has been reported to the
		// delegate.
		if (eglTask.paused()) return true;
		
        switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// Ignore extra pointers while a single-touch layer is being touched
				for (List<Layer> sublayers : touchLayers.values()) {
					for (Layer layer : sublayers) {
						// A single-touch layer being touched blocks new pointers entirely;
						// otherwise the new pointer is handled like a first touch.
						if (!layer.multiTouch()) return true;
					}
				}
				// fall through
			case MotionEvent.ACTION_DOWN: {
				if (layers.isEmpty()) break;
				int pointerIndex = event.getActionIndex();
				int id = event.getPointerId(pointerIndex);
				Touch touch = new Touch(event.getX(pointerIndex), event.getY(pointerIndex), event.getSize(pointerIndex));
				touches.put(id, touch);
				message(4, null);
				
				// Collect the layers hit by the new touch
				Layer topLayer = layers.get(layers.size() - 1);
				List<Layer> tapLayers = new ArrayList<Layer>();
				topLayer.layersOnTouch(touch, tapLayers);
				touchLayers.put(touch, tapLayers);
				if (tapLayers.size() > 0) {
					for (Layer layer : tapLayers) {
						layer.commitTouchesBegan();
					}
				} else {
					expireTouches(topLayer);
					topLayer.commitTouchesCancelled();
				}
				} break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:{
				{
					int pointerIndex = event.getActionIndex();
					int id = event.getPointerId(pointerIndex);
					Touch touch = touches.get(id);
					if (touch != null) {
						touch.end();
						// Iterates over a copy so the stored list may change during the ended
						// callbacks.
						List<Layer> layers = new ArrayList<Layer>(touchLayers.get(touch));
						for (Layer layer : layers) {
							layer.commitTouchesEnded(touch);
						}
						touchLayers.remove(touch);
						touches.remove(id);
					}
					}
				} break;
			case MotionEvent.ACTION_MOVE: {
				// A set gives each layer at most one moved commit per event, and only touches
				// whose move() reports true contribute. A layer that rejects the move loses its
				// touches and is cancelled.
				Set<Layer> touchedLayers = new HashSet<Layer>();
				int pointerCount = event.getPointerCount();
				
				for (int index = 0;index < pointerCount;index++) {
					int id = event.getPointerId(index);
					Touch touch = touches.get(id);
					if (touch != null && touch.move(event.getX(index), event.getY(index), event.getSize(index))) {
						touchedLayers.addAll(touchLayers.get(touch));
					}
				}
				
				for (Layer layer : touchedLayers) {
					if (!layer.commitTouchesMoved()) {
						expireTouches(layer);
						layer.commitTouchesCancelled();
					}
				}
				} break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				expireTouches();
				break;
		}

		// Always consumes the event so later events of the gesture keep arriving.
		return true;
	}

}
