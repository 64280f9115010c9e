/*
 * Keeps a route as a stack of direction bytes and a list of blocked (sz, dz) pairs. makeDirections
 * copies dir from the given PathPoint and then from each prev link, depth entries in all. So
 * direction() first returns the link farthest back, and each move() steps one slot toward dirs[0].
 * block pushes newest first; visit is true when a pair is absent.
 */
package com.zalrivio.android.client.Game.Map;

public class Path{
	//directions for next move or for move backward
	public byte[] dirs;
	public int idx;
	public int sz;
	public int distance;//distance from path point to destination

	public boolean tried;//whether a path has been tried to find are not

	//blocked ways
	public BlockedWay blockedWays;
	public int dix, diy, dz;

	void makeDirections(PathPoint pp){
		idx = pp.depth;

		dirs = new byte[idx];
		for(int i = 0; i < idx; ++i){
			dirs[i] = pp.dir;

			pp = pp.prev;
		}
	}

	public int direction(){
		return dirs[idx - 1];
	}

	public void move(){
		// Clears tried as the last step is consumed; check hasRemaining() first, since direction()
		// at idx 0 reads dirs[-1].
		if(--idx == 0){
			tried = false;
		}
	}

	public boolean hasRemaining(){
		return idx > 0;
	}

	public void destroy(){
		cancel();
		unblockAll();
	}

	public void cancel(){
		dirs = null;
		idx = 0;

		distance = 0;

		tried = false;
	}

	public void unblockAll(){
		blockedWays = null;
	}

	public void unblockLast(){
		if(blockedWays != null){
			blockedWays = blockedWays.next;
		}
	}

	public boolean visit(int sz, int dz){
		for(BlockedWay blockedWay = blockedWays; blockedWay != null; blockedWay = blockedWay.next){
			if(blockedWay.sz == sz && blockedWay.dz == dz){
				return false;
			}
		}

		return true;
	}

	public void block(int sz, int dz){
		BlockedWay blockedWay = new BlockedWay();

		blockedWay.sz = (byte)sz;
		blockedWay.dz = (byte)dz;

		blockedWay.next = blockedWays;
		blockedWays = blockedWay;
	}

	/**
	 * Removes only the first matching pair.
	 */
	public void unblock(int sz, int dz){
		for(BlockedWay prev = null, blockedWay = blockedWays; blockedWay != null; prev =
			blockedWay, blockedWay = blockedWay.next){
			if(blockedWay.sz == sz && blockedWay.dz == dz){
				if(prev != null){
					prev.next = blockedWay.next;
				}else{
					blockedWays = blockedWay.next;
				}

				break;
			}
		}
	}
}
