/*
 * Caches objects by key with least-recently-used eviction: misses are loaded through the callback,
 * and before each load the summed cost is trimmed below the capacity by evicting from the head of
 * a doubly linked list whose tail is the most recently used entry. A map gives lookup, and a
 * capacity of 0 means no cost limit.
 */
package com.zalrivio.android.igame.IO;

import android.util.Log;

import com.zalrivio.android.igame.image.ImageFinalyzer;

import java.util.HashMap;

public class Pool {
	public interface PoolLoad {
		PoolLoadReturn load(Object o);
	}
	
	public static class PoolLoadReturn {
		Object	obj;
		int		cost;
		
		public PoolLoadReturn(Object p, int c)	{ obj = p; cost = c; }
	}
	
	private class Entry {
		Entry	prev, next;
		int		cost;
		Object	obj, key;
	}
	
	private PoolLoad				callback;
	private int						capacity, cost;
	private HashMap<Object, Entry>	dictionary;
	private Entry					first, last;
		
	public Pool(PoolLoad c) { this(c, 0); }
	
	public Pool(PoolLoad c, int cap) {
		callback = c;
		
		capacity = cap;
		dictionary = new HashMap<Object, Entry>();
	}
	
	public boolean pop() {
		if (first != null) {
			Entry n = first.next;
			cost -= first.cost;		
			dictionary.remove(first.key);
			
			Log.v("Ensony", String.format("Pool pop:(%s,%d),(%d,%d)",
					first.key.toString(), first.cost, cost, capacity));
			
			first = n;
			if (first == null) {
				last = null;
			} else {
				first.prev = null;
			}
			
			return true;
		}
		
		return false;
	}
	
	public Object entry(Object key) {
		Entry e = dictionary.get(key);
		
		if (e == null) {
			if (capacity != 0) {
				// Evicts until cost falls below capacity, so with capacity 100 and cost 100 at
				// least one entry goes; the newly loaded entry may still push cost past it.
				while (cost >= capacity && pop()) { }
			}
					
			do {
				PoolLoadReturn ret = null;
				
				try {
					ret = callback.load(key);
				} catch (OutOfMemoryError err) {
					// Free what we can and retry after evicting an entry
					System.gc();
					System.runFinalization();
					ImageFinalyzer.submit();
					continue;
				}
				
				if (ret == null)	return null;
				// A null object evicts one entry through the loop condition before retrying; once
				// nothing is left to pop, entry() returns null.
				if (ret.obj == null)	continue;
		
				e = new Entry();
				e.key = key;
				e.obj = ret.obj;
				e.cost = ret.cost;
				e.prev = last;
				if (last != null) last.next = e;
				last = e;
				if (first == null) first = e;
				
				cost += ret.cost;
				dictionary.put(key, e);
		
				Log.v("Shawn", String.format("Pool load:(%s,%d),(%d,%d)",
						key.toString(), ret.cost, cost, capacity));
				
				return e.obj;
			} while (pop());
			
			return null;
		}
		
		// Move the hit entry to the end of the list (most recently used)
		if (e == last) {
			return e.obj;
		}
		
		if (e.prev != null) {
			e.prev.next = e.next;
		} else {
			first = e.next;
		}
		
		if (e.next != null) {
			e.next.prev = e.prev;
		}
		
		if (last != null) {
			last.next = e;
		}
		
		e.prev = last;
		e.next = null;
		last = e;
		
		return e.obj;
	}
	
	/**
	 * Drops every entry without notifying the callback and resets the total cost.
	 */
	public void clear() {
		cost = 0;
		dictionary.clear();
		first = last = null;
	}
	
	public int count() {
		return dictionary.size();
	}
	
	/**
	 * Lowering the capacity evicts at once; raising it or setting 0 evicts nothing.
	 */
	public void setCapacity(int cap) {	
		capacity = cap;
		if (capacity != 0) {
			while (cost >= capacity && pop()) { }
		}
	}
}
