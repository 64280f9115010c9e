/*
 * Models one map tile read from a Buffer: pattern bytes, tile, altitude, locatable flag, colour
 * and zone. It also holds per-alliance vision and detection counters, a bit mask, and a
 * layer-ordered list of the objects on it. Gains and losses of sight go through changeVision,
 * which updates the counters, drops or applies fog on the tile's objects, and moves _display
 * between hidden, fog and visible. That display follows the focused player's alliance or, with
 * none, all alliances together. resetDisplay recomputes the state from scratch, and color() turns
 * it into a colour.
 */
package com.zalrivio.android.client.Game.Map;

import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Object.Fog;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Substance;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.types.Color;

public class Terrain{
	public static final int MAX_ALTITUDE = 8;
	
	public static final byte LOCATE_UNABLED = 0, LOCATE_BUILDABLED = 1, LOCATE_MOVEABLED = 2;
	
	//mask bit
	private static final int TERRAIN_MASK_UPDATED = 0x80;
	/**
	 * The low six bits, 0x3f, are unnamed alliance bits: changeVision sets bit n whenever alliance
	 * n gains vision here, only reset clears them, and resetDisplay reads them to pick fog over
	 * hidden.
	 */
	private static final int TERRAIN_MASK_MARK = 0x40;
	
	/**
	 * These values also index the luminance table, so hidden is 0.4, fog 0.7 and visible 1.0.
	 */
	public static final byte DISPLAY_HIDDEN=0, DISPLAY_FOG=1, DISPLAY_VISIBLE=2;
	
	//luminance per display state
	private static final float[] luminance = {0.4f, 0.7f, 1.0f};
	
	//patterns, 5 bytes each
	public byte[] _patterns;	
	//tile
	public short _tile;
	//altitude, locatable
	public byte _altitude, _locatable;
	//rgb color
	public int _color;
	public byte _zone;
	//display state
	public byte _display;	
	
	//vision and detection status
	public short[] _vision, _detection;
	
	//mask
	public byte _mask;
	
	//locating objects
	public ObjectEntry _objects;
	
	public Terrain(Buffer buffer){				
		// The leading byte counts 5-byte patterns, so a count of 3 reads 15 bytes; a zero count
		// leaves _patterns null. The read order below must match the stream.
		int length = buffer.readByte() * 5;
		
		if(length != 0){			
			_patterns = new byte[length];
			buffer.read(_patterns);
		}
		
		//tile
		_tile = buffer.readShort();
		//altitude
		_altitude = buffer.readByte();
		//locatable
		_locatable = buffer.readByte();
		//color
		_color = buffer.readInt();
		//zone
		_zone = buffer.readByte();
		
		// Six slots, one per alliance index 0..5, matching the low mask bits and the six-step
		// loops below.
		_vision = new short[6];
		_detection = new short[6];		
	}
	
	/**
	 * Drops the whole object list and clears every mask bit, alliance bits included, so without
	 * vision the next resetDisplay gives hidden.
	 */
	public void reset(){
		_objects = null;
		
		_mask = 0;
	}
	
	public void pathMark(){
		_mask |= TERRAIN_MASK_MARK;
	}
	
	public void pathUnmark(){
		 _mask &= ~TERRAIN_MASK_MARK;
	}
	
	/**
	 * True while unmarked; a mark stays until pathUnmark or reset.
	 */
	public boolean pathVisit(){
		return (_mask & TERRAIN_MASK_MARK) == 0;
	}
	
	/**
	 * Test-and-set: true only on the first call after reset or rollback, then false until the bit
	 * is cleared again.
	 */
	public boolean update(){
		boolean rtn = false;
		
		if((_mask & TERRAIN_MASK_UPDATED) == 0){
			rtn = true;
			
			_mask |= TERRAIN_MASK_UPDATED;
		}		
		
		return rtn;
	}
	
	public void rollback(){
		_mask &= ~TERRAIN_MASK_UPDATED;
	}
	
	void resetDisplay(){
		Player player = Map._sharedMap._control.focusPlayer();
		
		// With no focus player every alliance counts: visible if any vision count is nonzero, else
		// fog if any alliance bit is set, else hidden.
		if(player == null){
			int i;
			for(i = 0; i < 6; ++i){
				if(_vision[i] != 0){
					_display = DISPLAY_VISIBLE;
					
					return;
				}
			}
			
			_display = (byte)((_mask & 0x3f) == 0 ? DISPLAY_HIDDEN : DISPLAY_FOG);
		}else{
			// With a focus player only its alliance's count and bit matter.
			if(_vision[player._allience] != 0){
				_display = DISPLAY_VISIBLE;
			}else if((_mask & (1 << player._allience)) != 0){
				_display = DISPLAY_FOG;
			}else{
				_display = DISPLAY_HIDDEN;
			}
		}
	}
	
	public boolean isVisible(int allience){
		return _vision[allience] > 0;
	}
	
	public boolean isDetecting(int allience){
		return _detection[allience] > 0;
	}
	
	public Color color(){
		//check objects
		for(ObjectEntry oe = _objects; oe != null; oe = oe.next){
			// Entries are walked highest layer first, and the first whose display result is 2 or 3
			// supplies the colour; display receives whether this tile is visible.
			switch(oe.obj.display(_display == DISPLAY_VISIBLE)){
			case 2:
			case 3:
				return oe.obj.color();
			default:
				continue;
			}
		}
		
		// No object qualified, so the tile's own RGB is blended by the state's luminance, e.g. 0.7
		// for fog.
		return Color.ui(_color).luminanceBlend(luminance[_display]);
	}
	
	public void locate(GameObject obj){
		ObjectEntry oe = new ObjectEntry(), currOe = _objects, prevOe = null;
		int l = obj.layer();
		
		//check order
		while(currOe != null && l < currOe.obj.layer()){
			prevOe = currOe;
			
			currOe = currOe.next;
		}
		
		oe.obj = obj;
		oe.next = currOe;
		if(prevOe != null){
			prevOe.next = oe;
		}else{
			_objects = oe;
		}
	}
	
	/**
	 * Removes only the first entry holding this exact reference; nothing happens if it is absent.
	 */
	public void unlocate(GameObject obj){
		ObjectEntry prevOe = null, currOe = _objects;
		
		while(currOe != null){
			if(currOe.obj == obj){
				if(prevOe != null){
					prevOe.next = currOe.next;
				}else{
					_objects = currOe.next;
				}
				
				break;
			}
			
			prevOe = currOe;
			
			currOe = currOe.next;
		}
		
	}

	/**
	 * Adds or removes one viewer for the alliance, optionally a detector too, and returns true
	 * exactly when it assigns _display.
	 */
	public boolean changeVision(int allience, boolean detecting, boolean increment){
		if(increment){
			++_vision[allience];
			_mask |= (1 << allience);
			
			if(detecting){
				++_detection[allience];
			}
			
			//first unit apear
			if(_vision[allience] == 1){
				// Only on the 0 to 1 transition, fog owned by this alliance or by -1 is unlocated
				// and removed; nextOe is read first so the walk survives the current entry being
				// unlinked.
				for(ObjectEntry oe = _objects, nextOe; oe != null; oe = nextOe){
					nextOe = oe.next;
					
					if(oe.obj.compare(GameObject.MASK_FOG)){
						int fa = ((Fog)oe.obj)._allience;
						
						if(fa == -1 || fa == allience){
							oe.obj.unlocate();
							((Fog)oe.obj).remove();
						}
					}
				}
				
				Player player = Map._sharedMap._control.focusPlayer();
				
				// With no focus player, report a change only if the tile was not already visible;
				// with one, only that player's alliance gaining its first viewer changes the
				// display.
				if(player == null){
					if(_display != DISPLAY_VISIBLE){
						_display = DISPLAY_VISIBLE;
						
						return true;
					}
				}else{
					if(player._allience == allience){
						_display = DISPLAY_VISIBLE;
						
						return true;
					}
				}
			}
		}else{
			--_vision[allience];
			if(detecting){
				--_detection[allience];
			}
			
			//last unit disapear
			if(_vision[allience] == 0){
				boolean all = true;
				
				// all stays true only if no alliance still has vision here.
				for(int i = 0; i < 6; ++i){
					if(_vision[i] != 0){
						all = false;
						
						break;
					}
				}
				
				for(ObjectEntry oe = _objects, nextOe; oe != null; oe = nextOe){
					nextOe = oe.next;
					
					// Each substance this alliance can no longer see and whose mark() is true is
					// fogged for it, and also for -1 when nobody sees the tile.
					if(oe.obj.compare(GameObject.MASK_SUBSTANCE) && !oe.obj.isVisible(allience) && oe.obj.mark()){
						Substance substance = ((Substance)oe.obj);
						
						substance.fog(allience);
						
						if(all){
							substance.fog(-1);
						}
					}
				}
				
				Player player = Map._sharedMap._control.focusPlayer();
				
				// Fog rather than hidden, since the alliance has seen the tile; with no focus
				// player the tile turns fog only once every alliance has lost sight.
				if(player != null){
					if(player._allience == allience){
						_display = DISPLAY_FOG;
						
						return true;
					}
				}else{
					if(all){
						_display = DISPLAY_FOG;
						
						return true;
					}
				}
			}
		}	
		
		return false;
	}

	/**
	 * Factor for the current display state, from the same table color() uses.
	 */
	public float luminance(){		
		return luminance[_display];
	}
	
	/**
	 * Inner, non-static node of the object list that locate keeps highest layer first.
	 */
	public class ObjectEntry{
		public GameObject obj;
		
		public ObjectEntry next;
	}
}
