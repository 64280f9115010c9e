package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.igame.types.Color;

/**
 * Fades a colour linearly from _srcColor to _destColor over _maxSeq animate() calls. A _maxSeq of
 * 0 means it is idle.
 */
class ScreenColor {
	
	public int _seq;
	
	public Color _color;
	public Color _srcColor;
	public Color _destColor;
	public int _maxSeq;
	
	// Constructor
	public ScreenColor() {
		_color = new Color().init(Color.Black);
		_srcColor = new Color().init(Color.Black);
		_destColor = new Color().init(Color.White);
		_maxSeq = 20;
	}
	
	// Color
	public Color color() {
		return _color;
	}
	
	// Set Color
	public void color(Color color, int maxSeq) {
		// Src
		if (maxSeq == 0) {
			// A zero duration applies the colour at once. Otherwise the fade starts from
			// the colour currently shown.
			_color.init(color);
		}
		_srcColor.init(_color);
		
		// Dest
		_destColor.init(color);
		
		_seq = 0;
		_maxSeq = maxSeq;
	}
	
	// Component
	private float component(float src, float dest) {
		// Linear interpolation. For example, src 0, dest 1 at _seq 5 of 20 gives 0.25. animate()
		// only calls this while _maxSeq is non-zero.
		return
			src +
			(dest - src) * _seq / _maxSeq;
	}
	
	// Animate
	public void animate() {
		if (_maxSeq != 0) {
			// On the final step it snaps to the destination and returns to idle.
			if (++_seq >= _maxSeq) {
				_seq = 0;
				_maxSeq = 0;
				_color.init(_destColor);
				_srcColor.init(_destColor);
			} else {
				_color.r = component(_srcColor.r, _destColor.r);
				_color.g = component(_srcColor.g, _destColor.g);
				_color.b = component(_srcColor.b, _destColor.b);
				_color.a = component(_srcColor.a, _destColor.a);
			}
		}
	}
}
