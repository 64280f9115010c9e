/*
 * Groups a gathering flag, cargo amount and kind, a resource and a base unit.
 */
package com.zalrivio.android.client.Game.Object;

class GatherAttribute
{
	boolean gathering;
	int cargo;
	int cargoKind;
	Resource resource;
	Unit base;
}
