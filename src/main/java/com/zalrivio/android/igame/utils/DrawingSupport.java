/*
 * Draws scroll-bar thumbs that fade out, along the bottom edge or the right edge of a frame; both
 * methods use the same fade and thumb-size arithmetic on content size and scroll offset.
 */
package com.zalrivio.android.igame.utils;

import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Rect;

public class DrawingSupport {
	private static final int SCROLL_BAR_THICKNESS = 4;
	
	public static void drawHorizontalScrollBar(Graphics graphics, long elapse,
			float sx, Color color, float width, Rect frame) {
		if (elapse < 500) {
			// Alpha falls linearly from 1 at elapse 0 to 0 at 500 ms; for example 250 ms gives
			// 0.5.
			float alpha = 1.0f - (float) elapse / 500f;
			graphics.setColor(Color.alphaBlend(color, alpha));
			// When the content fits the frame there is nothing to scroll, and skipping here also
			// avoids dividing by zero below.
			if (width > frame.width) {
				// Thumb length is the frame length times the visible fraction; frame 100 and
				// content 400 give 25, and sx 150 of the 300 scroll range puts it at 37.5.
				float sw = frame.width * frame.width / width;
				float pos = (frame.width - sw) * sx / (width - frame.width);
				graphics.drawRect(pos, frame.height - SCROLL_BAR_THICKNESS, sw,
						SCROLL_BAR_THICKNESS, true);
			}
		}
	}

	public static void drawVerticalScrollBar(Graphics graphics, long elapse,
			float sy, Color color, float height, Rect frame) {
		if (elapse < 500) {
			float alpha = 1.0f - (float) elapse / 500f;
			graphics.setColor(Color.alphaBlend(color, alpha));
			if (height > frame.height) {
				float sh = frame.height * frame.height / height;
				float pos = (frame.height - sh) * sy / (height - frame.height);
				graphics.drawRect(frame.width - SCROLL_BAR_THICKNESS, pos,
						SCROLL_BAR_THICKNESS, sh, true);
			}
		}
	}
}
