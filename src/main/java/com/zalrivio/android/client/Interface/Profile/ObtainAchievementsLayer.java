/*
 * Shows a fixed-size popup that lists a given array of achievements, using the same expandable
 * rows as the profile list, with one button that closes it. All rows are built once in the
 * constructor, and no network request is made. Each row holds its Achievement as its tag. A tap
 * toggles the row between 27 pixels and a height fitted to the description, and details are drawn
 * only at exactly that expanded height.
 */
package com.zalrivio.android.client.Interface.Profile;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Profile.Achievement;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

public class ObtainAchievementsLayer extends Layer {
	private OnDrawListener onDrawAchievement = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			Achievement achievement = (Achievement)layer.tag();
			
			CommonInterface.drawItemBox(g, 0.0f, 7.0f, layer.width(), layer.height() - 7.0f, false);
			
			g.drawString(achievement._name, 5.0f, 17.0f, 4);
			
			g.setColor(Color.ui(0xffe075ff));
			g.drawString(String.format("%d", achievement._point), layer.width() - 5.0f, 17.0f, 6);
			
			// h must equal what the touch handler measures, because that handler sets the height
			// to h + 47 and the check below needs 27 + h + 20. Example: a 20-pixel description
			// gives 67.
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
			// A change of selection collapses the item reported by selectedItem() back to 27
			// pixels over 0.2 seconds.
			if (listBox.selectionChanged()) {
				Layer prev = listBox.selectedItem();
				if (prev != null)
					prev.setFrame(0.0f, 0.0f, prev.width(), 27.0f, 0.2f);
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedAchievement = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			if (layer.height() > 27.0f) {
				layer.setFrame(0.0f, 0.0f, layer.width(), 27.0f, 0.2f);
			} else {
				Achievement achievement = (Achievement)layer.tag();
				float h = Graphics.formatStringSize(achievement._description, Graphics.DEFAULT_FONT,	layer.width() - 10.0f).height + 7.0f + 20.0f + 20.0f;
				layer.setFrame(0.0f, 0.0f, layer.width(), h, 0.2f);
			}
		}
	};
	
	private OnDrawListener onDrawButton = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			// Image 17 is drawn while the button is touched and image 16 otherwise, centred, with
			// message 0 as the label.
			g.drawImage(BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)], center, 5);
			
			g.setColor(Color.Black);
			g.drawString(MenuData.sharedData.messages[0], center, 5);
		}
	};
	
	private OnTouchesListener onTouchesEndedButton = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			removeFromParent(true);
		}
	};
	
	ListBox _listBox;
	
	public ObtainAchievementsLayer(Achievement[] achievements) {
		// At 290 by 300 the list box comes out at (20, 65, 250, 160), because its height subtracts
		// 140 pixels of margins, header and button area.
		setFrame(95.0f, 10.0f, 290.0f, 300.0f);
		setTransition(768);
		setTransitionDuration(0.25f);
		
		_listBox = new ListBox();
		_listBox.setFrame(20.0f, 65.0f, width() - 20.0f - 20.0f, 
				height() - 10.0f - 30.0f - 15.0f - 10.0f - 10.0f - 50.0f - 15.0f);
		_listBox.setSelectListener(onSelectAchievement);
		
		// A null array throws here, because the for-each loop dereferences it.
		for (Achievement achievement : achievements) {
			Layer item = new Layer();
			item.setTag(achievement);
			item.setFrame(0.0f, 0.0f, _listBox.width(), 27.0f);
			item.setDrawListener(onDrawAchievement);
			item.setTouchesEndedListener(onTouchesEndedAchievement);
			_listBox.addLayer(item);
		}
		
		addLayer(_listBox);
		
		Button button = new Button();
		// The button is centred at x 120 and spans y 255 to 285, 15 pixels above the bottom.
		button.setFrame((width() - 50.0f) / 2.0f, height() - 10.0f - 5.0f - 30.0f, 50.0f, 30.0f);
		button.setDrawListener(onDrawButton);
		button.setTouchesEndedListener(onTouchesEndedButton);		
		addLayer(button);
	}
	
	@Override
	public void onDraw(Graphics g) {
		CommonInterface.drawOuterBox(g, this.bounds());
		
		Rect frame = _listBox.frame();
		// The scroll frame grows the list frame by 10 pixels on each side, giving (10, 55, 270,
		// 180).
		CommonInterface.drawScrollBoxV(g, frame.x - 10.0f, frame.y - 10.0f, frame.width + 20.0f,
				frame.height + 20.0f, _listBox.scrollDirection());
		
		// The bottom inner box spans y 250 to 290 and encloses the close button. Image 262 is
		// centred at (145, 25), above the list.
		float y = height() - 10.0f - 40.0f;
		CommonInterface.drawInnerBox(g, 10.0f, y, width() - 20.0f, 40.0f);
		
		g.setColor(Color.White);
		g.drawImage(MenuData.sharedData.images[262], Point.make(width() / 2.0f, 25.0f), 5);
	}
}
