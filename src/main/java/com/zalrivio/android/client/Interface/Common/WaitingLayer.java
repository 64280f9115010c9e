/*
 * Draws a loading spinner: every timeout (set to 1/20) increments _seq and redraws, and onDraw
 * rotates the first base image around the layer's center by 20 degrees per step, wrapping at 360.
 */
package com.zalrivio.android.client.Interface.Common;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Point;

public class WaitingLayer extends Layer {

	public WaitingLayer() {

		setTransition(32);
		setTimeoutDuration(1.0F/20.0F);
		setTransitionDuration(0.25F);
	}

	@Override
	public void onTimeout() {

		_seq++;

		refresh();
	}

	@Override
	public void onDraw(Graphics graphics) {

		Point point = center();

		graphics.translate(point.x, point.y);
		graphics.rotate((_seq * 20) % 360);

		graphics.drawImage(BaseData.sharedData.images[0], 0, 0, 5);
	}

	int _seq;
};
