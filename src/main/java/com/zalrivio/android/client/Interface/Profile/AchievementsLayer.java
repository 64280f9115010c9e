/*
 * Shows one account's achievements, either the obtained or the other list kind, as a scrolling
 * list whose rows expand on tap to show the description and product. The constructor registers a
 * network delegate and then requests the achievements, and the delegate rebuilds every row when
 * the matching reply arrives. Each row carries its Achievement as its tag, which the draw and
 * touch listeners read back. Row height is the shared state: 27 pixels collapsed, or an expanded
 * height set by the touch handler that the draw listener must match exactly to show details.
 */
package com.zalrivio.android.client.Interface.Profile;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Profile.Achievement;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Rect;

public class AchievementsLayer extends Layer {
	private NetworkDelegate networkDelegate = new NetworkDelegate() {	
		public void receiveAchievements(int accountId, boolean obtained, Achievement[] achievements) {
			// Replies for another account or the other list kind are ignored. A matching reply
			// replaces every row, and a null array leaves the list empty.
			if (_accountId == accountId && _obtained == obtained) {
				_listBox.clearLayers(false);
				if (achievements != null) {
					for (Achievement achievement : achievements) {
						Layer item = new Layer();
						item.setTag(achievement);
						item.setFrame(0.0f, 0.0f, _listBox.width(), 27.0f);
						item.setDrawListener(onDrawAchievement);
						item.setTouchesEndedListener(onTouchesEndedAchievement);
						_listBox.addLayer(item);
					}
				}
			}
		}
		
		public void receiveObtainAchievements(Achievement[] achievements) {
			// The achievements array is not used: only when this layer shows the account returned
			// by Battlenet.accountId() is the profile requested again.
			if (_accountId == Battlenet.accountId())
				Battlenet.requestProfile(_accountId);
		}
	};
	
	int _accountId;
	boolean _obtained;
	
	ListBox _listBox;
	private Layer.OnDrawListener onDrawAchievement = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			Achievement achievement = (Achievement)layer.tag();
			
			CommonInterface.drawItemBox(g, 0.0f, 7.0f, layer.width(), layer.height() - 7.0f, false);
			
			g.drawString(achievement._name, 5.0f, 17.0f, 4);
			
			g.setColor(Color.ui(0xffe075ff));
			g.drawString(String.format("%d", achievement._point), layer.width() - 5.0f, 17.0f, 6);
			
			// The touch handler expands a row to h + 7 + 20 + 20, which equals the 27 + h + 20
			// checked below, so during the 0.2 second resize only the header is drawn. Example: a
			// 30-pixel description gives 77.
			float h = g.formatStringSize(achievement._description, layer.width() - 10.0f).height;
			
			// the details are drawn only when the item is fully expanded
			if (layer.height() == 27.0f + h + 20.0f) {
				g.setColor(Color.LightGrey);
				g.drawFormatString(achievement._description, 5.0f, 27.0f, layer.width() - 10.0f, h, 4);
				
				Image thumbnail = Content.thumbnail(achievement._productContentId);
				if (thumbnail != null) {
					g.setColor(Color.White);
					g.drawImage(thumbnail, 5.0f, 27.0f + h + 2.0f, 16.0f, 16.0f);
				}
				
				if (achievement._productName != null) {
					g.setColor(Color.ui(0xffe075ff));
					g.drawString(achievement._productName, 26.0f, 27.0f + h + 10.0f, 4);
				}
			}
			
			if (achievement._isNew){
				g.setColor(Color.White);
				g.drawImage(MenuData.sharedData.images[144], 0, 0);
			}
		}
	};
	
	private ListBox.OnSelectListener onSelectAchievement = new ListBox.OnSelectListener() {
		public void onSelect(ListBox listBox, Layer next) {
			if (listBox.selectionChanged()) {
				Layer prev = listBox.selectedItem();
				if (prev != null)
					prev.setFrame(0.0f, 0.0f, prev.width(), 27.0f, 0.2f);
			}
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedAchievement = new Layer.OnTouchesListener() {
		public void onTouches(Layer layer) {
			// Tapping toggles the row. Any height above 27 collapses it; otherwise it grows to the
			// wrapped description, 10 pixels narrower than the row, plus 47 pixels for the header
			// and product line.
			if (layer.height() > 27.0f) {
				layer.setFrame(0.0f, 0.0f, layer.width(), 27.0f, 0.2f);
			} else {
				Achievement achievement = (Achievement)layer.tag();
				float h = Graphics.formatStringSize(achievement._description, Graphics.DEFAULT_FONT, 
						layer.width() - 10.0f).height + 7.0f + 20.0f + 20.0f;
				layer.setFrame(0.0f, 0.0f, layer.width(), h, 0.2f);
			}
		}
	};
	
	public AchievementsLayer(Rect frame, int accountId, boolean obtained) {
		_accountId = accountId;
		_obtained = obtained;
		
		setFrame(frame);
		setTransition(32);
		setTransitionDuration(0.25f);
		
		_listBox = new ListBox();
		_listBox.setFrame(20.0f, 25.0f, frame.width - 40.0f, frame.height - 50.0f);
		_listBox.setSelectListener(onSelectAchievement);
		addLayer(_listBox);
		
		// The delegate is registered before the request is sent, so the reply cannot arrive with
		// no listener.
		Battlenet.addDelegate(networkDelegate, (short) 805, (short) 806);
		Battlenet.requestAchievements(accountId, obtained);		
	}
	
	public void onDraw(Graphics g) {
		// The scroll box lies 10 pixels outside the list box on every side: the list is at (20,
		// 25) and the box at (10, 15), and each is 20 pixels narrower and shorter than the last.
		CommonInterface.drawScrollBoxV(g, 10.0f, 15.0f, width() - 20.0f, height() - 30.0f, _listBox.scrollDirection());
	}
}
