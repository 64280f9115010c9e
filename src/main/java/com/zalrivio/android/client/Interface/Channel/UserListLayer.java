/*
 * Keeps a scrolling list with one row per account, and each row's tag holds its User. addUser
 * replaces the User in a matching row or appends a new row, and removeUser and changeUser find
 * rows by account id. A timeout raises a tick counter and redraws, which animates each row's
 * emblems and rotates between several emblems every 50 ticks. Tapping a row opens a user menu
 * placed right after it, or closes a menu that is already open.
 */
package com.zalrivio.android.client.Interface.Channel;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.Emblem;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Popup.UserMenuLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.client.User.User;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

public class UserListLayer extends ListBox
{
	/**
	 * Tick counter raised by onTimeout; the draw listener derives the emblem index and animation
	 * frame from it.
	 */
	int _seq;
	
	public UserListLayer(Rect frame)
	{
		super();
		setFrame(frame);
		setScrollColor(Color.a(0.5f));
		setTimeoutDuration(0.1f);
	}
	
	public void onDraw(Graphics g)
	{
		g.setColor(Color.Black);
		g.drawRect(bounds(), true);
	}
	
	public void addUser(User user)
	{
		// Rows in state 1 are skipped, so a matching row in that state is not reused and a new row
		// is appended instead.
		for (Layer layer : layers()) {
			if (layer.state() == 1) {
				continue;
			}
			
			User u = (User) layer.tag();
			// A matching account id gets the new User in place, which prevents duplicate rows.
			if (u != null && u.accountId() == user.accountId()) {
				layer.setTag(user);
				return;
			}
		}
		
		Layer layer = new Layer();
		layer.setTag(user);
		layer.setFrame(0.0f, 0.0f, 153.0f, 36.0f);
		layer.setDrawListener(onDrawUser);
		layer.setTouchesEndedListener(onTouchesEndedUser);
		addLayer(layer);
	}
	
	public void addUsers(User[] users)
	{
		if (users != null) {
			for (int i = 0; i < users.length; i++) {
				addUser(users[i]);
			}
		}
	}
	
	public void removeAllUsers()
	{
		clearLayers(false);
	}
	
	public void removeUser(int accountId)
	{
		// Removes every row whose account id matches, not only the first.
		for (Layer layer : layers()) {
			User u = (User) layer.tag();
			if (u != null && u.accountId() == accountId) {
				layer.removeFromParent(true);
			}
		}
	}
	
	/**
	 * Updates only the first matching row, and closes an open UserMenuLayer that belongs to the
	 * same account.
	 */
	public void changeUser(User user)
	{
		for (Layer layer : layers()) {
			User u = (User) layer.tag();
			if (u != null && u.accountId() == user.accountId()) {
				layer.setTag(user);
				UserMenuLayer userMenuLayer = (UserMenuLayer) findLayer("UserMenuLayer");
				if (userMenuLayer != null && userMenuLayer._accountId == user._accountId) {
					userMenuLayer.removeFromParent(true);
				}
				break;
			}
		}
	}
	
	public void onTimeout()
	{
		_seq++;
		refresh();
	}
	
	private OnDrawListener onDrawUser = new OnDrawListener() {
		public void onDraw(Layer caller, Graphics g)
		{
			User user = (User) caller.tag();
			Color textColor, bgColor;
			
			// Location 0 draws grey and any other value draws white; an emblem colour may later
			// tint the text.
			bgColor = textColor = (user.location() == 0 ? Color.Grey : Color.White);
			
			if (user._emblemIds == null || user._emblemIds.length <= 0) {
				g.setColor(bgColor);
				g.drawImage(MenuData.sharedData.images[271 + (caller.touching() ? 1 : 0)], caller.bounds());
			} else {
				// The emblem changes every 50 ticks: with _seq 130 and two emblems, 130/50 = 2 and
				// 2 % 2 = 0, so the first emblem shows, using frame _seq % sequence length.
				int index = (_seq / 50) % user._emblemIds.length;
				Emblem emblem = Content.emblem(user._emblemIds[index]);
				if (emblem != null) {
					byte[][] sequences = emblem._animations[caller.touching() ? 1 : 0];
					byte[] animation = sequences[_seq % sequences.length];
					g.setColor(bgColor);
					g.drawAnimation(animation, emblem._images, 0.0f, 0.0f);
					textColor = Color.colorBlend(bgColor, emblem._colors[caller.touching() ? 1 : 0]);
				} else {
					g.setColor(bgColor);
					g.drawImage(MenuData.sharedData.images[271 + (caller.touching() ? 1 : 0)], caller.bounds());
				}
				
				// fade out the previous emblem during the first steps after a switch
				if (user._emblemIds.length > 1) {
					// During the first 10 ticks of each period the previous emblem is drawn over
					// with alpha (10 - seq)/10, so 1.0 at tick 0 and 0.5 at tick 5; index 0 of 3
					// emblems wraps back to 2.
					int seq = _seq % 50;
					if (seq < 10) {
						index = (user._emblemIds.length + index - 1) % user._emblemIds.length;
						emblem = Content.emblem(user._emblemIds[index]);
						if (emblem != null) {
							byte[][] sequences = emblem._animations[caller.touching() ? 1 : 0];
							byte[] animation = sequences[_seq % sequences.length];
							g.setColor(Color.alphaBlend(bgColor, (10 - seq) / 10.0f));
							g.drawAnimation(animation, emblem._images, 0.0f, 0.0f);
						}
					}
				}
			}
			
			// Falls back to image 117 when there is no thumbnail for the picture id.
			Image thumbnail = Content.thumbnail(user.pictureId());
			if (thumbnail == null) {
				thumbnail = MenuData.sharedData.images[117];
			}
			g.setColor(bgColor);
			g.drawImage(thumbnail, 2.0f, 2.0f, 32.0f, 32.0f);
			
			g.drawTruncateString(user._name, 36.0f, 10.0f, width() - 36.0f - 2.0f, 4);
			
			g.setColor(textColor);
			
			if (user._rank > 0) {
				g.drawString(String.format(MenuData.sharedData.messages[6], user.rank()), 54.0f, 26.0f, 4);
			}
			
			if (user._level > 0) {
				// Level 1 uses image 227, and each higher level uses the next image.
				g.drawImage(MenuData.sharedData.images[227 + user.level() - 1], 44.0f, 26.0f, 5);
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedUser = new OnTouchesListener() {
		public void onTouches(Layer caller)
		{
			Sound.sharedSound.playEffect(2, 1.0f);
			
			// Any tap while a menu is open only closes it; otherwise a new menu is inserted right
			// after the tapped row and selected.
			UserMenuLayer userMenuLayer = (UserMenuLayer) findLayer("UserMenuLayer");
			if (userMenuLayer != null) {
				userMenuLayer.removeFromParent(true);
			} else {
				User user = (User) caller.tag();
				UserMenuLayer newMenuLayer = new UserMenuLayer(Point.make(0.0f, 0.0f), user._accountId, user._name);
				insertLayer(newMenuLayer, layers().indexOf(caller) + 1);
				setSelectedItem(newMenuLayer);
			}
		}
	};
}
