/*
 * Picks, on each axis separately, the nearest pair of points between a source span and a
 * destination span or point. Each span runs from its coordinate minus its size up to the
 * coordinate. The GameObject overloads pass an object's _ix, _iy, _width and _height.
 */
package com.zalrivio.android.client.Game.Map;

import com.zalrivio.android.client.Game.Object.GameObject;

public class TargetPoints{
	public int six, siy, dix, diy;
	
	public void init(int six, int siy, int sw, int sh, int dix, int diy, int dw, int dh){
		if(six < dix - dw){
			TargetPoints.this.six = six;
			TargetPoints.this.dix = dix - dw;
		}else if(six - sw > dix){
			TargetPoints.this.six = six - sw;
			TargetPoints.this.dix = dix;
		}else{
			// Spans overlap, so both points go to the middle of the overlap: six 10, sw 4, dix 12,
			// dw 5 give spans 6..10 and 7..12, and (7 + 10) / 2 = 8.
			six = (Math.max(six - sw, dix - dw) + Math.min(six, dix)) / 2;
			TargetPoints.this.six = six;
			TargetPoints.this.dix = six;
		}
		
		if(siy < diy - dh){
			TargetPoints.this.siy = siy;
			TargetPoints.this.diy = diy - dh;
		}else if(siy - sh > diy){
			TargetPoints.this.siy = siy - sh;
			TargetPoints.this.diy = diy;
		}else{
			siy = (Math.max(siy - sh, diy - dh) + Math.min(siy, diy)) / 2;
			TargetPoints.this.siy = siy;
			TargetPoints.this.diy = siy;
		}
	}
	
	public void init(int six, int siy, int sw, int sh, int dix, int diy){
		TargetPoints.this.dix = dix;
		TargetPoints.this.diy = diy;
		
		// Clamps dix into six - sw..six; e.g. six 10, sw 4, dix 3 gives 6, dix 8 gives 8.
		if(six - sw >= dix){
			TargetPoints.this.six = six - sw;
		}else if(six <= dix){
			TargetPoints.this.six = six;
		}else{
			TargetPoints.this.six = dix;
		}
		
		if(siy - sh >= diy){
			TargetPoints.this.siy = siy - sh;
		}else if(siy <= diy){
			TargetPoints.this.siy = siy;
		}else{
			TargetPoints.this.siy = diy;
		}
	}
	
	public void init(GameObject source, GameObject dest){
		init(source._ix, source._iy, source._width, source._height, dest._ix, dest._iy, dest._width, dest._height);
	}
	
	public void init(GameObject source, int dix, int diy){
		init(source._ix, source._iy, source._width, source._height, dix, diy);
	}
}
