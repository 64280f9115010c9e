/*
 * A two-choice dialog that asks about befriending the named account; choice 0 sends
 * Battlenet.requestAddFriend with the stored id and name, and any choice closes the dialog.
 */
package com.zalrivio.android.client.Interface.Popup;

import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;

public class AllowFriendLayer extends DialogLayer
{
	int _accountId;
	String _accountName;
	
	public AllowFriendLayer(int accountId, String accountName)
	{
		super(String.format(MenuData.sharedData.messages[199], accountName),  2);
		
		_accountId = accountId;
		_accountName = accountName;
	}

	@Override
	protected void onSelect() {
		// Choice 0 accepts. Every other choice only closes the dialog.
		if (selection() == 0) {
		  Battlenet.requestAddFriend(_accountId, _accountName);
		}
		
		removeFromParent(true);
	}
	
	/**
	 * Lets callers tell which account this prompt is for.
	 */
	public int accountId() {
		return _accountId;
	}
}
