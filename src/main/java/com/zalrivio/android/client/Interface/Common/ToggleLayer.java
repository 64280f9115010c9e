/*
 * Draws a two-state switch whose knob slides toward its state's side: the knob starts at x 46 when
 * on or 17 when off, and each timeout steps it 7 units toward the current side, clamps it and
 * redraws, so setOn only sets the target.
 */
package com.zalrivio.android.client.Interface.Common;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Point;

public class ToggleLayer extends Layer {

	public ToggleLayer(final Point point, boolean on) {

		setTimeoutDuration(1F/20F);

		setFrame(point.x - 31, point.y - 11, 63, 22);

		_on = on;
		_x = _on ? 46 : 17;
	}

	@Override
	public void onDraw(Graphics graphics) {

		graphics.drawImage(BaseData.sharedData.images[20], 0, 0);
		graphics.drawImage(BaseData.sharedData.images[21], _x, 11, 5);
		graphics.drawImage(BaseData.sharedData.images[24 + (_on ? 1 : 0)], 17, 11, 5);
		graphics.drawImage(BaseData.sharedData.images[22 + (_on ? 0 : 1)], 46, 11, 5);
	}

	@Override
	public void onTimeout() {

		// slide the knob toward the position of the current state
		if (_on) {

			if (_x < 46) {

				_x += 7;
				// Seven-unit steps overshoot: from 17, four steps reach 45, and the fifth gives
				// 52, which is clamped to 46.
				if (_x > 46) {
					_x = 46;
				}

				refresh();
			}
		}
		else {

			if (_x > 17) {

				_x -= 7;
				if (_x < 17) {
					_x = 17;
				}

				refresh();
			}
		}
	}

	public boolean on() {

		return _on;
	}

	public void setOn(boolean on) {

		_on = on;
	}

	boolean _on;
	float _x;
}
