/*
 * Base for fog snapshots tied to one alliance; each subclass supplies remove.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;

public abstract class Fog extends GameObject
{
	public int _allience;
	
	protected Fog(int allience)
	{
		_allience = allience;
	}
    
    public abstract void remove();
    
    /**
     * Returns DISPLAY_BOTH only when the cell is out of sight and the snapshot's alliance is the
     * focused player's; with no focused player, -1 is compared.
     */
    public int display(boolean inSight)
    {
    	Player player = Map._sharedMap._control.focusPlayer();
    	if (!inSight)
    	{
    		int selfAllience = player != null ? player._allience : -1;
    		if (selfAllience == _allience)
    			return DISPLAY_BOTH;
    	}
    	
    	return DISPLAY_HIDDEN;
    }
}
