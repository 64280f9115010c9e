/*
 * Base for everything placed on the map grid. Each object covers a rectangle of terrain cells
 * whose largest corner is (_ix, _iy) and which reaches _width and _height cells toward lower
 * indices. Type codes double as bit positions, so compare tests category membership with one AND,
 * and a table maps each type to a drawing tier packed into layer()'s sort key. locate and unlocate
 * register the object with every covered cell and refresh the minimap there. Subclasses override
 * position, sprite sizes, color, visibility and the draw hooks, whose base versions do nothing or
 * return neutral values.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.TargetPoints;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

public abstract class GameObject
{
	/**
	 * DISPLAY_BOTH is SCREEN | MINIMAP; DISTORTION is a separate bit.
	 */
	public static final int DISPLAY_BOTH       = 3;
	public static final int DISPLAY_MINIMAP    = 2;
	public static final int DISPLAY_SCREEN     = 1;
	public static final int DISPLAY_DISTORTION = 4;
	public static final int DISPLAY_HIDDEN     = 0;
	
	/**
	 * Ranks for selection; base objects report NONE, and MAX_SELECTION_ORDER must track the
	 * highest rank.
	 */
	public static final int SELECTION_ORDER_NONE                 = 0;
	public static final int SELECTION_ORDER_RESOURCE             = 1;
	public static final int SELECTION_ORDER_UNIT                 = 2;
	public static final int SELECTION_ORDER_CONTROLLABLE_BUILDING = 3;
	public static final int SELECTION_ORDER_CONTROLLABLE_WEAPON   = 4;
	public static final int MAX_SELECTION_ORDER               = SELECTION_ORDER_CONTROLLABLE_WEAPON;
	
	/**
	 * The footprint covers _ix-_width.._ix by _iy-_height.._iy, so a width of 0 means one cell
	 * wide.
	 */
	public int _ix;
	public int _iy;
	public int _width;
	public int _height;
	/**
	 * Last map mark value seen by mark().
	 */
	public int _mark;
	
	/**
	 * Scratch state for targetDistance, overwritten on every call.
	 */
	private TargetPoints tp = new TargetPoints();
	
	/**
	 * Codes run 0 to 31 so each fits one bit of an int; DESTINATION at 31 maps to the sign bit,
	 * which compare still detects because it tests for non-zero.
	 */
	public static final int UNDERGROUND_FOG_UNIT                = 0;
	public static final int UNDERGROUND_BUILDING                = 1;
	public static final int UNDERGROUND_NEUTRAL_WEAPON          = 2;
	public static final int UNDERGROUND_LIGHT_LIVING_WEAPON     = 3;
	public static final int UNDERGROUND_LIGHT_MACHINE_WEAPON    = 4;
	public static final int UNDERGROUND_HEAVY_LIVING_WEAPON     = 5;
	public static final int UNDERGROUND_HEAVY_MACHINE_WEAPON    = 6;
	public static final int UNDERGROUND_EFFECT                  = 7;
	public static final int UNDERGROUND_UNIT_LOCATION           = 8;
	public static final int GROUND_FOG_UNIT                     = 9;
	public static final int FOG_RESOURCE                        = 10;
	public static final int RESOURCE                            = 11;
	public static final int GROUND_NORMAL_BUILDING              = 12;
	public static final int GROUND_BASE                         = 13;
	public static final int GROUND_REFINERY                     = 14;
	public static final int GROUND_NEUTRAL_WEAPON               = 15;
	public static final int GROUND_LIGHT_LIVING_WEAPON          = 16;
	public static final int GROUND_LIGHT_MACHINE_WEAPON         = 17;
	public static final int GROUND_HEAVY_LIVING_WEAPON          = 18;
	public static final int GROUND_HEAVY_MACHINE_WEAPON         = 19;
	public static final int GROUND_EFFECT                       = 20;
	public static final int GROUND_UNIT_LOCATION                = 21;
	public static final int AIR_FOG_UNIT                        = 22;
	public static final int AIR_BUILDING                        = 23;
	public static final int AIR_NEUTRAL_WEAPON                  = 24;
	public static final int AIR_LIGHT_LIVING_WEAPON             = 25;
	public static final int AIR_LIGHT_MACHINE_WEAPON            = 26;
	public static final int AIR_HEAVY_LIVING_WEAPON             = 27;
	public static final int AIR_HEAVY_MACHINE_WEAPON            = 28;
	public static final int AIR_EFFECT                          = 29;
	public static final int AIR_UNIT_LOCATION                   = 30;
	public static final int DESTINATION                         = 31;
	
	/**
	 * Each mask ORs single-type bits, so a type belongs to a category when its bit is set.
	 * Effects, unit locations, fog types and DESTINATION fall outside MASK_UNIT.
	 */
	public static final int MASK_UNIT_LOCATION                  = mask(UNDERGROUND_UNIT_LOCATION) | mask(GROUND_UNIT_LOCATION) | mask(AIR_UNIT_LOCATION);
	public static final int MASK_RESOURCE                       = mask(RESOURCE);
	public static final int MASK_GROUND_BASE                    = mask(GROUND_BASE);
	public static final int MASK_GROUND_REFINERY                = mask(GROUND_REFINERY);
	public static final int MASK_WEAPON                         = mask(UNDERGROUND_NEUTRAL_WEAPON) | mask(UNDERGROUND_LIGHT_LIVING_WEAPON) | mask(UNDERGROUND_LIGHT_MACHINE_WEAPON) | mask(UNDERGROUND_HEAVY_LIVING_WEAPON) | mask(UNDERGROUND_HEAVY_MACHINE_WEAPON) | mask(GROUND_NEUTRAL_WEAPON) | mask(GROUND_LIGHT_LIVING_WEAPON) | mask(GROUND_LIGHT_MACHINE_WEAPON) | mask(GROUND_HEAVY_LIVING_WEAPON) | mask(GROUND_HEAVY_MACHINE_WEAPON) | mask(AIR_NEUTRAL_WEAPON) | mask(AIR_LIGHT_LIVING_WEAPON) | mask(AIR_LIGHT_MACHINE_WEAPON) | mask(AIR_HEAVY_LIVING_WEAPON) | mask(AIR_HEAVY_MACHINE_WEAPON);
	public static final int MASK_BUILDING                       = mask(UNDERGROUND_BUILDING) | mask(GROUND_NORMAL_BUILDING) | mask(GROUND_BASE) | mask(GROUND_REFINERY) | mask(AIR_BUILDING);
	public static final int MASK_GROUND_BUILDING                = mask(GROUND_NORMAL_BUILDING) | mask(GROUND_BASE) | mask(GROUND_REFINERY);
	public static final int MASK_UNIT                           = MASK_WEAPON | MASK_BUILDING;
	public static final int MASK_AIR                            = mask(AIR_BUILDING) | mask(AIR_NEUTRAL_WEAPON) | mask(AIR_LIGHT_LIVING_WEAPON) | mask(AIR_LIGHT_MACHINE_WEAPON) | mask(AIR_HEAVY_LIVING_WEAPON) | mask(AIR_HEAVY_MACHINE_WEAPON);
	/**
	 * MASK_GROUND includes RESOURCE; use MASK_GROUND_EXCEPT_RESOURCE to leave it out.
	 */
	public static final int MASK_GROUND                         = mask(RESOURCE) | mask(GROUND_NORMAL_BUILDING) | mask(GROUND_BASE) | mask(GROUND_REFINERY) | mask(GROUND_NEUTRAL_WEAPON) | mask(GROUND_LIGHT_LIVING_WEAPON) | mask(GROUND_LIGHT_MACHINE_WEAPON) | mask(GROUND_HEAVY_LIVING_WEAPON) | mask(GROUND_HEAVY_MACHINE_WEAPON);
	public static final int MASK_GROUND_EXCEPT_RESOURCE         = mask(GROUND_NORMAL_BUILDING) | mask(GROUND_BASE) | mask(GROUND_REFINERY) | mask(GROUND_NEUTRAL_WEAPON) | mask(GROUND_LIGHT_LIVING_WEAPON) | mask(GROUND_LIGHT_MACHINE_WEAPON) | mask(GROUND_HEAVY_LIVING_WEAPON) | mask(GROUND_HEAVY_MACHINE_WEAPON);
	public static final int MASK_UNDERGROUND                    = mask(UNDERGROUND_BUILDING) | mask(UNDERGROUND_NEUTRAL_WEAPON) | mask(UNDERGROUND_LIGHT_LIVING_WEAPON) | mask(UNDERGROUND_LIGHT_MACHINE_WEAPON) | mask(UNDERGROUND_HEAVY_LIVING_WEAPON) | mask(UNDERGROUND_HEAVY_MACHINE_WEAPON);
	public static final int MASK_FOG_RESOURCE                   = mask(FOG_RESOURCE);
	public static final int MASK_GROUND_FOG_UNIT                = mask(GROUND_FOG_UNIT);
	public static final int MASK_UNDERGROUND_FOG_UNIT           = mask(UNDERGROUND_FOG_UNIT);
	public static final int MASK_AIR_FOG_UNIT                   = mask(AIR_FOG_UNIT);
	public static final int MASK_FOG                            = MASK_UNDERGROUND_FOG_UNIT | MASK_GROUND_FOG_UNIT | MASK_FOG_RESOURCE | MASK_AIR_FOG_UNIT;
	public static final int MASK_SUBSTANCE                      = MASK_UNIT | MASK_RESOURCE;
	/**
	 * Corruption spans underground units plus ground buildings and resources; the fog variant
	 * covers the matching snapshot types.
	 */
	public static final int MASK_UNDERGROUND_CORRUPTION         = MASK_UNDERGROUND | MASK_GROUND_BUILDING | MASK_RESOURCE;
	public static final int MASK_UNDERGROUND_FOG_CORRUPTION     = MASK_UNDERGROUND_FOG_UNIT | MASK_GROUND_FOG_UNIT | MASK_FOG_RESOURCE;
	
	/**
	 * Drawing tier per type. Within underground, ground and air, units come first, then effects,
	 * then unit locations. DESTINATION has the highest tier, 9. Types sharing a tier are ordered
	 * by cell and type in layer().
	 */
	private static final byte[] layers;
	static
	{
		layers = new byte[32];
		layers[UNDERGROUND_FOG_UNIT] = 0;
		layers[UNDERGROUND_BUILDING] = 0;
		layers[UNDERGROUND_NEUTRAL_WEAPON] = 0;
		layers[UNDERGROUND_LIGHT_LIVING_WEAPON] = 0;
		layers[UNDERGROUND_LIGHT_MACHINE_WEAPON] = 0;
		layers[UNDERGROUND_HEAVY_LIVING_WEAPON] = 0;
		layers[UNDERGROUND_HEAVY_MACHINE_WEAPON] = 0;
		layers[UNDERGROUND_EFFECT] = 1;
		layers[UNDERGROUND_UNIT_LOCATION] = 2;
		layers[GROUND_FOG_UNIT] = 3;
		layers[FOG_RESOURCE] = 3;
		layers[RESOURCE] = 3;
		layers[GROUND_NORMAL_BUILDING] = 3;
		layers[GROUND_BASE] = 3;
		layers[GROUND_REFINERY] = 3;
		layers[GROUND_NEUTRAL_WEAPON] = 3;
		layers[GROUND_LIGHT_LIVING_WEAPON] = 3;
		layers[GROUND_LIGHT_MACHINE_WEAPON] = 3;
		layers[GROUND_HEAVY_LIVING_WEAPON] = 3;
		layers[GROUND_HEAVY_MACHINE_WEAPON] = 3;
		layers[GROUND_EFFECT] = 4;
		layers[GROUND_UNIT_LOCATION] = 5;
		layers[AIR_FOG_UNIT] = 6;
		layers[AIR_BUILDING] = 6;
		layers[AIR_NEUTRAL_WEAPON] = 6;
		layers[AIR_LIGHT_LIVING_WEAPON] = 6;
		layers[AIR_LIGHT_MACHINE_WEAPON] = 6;
		layers[AIR_HEAVY_LIVING_WEAPON] = 6;
		layers[AIR_HEAVY_MACHINE_WEAPON] = 6;
		layers[AIR_EFFECT] = 7;
		layers[AIR_UNIT_LOCATION] = 8;
		layers[DESTINATION] = 9;
	}

	/**
	 * Must return a code from 0 to 31, since layer() indexes the 32-entry table and mask() shifts
	 * by it.
	 */
	public abstract int type();
	/**
	 * True while registered on terrain; it keeps locate from registering twice and unlocate from
	 * clearing twice.
	 */
	public boolean _located;
    
	/**
	 * No-ops by default; Destination uses them to count holders.
	 */
	public void retainTarget() {}
	public void releaseTarget() {}
	
	/**
	 * Pixel centre of the footprint with 32 px cells: the right edge (_ix+1)*32 minus half the
	 * footprint width. With _ix 5 and _width 1 (two cells): 192 - 32 = 160, the line between cells
	 * 4 and 5.
	 */
	public int x()
	{
		return (_ix + 1) * 32 - (_width + 1) * 32 / 2;
	}

	public int y()
	{
		return (_iy + 1) * 32 - (_height + 1) * 32 / 2;
	}
    
    public int spriteWidth()
    {
    	return 0;
    }
    
    public int spriteTop()
    {
    	return 0;
    }
    
    public int spriteBottom()
    {
    	return 0;
    }	
    
    /**
     * Sort key with the tier in bits 24 and up, _iy in bits 16-23, _ix in bits 8-15 and type in
     * the low 8. Tier 3, _iy 10, _ix 4, type 13 gives 0x030A040D. Coordinates above 255 spill into
     * the next field.
     */
    public int layer()
    {
    	return (layers[type()] << 24) | (_iy << 16) | (_ix << 8) | type();
    }
    
    public int order()
    {
    	return 0;
    }
    
    public Color color()
    {
    	return Color.Transparent;
    }
    
    /**
     * True only on the first call after the map's _mark changes: it records the new value, so
     * later calls return false until the map moves it again. A target reached along several paths
     * is then marked once.
     */
    public boolean mark()
    {
    	boolean mark = false;
    	
    	if (_mark != Map._sharedMap._mark)
    	{
    		_mark = Map._sharedMap._mark;
    		mark = true;
    	}
    	
    	return mark;
    }
    
    /**
     * type must be 0..31; Java uses only the low 5 bits of a shift count, so 32 would wrap to bit
     * 0.
     */
    public static int mask(int type)
    {
    	return 1 << type;
    }
    
    public static boolean compare(int type, int mask)
    {
    	return (mask(type) & mask) != 0;
    }

    public boolean compare(int mask)
    {
    	return compare(type(), mask);
    }    
    
    /**
     * Base objects never match another object; subclasses may override.
     */
    public boolean compare(GameObject object)
    {
    	return false;
    }
    
    /**
     * Unlocates first so a moved object never stays registered at its old cells; unlocate reads
     * the old _ix/_iy, so the new position is set only after it. Color is read once; a
     * non-transparent color (alpha not 0) refreshes minimap cells whose terrain _display is 2.
     */
    public void locate(int ix, int iy)
    {
    	if (_located)
    		unlocate();
    	
		_ix = ix;
		_iy = iy;
		
		final Color color = color();
		
		for (int y = _iy - _height; y <= _iy; y++)
		{
			for (int x = _ix - _width; x <= _ix; x++)
			{
				Terrain terrain = Map._sharedMap.terrain(x, y);
				terrain.locate(this);
				
				if (color.a != 0 && terrain._display == 2)
					Map._sharedMap.updateMinimap(x, y);
			}
		}
		
		_located = true;
    }
    
    /**
     * Clears exactly the cells given by the current _ix, _iy, _width and _height, so the footprint
     * must not change while located, or the cleared cells differ from the registered ones.
     */
    public void unlocate()
    {
    	if (_located)
    	{
    		final Color color = color();
    		
			for (int y = _iy - _height; y <= _iy; y++)
			{
				for (int x = _ix - _width; x <= _ix; x++)
				{
					Terrain terrain = Map._sharedMap.terrain(x, y);
					terrain.unlocate(this);
					
					if (color.a != 0 && terrain._display == 2)
						Map._sharedMap.updateMinimap(x, y);
				}
			}
			
			_located = false;
    	}
    }
    
    /**
     * Hidden unless a subclass decides otherwise.
     */
    public int display(boolean inSight)
    {
    	return DISPLAY_HIDDEN;
    }

    /**
     * Default: not visible to any alliance.
     */
    public boolean isVisible(int allience)
    {
    	return false;
    }

    public int selectionOrder(int selectionMask)
    {
    	return SELECTION_ORDER_NONE;
    }
    
    /**
     * TargetPoints fills a source point (six, siy) and a destination point (dix, diy) for the
     * pair, and the map distance is taken between them.
     */
    public int targetDistance(GameObject target)
	{
		tp.init(this, target);
		return Map.distance(tp.six, tp.siy, tp.dix, tp.diy);
	}
	
	/**
	 * Only the source point comes from tp; the given x, y is used directly as the destination.
	 */
	public int targetDistance(int x, int y)
	{
		tp.init(this, x, y);
		return Map.distance(tp.six, tp.siy, x, y);
	}
	
	/**
	 * Draw hooks are no-ops, so a subclass overrides only the passes it needs.
	 */
	public void drawSelection(Graphics graphics, boolean dragging) {}
	public void drawShadow(Graphics graphics) {}
	public void drawBottom(Graphics graphics) {}
	public void drawBody(Graphics graphics) {}
	public void drawTop(Graphics graphics) {}
	public void drawTargeting(Graphics graphics, Point source, boolean hostile) {}
	public void drawIcon(Graphics graphics, Point point, int size) {}
	public void makeSelectionLayer(Layer layer, boolean oval) {}
}
