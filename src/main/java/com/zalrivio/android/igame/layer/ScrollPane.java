/*
 * Draws child layers shifted by a scroll offset (sx, sy) and moves that offset from finger drags,
 * letting it coast with a decaying per-tick velocity (sdx, sdy). onTouchesMoved turns each drag
 * delta into velocity and calls scroll, which adds velocity to the offset and clamps it to the
 * content extent. onTimeout damps the velocity through decreaseScroll and keeps scrolling only
 * while no touch is down. The st timestamp of the last drag decides how long refreshes continue
 * and is passed to the scroll bar drawing. The coordinate conversions add or subtract the offset
 * so that touches and child positions match the scrolled content.
 */
package com.zalrivio.android.igame.layer;

import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;
import com.zalrivio.android.igame.types.Touch;
import com.zalrivio.android.igame.utils.DrawingSupport;

public class ScrollPane extends Layer{

	/**
	 * Receives the edge bitmask built in onTouchesMoved, only when a drag pushes against an end of
	 * the content.
	 */
	public interface OnScrollListener{
		public void onScroll(ScrollPane scrollPane, int event);
	}
	
	OnScrollListener scrollListener;
	
	/**
	 * sdx and sdy are per-tick velocities in content units, and sx and sy are the current offsets
	 * of the content's top-left corner.
	 */
	float sdx;
	float sdy;
	float sx;
	float sy;

	/**
	 * Time of the last drag move. onTimeout and draw measure elapsed time against it.
	 */
	long st;
	Color scrollColor = new Color().initf(0f, 0f, 0f, 0.5f);
	
	public ScrollPane() {
		touchPreview=true;
		touchCarry=false;
	}
	
	public void setScrollListener(OnScrollListener listner) {
		this.scrollListener = listner;
	}
	
	public void setScrollColor(Color color){
		scrollColor.init(color);
		refresh();
	}
	

	public float scrollX(){
		return sx;
	}
	public float scrollY(){
		return sy;
	}
	
	

	public void setScrollX(float x) {
		// Zeroing sdx stops coasting, so leftover velocity does not move the new position on the
		// next tick.
		sx = x;
		sdx=0;
		refresh();
	} 
	
	public void setScrollY(float y) {
		sy = y;
		sdy=0;
		refresh();
	}
	
	boolean focusScroll=true;
	//when enabled, scrolling cancels the touches of child layers
	public void setFocusScroll(boolean focus){
		this.focusScroll=focus;
	}
	
	public boolean focusScroll(){
		return focusScroll;
	}
	
	@Override
	public void performLayout() {
		super.performLayout();
		//make adjustment for scrolling area change
		float cw = contentWidth();
		float ch = contentHeight();
		
		Size sz = size();
		
		boolean updateNeeded=false;
		
		// The largest offset is content size minus pane size. For example, content 800 wide in a
		// 300 wide pane caps sx at 500, and content that fits resets the offset to 0.
		if(cw>sz.width){
			if(sx>cw-sz.width){
				sx=cw-sz.width;
				sdx=0;
				updateNeeded=true;
			}
		}
		else
		{
			sx=0;
			sdx=0;
			updateNeeded=true;
		}
		
		if(ch>sz.height){
			if(sy>ch-sz.height){
				sy=ch-sz.height;
				sdy=0;
				updateNeeded=true;
			}
		}
		else
		{
			sy=0;
			sdy=0;
			updateNeeded=true;
		}
		if(updateNeeded)
			refresh();
	}
	
	public void focusLayer(Layer layer){
		if(layer==null)
			return;
		
		if(!layers.contains(layer))
			return;
		
		Rect frame = layer.frame;
		
		boolean updateNeeded=false;
		
		// If the layer's left edge is left of the view, the view scrolls to it. If its right edge
		// is past the view's right edge, the view scrolls so the right edge lines up, but never
		// past the left edge. For example, with width 300, sx 0 and a frame at x 400 width 100, sx
		// becomes min(400, 200) = 200.
		if(sx>frame.x){
			sx=frame.x;
			sdx=0;
			updateNeeded=true;
		}
		else if(sx<frame.x && sx+width()<frame.x+frame.width){
			sx=Math.min(frame.x, frame.x+frame.width-width());
			sdx=0;
			updateNeeded=true;
		}
		
		if(sy>frame.y){
			sy=frame.y;
			sdy=0;
			updateNeeded=true;
		}
		else if(sy<frame.y && sy+height()<frame.y+frame.height){
			sy=Math.min(frame.y, frame.y+frame.height-height());
			sdy=0;
			updateNeeded=true;
		}
		
		if(updateNeeded)
			refresh();
		
	}
	
	
	protected void scroll(){
		float cw=0f;
		float ch=0f;
		if(sdx!=0){
			sx=sx+sdx;
			cw=contentWidth();
			// A negative offset, or content narrower than the pane, snaps to 0. Going over the
			// maximum clamps to it. Both cases stop the motion.
			if(sx<0||cw<frame.width){
				sx=0;
				sdx=0;
			}
			else if(sx>cw-frame.width){
				sx=cw-frame.width;
				sdx=0;
			}
			refresh();
		}
		
		if(sdy!=0){
			sy=sy+sdy;
			ch=contentHeight();
			if(sy<0||ch<frame.height){
				sy=0;
				sdy=0;
			}
			else if(sy>ch-frame.height){
				sy=ch-frame.height;
				sdy=0;
			}
			refresh();
		}
	}
	
	protected void decreaseScroll(){
		if(sdx!=0){
			// Velocity loses 5% each tick and stops below 1 unit. A speed of 20 stops after about
			// 59 ticks.
			sdx=sdx*0.95f;
			if(Math.abs(sdx)<1) sdx=0;
		}
		if(sdy!=0){
			sdy=sdy*0.95f;
			if(Math.abs(sdy)<1) sdy=0;
		}
	}
	
	@Override
	public void onTimeout() {
		decreaseScroll();
		// While a finger is down, onTouchesMoved drives the offset, so coasting applies only after
		// release.
		if(!touching()) scroll();
		long t = System.currentTimeMillis()-st;
		// Redraws continue for 500 ms after the last drag because the scroll bars are drawn from
		// that elapsed time.
		if(t<500) refresh();
		super.onTimeout();
	}
	
	@Override
	public void draw(Graphics gr) {
		gr.push();
		gr.translate(frame.x, frame.y);
		
		// When transitionForward returns false, nothing else is drawn and the outer push is
		// balanced here.
		if(transitionForward(gr)==false){
			gr.pop();
			return;
		}
		
		gr.push();
		onDraw(gr);
		gr.reset();
		
		gr.setStencilMode(1);
		gr.drawRect(bounds(), true);
		gr.setStencilMode(0);
		
		gr.translate(-sx, -sy);
		if(layers.size()>0){
			
			// Walks down from the topmost child to the nearest one marked covered, stopping at
			// index 0. Children from that index up are drawn.
			int base=layers.size()-1;
			while(base>0 && layers.get(base).covered==false)
				base--;

			// If that covered child reports a backward transition, the children from the previous
			// covered index up to it are drawn as well, beneath it.
			if(base>0 && layers.get(base).transitionBackward(gr)){
				
				int off = base-1;
				while(off>0 && layers.get(off).covered==false)
					off--;
				
				for(int i=off;i<base;i++)
				{
					Rect frame = layers.get(i).frame;
					float x=frame.x-sx;
					float y=frame.y-sy;
					// Culling: a child is drawn only if its frame, shifted by the offset, overlaps
					// the visible area. A frame at x 50 width 100 with sx 200 gives x -150 and
					// right edge -50, so it is skipped.
					if(frame.width+x>0 && x<width() && frame.height+y>0 && y<height())
						layers.get(i).draw(gr);
				}
				gr.reset();
				gr.translate(-sx, -sy);
			}
			
			for(int i=base;i<layers.size();i++)
			{
				Rect frame = layers.get(i).frame;
				float x=frame.x-sx;
				float y=frame.y-sy;
				if(frame.width+x>0 && x<width() && frame.height+y>0 && y<height())
					layers.get(i).draw(gr);
			}
		}
		gr.reset();
		
		long t = System.currentTimeMillis()-st;
		// The scroll bars are drawn after reset, outside the content translation, using the pane's
		// own frame.
		DrawingSupport.drawHorizontalScrollBar(gr, t, sx, scrollColor, contentWidth(), frame);
		DrawingSupport.drawVerticalScrollBar(gr, t, sy, scrollColor, contentHeight(), frame);
		
		gr.reset();
		
		onDrawCover(gr);
		gr.pop();
		gr.pop();
	}
		
	@Override
	public void convertToLocalSpace(Point pt) {
		super.convertToLocalSpace(pt);
		// Maps a point in the pane's visible area into content coordinates.
		pt.x+=sx;
		pt.y+=sy;
	}
	
	@Override
	public void convertToParentSpace(Point pt, String name) {
		// Climbs parents until it reaches the layer with the given name. Each step moves the point
		// by the frame origin minus the scroll offset.
		if(!name.equals(this.name)){
			pt.x+=frame.x-sx;
			pt.y+=frame.y-sy;
			parent.convertToParentSpace(pt, name);
		}
	}
	
	@Override
	public void convertToViewSpace(Point pt) {
		pt.x+=frame.x-sx;
		pt.y+=frame.y-sy;
		parent.convertToViewSpace(pt);
	}
	
	protected void onScroll(int event){
		if(scrollListener!=null){
			scrollListener.onScroll(this, event);
		}
	}
	
	@Override
	public void onTouchesMoved() {
		//re-use immediate scroll
		Touch ptr = touches.get(0);
		Point last = ptr.prevPoint(this),pos = ptr.point(this);
		
		//report drags past the edges: 1 up, 2 down, 4 left, 8 right
		int event = 0;
		// A negative delta at offset 0 sets bit 1, and a positive delta at the maximum sets bit 2.
		// Math.max with 0 makes content shorter than the pane count as being at both ends.
		if(last.y-pos.y<0&&sy<=0)
			event|=1;
		else if(last.y-pos.y>0&&sy >= Math.max(contentHeight()-height(), 0))
			event|=2;
		if(last.x-pos.x<0&&sx<=0)
			event|=4;
		else if(last.x-pos.x>0&&sx >= Math.max(contentWidth()-width(), 0))
			event|=8;
		if(event!=0)
			onScroll(event);
		
		// The finger's movement becomes velocity. Moving from y 300 to 280 gives sdy 20, so sy
		// grows by 20.
		sdx = last.x-pos.x;
		sdy = last.y-pos.y;
		
		st = System.currentTimeMillis();
		scroll();
		
		// scroll has already zeroed any clamped axis, so a drag pinned at an edge does not cancel
		// child touches.
		if(focusScroll&&(sdx!=0||sdy!=0))
			expireChildrenTouches();
		
		super.onTouchesMoved();
	}
	
	public int scrollDirection(){
		int direction=0;
		// Sign-to-bit mapping: negative sdy gives 2, positive gives 1, negative sdx gives 8,
		// positive gives 4, and a still axis adds nothing.
		if(sdy<0)
			direction|=2;
		else if(sdy>0)
			direction|=1;
		if(sdx<0)
			direction|=8;
		else if(sdx>0)
			direction|=4;
		return direction;
	}
	
	public boolean scrolling(){
		return sdx!=0||sdy!=0;
	}
}
