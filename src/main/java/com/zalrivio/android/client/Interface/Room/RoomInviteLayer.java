/*
 * Shows Battlenet friends who can be invited and sends the invitation. The constructor registers a
 * delegate and calls requestFriends(3). The reply fills the list with friends whose location() is
 * 1, or with a single message row when there are none. A friend is invited by a touch on its row
 * that leaves the selection unchanged, or by the invite button. The back button unregisters the
 * delegate before the layer removes itself.
 */
package com.zalrivio.android.client.Interface.Room;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.client.User.User;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

public class RoomInviteLayer extends Layer {
	
	ListBox _listBox;
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		public void receiveFriends( int selectedService, User[] friends ) {
			// Only replies for service 3, the one requested in the constructor, rebuild the list;
			// other replies are ignored.
			if (selectedService == 3) {
				_listBox.clearLayers(false);

				boolean added = false;
				if (friends != null) {
					for ( User user : friends ) {
						// Friends with any other location value are left out.
						if (user.location() == 1) {
							Layer layer = new Layer();
							layer.setTag(user);
							layer.setFrame( 0, 0, _listBox.width(), 40 );
							layer.setDrawListener( onDrawFriend );
							layer.setTouchesEndedListener( onTouchesEndedFriend );
							_listBox.addLayer( layer );
							added = true;
						}
					}
				}
				
				// A null or fully filtered friends array gets one row with no User tag, sized to
				// the list bounds and showing messages[147].
				if (!added) {
					Layer messageLayer = new Layer();
					messageLayer.setFrame( _listBox.bounds() );
					messageLayer.setDrawListener( onDrawMessage );
					_listBox.addLayer( messageLayer );
				}
			}
		}
	};
    
	private Layer.OnDrawListener onDrawMessage = new Layer.OnDrawListener() {
		public void onDraw( Layer layer, Graphics g ) {
			String s = MenuData.sharedData.messages[147];
			g.setFont( BaseData.sharedData.largeFont );
			g.drawString( s, layer.center(), 5 );
		}
	};
	
	private Layer.OnDrawListener onDrawFriend = new Layer.OnDrawListener() {
		public void onDraw( Layer layer, Graphics g ) {
			boolean selected = (_listBox.selectedItem() == layer);
			CommonInterface.drawItemBox( g, layer.bounds(), selected );
			
			User user = (User)layer.tag();
			
			Image image = Content.thumbnail( user.pictureId() );
			if (image == null)
				image = MenuData.sharedData.images[117];
			g.drawImage( image, 2, 2, 32, 32 );
			
			// width() here is this popup's width, not the row's: 320 - 36 - 36 = 248 pixels for
			// the name.
			g.drawTruncateString( user._name, 36, 10, width() - 36 - 36, 4 );
			if (user._rank != 0) {
				String s = String.format( MenuData.sharedData.messages[6], user.rank() );
				g.drawString( s, 54, 26, 4 );
			}
			// The level image index is 247 - 20 + level - 1, so level 1 uses image 227 and level 5
			// uses image 231.
			if (user._level != 0)
				g.drawImage( MenuData.sharedData.images[247 - 20 + user._level - 1], 44, 26, 5 );
		}
	};
	private Layer.OnTouchesListener onTouchesEndedFriend = new Layer.OnTouchesListener() {
		public void onTouches( Layer layer ) {
			// The invite is sent only when selectionChanged() is false, so a touch that changes
			// the selection does not invite.
			if (!_listBox.selectionChanged()) {
				User user = (User)_listBox.selectedItem().tag();
				Sound.sharedSound.playEffect( 2, 1.0f );
				Battlenet.requestInviteRoom( user._accountId, user.name() );
			}
		}
	};

	private Layer.OnDrawListener onDrawInvite = new Layer.OnDrawListener() {
		public void onDraw( Layer layer, Graphics g ) {
			Point p = layer.center();
			
			Image[] images = BaseData.sharedData.images;
			g.drawImage( images[16 + (layer.touching() ? 1 : 0)], p, 5 );
			
			g.setColor( Color.Black );
			g.setFont( BaseData.sharedData.largeFont );
			g.drawString( MenuData.sharedData.messages[49], p, 5 );
		}
	};
	private Layer.OnTouchesListener onTouchesEndedInvite = new Layer.OnTouchesListener() {
		public void onTouches( Layer layer ) {
			Layer selectedItem = _listBox.selectedItem();
			// A null selection shows a dialog; a selected item without a User tag, such as the
			// no-friends row, does nothing.
			if (selectedItem == null) {
				layer.view().addLayerAsPopup( new DialogLayer(BaseData.sharedData.messages[23], 1) );
			} else if (_listBox.selectedItem().tag() instanceof User) {
				User user = (User)_listBox.selectedItem().tag();
				Sound.sharedSound.playEffect( 2, 1.0f );
				Battlenet.requestInviteRoom( user._accountId, user.name() );
			}
		}
	};
	
	private Layer.OnDrawListener onDrawPrev = new Layer.OnDrawListener() {
		public void onDraw( Layer layer, Graphics g ) {
			Point p = layer.center();
			
			Image[] images = BaseData.sharedData.images;
			g.drawImage( images[16 + (layer.touching() ? 1 : 0)], p, 5 );
			
			g.setColor( Color.Black );
			g.setFont( BaseData.sharedData.largeFont );
			g.drawString( BaseData.sharedData.messages[10], p, 5 );
		}
	};
	private Layer.OnTouchesListener onTouchesEndedPrev = new Layer.OnTouchesListener() {
		public void onTouches( Layer layer ) {
			Sound.sharedSound.playEffect( 2, 1.0f );
			// The delegate is removed before closing so later friends replies no longer rebuild
			// this list.
			Battlenet.removeDelegate( networkDelegate );
			removeFromParent(true);
		}
	};
	
	/**
	 * Constructor
	 */
	public RoomInviteLayer() {
		
		// The panel is 320 by 240, and the list is 280 wide and 240 - 20 - 15 - 10 - 40 - 15 = 140
		// high, with the buttons at y = 200.
		setFrame( 80, 40, 320, 240 );
		setTransition( 160 );
		setTransitionDuration( 0.25f );
		
		_listBox = new ListBox();
		_listBox.setFrame( 20,45,width() - 20 - 20,height() - 20 - 15 - 10 - 40 - 15); 
		_listBox.setPadding( 4 );
		addLayer( _listBox );
		
		Button inviteButton = new Button();
		// Invite spans x 105 to 155 and back spans 165 to 215, 10 pixels apart around the center
		// at 160.
		inviteButton.setFrame( width()/2 - 50 - 5, height() - 40, 50, 30 );
		inviteButton.setDrawListener( onDrawInvite );
		inviteButton.setTouchesEndedListener( onTouchesEndedInvite );
		addLayer( inviteButton );
		
		Button prevButton = new Button();
		prevButton.setFrame( width()/2 + 5, height() - 40, 50, 30 );
		prevButton.setDrawListener( onDrawPrev );
		prevButton.setTouchesEndedListener( onTouchesEndedPrev );
		addLayer( prevButton );

		// The delegate is registered before the request so the reply reaches receiveFriends.
		Battlenet.addDelegate( networkDelegate, (short) 1000 );
		Battlenet.requestFriends( 3 );
	}
	
	@Override
	public void onDraw( Graphics g ) {
		CommonInterface.drawOuterBox( g, bounds() );
		
		CommonInterface.drawScrollBoxV( g, 10, 35, width() - 20, height() - 20 - 15 - 10 - 40 - 15, _listBox.scrollDirection() );
		
		// The title strip is 120 wide and starts at x = (320 - 120) / 2 = 100, with the title text
		// centered over it at (160, 10).
		CommonInterface.drawHorizontalImages( g, BaseData.sharedData.images, 6, (width() - 60 * 2)/2, 0, 60 * 2, 20 );
		
		g.drawString( MenuData.sharedData.messages[49], width()/2, 10, 5 );		
	}
	
}
