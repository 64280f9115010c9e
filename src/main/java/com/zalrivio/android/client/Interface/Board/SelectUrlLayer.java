/*
 * Shows a dialog that lists the given URL strings in a scrolling list box and opens the chosen one
 * in an external viewer through an Android ACTION_VIEW intent. Each URL becomes a 30-high row
 * layer whose tag holds the string, so drawing and opening read the URL back from the row rather
 * than from _urls. A URL opens when a touch ends on a row without the list box reporting a
 * selection change, or when the first button is pressed; both paths go through openUrl. The second
 * button dismisses the dialog.
 */
package com.zalrivio.android.client.Interface.Board;

import android.content.Intent;
import android.net.Uri;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.view.IEngine;

import java.util.ArrayList;
import java.util.List;

public class SelectUrlLayer extends Layer {
	public ListBox _listBox;
	
	List<String> _urls;
	
	public SelectUrlLayer(List<String> urls) {
		setFrame(115.0f, 30.0f, 250.0f, 260.0f);
		setTransition(40);
		setTransitionDuration(0.25f);
		
		_urls = urls;
		
		// listBox
		_listBox = new ListBox();
		// The list box is inset 25 on each side, with 45 above it and 50 below it for the buttons:
		// in the 250x260 frame it is 200 wide and 260-45-30-10-10 = 165 high.
		_listBox.setFrame(25.0f, 45.0f, width()-2*25.0f, height()-45.0f-30.0f-10.0f-10.0f);
		_listBox.setScrollColor(Color.a(0.5f));
		_listBox.setPadding(5.0f);
		
		Layer urlLayer;
		// Rows are built only here, one per URL, so the list shows the URLs present at
		// construction.
		for (String url : _urls) {
			urlLayer = new Layer();
			urlLayer.setFrame(0.0f, 0.0f, _listBox.width(), 30.0f);
			urlLayer.setTag(url);
			urlLayer.setDrawListener(onDrawUrl);
			urlLayer.setTouchesEndedListener(onTouchesEndedUrl);
			_listBox.addLayer(urlLayer);
		}
		
		addLayer(_listBox);
		
		// Button
		List<Button> buttons = new ArrayList<Button>(3);
		
		Button button = new Button();
		// Tag 0 is the open button and tag 1 the close button; both listeners branch on these
		// tags.
		button.setTagAsInt(0);
		buttons.add(button);
		
		button = new Button();
		button.setTagAsInt(1);
		buttons.add(button);
		
		// Buttons are spread evenly. With two buttons and width 250, xSpan is 250/3 ≈ 83.3, so the
		// centres fall at 83.3 and 166.7, and each 50-wide frame starts 25 to the left of its
		// centre; y is 260-35 = 225.
		float xSpan = width() / (buttons.size()+1);
		
		for (int i=0; i<buttons.size(); i++) {
			button = buttons.get(i);
			button.setFrame(xSpan*i+xSpan-25.0f, height()-30.0f-5.0f, 50.0f, 30.0f);
			button.setDrawListener(onDrawButton);
			button.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(button);
		}
		
	}

	@Override
	public void onDraw(Graphics g) {
		CommonInterface.drawTitleDialog(g, bounds(), MenuData.sharedData.messages[54]);
		
		// The scroll box frame is drawn 10 outside the list box on every side, at 15,35 with size
		// 220x185.
		Rect rt = _listBox.frame();
		CommonInterface.drawScrollBoxV(g, rt.x-10.0f, rt.y-10.0f, rt.width+2*10.0f, rt.height+2*10.0f, _listBox.scrollDirection());
	}

	/******************************************************************************************************************
	 * Layer
	 ******************************************************************************************************************/
	
	private Layer.OnDrawListener onDrawUrl = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			// Selection is decided by identity with the list box's selected row; a selected row
			// also gets black text instead of white.
			boolean selected = (_listBox.selectedItem() == layer);
			CommonInterface.drawItemBox(g, layer.bounds(), selected);
			
			String url = (String)layer.tag();
			
			g.setColor(selected ? Color.Black : Color.White);
			// The URL is clipped to the row width minus 10, so a long address stays inside the 5
			// margin on each side.
			g.drawTruncateString(url, 5.0f, layer.height()/2.0f, layer.width()-10.0f, 4);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedUrl = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// A touch that changed the selection only highlights the row; the URL opens only when
			// the touch ends with the selection unchanged.
			if (!_listBox.selectionChanged()) {
				Sound.sharedSound.playEffect(2, 1.0f);
				openUrl();
			}
		}
	};
	
	/******************************************************************************************************************
	 * Button
	 ******************************************************************************************************************/
	
	private Layer.OnDrawListener onDrawButton = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			Point pt = layer.center();
			int index;
			
			switch (layer.tagAsInt()) {
			case 0:
				index = 16;
				// The open button uses image 16 when idle and 17 while it is touched.
				if (layer.touching()) index++;
				g.drawImage(BaseData.sharedData.images[index], pt, 5);

				g.setColor(Color.Black);
				g.drawString(MenuData.sharedData.messages[1], pt, 5);
				break;

			case 1:
				index = 15;
				// The close button uses image 15 when idle and 15+2 = 17 while touched, the same
				// pressed image as the open button.
				if (layer.touching()) index += 2;
				g.drawImage(BaseData.sharedData.images[index], pt, 5);

				g.setColor(Color.Black);
				g.drawString(BaseData.sharedData.messages[10], pt, 5);
				break;
			}
		}
	};

	private Layer.OnTouchesListener onTouchesEndedButton = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);

			switch (layer.tagAsInt()) {
			case 0:
				openUrl();
				break;

			case 1:
				removeFromParent(true);
				break;
			}

			refresh();
		}
	};
	
	private void openUrl() {
		// If no row is selected, nothing is opened and the dialog stays.
		Layer layer = _listBox.selectedItem();
		if (layer != null) {
			String url = (String)layer.tag();
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
			// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task, which Android requires
			// when startActivity is called from a Context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			IEngine.application.startActivity(intent);
		}
	}
}
