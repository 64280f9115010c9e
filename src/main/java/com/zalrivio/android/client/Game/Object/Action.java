package com.zalrivio.android.client.Game.Object;

// unit action info
class Action 
{
	byte[][] trigger;	// trigger point
	GameObject target;	// target
	boolean hostile;
	boolean command;
	boolean interrupt;
	
	/**
	 * Next queued action; null ends the singly linked list.
	 */
	Action next;
}
