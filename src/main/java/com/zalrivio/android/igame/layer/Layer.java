/*
 * Each Layer is a node in a tree of drawable layers, with a frame in parent coordinates and an
 * ordered child list in which later children draw on top. The parent drives it by calling
 * timeout(visible) over and over. Those calls step the lifecycle state, animate the enter/exit
 * transition progress and any frame move, fire the periodic onTimeout ticks, drop finished
 * children and apply the layout. draw() uses the same progress to transform the Graphics through
 * the static transition table, and layersOnTouch plus the commit* methods route touches and call
 * the listeners. The field updated is shared: it is the start of the transition and also the base
 * of the tick timer.
 */
package com.zalrivio.android.igame.layer;

import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;
import com.zalrivio.android.igame.types.Touch;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

public class Layer implements LayerParent {
	/**
	 * The default name is the runtime class's simple name, so subclasses can be found by class
	 * name through findLayer, findLayers and findParent unless setName replaces it.
	 */
	String name = this.getClass().getSimpleName();

	/**
	 * The states are ordered: transitionForward and transitionBackward treat any state at or above
	 * STATE_HIDDEN as settled. The usual path is attach to ATTACH, timeout to FOCUS or HIDDEN,
	 * removeFromParent to DETACH, and timeout to REMOVED. A new layer starts at 0, which is
	 * STATE_REMOVED.
	 */
	public static final int STATE_REMOVED = 0;
	public static final int STATE_DETACH = 1;
	public static final int STATE_ATTACH = 2;
	public static final int STATE_HIDDEN = 3;
	public static final int STATE_FOCUS = 4;

	/**
	 * message() hands these to this layer and then to every descendant; only MESSAGE_APP_ACTIVE
	 * changes layer state itself, by restarting updated.
	 */
	public static final int MESSAGE_APP_ACTIVE = 0;
	public static final int MESSAGE_APP_DEACTIVE = 1;
	public static final int MESSAGE_PROJECTION_CHANGED = 2;
	public static final int MESSAGE_PARENT_FRAME_CHANGED = 3;
	public static final int MESSAGE_VIEW_TOUCH = 4;
	public static final int MESSAGE_VIEW_LINKED = 5;
	public static final int MESSAGE_VIEW_UNLINKED = 6;
	public static final int MESSAGE_USER = 1000;

	/**
	 * These are the results of layersOnTouch. NONE means not hit. CARRY makes the parent stop
	 * scanning, but a parent with touchPreview still adds itself. CATCH ends the walk for every
	 * ancestor.
	 */
	public static final int TOUCH_NONE = 0;
	public static final int TOUCH_CARRY = 1;
	public static final int TOUCH_CATCH = 2;

	/**
	 * These are bit flags, and bit i selects sTransitionMethods[i]. ZOOM is 64|128 and FALL is
	 * 256|512. When several bits are set, each selected method is applied in bit order.
	 */
	public static final int TRANSITION_LEFT = 1;
	public static final int TRANSITION_RIGHT = 2;
	public static final int TRANSITION_UP = 4;
	public static final int TRANSITION_DOWN = 8;
	public static final int TRANSITION_FLIP = 16;
	public static final int TRANSITION_FADE = 32;
	public static final int TRANSITION_HORIZONTAL_ZOOM = 64;
	public static final int TRANSITION_VERTICAL_ZOOM = 128;
	public static final int TRANSITION_ZOOM = 192;
	public static final int TRANSITION_HORIZONTAL_FALL = 256;
	public static final int TRANSITION_VERTICAL_FALL = 512;
	public static final int TRANSITION_FALL = 768;

	/**
	 * This is the visibility passed down through timeout. Only FORWARD lets a settled layer take
	 * STATE_FOCUS. COVERED also suppresses ticks and refreshes.
	 */
	public static final int VISIBLE_COVERED = 0;
	public static final int VISIBLE_BACKGROUND = 1;
	public static final int VISIBLE_FORWARD = 2;
	
	int state;
	Object tag;

	/**
	 * The three durations are held in milliseconds. progress runs from 0, not shown, to 1, fully
	 * shown.
	 */
	int transition;
	int transitionDuration = 500;
	int transitionLatency;
	long updated;
	float progress;

	LayerParent parent;

	/**
	 * When no move is running, all three fields refer to the same object, as the constructor and
	 * setFrame(Rect) arrange. A separate prevFrame and nextFrame exist only while an animated move
	 * is pending.
	 */
	Rect frame, prevFrame, nextFrame;
	/**
	 * frameInterval is the length of the move in milliseconds, and 0 means no move. frameUpdated
	 * is the time the move started.
	 */
	int frameInterval = 0;
	long frameUpdated;

	// layout
	public static final int LAYOUT_NONE = 0;
	public static final int LAYOUT_HORIZONTAL = 1;
	public static final int LAYOUT_VERTICAL = 2;
	public static final int LAYOUT_FLOW = 3;
	/**
	 * Setting performLayout marks the layout dirty; the end of timeout consumes it.
	 */
	int layout;
	float padding;
	boolean performLayout;
	
	/**
	 * A covered child hides the siblings below it. draw starts from the topmost covered child, and
	 * timeout passes VISIBLE_COVERED to every child below it.
	 */
	boolean covered;
	/**
	 * This is the tick period in milliseconds for onTimeout; the default of 25 gives about 40
	 * ticks per second.
	 */
	int timeoutDuration = 25;
	boolean multiTouch;
	
	public static final float SCROLL_DECREMENT = 0.95f;
	public static final int SCROLL_BAR_DURATION = 500;
	
	public static final int SCROLL_EVENT_NONE = 0;
	public static final int SCROLL_EVENT_UP = 1;
	public static final int SCROLL_EVENT_DOWN = 2;
	public static final int SCROLL_EVENT_LEFT = 4;
	public static final int SCROLL_EVENT_RIGHT = 8;

//-----------------------------------------------------------------------------

	public Layer() {
		// prevFrame and nextFrame alias frame, so setFrame's equality checks compare against the
		// live frame.
		frame = new Rect();
		prevFrame = frame;
		nextFrame = frame;
	}

//-----------------------------------------------------------------------------

	public interface OnDrawListener {
		void onDraw(Layer layer, Graphics g); 
	}

	OnDrawListener drawListener, drawCoverListener;

//-----------------------------------------------------------------------------

	public interface OnTimeoutListener {
		void onTimeout(Layer layer);
	}

	OnTimeoutListener timeoutListener;
	
//-----------------------------------------------------------------------------

	public interface OnTouchesListener {
		void onTouches(Layer layer); 
	}

	OnTouchesListener touchesBeganListener;
	OnTouchesListener touchesEndedListener;
	OnTouchesListener touchesMovedListener;
	OnTouchesListener touchesCancelledListener;

//-----------------------------------------------------------------------------

	public interface OnStateChangedListener {
		void onStateChanged(Layer layer); 
	}

	OnStateChangedListener stateChangedListener;

//-----------------------------------------------------------------------------

	public interface OnMessageListener {
		void onMessage(Layer layer, int type, Object param); 
	}

	OnMessageListener messageListener;

//-----------------------------------------------------------------------------

	public void setDrawListener(OnDrawListener listener) {
		drawListener = listener;
	}

	public void setDrawCoverListener(OnDrawListener listener) {
		drawCoverListener = listener;
	}

	public void setTimeoutListener(OnTimeoutListener listener) {
		timeoutListener = listener;
	}

	public void setTouchesBeganListener(OnTouchesListener listener) {
		touchesBeganListener = listener;
	}

	public void setTouchesEndedListener(OnTouchesListener listener) {
		touchesEndedListener = listener;
	}

	public void setTouchesMovedListener(OnTouchesListener listener) {
		touchesMovedListener = listener;
	}

	public void setTouchesCancelledListener(OnTouchesListener listener) {
		touchesCancelledListener = listener;
	}

	public void setStateChangedListener(OnStateChangedListener listener) {
		stateChangedListener = listener;
	}

	public void setMessageListener(OnMessageListener listener) {
		messageListener = listener;
	}

//-----------------------------------------------------------------------------

	public void onDraw(Graphics g) {
		if (drawListener != null)
			drawListener.onDraw(this, g);
	}

	protected void onDrawCover(Graphics g) {
		if (drawCoverListener != null)
			drawCoverListener.onDraw(this, g);
	}

	/**
	 * The Graphics is pushed and translated to the frame origin, so onDraw and the children draw
	 * in local coordinates. The final pop undoes the translation.
	 */
	public void draw(Graphics g) {
		g.push();
		g.translate(frame.x, frame.y);

		// This is false while an entering or leaving layer is not visible at all, for example at
		// progress 0 of a slide, and then nothing of this layer or its children is drawn.
		if (transitionForward(g)) {
			g.push();
			
			onDraw(g);

			if (layers.size() > 0) {
				g.reset();

				// find the topmost covered layer
				int i = layers.size() - 1;
				// The scan stops at index 1, so index 0 is the fallback even when it is not
				// covered. With children A, B (covered), C, i is 1 and only B and C are drawn.
				while (i > 0 && !layers.get(i).covered)
					i--;
				if (i > 0) {
					Layer trLayer = layers.get(i);
					// While the covering layer is still entering or leaving, the children beneath
					// it must show through. Its backward transform is applied, and the children
					// from the next covered one below up to i-1 are drawn first.
					if (trLayer.transitionBackward(g)) {
						int j = i - 1;
						while (j > 0 && !layers.get(j).covered)
							j--;
						for (; j < i; j++)
							layers.get(j).draw(g);

						g.reset();
					}
				}

				// This draws the topmost covered child and every child above it, in list order.
				for (int j = i; j < layers.size(); j++)
					layers.get(j).draw(g);
			}

			g.reset();
			
			// The cover pass runs after the children, so it draws over them.
			onDrawCover(g);
			
			g.pop();
		}
	
		g.pop();
	}

//-----------------------------------------------------------------------------

	List<Touch> touches = new ArrayList<Touch>();
	/**
	 * touchPreview lets this layer receive a touch that a child carries. touchCarry chooses
	 * between CARRY and CATCH for this layer's own hits. With touchBoxing, a touch dragged out of
	 * the frame makes commitTouchesMoved fail.
	 */
	boolean touchPreview, touchCarry = true, touchBoxing = true;  

	public List<Touch> touches() {
		return Collections.unmodifiableList(touches);
	}
	
	public Touch touch() {
		return touches.isEmpty() ? null : touches.get(0);
	}

	public boolean touching() {
		return !touches.isEmpty();
	}

	/**
	 * Only a focused layer takes part, and the hit test uses the touch point in the parent's
	 * space, because frame is kept in parent coordinates. Children are asked from the topmost
	 * down, and this layer appends itself after them. The output list is therefore deepest first:
	 * if a child carries and this layer previews, the list is child then this.
	 */
	public int layersOnTouch(Touch touch, List<Layer> outTouchedLayers) {
		if (state != STATE_FOCUS) 
			return TOUCH_NONE;

		Point point = touch.point(parent);
		if (!frame.contains(point)) 
			return TOUCH_NONE;

		// A child that returns NONE lets the next sibling below try.
		for (int i = layers.size() - 1; i >= 0; i--) {
			Layer layer = layers.get(i);
			int touchStatus = layer.layersOnTouch(touch, outTouchedLayers);

			if (touchStatus == TOUCH_CARRY) {
				if (!touchPreview)
					return touchStatus;
				break;
			}
			if (touchStatus == TOUCH_CATCH)
				return touchStatus;
		}

		touches.add(touch);
		outTouchedLayers.add(this);
		return touchCarry ? TOUCH_CARRY : TOUCH_CATCH;
	}

	public void onTouchesBegan() {
		if (touchesBeganListener != null)
			touchesBeganListener.onTouches(this);
	}

	public void commitTouchesBegan() {
		onTouchesBegan();
	}

	public void onTouchesMoved() {
		if (touchesMovedListener != null)
			touchesMovedListener.onTouches(this);
	}

	/**
	 * With no touches this returns true without calling the listener. It returns false, also
	 * without calling the listener, when boxing is on and a touch whose phase is 1 lies outside
	 * the frame. The caller decides what a false result means.
	 */
	public boolean commitTouchesMoved() {
		if (touches.size() == 0) 
			return true;
		
		if (touchBoxing) {
			// fail if any moved touch is outside the frame
			boolean touchOutside = false;
			for (Touch touch : touches) {
				if (touch.phase() == 1) {
					Point point = touch.point(parent);
					if (!frame.contains(point)) {
						touchOutside = true;
						break;
					}
				}
			}
			
			if (touchOutside) {
				return false;
			}
		}

		onTouchesMoved();
		
		return true;
	}

	public void onTouchesEnded() {
		if (touchesEndedListener != null)
			touchesEndedListener.onTouches(this);
	}

	/**
	 * The listener runs before target is removed, so it still sees the ending touch in touches().
	 */
	public void commitTouchesEnded(Touch target) {
		if (touches.size() == 0) 
			return;

		onTouchesEnded();
		touches.remove(target);
	}

	public void onTouchesCancelled() {
		if (touchesCancelledListener != null)
			touchesCancelledListener.onTouches(this);
	}

	/**
	 * The listener sees the touches before the list is cleared.
	 */
	public void commitTouchesCancelled() {
		onTouchesCancelled();
		touches.clear();
	}
	
//-----------------------------------------------------------------------------

	public Rect frame() {			
		return Rect.make(frame);
	}

	/**
	 * Nothing happens if the layer is already at the target or already moving toward it. Otherwise
	 * the move starts from the current frame, and the seconds are turned into milliseconds, so
	 * 0.25 becomes 250. The frame itself changes only in later timeout calls while the layer is
	 * HIDDEN or FOCUS.
	 */
	public void setFrame(Rect frame, float interval) {
		if (frame.equals(this.frame) || frame.equals(nextFrame))
			; // nothing to do
		else {
			prevFrame = new Rect().init(this.frame);
			nextFrame = new Rect().init(frame);
			frameUpdated = System.currentTimeMillis();
			frameInterval = (int)(interval * 1000);
			refresh();
		}
	}

	public void setFrame(float x, float y, float width, float height, float interval) {
		setFrame(Rect.make(x, y, width, height), interval);
	}
	
	/**
	 * This cancels any running move and re-aliases prevFrame and nextFrame to the live frame.
	 */
	public void setFrame(Rect frame) {
		frameInterval = 0;
		if (!frame.equals(this.frame)) 
			submitFrame(frame);
		nextFrame = this.frame;
		prevFrame = this.frame;
	}
	
	public void setFrame(float x, float y, float width, float height) {
		setFrame(Rect.make(x, y, width, height));
	}
	
	/**
	 * The values are copied into the existing frame object, which keeps the aliases valid. The
	 * change is then broadcast to this subtree and the parent is marked for layout.
	 */
	public void submitFrame(Rect frame) {
		this.frame.init(frame);
		message(MESSAGE_PARENT_FRAME_CHANGED, null);
		refresh();
		
		performLayout = true;
		if (parent != null)
			parent.performLayout();
	}
	
	public String name() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int state() {
		return state;
	}
	
	public void setTag(Object tagValue) {
		tag = tagValue;
	}
	
	/**
	 * The value is boxed so that tagAsInt can read it back.
	 */
	public void setTagAsInt(int tagValue) {
		tag = new Integer(tagValue);
	}

	@Override
	public LayerParent parent() {
		return parent;
	}

	@Override
	public EAGLView view() {
		// The view is found by walking up the parents, and the result is null while the layer is
		// detached.
		return parent == null ? null : parent.view();
	}
	
	public Size size() {
		return Size.make(frame.width, frame.height);
	}
	
	public Rect bounds() {
		return Rect.make(0, 0, frame.width, frame.height);
	}
	
	public Point center() {
		return Point.make(frame.width / 2, frame.height / 2);
	}
	
	public float x() {
		return frame.x;
	}
	
	public float y() {
		return frame.y;
	}
	
	public float width() {
		return frame.width;
	}

	public float height() {
		return frame.height;
	}

	public boolean covered() {
		return covered;
	}
	
	public void setCovered(boolean value) {
		covered = value;
		refresh();
	}
	
	public void setTimeoutDuration(float interval) {
		timeoutDuration = (int)(interval * 1000);
	}
	
	public float timeoutDuration() {
		return (float)timeoutDuration / 1000;
	}
	
	public void setMultiTouch(boolean multiTouch) {
		this.multiTouch = multiTouch;
	}
	
	public boolean multiTouch() {
		return multiTouch;
	}
	
	/**
	 * The layer stays in its parent's list; the parent's timeout drops it once it reaches
	 * STATE_REMOVED. Setting updated to 0 makes the next timeout see the transition as long
	 * finished, so the removal is immediate. With a transition, progress starts at 1 and counts
	 * down to 0.
	 */
	public void removeFromParent(boolean withTransition) {
		if (state == STATE_DETACH) {
			if (!withTransition) {
				updated = 0;
				progress = 0;
			}
		}
		else if (state != STATE_REMOVED) {
			if (withTransition && transition != 0) {
				updated = System.currentTimeMillis();
				progress = 1;
			} else {
				updated = 0;
				progress = 0;
			}
			
			state = STATE_DETACH;
			onStateChanged();
		}
	}
	
	public void setTransition(int transitionValue) {
		transition = transitionValue;
	}
	
	public int transition() {
		return transition;
	}
	
	public void setTransitionDuration(float duration) {
		transitionDuration = (int)(duration * 1000);
	}
	
	public float transitionDuration() {
		return (float)transitionDuration / 1000;
	}
	
	public void setTransitionLatency(float latency) {
		transitionLatency = (int)(latency * 1000);
	}
	
	public float transitionLatency() {
		return (float)transitionLatency / 1000;
	}
	
	public void setTouchPreview(boolean value) {
		touchPreview = value;
	}
	
	public boolean touchPreview() {
		return touchPreview;
	}
	
	public void setTouchCarry(boolean value) {
		touchCarry = value;
	}
	
	public boolean touchCarry() {
		return touchCarry;
	}
	
	public void setTouchBoxing(boolean value) {
		touchBoxing = value;
	}
	
	public boolean toucheBoxing() {
		return touchBoxing;
	}
	
//-----------------------------------------------------------------------------

	public boolean transitionForward(Graphics g) {
		// This returns true, meaning draw as usual, when there is no transition or the layer has
		// settled. During DETACH, progress falls from 1 to 0, so the same forward transforms play
		// in reverse as the exit.
		if (transition == 0 || state >= STATE_HIDDEN) 
			return true;

		Size size = size();
		for (int i = 0; i < sTransitionMethods.length; i++)
			if (((transition >> i) & 1) != 0 && !sTransitionMethods[i].forward(g, progress, size))
				return false;

		return true;
	}

	/**
	 * This returns false when settled, which tells draw not to paint the layers beneath.
	 */
	public boolean transitionBackward(Graphics g) {
		if (transition == 0 || state >= STATE_HIDDEN) 
			return false;

		Size size = size();
		for (int i = 0; i < sTransitionMethods.length; i++)
			if (((transition >> i) & 1) != 0 && !sTransitionMethods[i].backward(g, progress, size))
				return false;

		return true;
	}

	@Override
	public void refresh() {
		EAGLView view = view();
		if (view != null) 
			view.refresh();
	}

//-----------------------------------------------------------------------------

	public boolean attach(LayerParent parentLayer) {
		// Re-attaching to the same parent while detaching cancels the removal and keeps the
		// current progress. The layer is still in the parent's list, so it is not added again.
		if (parent == parentLayer) {
			if (state == STATE_DETACH) {
				state = STATE_ATTACH;
				onStateChanged();
			}
			return false;
		}
		else if (parent == null) {
			if (transition != 0) {
				updated = System.currentTimeMillis();
				progress = 0;
			} else {
				updated = 0;
				progress = 1;
			}
			state = STATE_ATTACH;
			parent = parentLayer;
		} else 
			return false;
		
		return true;
	}
	
	/**
	 * timeout calls this for each finished child just before removing it from the list; here it
	 * has no body.
	 */
	public void detach(Layer detachLayer) {
	}

	/**
	 * The broadcast is pre-order, this layer first and then each child's subtree. For APP_ACTIVE,
	 * restarting updated keeps time spent inactive out of the transition and tick timing.
	 */
	public void message(int type, Object param) {
		if (type == MESSAGE_APP_ACTIVE)
			updated = System.currentTimeMillis();
		
		onMessage(type, param);
		for (Layer layer : layers) 
			layer.message(type, param);
	}
	
	public void onMessage(int type, Object param) {
		if (messageListener != null)
			messageListener.onMessage(this, type, param);
	}
	
	/**
	 * The view is told to release this layer's touches, and the cancel listener then sees them
	 * before they are cleared.
	 */
	public void expireTouches() {
		if (!touches.isEmpty()) {
			view().expireTouches(this);
			commitTouchesCancelled();
		}
	}
	
	public void expireChildrenTouches() {
		for (Layer layer : layers) {
			layer.expireTouches();
			layer.expireChildrenTouches();
		}
	}

	/**
	 * The result is true once this layer has reached STATE_REMOVED, and the parent then removes it
	 * from its list. The argument visible is the visibility the parent passes down.
	 */
	public boolean timeout(int visible) {
		boolean detaching = false;

		switch (state) {
			case STATE_DETACH: {
				detaching = true;
			} break;

			case STATE_ATTACH: {
				long currentTime = System.currentTimeMillis();
				// The transition is finished once latency plus duration have passed since updated.
				// Resetting updated then starts the tick timer.
				if (updated + transitionLatency + transitionDuration <= currentTime) {
					int nextState = visible == VISIBLE_FORWARD ? STATE_FOCUS : STATE_HIDDEN;  
					state = nextState;
					onStateChanged();

					updated = currentTime;
				} else {
					// For example, with updated 1000, latency 100, duration 500 and now 1350,
					// progress is (1350-1000-100)/500 = 0.5. During the latency the value is
					// negative and clamps to 0. Children of an entering layer get BACKGROUND, so
					// none of them takes focus yet.
					progress = Math.max((float)(currentTime - updated - transitionLatency) / transitionDuration, 0);
					if (visible == VISIBLE_FORWARD)
						visible = VISIBLE_BACKGROUND;
				}

				if (visible != VISIBLE_COVERED) 
					refresh();
			} break;

			case STATE_HIDDEN:
			case STATE_FOCUS: {
				// Losing forward visibility expires any active touches before the layer drops to
				// HIDDEN.
				if (visible == VISIBLE_FORWARD) {
					if (state == STATE_HIDDEN) {
						state = STATE_FOCUS;
						onStateChanged();
					}
				}
				else {
					if (state == STATE_FOCUS) {
						expireTouches();
						state = STATE_HIDDEN;
						onStateChanged();
					}
				}
				
				if (frameInterval != 0) {
					// Linear interpolation: moving from x 0 to x 100 over 200 ms, at 50 ms t is
					// 0.25 and x is 25. Once t reaches 1 the layer snaps to nextFrame and the move
					// ends.
					float t = (float)(System.currentTimeMillis() - frameUpdated) / frameInterval;
					if (t > 0) {
						if (t < 1) {
							float x = prevFrame.x + (nextFrame.x - prevFrame.x) * t;
							float y = prevFrame.y + (nextFrame.y - prevFrame.y) * t;
							float width = prevFrame.width + (nextFrame.width - prevFrame.width) * t;
							float height = prevFrame.height + (nextFrame.height - prevFrame.height) * t;
							submitFrame(Rect.make(x, y, width, height));
						} else {
							submitFrame(nextFrame);
							frameInterval = 0;
						}
					}
					
					if (visible != VISIBLE_COVERED) 
						refresh();
				}
				
				// onTimeout fires once per timeoutDuration that has passed, catching up missed
				// ticks. With period 25, updated 1000 and now 1060, it ticks twice and leaves
				// updated at 1050. The loop stops if a handler removes the layer. If the handlers
				// took a full period of real time, it drops the backlog by setting updated to the
				// start time.
				if (visible != VISIBLE_COVERED) {
					long currentTime = System.currentTimeMillis();
					do {
						if (updated + timeoutDuration > currentTime) 
							break;

						updated += timeoutDuration;
						onTimeout();

						if (state == STATE_DETACH) 
							break;

						if (System.currentTimeMillis() - currentTime >= timeoutDuration) {
							updated = currentTime;
							break;
						}
					} while (true);
				} else {
					// A covered layer does not tick, and restarting updated means it does not fire
					// a burst of missed ticks when it is uncovered.
					updated = System.currentTimeMillis();
				}

				// a timeout handler may have removed this layer
				detaching = state == STATE_DETACH;
			} break;
		}

		if (detaching) {
			expireTouches();
			// A leaving layer passes BACKGROUND to its children so none of them takes focus.
			if (visible != VISIBLE_COVERED) {
				refresh();
				visible = VISIBLE_BACKGROUND;
			}
			
			long currentTime = System.currentTimeMillis();
			if (updated + transitionLatency + transitionDuration <= currentTime) {
				state = STATE_REMOVED;
				onStateChanged();
			} else {
				// For example, with updated 1000, no latency, duration 500 and now 1200, progress
				// is 1 - 0.4 = 0.6. During the latency the min keeps it at 1.
				progress = Math.min(1 - (float)(System.currentTimeMillis() - updated - transitionLatency) / transitionDuration, 1);
			}
		}

		// Children are visited from the top down, which also keeps indices valid while finished
		// ones are removed. After a covered child, every child below it is given VISIBLE_COVERED.
		for (int i = layers.size() - 1; i >= 0; i--) {
			Layer layer = layers.get(i);

			if (layer.timeout(visible)) {
				detach(layer);
				layers.remove(i);
				performLayout = true;
			}
			else if (layer.covered) 
				visible = VISIBLE_COVERED;
		}

		if (performLayout) {
			submitLayout();
			// The flag is cleared after submitLayout, because each child's submitFrame calls
			// performLayout on this layer again. Clearing it earlier would repeat the layout on
			// every tick.
			performLayout = false;
		}
				
		if (state == STATE_REMOVED) {
			// The subtree is told it is unlinked, and clearing parent lets the layer be attached
			// again.
			message(MESSAGE_VIEW_UNLINKED, null);
			parent = null; 
			return true;
		}
		
		return false;
	}
	
	public void onTimeout() {
		if (timeoutListener != null)
			timeoutListener.onTimeout(this);
	}

	public void onStateChanged() {
		if (stateChangedListener != null)
			stateChangedListener.onStateChanged(this);
	}

//-----------------------------------------------------------------------------

	List<Layer> layers = new ArrayList<Layer>();

	@Override
	public List<Layer> layers() {
		return Collections.unmodifiableList(layers);
	}
	
	/**
	 * This is the farthest right edge of the children in local coordinates, 0 with no children; a
	 * child at a negative x never makes it smaller. contentHeight does the same vertically.
	 */
	public float contentWidth() {
		float maxwidth = 0;
		for (Layer layer : layers) 
			if (maxwidth < layer.x() + layer.width())
				maxwidth = layer.x() + layer.width(); 
		return maxwidth;
	}

	public float contentHeight() {
		float maxheight = 0;
		for (Layer layer : layers) 
			if (maxheight < layer.y() + layer.height())
				maxheight = layer.y() + layer.height(); 
		return maxheight;
	}
	
	@Override
	public void performLayout() {
		performLayout = true;
	}
	
	/**
	 * HORIZONTAL places the children left to right and centers each one vertically. With a height
	 * of 100, a child of 40x20 and padding 5, the first child goes at (0, 40) and the next starts
	 * at x 45. VERTICAL is the same along y. In FLOW the width test comes after placing a child,
	 * so the child that crosses the width stays on its row and the next one starts the new row. y
	 * then advances only by the height of that last child.
	 */
	protected void submitLayout() { 
		switch (layout) {
			case LAYOUT_NONE: {
				// nothing
				break;
			}

			case LAYOUT_HORIZONTAL: {
				float x = 0;
				for (Layer layer : layers) {
					layer.submitFrame(Rect.make(x, (frame.height - layer.height()) / 2, layer.width(), layer.height()));
					x += layer.width() + padding;
				}

				break;
			}
				
			case LAYOUT_VERTICAL: {
				float y = 0;
				for (Layer layer : layers) {
					layer.submitFrame(Rect.make((frame.width - layer.width()) / 2, y, layer.width(), layer.height()));
					y += layer.height() + padding;
				}
				
				break;
			}
				
			case LAYOUT_FLOW: {
				float x = 0, y = 0;
				for (Layer layer : layers) {
					layer.submitFrame(Rect.make(x, y, layer.width(), layer.height()));
					x += layer.width() + padding;
					if (x > width()) {
						y += layer.height() + padding;
						x = 0;
					}
				}
				
				break;
			}
		}
	}
	
	public void setLayout(int layoutValue) {
		layout = layoutValue;
		performLayout = true;
	}
	
	public void setPadding(float paddingValue) {
		padding = paddingValue;
		performLayout = true;
	}

	public float padding() {
		return padding;
	}
	
	/**
	 * removeFromParent only changes the state of each child, so the list is not changed during
	 * this loop; later timeout calls drop the children.
	 */
	public void clearLayers(boolean withTransition) {
		for (Layer layer : layers) 
			layer.removeFromParent(withTransition);
	}

	@Override
	public void addLayer(Layer layer) {
		// Nothing changes unless attach accepts the layer. The new child draws on top. VIEW_LINKED
		// is sent only when the layer is already connected to a view.
		if (layer.attach(this)) {
			layers.add(layer);
			layer.onStateChanged();
			performLayout = true;
			
			EAGLView view = view();
			if (view != null) {
				view.refresh();
				layer.message(Layer.MESSAGE_VIEW_LINKED, null);
			}
		}
	}

	@Override
	public void insertLayer(Layer layer, int index) {
		// index is the position in drawing order, and a lower index draws beneath.
		if (layer.attach(this)) {
			layers.add(index, layer);
			layer.onStateChanged();
			performLayout = true;
			
			EAGLView view = view();
			if (view != null) {
				view.refresh();
				layer.message(Layer.MESSAGE_VIEW_LINKED, null);
			}
		}
	}
	
	/**
	 * The search is a depth-first pre-order walk over the descendants only, never this layer, and
	 * returns the first match or null.
	 */
	public Layer findLayer(String layerName) {
		for (Layer layer : layers) {
			if (layer.name.equals(layerName)) return layer;
			Layer rtnLayer = layer.findLayer(layerName);
			if (rtnLayer != null) return rtnLayer;
		}
		
		return null;
	}

	@Override
	public List<Layer> findLayers(String name) {
		List<Layer> layers = new ArrayList<Layer>();  
		findLayers(name, layers);
		return layers;
	}
	
	@Override
	public void findLayers(String name, List<Layer> outLayers) {
		for (Layer layer : layers) {
			if (layer.name.equals(name)) 
				outLayers.add(layer);
			
			layer.findLayers(name, outLayers);
		}
	}
	
	@Override
	public Layer findParent(String name) {
		if (name.equals(this.name)) return this;
		
		if (parent == null) 
			return null;
		else 
			return parent.findParent(name);
	}
	
	@Override
	public void removeLayers(String layerName, boolean withTransition) {
		List<Layer> outLayers = findLayers(layerName);
		for (Layer layer : outLayers)
			layer.removeFromParent(withTransition);
	}
	
	@Override
	public void remainLayers(String name, boolean withTransition) {
		for (int i = layers.size() - 1; i >= 0; i--) {
			Layer layer = layers.get(i);
			if (layer.name().equals(name))
				layer.remainLayers(name, withTransition);
			else 
				layer.removeFromParent(withTransition);
		}
	}
		
//-----------------------------------------------------------------------------

	@Override
	public void convertToLocalSpace(Point outPoint) {
		// The ancestors' offsets are subtracted outermost first, then this frame's origin, which
		// turns a point in view space into this layer's local space.
		if (parent != null) 
			parent.convertToLocalSpace(outPoint);
		outPoint.offset(-frame.x, -frame.y);
	}

	@Override
	public void convertToParentSpace(Point outPoint, String layerName) {
		// Frame origins are added while walking up and stop at the layer named layerName, whose
		// own origin is not added.
		if (!layerName.equals(name)) {
			outPoint.offset(frame.x, frame.y);
			if (parent != null) 
				parent.convertToParentSpace(outPoint, layerName);
		}
	}

	@Override
	public void convertToViewSpace(Point outPoint) {
		// This is the inverse of convertToLocalSpace: the origins are added from this layer up to
		// the root.
		outPoint.offset(frame.x, frame.y);
		if (parent != null)
			parent.convertToViewSpace(outPoint);
	}

//-----------------------------------------------------------------------------

	// indexed by the bit position of the TRANSITION_* flags
	private static TransitionMethod sTransitionMethods[] = {
		new TransitionMethod() {
			// Slide: at progress 0.25 and width 320, the entering layer is shifted 240 to the
			// right. Backward moves the layer beneath 80 to the left, so the two move together.
			public boolean forward(Graphics g, float progress, Size size) {
				if (progress <= 0) return false;
				g.translate(size.width * (1 - progress), 0);
				return true;
			}

			public boolean backward(Graphics g, float progress, Size size) {
				if (progress >= 1) return false;
				g.translate(-size.width * progress, 0);
				return true;
			}
		},

		new TransitionMethod() {
			public boolean forward(Graphics g, float progress, Size size) {
				if (progress <= 0) return false;
				g.translate(size.width * (progress - 1), 0);
				return true;
			}

			public boolean backward(Graphics g, float progress, Size size) {
				if (progress >= 1) return false;
				g.translate(size.width * progress, 0);
				return true;
			}
		},
			
		new TransitionMethod() {
			public boolean forward(Graphics g, float progress, Size size) {
				if (progress <= 0) return false;
				g.translate(0, size.height * (1 - progress));
				return true;
			}

			public boolean backward(Graphics g, float progress, Size size) {
				if (progress >= 1) return false;
				g.translate(0, -size.height * progress);
				return true;
			}
		},

		new TransitionMethod() {
			public boolean forward(Graphics g, float progress, Size size) {
				if (progress <= 0) return false;
				g.translate(0, size.height * (progress - 1));
				return true;
			}

			public boolean backward(Graphics g, float progress, Size size) {
				if (progress >= 1) return false;
				g.translate(0, size.height * progress);
				return true;
			}
		},

		new TransitionMethod() {
			public boolean forward(Graphics g, float progress, Size size) {
				// Flip: the entering layer is drawn only in the second half, when the angle is
				// over 90, and the layer beneath only in the first half. At progress 0.75 the
				// angle is 135, so the entering layer is rotated by 45.
				float angle = 180 * progress;
				if (angle <= 90) return false;
				float x = size.width / 2;
				g.translate(x, 0, (float)(-x * Math.sin(angle * Math.PI / 180)));
				g.rotate(180 - angle, 0, 1, 0);
				g.translate(-x, 0);
				return true;
			}

			public boolean backward(Graphics g, float progress, Size size) {
				float angle = 180 * progress;
				if (angle >= 90) return false;
				float x = size.width / 2;
				g.translate(x, 0, (float)(-x * Math.sin(angle * Math.PI / 180)));
				g.rotate(-angle, 0, 1, 0);
				g.translate(-x, 0);
				return true;
			}
		},
			
		new TransitionMethod() {
			public boolean forward(Graphics g, float progress, Size size) {
				if (progress <= 0) return false;
				// Fade: the draw color is white with alpha equal to progress, and the layer
				// beneath fades out as 1 - progress.
				g.setColor(Color.f(1, 1, 1, progress));
				return true;
			}

			public boolean backward(Graphics g, float progress, Size size) {
				if (progress >= 1) return false;
				g.setColor(Color.f(1, 1, 1, 1 - progress));
				return true;
			}
		},		

		new TransitionMethod() {
			public boolean forward(Graphics g, float progress, Size size) {
				if (progress <= 0) return false;
				// Zoom scales about the frame center, from 0 up to 1 for the entering layer and
				// from 1 up to 2 for the layer beneath.
				float x = size.width / 2, y = size.height / 2;
				g.translate(x, y);
				g.scale(progress, 1);
				g.translate(-x, -y);
				return true;
			}

			public boolean backward(Graphics g, float progress, Size size) {
				if (progress >= 1) return false;
				float x = size.width / 2, y = size.height / 2;
				g.translate(x, y);
				g.scale(1 + progress, 1);
				g.translate(-x, -y);
				return true;
			}
		},		

		new TransitionMethod() {
			public boolean forward(Graphics g, float progress, Size size) {
				if (progress <= 0) return false;
				float x = size.width / 2, y = size.height / 2;
				g.translate(x, y);
				g.scale(1, progress);
				g.translate(-x, -y);
				return true;
			}

			public boolean backward(Graphics g, float progress, Size size) {
				if (progress >= 1) return false;
				float x = size.width / 2, y = size.height / 2;
				g.translate(x, y);
				g.scale(1, 1 + progress);
				g.translate(-x, -y);
				return true;
			}
		},		

		new TransitionMethod() {
			public boolean forward(Graphics g, float progress, Size size) {
				if (progress <= 0) return false;
				float x = size.width / 2, y = size.height / 2;
				g.translate(x, y);
				// Fall shrinks the entering layer from twice its size to full size. backward
				// returns false, so the layers beneath are not drawn during a fall.
				g.scale(2 - progress, 1);
				g.translate(-x, -y);
				return true;
			}

			public boolean backward(Graphics g, float progress, Size size) {
				return false;
			}
		},		

		new TransitionMethod() {
			public boolean forward(Graphics g, float progress, Size size) {
				if (progress <= 0) return false;
				float x = size.width / 2, y = size.height / 2;
				g.translate(x, y);
				g.scale(1, 2 - progress);
				g.translate(-x, -y);
				return true;
			}

			public boolean backward(Graphics g, float progress, Size size) {
				return false;
			}
		},		
	};

//-----------------------------------------------------------------------------
	
	private interface TransitionMethod  {
		/**
		 * forward transforms the layer itself, and backward transforms the layers beneath it; a
		 * false result from either means that part should not be drawn.
		 */
		boolean forward(Graphics g, float progress, Size size);
		boolean backward(Graphics g, float progress, Size size);
	}

	public Object tag() {
		return tag;
	}
	
	public int tagAsInt() {
		// A missing tag reads as 0, and a non-Integer tag fails the assertion.
		if (tag == null) return 0;
		Assert.assertTrue(tag instanceof Integer);
		
		return (Integer)tag;
	}

	public String tagAsString() {
		// A missing tag reads as an empty string, and a non-String tag fails the assertion.
		if (tag == null) return "";
		Assert.assertTrue(tag instanceof String);

		return (String)tag;
	}
	
//-----------------------------------------------------------------------------
}
