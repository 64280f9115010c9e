/*
 * Adapts Graphics to the on-screen view and can present it in landscape by turning the coordinate
 * system a quarter turn. In landscape every size and scale query is swapped, projection() swaps
 * its arguments, and grab() maps the region back into unrotated coordinates before re-orienting
 * the copied pixels.
 */
package com.zalrivio.android.igame.graphics;

import com.zalrivio.android.igame.image.RootImage;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Rect;

public class ViewGraphics extends Graphics {
	private boolean landscape;
	
	public ViewGraphics() {
		
	}
	
	public void setLandscape(boolean l) {
		landscape = l;
	}

	public boolean isLandscape() {
		return landscape;
	}
	
	/**
	 * Clears to black, resets the transform and then applies the orientation, so any earlier
	 * transform is discarded.
	 */
	public void start() {
		clear(Color.Black);
		reset(); 
		
		if (landscape) {
			// Rotate the view a quarter turn
			rotate(90);
			
			// Mirror to undo the flip introduced by the rotation
			scale(-1.0f, 1.0f);
			
			// Move the origin back into the visible area
			translate(-super.height(), -super.width());
		} else {
			// Base coordinate system is from top-left to bottom-right
			// Flip this to normal cartesian coordinates
			translate(0, super.height());
			scale(1.0f, -1.0f);
		}
	}
	
	/**
	 * Width and height are given in the view's orientation, and landscape swaps them into the
	 * unrotated one.
	 */
	@Override
	public void projection(float width, float height, boolean fit) {
		if (landscape) {
			float t = width;
			width = height;
			height = t;
		}
		
		super.projection(width, height, fit);
	}
	
	@Override
	public int pixelWidth() {
		return landscape ? super.pixelHeight() : super.pixelWidth();
	}
	
	@Override
	public int pixelHeight() {
		return landscape ? super.pixelWidth() : super.pixelHeight();
	}

	@Override
	public float width() {
		return landscape ? super.height() : super.width();
	}
	
	@Override
	public float height() {
		return landscape ? super.width() : super.height();
	}
	
	@Override
	public float horizontalScale() {
		return landscape ? super.verticalScale() : super.horizontalScale();
	}

	@Override
	public float verticalScale() {
		return landscape ? super.horizontalScale() : super.verticalScale();
	}
	
	@Override
	public RootImage grab(Rect rect, int fmt) {
		float hscale = horizontalScale();
		float vscale = verticalScale();
		int w = (int) (rect.width / hscale);
		int h = (int) (rect.height / vscale);
		
		RootImage ret = new RootImage(fmt, w, h);
		
		ret.setScale(hscale, vscale);
		
		if (landscape) {			
			// The landscape rect is turned into base coordinates with width and height swapped,
			// then drawn rotated back into the result.
			RootImage img = super.grab(Rect.make(super.width()-rect.y-rect.height,
					super.height()-rect.width-rect.x, rect.height, rect.width), fmt);
			
			Graphics g = new Graphics(ret);
			g.rotate(90);
			g.scale(-1.0f, 1.0f);
			g.translate(-h, -w);
			g.setBlendMode(5);
			
			g.drawImage(img, 0, 0, h, w);

			// The temporary graphics and the intermediate image are released here, and the caller
			// owns the returned image.
			g.dispose();

			img.dispose();
			
		} else {
			// Portrait flips y: with height 480, a rect at y 0 that is 100 tall is read from base
			// y 380, then drawn flipped into the result.
			RootImage img = super.grab(Rect.make(rect.x,super.height()-rect.y-rect.height,
					rect.width, rect.height), fmt);
			
			Graphics g = new Graphics(ret);
			g.translate(0, h);
			g.scale(1.0f, -1.0f);
			g.setBlendMode(5);
			
			g.drawImage(img, 0, 0, w, h);

			g.dispose();

			img.dispose();
		}
		
		return ret;
	}
}
