package com.zalrivio.android.client.Game.Map;

class PathPoint{
	//position
	byte ix, iy;

	//distance from path point to destination
	byte distance;
	//distance of path
	short depth;
	//direction of last movement
	byte dir;

	PathPoint prev;

	PathPoint next;

	int heuristic(){
		// The shift binds after +, so distance 3, depth 4, dir 5 gives (7 << 1) | 1 = 15.
		return ((int)distance + (int)depth << 1) | ((int)dir & 1);
	}
}
