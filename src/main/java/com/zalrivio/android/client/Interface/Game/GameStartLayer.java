/*
 * Shows the waiting screen before a match starts, for the Room stored as this layer's tag. The
 * constructor splits the room's occupied slots into a left column (even alliances) and a right
 * column (odd alliances). Each column gets one header child per alliance group and one child per
 * player, and two shared draw listeners paint them. A timeout ticks _seq, which drives the emblem
 * animation and the progress bar. At MAX_SEQ it asks Bluetooth and Battlenet to start, and a start
 * notification from the network delegate replaces every layer with a GameLayer for the same room.
 */
package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.Emblem;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.Slot;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.ArrayList;
import java.util.List;

public class GameStartLayer extends Layer {
	
	/**
	 * Number of timeout ticks before the start request is sent; the progress bar divides by the
	 * literal 100, so it is full exactly when _seq reaches this value.
	 */
	public static final int MAX_SEQ = 100;
	
	/**
	 * Tick counter that the timeout advances; it picks animation frames, the emblem shown in each
	 * 50-tick cycle, and the progress bar width.
	 */
	int _seq;
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		// Clearing the slot's user makes its slot layer fall back to the control placeholder on
		// the next draw; index must be valid for the room's slot array.
		public void receiveNotifyExitRoom(int index, String name) {
			Room room = (Room)tag();
			room._slots[index].setUser(null);
		}
		
		public void receiveStart() {
			EAGLView view = view();
			if (view != null) {
				// Removes this layer along with the rest before the game layer is added; when the
				// layer is no longer attached to a view, the start notice is ignored.
				view.clearLayers(false);
				
				GameLayer layer = new GameLayer((Room)tag());
				view.addLayer(layer);
			}
		}
	};
	
	private OnDrawListener onDrawTeam = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics g) {
			// The tag is an alliance number: alliance 2 draws image 109 and then image 113 beside
			// it at x 37.
			int index = layer.tagAsInt();
			if (index >= 0) {
				// VS
				g.drawImage(
					MenuData.sharedData.images[109],
					0,
					layer.height() / 2,
					4);
				
				// AllienceN
				g.drawImage(
					MenuData.sharedData.images[111 + index],
					37,
					layer.height() / 2,
					4);
			} else {
				g.drawImage(
					MenuData.sharedData.images[110],
					0,
					layer.height() / 2,
					4);
			}
		}
	};
	
	private OnDrawListener onDrawUser = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics g) {
			Slot slot = (Slot)layer.tag();
			
			// バック
			g.setColor(Color.f(0, 0, 0, 0.5f));
			g.drawRect(layer.bounds(), true);
			
			// Color, Race
			g.setColor(Color.White);
			if (slot._user != null) {
				
				// Emblem
				int[] emblemIds = slot._user.emblemIds();
				if (emblemIds != null) {
					// The shown emblem changes every 50 ticks: with 3 emblems, _seq 0-49 shows
					// index 0 and 50-99 shows index 1.
					int emblemIdIndex = (_seq / 50) % emblemIds.length;
					Emblem emblem = Content.emblem(emblemIds[emblemIdIndex]);
					if (emblem != null) {
						byte[][] motions = emblem._animations[0];
						g.drawAnimation(
							motions[_seq % motions.length],
							emblem._images,
							2,
							2);
					}
					
					// Fade out the previous emblem during the first frames of each cycle
					if (emblemIds.length > 1) {
						int frame = _seq % 50;
						if (frame < 10) {
							// Steps back one emblem with wraparound (index 0 of 3 gives 2), then
							// draws it over the current one with alpha falling from 1.0 at frame 0
							// to 0.1 at frame 9.
							emblemIdIndex = (emblemIds.length + emblemIdIndex - 1) % emblemIds.length;
							emblem = Content.emblem(emblemIds[emblemIdIndex]);
							if (emblem != null) {
								byte[][] motions = emblem._animations[0];
								g.setColor(Color.a((10 - frame) / 10f));
								g.drawAnimation(
									motions[_seq % motions.length],
									emblem._images,
									2,
									2);
							}
						}
					}
				}
				
				// Left-column slots (x 10) put the picture at the left edge and the race icon on
				// the right; right-column slots (x 313) mirror this around half of the 480 width.
				boolean inverse = (layer.x() < 240);
				
				// Picture
				Image pictureImage = Content.thumbnail(slot._user.pictureId());
				if (pictureImage == null) {
					pictureImage = MenuData.sharedData.images[117];
				}
				g.setColor(Color.White);
				g.drawImage(
					pictureImage,
					inverse ? 4 : (layer.width() - 4 - 32),
					4,
					32,
					32);
				
				// Name
				g.drawTruncateString(
					slot._user.name(),
					38,
					12,
					layer.width() - 38 - 38,
					4);
				
				// Rank
				if (slot._user.rank() != 0) {
					g.drawString(
						String.format(MenuData.sharedData.messages[6], slot._user.rank()),
						56,
						28,
						4);
				}
				
				// Level
				if (slot._user.level() != 0) {
					// Level n uses image 227 + n - 1, so level 1 maps to 227; level 0 draws
					// nothing.
					g.drawImage(
						MenuData.sharedData.images[227 + slot._user.level() - 1],
						46,
						28,
						5);
				}
				
				// Race
				Image raceImage = MenuData.sharedData.images[209 + slot._race];
				g.drawImage(
					raceImage,
					inverse ? (layer.width() - 4 - 16) : 20,
					layer.height() / 2,
					5);
				
			} else if (	slot._control == 1 ||
						slot._control == 2) {
				g.drawImage(
					MenuData.sharedData.images[117],
					4,
					4,
					32,
					32);
				
				g.drawString(
					BaseData.sharedData.messages[7],
					38,
					12,
					4);
			}
		}
	};
	
	// Constructor
	public GameStartLayer(Room room) {
		super();
		
		// The network delegate and onDraw cast this tag back to Room.
		setTag(room);
		
		// Time Out
		setTimeoutDuration(0.05f);
		
		// Frame
		setFrame(0, 0, 480, 320);
		
		// Allience
		List<Slot> slots0 = new ArrayList<Slot>(6);
		List<Slot> slots1 = new ArrayList<Slot>(6);
		// Only slots with a user and a non-negative alliance are laid out, in room slot order. A
		// new header is added whenever the alliance differs from the previous slot's, so a split
		// group gets two headers.
		for (Slot slot : room._slots) {
			if (	slot._user != null &&
					slot._allience >= 0) {
				if ((slot._allience & 0x01) == 0) {
					slots0.add(slot);
				} else {
					slots1.add(slot);
				}
			}
		}
		
		// Team(0)
		int y = 12;
		// -2 matches no included alliance, because all of them are at least 0.
		int allience = -2;
		for (Slot slot : slots0) {
			if (slot._allience != allience) {
				allience = slot._allience;
				
				y += 26;
			}
			
			y += 44;
		}
		
		allience = -2;
		y = (320 - y) / 2;
		for (Slot slot : slots0) {
			if (slot._allience != allience) {
				allience = slot._allience;
				
				Layer layer = new Layer();
				layer.setTagAsInt(allience);
				// The header sits 10 pixels into its 26-pixel band; each slot layer is 40 high
				// within a 44-pixel step.
				layer.setFrame(10, y + 10, 157, 12);
				layer.setDrawListener(onDrawTeam);
				addLayer(layer);
				
				y += 26;
			}
			
			Layer layer = new Layer();
			layer.setTag(slot);
			layer.setFrame(10, y, 157, 40);
			layer.setDrawListener(onDrawUser);
			addLayer(layer);
			
			y+= 44;
		}
		
		// Team(1)
		y = 12;
		allience = -2;
		for (Slot slot : slots1) {
			if (slot._allience != allience) {
				allience = slot._allience;
				
				y += 26;
			}
			
			y += 44;
		}
		
		allience = -2;
		y = (320 - y) / 2;
		for (Slot slot : slots1) {
			if (slot._allience != allience) {
				allience = slot._allience;
				
				Layer layer = new Layer();
				layer.setTagAsInt(allience);
				layer.setFrame(313, y + 10, 157, 12);
				layer.setDrawListener(onDrawTeam);
				addLayer(layer);
				
				y += 26;
			}
			
			Layer layer = new Layer();
			layer.setTag(slot);
			layer.setFrame(313, y, 157, 40);
			layer.setDrawListener(onDrawUser);
			addLayer(layer);
			
			y+= 44;
		}
		
		// NetworkDelegate
		Bluetooth.addDelegate(
			networkDelegate,
			(short)705,
			(short)2000);
		Battlenet.addDelegate(
			networkDelegate,
			(short)705,
			(short)2000);
	}
	
	// Time Out
	public void onTimeout() {
		// Ticks stop at MAX_SEQ, so the start request goes out once and redraws end.
		if (_seq < MAX_SEQ) {
			_seq++;
			
			if (_seq == MAX_SEQ) {
				Bluetooth.requestStart();
				Battlenet.requestStart();
			}
			
			refresh();
		}
	}
	
	// Draw
	public void onDraw(Graphics g) {
		Room room = (Room)tag();
		
		// Picture
		Image pictureImage = Content.picture(room._mapContent._contentId);
		// Scales to fit 160x160 and keeps the aspect ratio. For example, 320x200 becomes 160x100
		// and 100x400 becomes 40x160, centred on the 480x320 screen.
		if (pictureImage != null) {
			float width = pictureImage.width();
			float height = pictureImage.height();
			
			if (width > 160) {
				height = (160 * height) / width;
				width = 160;
			}
			if (height > 160) {
				width = (160 * width) / height;
				height = 160;
			}
			g.drawImage(
				pictureImage,
				(480 - width) / 2,
				(320 - height) / 2,
				width,
				height);
		}
		
		// MapName
		g.setFont(BaseData.sharedData.largestFont);
		g.drawString(
			room._mapContent._name,
			240,
			20,
			1);
		
		// Tip
		g.setFont(Graphics.DEFAULT_FONT);
		// The tip is chosen once, when the layer is built, and stays the same on every redraw.
		g.drawFormatString(
			_tip,
			40, 240, 400, 40);
		
		// Progress Bar
		g.translate(95, 280);
		// Image 73 is the bar's frame. Image 74 is cut to _seq/100 of its width, so at _seq 50
		// half of it shows, offset by (6,5).
		g.drawImage(MenuData.sharedData.images[73], 0, 0);
		Image progressImage = MenuData.sharedData.images[74];
		float width = (progressImage.width() * _seq) / 100.0f;
		g.drawImage(
			progressImage,
			Rect.make(6, 5, width, progressImage.height()),
			Rect.make(0, 0, width, progressImage.height()));
	}
	
	// Tip
	String _tip = MenuData.sharedData.tips[
		IMath.randomWithRange(0, MenuData.sharedData.tips.length - 1)];
	
}
