/*
 * A timed visual effect that travels from a unit toward a target and then plays its remaining
 * frames at the end point. The constructor fixes the start and end points, the layer, the flight
 * length and the covered cells, places the effect on terrain and adds it to the shared map's
 * effect list. Each execute call advances the tick and frame counters. x(), y() and drawBody
 * derive position, arc and sprite from those counters. execute unlocates the effect once every
 * frame has played.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.TargetPoints;
import com.zalrivio.android.client.Interface.Game.GameRandom;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.types.Color;

public class Effect extends GameObject
{
	public int _frame;
	public int _progress;
	public byte[][] _animation;
	public int _sx, _sy, _dx, _dy;
	public Player _player;
	public int _movingLoop;
	public int _altitude;
	public int _movingFrame;
	public int _delay;
	public int _type;
	
	/**
	 * Indexed by the resolved layer: 0 underground, 1 ground, 2 air.
	 */
	static private final byte[] types = new byte[] {UNDERGROUND_EFFECT, GROUND_EFFECT, AIR_EFFECT};

	/**
	 * Flight counts this many frames as already travelled, so the effect first appears partway out
	 * from the source.
	 */
	static private final int MOVING_BASE_FRAME = 2;
	
	public static class EffectParam
	{
		public Unit unit;
		public GameObject target;
		public boolean nearby;
		public byte[][] animation;
		public byte moving;
		public byte altitude;
		public byte dispersion;
		public byte delay;
		public byte layer;
	}
	
	public Effect(EffectParam param)
	{		
		_animation = param.animation;
		
		_sx = param.unit.x();
		_sy = param.unit.y();
		// nearby aims at the destination cell TargetPoints picks for the pair, converted to screen
		// pixels, instead of the target's own position.
		if (param.nearby)
		{
			TargetPoints tp = new TargetPoints();
			tp.init(param.unit, param.target);
			_dx = Map.screenX(tp.dix);
			_dy = Map.screenY(tp.diy);
		}
		else
		{
			_dx = param.target.x();
			_dy = param.target.y();			
		}
		
		int layer = param.layer;
		// A negative layer picks air or ground from the target's type; layer 0 stays underground
		// and moves both ends down to the sprite bottoms.
		if (layer < 0)
		{
			if (param.target.compare(MASK_AIR))
				layer = 2;
			else
				layer = 1;
		}
		else if (layer == 0)
		{
			_sy += param.unit.spriteBottom();
			_dy += param.target.spriteBottom();
		}
		
		// Scatters the end point by a random offset between -dispersion and dispersion on each
		// axis.
		if (param.dispersion != 0)
		{
			_dx += GameRandom.random(-param.dispersion, param.dispersion);
			_dy += GameRandom.random(-param.dispersion, param.dispersion);
		}
		
		_animation = param.animation;
		_player = param.unit._player;
		_movingLoop = param.moving;
		_altitude = param.altitude;
		if (param.moving != 0)
		{
			// One frame per 32 px of distance, minus the base frames: 160 px gives 5 frames, so
			// _movingFrame is 3. Under 96 px it stays 0 and the effect plays in place.
			double sqrt = Math.sqrt((_sx - _dx) * (_sx - _dx) + (_sy - _dy) * (_sy - _dy));
			int frames = (int)(sqrt / 32.0);
			if (frames > MOVING_BASE_FRAME)
				_movingFrame = frames - MOVING_BASE_FRAME;
		}
		_delay = param.delay;

		_type = types[layer];
	
		// Footprint spans the cells between both ends, anchored at the larger corner as locate
		// expects.
		int r = Map.isoX(Math.max(_sx, _dx));
		int q = Map.isoY(Math.max(_sy, _dy));
		
		_width = r - Map.isoX(Math.min(_sx, _dx));
		_height = q - Map.isoY(Math.min(_sy, _dy));
		
		// Clamping the anchor into the map and clipping the size to it keeps every covered cell
		// index at 0 or above.
		if (r < 0)
			r = 0;
		else if (r >= Map._sharedMap._width)
			r = Map._sharedMap._width - 1;
		
		if (q < 0)
			q = 0;
		else if (q >= Map._sharedMap._height)
			q = Map._sharedMap._height - 1;
		
		if (_width > r)
			_width = r;
		if (_height > q)
			_height = q;
		
		locate(r, q);
		Map._sharedMap._effects.add(this);
	}

    /**
     * Flight ticks, since each frame lasts _delay ticks.
     */
    public int movingFrameCount()
    {
    	return _movingFrame * _delay;
    }
    
	/**
	 * Total ticks: flight frames plus the (length - _movingLoop) frames shown at the end point,
	 * each _delay ticks long.
	 */
	public int frameCount()
	{
		return (_animation.length - _movingLoop + _movingFrame) * _delay;
	}

	/**
	 * The frame advances every _delay ticks. Past the last frame the effect leaves the terrain and
	 * false is returned.
	 */
	public boolean execute()
	{
		if (++_progress >= _delay)
		{
			_progress = 0;
			
			if (++_frame >= _animation.length + _movingFrame - _movingLoop)
			{
				unlocate();
				return false;
			}
		}
		
		return true;
	}
	
	public int x()
	{
		// Linear interpolation by elapsed ticks, with t =
		// ((_frame+2)*_delay+_progress)/((_movingFrame+2)*_delay). With _movingFrame 3 and _delay
		// 2, t starts at 4/10 and reaches 9/10 at frame 2, tick 1; after flight x stays at _dx.
		return _frame < _movingFrame ? (_sx + ((_frame + MOVING_BASE_FRAME) * _delay + _progress) * (_dx - _sx) / ((_movingFrame + MOVING_BASE_FRAME) * _delay)) : _dx;
	}
	
	public int y()
	{
		return _frame < _movingFrame ? (_sy + ((_frame + MOVING_BASE_FRAME) * _delay + _progress) * (_dy - _sy) / ((_movingFrame + MOVING_BASE_FRAME) * _delay)) : _dy;
	}
	
	public int type()
	{
		return _type;
	}
	
    /**
     * Shown only on screen, never on the minimap.
     */
    public int display(boolean inSight)
    {
    	return inSight ? DISPLAY_SCREEN : DISPLAY_HIDDEN;
    }

	public void drawBody(Graphics graphics)
	{
		float x = x();
		float y = y();	
		
		graphics.setColor(Color.White);
		
		if (_frame < _movingFrame)
		{
			// The lift falls by gradient each frame, giving an arc: altitude 8 over 4 flight
			// frames raises y by 8, 12, 12, 8 at frames 0 to 3.
			final float gradient = (float)_altitude / (_movingFrame >> 1);
			float altitude = _altitude;
			for (int i = 0; i <= _frame; i++)
			{
				y -= altitude;
				altitude -= gradient;
			}
			
			// Flight cycles through the first _movingLoop frames, rotated to face the direction of
			// travel; translate and rotate are undone in reverse order.
			int frame = _frame % _movingLoop;		
			float degrees = (float)(Math.atan2(_sx - _dx, _dy - _sy) * 180 / Math.PI);
			graphics.translate(x, y);
			graphics.rotate(degrees);
			graphics.drawAnimation(_animation[frame], GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, 0, 0);
			graphics.rotate(-degrees);
			graphics.translate(-x, -y);						
		}
		else
		{
			// Impact frames follow the loop frames in _animation, so the last one played is index
			// length - 1.
			int frame = _frame - _movingFrame + _movingLoop;
			graphics.drawAnimation(_animation[frame], GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, x, y);
		}
	}
}
