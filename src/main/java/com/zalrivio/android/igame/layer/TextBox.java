/*
 * Draws word-wrapped text with vertical drag and coasting scroll, using the same velocity and
 * decay model as a scroll pane. onTouchesMoved sets sdy from finger movement, scroll clamps sy to
 * textHeight minus frame height, and onTimeout decays sdy and coasts only when no touch is down.
 * textHeight is measured with Graphics.formatStringSize after text, font or frame changes, and
 * most of those changes then reset or clamp the scroll. appendText follows the bottom unless a
 * drag happened in the last 500 ms, and a nonzero maxHeight shortens the text through
 * Graphics.shrinkFormatString.
 */
package com.zalrivio.android.igame.layer;

import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Font;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;
import com.zalrivio.android.igame.types.Touch;
import com.zalrivio.android.igame.utils.DrawingSupport;

public class TextBox extends Layer {

	private String text = "";
	private Font font = Graphics.DEFAULT_FONT;
	private Color textColor = new Color().init(Color.White);
	private float textHeight;
	private float sy;
	private float sdy;
	private long st;
	/**
	 * Zero means no limit, because shrinkText skips its work when this is 0.
	 */
	private float maxHeight;

	private Color scrollColor = new Color().initf(0f, 0f, 0f, 0.5f);

	public TextBox() {
		touchCarry = false;
	}

	public void setScrollColor(Color color) {
		scrollColor.init(color);
		refresh();
	}

	public final static int SCROLL_EVENT_UP = 0x01;
	public final static int SCROLL_EVENT_DOWN = 0x02;
	public final static int SCROLL_EVENT_LEFT = 0x04; 
	public final static int SCROLL_EVENT_RIGHT = 0x08;

	public float scrollY() {
		return sy;
	}

	public void setScrollY(float y) {
		sy = y;
		sdy = 0;
		refresh();
	}

	public int scrollDirection() {
		int direction = 0;
		// Negative velocity reports DOWN and positive reports UP. The LEFT and RIGHT values never
		// appear here.
		if (sdy < 0)
			direction |= SCROLL_EVENT_DOWN;
		else if (sdy > 0)
			direction |= SCROLL_EVENT_UP;
		return direction;
	}

	public boolean scrolling() {
		// Stays true for 500 ms after the last drag, even after the velocity reaches zero.
		return sdy != 0 || System.currentTimeMillis() - st < 500;
	}

	private void updateTextHeight() {
		Size size = Graphics.formatStringSize(text, font, frame.width);
		textHeight = size.height;
	}

	public void setFont(Font font) {
		this.font = font;
		updateTextHeight();
		refresh();
	}

	public void setTextColor(Color textColor) {
		this.textColor.init(textColor);
		refresh();
	}

	public void clearText() {
		text = "";
		sy = 0f;
		sdy = 0;
		textHeight = 0;
		refresh();
	}

	public void appendText(String s) {
		text = this.text + s;
		// When shrinking happened, shrinkText has already pinned the scroll. Otherwise it jumps to
		// the bottom only if no drag happened within 500 ms, so a recent drag is not overridden.
		boolean shrinked = shrinkText();
		updateTextHeight();
		if (!shrinked && System.currentTimeMillis() - st > 500)
			autoScroll();
		refresh();
	}

	public void setText(String text) {
		this.text = text;
		updateTextHeight();
		fitScroll();
		refresh();
	}

	@Override
	public void submitFrame(Rect frame) {
		super.submitFrame(frame);
		updateTextHeight();
		fitScroll();
	}

	private void fitScroll() {
		// Pins the view to the end of the text. A textHeight of 500 in a frame 200 high gives sy
		// 300, and shorter text gives 0.
		sy = Math.max(textHeight - frame.height, 0);
		sdy = 0;
	}

	private void autoScroll() {
		// Only moves the offset down to the bottom, never back up.
		if (textHeight > frame.height && sy < textHeight - frame.height) {
			sy = textHeight - frame.height;
			sdy = 0;
		}
	}

	private boolean shrinkText() {
		boolean shrinked = false;

		if (maxHeight != 0) {
			float w = frame.width;
			Size size = Graphics.formatStringSize(text, font, w);
			if (size.height > maxHeight) {
				shrinked = true;
				// h is the overflow passed to shrinkFormatString. Text measuring 260 with
				// maxHeight 200 gives h 60.
				float h = size.height - maxHeight;
				text = Graphics.shrinkFormatString(text, font, w, h);
				updateTextHeight();
				fitScroll();
			}
		}

		return shrinked;
	}

	public void setMaxHeight(float h) {
		this.maxHeight = h;
		if (shrinkText()) {
			refresh();
		}
	}

	private void scroll() {
		if (sdy != 0) {
			sy = sy + sdy;
			// Snaps to 0 when the offset is negative or the text fits, and clamps to the bottom
			// when past it. Both stop the motion.
			if (sy < 0 || textHeight < frame.height) {
				sy = 0;
				sdy = 0;
			} else if (sy > textHeight - frame.height) {
				sy = textHeight - frame.height;
				sdy = 0;
			}
			refresh();
		}
	}

	private void decreaseScroll() {
		if (sdy != 0) {
			sdy = sdy * 0.95f;
			if (Math.abs(sdy) < 1)
				sdy = 0;
		}
	}

	@Override
	public void onTimeout() {
		decreaseScroll();
		if (!touching())
			scroll();
		long t = System.currentTimeMillis() - st;
		if (t < 500)
			refresh();
		super.onTimeout();
	}

	@Override
	public void onDraw(Graphics gr) {
		super.onDraw(gr);
		gr.reset();
		gr.setStencilMode(1);
		gr.drawRect(bounds(), true);
		gr.setStencilMode(0);

		gr.setColor(textColor);
		gr.setFont(font);
		// Text starts at -sy, and the height grows by sy so the visible box still ends at the
		// frame's bottom edge.
		gr.drawFormatString(text, 0, -sy, frame.width, frame.height + sy);

		long t = System.currentTimeMillis() - st;
		DrawingSupport.drawVerticalScrollBar(gr, t, sy, scrollColor,
				textHeight, frame);
	}

	@Override
	public void onTouchesMoved() {
		Touch ptr = touches.get(0);
		Point last = ptr.prevPoint(this), pos = ptr.point(this);

		// Only vertical finger movement is used. Dragging up from y 300 to 280 gives sdy 20.
		sdy = last.y - pos.y;
		st = System.currentTimeMillis();
		scroll();

		super.onTouchesMoved();
	}
}
