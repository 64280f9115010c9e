/*
 * A confirm dialog that starts playback of one replay. On choice 0, playReplay checks in order
 * that map info exists, that the replay and its map are stored locally (downloading them through
 * DownloadsLayer when connected), and that the game data file for the replay's revision exists.
 * Only then does it leave the channel, clear the view and start a GameLayer on the replay's path.
 * When the downloads finish, playReplay runs again and repeats every check.
 */
package com.zalrivio.android.client.Interface.Popup;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.ReplayContent;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Connect.DownloadsLayer;
import com.zalrivio.android.client.Interface.Game.GameLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class PlayReplayLayer extends DialogLayer implements DownloadsLayer.Delegate {
	
	  
	ReplayContent _replayContent;

	public PlayReplayLayer(ReplayContent replayContent)
	{
		super(MenuData.sharedData.messages[53], 2);
		
		_replayContent = replayContent;
	}

	@Override
	protected void onSelect() {
		if (selection() == 0)
		{
			// The dialog stays up here. playReplay or the popups it opens decide when it closes.
			playReplay(this);
			return;
		}
		
		removeFromParent(true);
	}
	
	/**
	 * The layer argument is used only to reach a view. It is this dialog on first use and the
	 * DownloadsLayer after downloads complete.
	 */
	private void playReplay(Layer layer) {
		EAGLView view = layer.view();
		if (view == null) {
			return;
		}
		String text;
		
		if (_replayContent._mapContent == null) {
			// Without map info nothing can be checked or downloaded, so message 208 is shown and
			// this dialog remains open.
			view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[208], 1));
			return;
		}

		boolean isReplayExists = _replayContent.isLocal();
		boolean isMapExists = _replayContent._mapContent.isLocal();

		// Replay or map missing locally: download them when connected
		if (!isReplayExists || !isMapExists)
		{
			if (!Battlenet.isConnected()) {
				// Offline: message 207 when the map is missing, whether or not the replay is too,
				// and message 209 when only the replay is missing. Closing that popup also closes
				// this dialog.
				if (!isMapExists) {
					text = MenuData.sharedData.messages[207];	
				} else {
					text = MenuData.sharedData.messages[209];
				}
				
				DialogLayer popup = new DialogLayer(text, 1);
				popup.setSelectListener(onSelectDialog);
				view.addLayerAsPopup(popup);
				return;
			}
			// Holds only the missing items, at most the replay and its map.
			List<Content> contents = new ArrayList<Content>(2);
			if (!isReplayExists) {
				contents.add(_replayContent);	
			} 
			if (!isMapExists) {
				contents.add(_replayContent._mapContent);
			}

			List<Content> downloads = Content.remoteContents(contents);
			// A null or empty result fails the assertion, so the download popup is shown only when
			// something is left to fetch.
			if (downloads != null && downloads.size() > 0)
			{
				DownloadsLayer downloadsLayer = new DownloadsLayer(downloads, this);
				view.addLayerAsPopup(downloadsLayer);
			}
			else
			{
				Assert.assertTrue(false);
			}
			return;
		}
		
		// The game data file for the replay's revision must be present
		if (Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de")) {
			// Example: revision 7 with language "de" looks for "exdatas/game_de[007].xmf", the file GameData loads.
			if (FileSupport.existingResourcePath(String.format("exdatas/game_" + Option.sharedOption.supportLanguage + "[%03d].xmf", _replayContent._revision)) == null) {
				text = MenuData.sharedData.messages[208];
				view.addLayerAsPopup(new DialogLayer(text, 1));
				removeFromParent(true);
				return;
			}
		} else {
			if (FileSupport.existingResourcePath(String.format("exdatas/game_en[%03d].xmf", _replayContent._revision)) == null) {
				text = MenuData.sharedData.messages[208];			
				view.addLayerAsPopup(new DialogLayer(text, 1));
				removeFromParent(true);
				return;
			}
		}

		// Order matters: the channel is left and the view cleared before the GameLayer is added,
		// so the game is the only layer left.
		Battlenet.requestExitChannel();
		view.clearLayers(false);
		view.addLayer(new GameLayer(_replayContent.path()));
	}
	
	/**
	 * Closes this replay dialog, not the popup that reports the selection.
	 */
	private OnSelectListener onSelectDialog = new OnSelectListener() {

		@Override
		public void onSelect(DialogLayer dialogLayer)
		{
			removeFromParent(true);
		}
	};
	
	@Override
	public void downloadsCompleted(DownloadsLayer downloadsLayer, List<Content> downloads) {
		playReplay(downloadsLayer);
	}
	
	@Override
	public void downloadsCancelled(DownloadsLayer downloadsLayer, List<Content> downloads) {
		// Picks the same message as the offline case, based only on whether the map is now local.
		boolean isMapExists = _replayContent._mapContent.isLocal();
		String text;
		if (!isMapExists) {
			text = MenuData.sharedData.messages[207];
		} else {
			text = MenuData.sharedData.messages[209];
		}
		DialogLayer popup = new DialogLayer(text, 1);
		popup.setSelectListener(onSelectDialog);
		downloadsLayer.view().addLayerAsPopup(popup);
	}
}
