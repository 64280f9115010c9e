/*
 * Builds the popup where a player names a new room, picks a map and sets the _hidden flag, then
 * asks the network to create the room. The constructor lays out a name field, a map list filled by
 * refreshMaps, two toggle layers that set _hidden (not added on Bluetooth), and create and back
 * buttons. It also registers one delegate with both Battlenet and Bluetooth. The create button
 * sends its request through both networks, and the delegate's receiveCreateRoom reply decides what
 * opens next before this layer closes. The _hidden flag is shared by the toggles' draw and touch
 * handlers and the create request.
 */
package com.zalrivio.android.client.Interface.Room;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.MapContent;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Shop.NoCashLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Network.Network;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

public class CreateRoomLayer extends Layer implements TextField.Delegate {

	/**
	 * Cap on the characters the name field accepts, applied through setMaxCharacters in the
	 * constructor.
	 */
	private static final int MAX_LENGTH = 16;
	
	TextField _textField;
	ListBox _mapListBox;
	
	/**
	 * False until the toggle tagged 1 is touched; passed unchanged as the third argument of both
	 * create requests.
	 */
	boolean _hidden;
	
	/**
	 * Handles the create-room reply: rtn 0 opens the new room, 1 the no-cash popup, 2 and 3 an
	 * error dialog, and any other value adds nothing. Whatever the code, this layer then removes
	 * itself, but only while it is still attached to a view.
	 */
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		public void receiveCreateRoom( int rtn, Room room ) {
			EAGLView view = view();
			if ( view != null ) {
				if ( rtn == 0 ) {
					// remainLayers runs first, so RoomLayer is added to whatever layers it leaves
					// in place.
					view.remainLayers("BackgroundLayer", true);
					view.addLayer( new RoomLayer(room) );
				} else if ( rtn == 1 ) {
					view.addLayerAsPopup( new NoCashLayer() );
				} else if ( rtn == 2 ) {
					view.addLayerAsPopup( new DialogLayer(MenuData.sharedData.messages[107], 1) );
				} else if ( rtn == 3 ) {
					view.addLayerAsPopup( new DialogLayer(MenuData.sharedData.messages[119], 1) );
				}
				removeFromParent(true);
			}
		}
	};
	
	private Layer.OnDrawListener onDrawCreate = new Layer.OnDrawListener() {
		public void onDraw( Layer layer, Graphics g ) {
			Point p = layer.center();
			
			Image[] images = MenuData.sharedData.images;
			// touching() adds 1 to the index, so the pressed button uses image 29 and the idle one
			// image 28.
			g.drawImage( images[28 + (layer.touching() ? 1 : 0)], p, 5 );
			
			g.setColor( Color.Black );
			g.setFont( BaseData.sharedData.largeFont );
			g.drawString( MenuData.sharedData.messages[47], p, 5 );
		}
	};
	private Layer.OnTouchesListener onTouchesEndedCreate = new Layer.OnTouchesListener() {
		public void onTouches( Layer layer ) {
			// A map must be selected because its MapContent tag supplies the content id; with none
			// selected, a dialog is shown and nothing is sent.
			if (_mapListBox.selectedItem() != null) {
				Sound.sharedSound.playEffect( 2, 1.0f );
				
				// Surrounding spaces are trimmed; an all-space name is still sent as the trimmed
				// result.
				String name = _textField.text().trim();
				// The same request goes to both Battlenet and Bluetooth, and the delegate
				// registered with each network handles the reply.
				Battlenet.requestCreateRoom( ((MapContent)_mapListBox.selectedItem().tag())._contentId, name, _hidden );
				Bluetooth.requestCreateRoom( ((MapContent)_mapListBox.selectedItem().tag())._contentId, name, _hidden );
			} else {
				layer.view().addLayerAsPopup( new DialogLayer(MenuData.sharedData.messages[182], 1) );
			}
		}
	};

	private Layer.OnDrawListener onDrawPrev = new Layer.OnDrawListener() {
		public void onDraw( Layer layer, Graphics g ) {
			Point p = layer.center();
			
			Image[] images = MenuData.sharedData.images;
			g.drawImage( images[28 + (layer.touching() ? 1 : 0)], p, 5 );
			
			g.setColor( Color.Black );
			g.setFont( BaseData.sharedData.largeFont );
			g.drawString( BaseData.sharedData.messages[10], p, 5 );
		}
	};
	private Layer.OnTouchesListener onTouchesEndedPrev = new Layer.OnTouchesListener() {
		public void onTouches( Layer layer ) {
			Sound.sharedSound.playEffect( 2, 1.0f );
			removeFromParent(true);
		}
	};
	
	private Layer.OnDrawListener onDrawHidden = new Layer.OnDrawListener() {
		public void onDraw( Layer layer, Graphics g ) {
			g.drawImage( MenuData.sharedData.images[36], 9, layer.height() / 2, 5 );
			// This parses as (tag != 0) == _hidden, so the check image is drawn on the tag-1
			// toggle when _hidden is true and on the tag-0 toggle when it is false; exactly one
			// toggle shows it.
			if (layer.tagAsInt() != 0 == _hidden)
				g.drawImage( MenuData.sharedData.images[37], 9, layer.height() / 2, 5 );
			// The label is messages[131] for tag 0 and messages[132] for tag 1.
			g.drawString( MenuData.sharedData.messages[131 + layer.tagAsInt()], 22, layer.height() / 2, 4 ); 
		}
	};
	private Layer.OnTouchesListener onTouchesBeganHidden = new Layer.OnTouchesListener() {
		public void onTouches( Layer layer ) {
			// Tag 1 sets hidden and tag 0 clears it; refresh is called so the new state is shown.
			_hidden = layer.tagAsInt() > 0;
			refresh();
		}
	};
	
	private Layer.OnDrawListener onDrawMap = new Layer.OnDrawListener() {
		public void onDraw( Layer layer, Graphics g ) {
			boolean selected = (_mapListBox.selectedItem() == layer);
			CommonInterface.drawItemBox( g, layer.bounds(), selected );
			
			MapContent map = (MapContent)layer.tag();
			Image image = Content.thumbnail( map._contentId );
			if (image == null)
				image = MenuData.sharedData.images[117];

			// A collapsed 40-pixel row gives a 32-pixel thumbnail. Expanded rows are at least 72
			// high (see onSelectMap), which caps the thumbnail at 64 and enables the objectives
			// text.
			float imageSize = Math.min( 64, layer.height() - 8 );
			g.drawImage( image, 4, 4, imageSize, imageSize );
			// The version digits are split out. For _version 123 the arguments are 2, 2 and 3,
			// since 123/100 + 1 = 2, (123/10)%10 = 2 and 123%10 = 3.
			String s = String.format( MenuData.sharedData.messages[172], map._playerCount, map._name, (map._version / 100) + 1, (map._version / 10) % 10, (map._version % 10) );

			g.setColor( selected ? Color.Black : Color.White );
			
			// Text starts 4 pixels right of the thumbnail and keeps a 4-pixel right margin.
			g.drawTruncateString( s, 4 + imageSize + 4, 4, layer.width() - (4 + imageSize + 4) - 4 );

			// Objectives are only drawn once the item is expanded
			if (imageSize >= 64)
				g.drawFormatString( map._objectives, 4 + imageSize + 4, 4 + 20, layer.width() - (4 + imageSize + 4) - 4, layer.height() - 20 - 4 );
		}
	};
	
	private ListBox.OnSelectListener onSelectMap = new ListBox.OnSelectListener() {
		public void onSelect( ListBox listBox, Layer selectedItem ) {
			// If the list's current selection differs from the item passed in, it is animated back
			// to the 40-pixel collapsed height over 0.2 seconds.
			Layer selectedLayer = listBox.selectedItem();
			if (selectedLayer != null && selectedLayer != selectedItem)
				selectedLayer.setFrame( 0, 0, selectedLayer.width(), 40, 0.2f );

			if (selectedItem != null) {
				// Selecting an already expanded item collapses it, so repeated taps toggle the
				// expansion.
				if (selectedItem.height() > 40)
					selectedItem.setFrame( 0, 0, selectedItem.width(), 40, 0.2f );
				else
				{
					// Expand the item to fit the objectives text
					float imageSize = Graphics.formatStringSize( ((MapContent)selectedItem.tag())._objectives, Graphics.DEFAULT_FONT, selectedItem.width() - 72 - 4 ).height + 20;
					// The height is the objectives text height plus 20 for the title line, raised
					// to at least 64 for the thumbnail, plus 8 for the 4-pixel top and bottom
					// margins. For example, text 30 high gives 50, which is raised to 64, then
					// becomes 72. The wrap width subtracts 72 + 4, matching the text column
					// onDrawMap uses beside a 64-pixel thumbnail.
					if (imageSize < 64)
						imageSize = 64;
					imageSize += 8;
					selectedItem.setFrame( 0, 0, selectedItem.width(), imageSize, 0.2f );
				}
			}
		}
	};
	
	/**
	 * Constructor
	 */
	public CreateRoomLayer() {
		
		// The panel is 360 by 300, and the bottom row of controls sits at y = 300 - 30 - 3 = 267
		// with a height of 33, so it reaches the bottom edge.
		setFrame( 60,10,360,300 );
		setTransition( 128 );
		setTransitionDuration( 0.25f );
		
		_textField = new TextField();
		_textField.setFrame( 15,15,width() - 30,20 );
		_textField.setTextAlignment( 17 );
		_textField.setDelegate( this );
		_textField.setReturnKeyType( 6 );
		_textField.setPlaceholder( MenuData.sharedData.messages[139] );
		_textField.setAutoClose( true );
		_textField.setMaxCharacters( MAX_LENGTH );
		addLayer( _textField );
		
		_mapListBox = new ListBox();
		// The list box is 320 wide and 300 - 60 - 30 - 3 - 15 - 10 = 182 high, leaving room for
		// the controls row below it.
		_mapListBox.setFrame( 20,60,width() - 20 * 2,height() - 60 - 30 - 3 - 15 - 10 );
		_mapListBox.setPadding( 4 );
		_mapListBox.setSelectListener( onSelectMap );
		_mapListBox.setScrollColor( Color.a( 0.5f ) );
		addLayer( _mapListBox );
		
		// Without these toggles on Bluetooth, _hidden stays false there.
		if (Network.networkType() != Network.NetworkType.BLUETOOTH) {
			Layer hiddenLayer = new Layer();
			hiddenLayer.setTagAsInt( 0 );
			hiddenLayer.setFrame( 10, height() - 30 - 3, 60, 33 );
			hiddenLayer.setDrawListener( onDrawHidden );
			hiddenLayer.setTouchesBeganListener( onTouchesBeganHidden );
			addLayer( hiddenLayer );
		
			hiddenLayer = new Layer();
			hiddenLayer.setTagAsInt( 1 );
			hiddenLayer.setFrame( 80, height() - 30 - 3, 60, 33 );
			hiddenLayer.setDrawListener( onDrawHidden );
			hiddenLayer.setTouchesBeganListener( onTouchesBeganHidden );
			addLayer( hiddenLayer );
		}
		
		Button createButton = new Button();
		// Create sits at x = 360 - 10 - 90 - 10 - 90 = 160 and back at 260, each 90 wide with a
		// 10-pixel gap between them.
		createButton.setFrame( width() - 10 - 90 - 10 - 90, height() - 30 - 3, 90, 33 );
		createButton.setDrawListener( onDrawCreate );
		createButton.setTouchesEndedListener( onTouchesEndedCreate );
		addLayer( createButton );
		
		Button prevButton = new Button();
		prevButton.setFrame( width() - 10 - 90, height() - 30 - 3, 90, 33 );
		prevButton.setDrawListener( onDrawPrev );
		prevButton.setTouchesEndedListener( onTouchesEndedPrev );
		addLayer( prevButton );
		
		// This must run after the list box exists, because it fills that list and selects its
		// first row.
		refreshMaps();
		
		// The same delegate and key 701 are registered with both networks, matching the two
		// requests sent by the create button.
		Battlenet.addDelegate( networkDelegate, (short) 701 );
		Bluetooth.addDelegate( networkDelegate, (short) 701 );
		
		// When a Bluetooth peer is connected, the name field is prefilled with Option's peerName.
		if (Bluetooth.isConnected())
			_textField.setText( Option.sharedOption.peerName );
	}
	
	private void refreshMaps() {
		// Old rows are cleared first so repeated calls do not duplicate maps.
		_mapListBox.clearLayers(false);
		
		for ( MapContent mapContent : Content.localMaps() ) {
			// While Battlenet is connected, only maps whose content id lies in its inclusive
			// min..max range are listed; otherwise every local map is listed.
			if (Battlenet.isConnected()) {
				int minContentId = Battlenet.minContentId();
				int maxContentId = Battlenet.maxContentId();
				if (mapContent._contentId < minContentId || mapContent._contentId > maxContentId)
					continue;
			}
			
			Layer layer = new Layer();
			layer.setTag( mapContent );
			layer.setFrame( 0, 0, _mapListBox.width(), 40 );
			layer.setDrawListener( onDrawMap );
			_mapListBox.addLayer( layer );
		}
		
		// The first row is selected so Create can send without a tap; an empty list leaves no
		// selection, and Create then shows its dialog.
		if (_mapListBox.layers().size() != 0)
			_mapListBox.setSelectedItem( (Layer)_mapListBox.layers().get(0) );
	}
	
	@Override
	public void onDraw( Graphics g ) {
		CommonInterface.drawOuterBox( g, bounds() );
		
		g.setColor( Color.White );
		CommonInterface.drawTextField( g, _textField.frame() );
		
		Rect frame = _mapListBox.frame();
		// The scroll box frame is the list frame grown by 10 on every side.
		CommonInterface.drawScrollBoxV( g, frame.x - 10, frame.y - 10, frame.width + 20, frame.height + 20, _mapListBox.scrollDirection() );
	}
	
	/**
	 * Called from TextField
	 */
	public void done( TextField textField ) {
		// The return key only closes the keyboard; the name is read when Create is pressed.
		_textField.resignFirstResponder();
	}
	public void changed( TextField textField ) {
	}
	public void backPressed( TextField textField ) {
		// The back key is forwarded to the engine's global handler.
		IEngine.backPressed();
	}
	public void keyboardDidShow() {
	}
	public void keyboardDidHide() {
	}
	
}
