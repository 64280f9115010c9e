/*
 * Tracks one pointer and keeps its first, previous and current positions. move decides whether a
 * new report counts as movement and sets the phase, and end sets the final phase. The point
 * getters return pooled copies converted to a layer's local space.
 */
package com.zalrivio.android.igame.types;

import com.zalrivio.android.igame.layer.LayerParent;
import com.zalrivio.android.igame.view.IEngine;

public class Touch {
	public static final int PHASE_STATIONARY = 0;
	public static final int PHASE_MOVED = 1;
	public static final int PHASE_ENDED = 2;
	
	private class TouchPoint extends Point {
		float size;
		
		public TouchPoint(float x, float y, float size) {
			this.x = x;
			this.y = y;
			this.size = size;
		}
	}
	
	private TouchPoint point;
	private TouchPoint prevPoint;
	private TouchPoint firstPoint;
	
	private boolean moved;
	private int phase;
	
	public Touch(float x, float y, float size) {
		// Before any move, first, previous and current are the same object, and phase is 0, which
		// is PHASE_STATIONARY.
		prevPoint = firstPoint = new TouchPoint(x, y, size);
		point = firstPoint;
	}
	
	public boolean move(float x, float y, float size) {
		// Compares x plus size and y plus size, so a change in the reported size alone can count
		// as a move once it exceeds IEngine.MOVE_THRESHOLD.
		if (Math.abs(point.x + point.size - (x + size)) > IEngine.MOVE_THRESHOLD || Math.abs(point.y + point.size - (y + size)) > IEngine.MOVE_THRESHOLD) {
			prevPoint = point;
			point = new TouchPoint(x, y, size);
			// Once set, moved stays true for the rest of the touch, even when later calls report
			// PHASE_STATIONARY.
			moved = true;
			phase = PHASE_MOVED;
			return true;
		}
		phase = PHASE_STATIONARY;
		return false;
	}
	
	public void end() {
		phase = PHASE_ENDED;
	}
	
	public boolean moved() {
		return moved;
	}
	
	private Point convertToLayerSpace(LayerParent layer, Point originPoint) {
		// Converts a pooled copy, so the stored positions keep their original coordinates. The
		// result is valid only until Point.drain.
		Point point = Point.make(originPoint);
		layer.convertToLocalSpace(point);
		return point;
	}
	
	public Point firstPoint(LayerParent layer) {
		return convertToLayerSpace(layer, firstPoint);
	}
	
	public Point prevPoint(LayerParent layer) {
		return convertToLayerSpace(layer, prevPoint);
	}
	
	public Point point(LayerParent layer) {
		return convertToLayerSpace(layer, point);
	}
	
	public int phase() {
		return phase;
	}
}
