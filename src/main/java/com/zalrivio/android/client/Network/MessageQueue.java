/*
 * Holds messages in two lists: fUnused, where new messages are served oldest first, and fQueue, a
 * history whose most recently served entry sits at index 0. When nothing new is waiting,
 * nextMessage() recycles the oldest history entry, so the history rotates.
 */
package com.zalrivio.android.client.Network;

import java.util.ArrayList;
import java.util.List;

public class MessageQueue
{
	private static final int MAX_QUEUE = 10;
	List<String> fUnused = new ArrayList<String>(20);
	List<String> fQueue = new ArrayList<String>(20);


	public int count()
	{
		return fUnused.size()+fQueue.size();
	}
	
	private boolean canDisplayMessage(String msg)
	{
		if (msg==null) return false;
		if (msg.length()<=0) return false;
		return true;
	}
	
	public void nukeMessages()
	{
		fQueue.clear();
		fUnused.clear();
	}
	
	/**
	 * Scans from the end and removes only the first equal entry it meets.
	 */
	private void avoidDup(String message, List<String> array) 
	{
		int ilen = array.size();

		for (int i=ilen-1; i>=0; --i) {
			String iobj = array.get(i);
			if (iobj.equals(message)) {
				array.remove(i);
				break;
			}
		}
	}
	
	public void addMessage(String message)
	{
		if (canDisplayMessage(message)) 
		{
			// Wow, making sure that messages don't appear twice is just ugly.
			// But all we have to work with are strings ...
			
			avoidDup(message, fUnused);
			avoidDup(message, fQueue);
			
			fUnused.add(message);
		}
	}
	

	public String nextMessage() 
	{
		String retval = null;

		if (fUnused.size()>0) {
			retval = fUnused.get(0);
			fUnused.remove(0);
		}
		if (retval==null && fQueue.size()>0) {
			retval =  fQueue.get(fQueue.size()-1);
			fQueue.remove(fQueue.size()-1);
		}

		if (retval != null) {
			// Trimming to 10 before the insert caps the history at 11; e.g. history [A,B,C] with
			// nothing new returns C and leaves [C,A,B].
			if (fQueue.size()>MAX_QUEUE) {
				fQueue.remove(fQueue.size()-1);
			}
			fQueue.add(0, retval);
		}

		return retval;
	}
}
