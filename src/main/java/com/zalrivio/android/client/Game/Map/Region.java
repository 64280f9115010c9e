package com.zalrivio.android.client.Game.Map;

import com.zalrivio.android.client.Game.Object.Unit;

class Region{
	int ix, iy;
	//small region, size in iterm
	int ip;
	//big region, index
	int idx;
	
	int loop;
	
	/**
	 * Links regions into a singly linked list.
	 */
	Region next;
	
	//for local changing, source unit
	Unit src;
	//units waiting for this region
	int waiting;
}
