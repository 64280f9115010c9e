/*
 * A two-choice dialog that shows message 97 with the inviter's name and the channel name; choice 0
 * requests a move to the stored channel, and any choice closes the dialog.
 */
package com.zalrivio.android.client.Interface.Popup;

import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;

public class ChannelInvitedLayer extends DialogLayer
{
	int _channelId;
	
	public ChannelInvitedLayer(int accountId, String accountName, int channelId,
			String channelName)
	{
		super(String.format(MenuData.sharedData.messages[97], accountName, channelName), 2);
		// Only the channel id is kept, since accepting needs nothing else.
		_channelId = channelId;
	}

	@Override
	protected void onSelect() {
		if (selection() == 0) {
		  Battlenet.requestMoveChannel(_channelId);
		}
		
		removeFromParent(true);
	}
}
