package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Game.Control.Control;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.client.Game.State.CampaignState;
import com.zalrivio.android.client.Game.State.CustomGameState;
import com.zalrivio.android.client.Game.State.GameState;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.Slot;
import com.zalrivio.android.client.Room.StandAloneSlotUser;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.RootImage;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Touch;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

import java.io.IOException;

import junit.framework.Assert;

/**
 * Hosts one running game. Each constructor builds it from a different source: a room, a replay
 * file, a save slot, a standalone map or a campaign.
 */
public class GameLayer extends Layer {
	private class MapLoadParam {
		Player[] players;
		Control control;
	}

	GameState _gameState;
	int _gameResult;
	Buffer _globalCommandBuffer;
	int _serverFrame;
	int _replaying;
	int _seekFrame;
	RootImage _screenImage;
	Graphics _screenGraphics;
	UnitLocation _unitLocation;
	Layer _replayLayer;
	Layer _observerMenuLayer;
	boolean _paused;
	String _mapMessage;
	MapSpeech _mapSpeech;
	MapState _mapState;
	int _controlState;

	public GameLayer(Room room) {
		Content.clear();

		MenuData.destroy();

		GameData.load(VersionData.sharedData.revision);

		// The room seed is set before mapLoadParam runs, so any random draws there come from that
		// seed.
		GameRandom.setSeed(room._randomSeed);
		MapLoadParam mapLoadParam = mapLoadParam(room._slots, room.playerSlot());
		// Reseeded after player setup and before Map.load; keep this order between the two calls.
		GameRandom.setSeed(GameRandom.seed());
		_gameState = new CustomGameState(room._mapContent._contentId);
		Map.load(_gameState, mapLoadParam.players, mapLoadParam.control);
		// Fresh command buffer of 0x40000 (262,144).
		_globalCommandBuffer = new Buffer(0x40000);
		readyToStart(true);
	}

	public GameLayer(String replayName) {
		Content.clear();

		MenuData.destroy();

		try {
			_globalCommandBuffer = new Buffer(replayName);
		} catch (IOException e) {
			// A missing or unreadable replay fails this assertion instead of continuing without a
			// buffer.
			Assert.assertTrue(false);
		}

		_serverFrame = load();
		// Replay speed multiplier: 1, 2, 4 or 8. Zero means not replaying, which the seek-cancel
		// button checks.
		_replaying = 1;
		readyToStart(true);
	}

	public GameLayer(int saveId) {
		Content.clear();

		MenuData.destroy();

		String fileName = String.format("save[%d].xmf", saveId);
		try {
			_globalCommandBuffer = new Buffer(FileSupport.existingResourcePath(fileName));
		} catch (IOException e) {
			Assert.assertTrue(false);
		}

		// A nonzero _seekFrame means the saved game is still fast-forwarding to the frame it was
		// saved at. The seek-cancel timeout closes its dialog only once this drops back to 0.
		_seekFrame = load();
		_globalCommandBuffer.shrink();
		readyToStart(false);
	}

	public GameLayer() {
		Content.clear();

		MenuData.destroy();

		GameData.load(VersionData.sharedData.revision);

		// The millisecond clock is truncated to int for the seed.
		GameRandom.setSeed((int)System.currentTimeMillis());
		_gameState = new CustomGameState(65);
		Buffer mapBuffer;
		try {
			mapBuffer = _gameState.mapBuffer();
		} catch (IOException e) {
			mapBuffer = null;
			Assert.assertTrue(false);
		}

		// Skips an int and two strings of the map header to reach the slot table.
		mapBuffer.readInt();
		mapBuffer.readString();
		mapBuffer.readString();
		Slot[] slots = mapBuffer.readObject1D(Slot.readSlot, null);
		Slot mySlot = null;
		// The first slot with _control 0 becomes the local player. If none matches, mySlot stays
		// null.
		for (Slot slot : slots) {
			if (slot._control == 0) {
				slot.setUser(new StandAloneSlotUser());
				mySlot = slot;
				break;
			}
		}
		MapLoadParam mapLoadParam = mapLoadParam(slots, mySlot);
		GameRandom.setSeed(GameRandom.seed());
		Map.load(_gameState, mapLoadParam.players, mapLoadParam.control);
		_globalCommandBuffer = new Buffer(0x40000);
		readyToStart(true);
	}

	public GameLayer(CampaignState campaignState) {
		Content.clear();

		MenuData.destroy();

		_gameState = campaignState;

		GameData.load(VersionData.sharedData.revision);

		final int mapIndex = 0;
		Buffer mapBuffer;
		try {
			// Campaigns always start from map index 0.
			mapBuffer = _gameState.mapBuffer(mapIndex, 1024);
		} catch (IOException e) {
			mapBuffer = null;
			Assert.assertTrue(false);
		}

		mapBuffer.readInt();
		mapBuffer.readString();
		mapBuffer.readString();
		Slot[] slots = mapBuffer.readObject1D(Slot.readSlot, null);
		Slot mySlot = null;
		for (Slot slot : slots) {
			if (slot._control == 0) {
				slot.setUser(new StandAloneSlotUser());
				mySlot = slot;
				break;
			}
		}
		MapLoadParam mapLoadParam = mapLoadParam(slots, mySlot);
		GameRandom.setSeed(GameRandom.seed());
		Map.load(_gameState, mapLoadParam.players, mapLoadParam.control);
		_globalCommandBuffer = new Buffer(0x40000);
		readyToStart(true);
	}

	private void createOffscreen() {
		// Created only once; repeat calls keep the existing image.
		if (_screenImage == null) {
			int screenWidth = IEngine.screenWidth, screenHeight = IEngine.screenHeight;
			_screenImage = new RootImage(1, screenWidth, screenHeight);
			_screenGraphics = new Graphics(_screenImage);
			// Drawing uses a fixed 480x320 coordinate space, whatever the real screen size.
			_screenGraphics.projection(480, 320, false);
		}
	}

	private void destroyOffscreen() {
		// Graphics is disposed before the image it was built on.
		if (_screenGraphics != null) {
			_screenGraphics.dispose();
			_screenGraphics = null;
		}

		if (_screenImage != null) {
			_screenImage.dispose();
			_screenImage = null;
		}
	}

	private Layer.OnDrawListener onDrawReplayProgress = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			graphics.setColor(Color.ui(0x284e86ff));
			graphics.drawRect(layer.bounds(), false);

			graphics.setColor(Color.White);
			final Color startColor = Color.ui(0x3d5198ff);
			final Color endColor = Color.ui(0x619ce2ff);
			final float w = layer.width() - 4;
			// The fill scales by _serverFrame, so it must hold the replay's full frame count from
			// load().
			graphics.drawVerticalGradientRect(2, 2, w * Map._sharedMap._frame / _serverFrame, layer.height() - 4, startColor, endColor, true);

			final int seekFrame;
			if (layer.touching()) {
				seekFrame = (int)(_serverFrame * ((Touch)layer.touches().get(0)).point(layer).x / layer.width());
			} else {
				if (_seekFrame == 0) {
					return;
				}

				seekFrame = _seekFrame;
			}

			graphics.setColor(Color.White);
			// Marker x: width 204, 1000 frames, seek 500 gives 2 + 202*500/1000 = 103.
			final float x = 2 + ((layer.width() - 2) * seekFrame / _serverFrame);
			graphics.drawLine(x, 2, x, layer.height() - 2);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedReplayProgress = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			if (_unitLocation != null) {
				_unitLocation.releaseTarget();
				_unitLocation = null;
			}

			// Any followed unit target is released before the seek.
			_seekFrame = (int)(_serverFrame * layer.touch().point(layer).x / layer.width());

			// Seeking backwards replays the recorded commands from the start
			if (_seekFrame < Map._sharedMap._frame) {
				_mapState = null;
				_mapMessage = null;
				_mapSpeech = null;

				Map.destroy();

				_globalCommandBuffer.position(0);
				_serverFrame = load();
				_gameResult = 0;
				_controlState = 0;
			} else {
				// Control states 7 to 10 survive a forward seek; any other state goes back to 0.
				switch (_controlState) {
				case 7:
				case 8:
				case 9:
				case 10:
					break;
				default:
					_controlState = 0;
				}
			}

			validateLayers();
		}
	};

	private Layer.OnDrawListener onDrawReplayObserver = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			final Point center = layer.center();
			final int touching = layer.touching() ? 1 : 0;
			// Background image 58 or 59 by press state, then the button icon.
			graphics.drawImage(GameData.sharedData.images[58 + touching], center, 0x5);
			graphics.drawImage(GameData.sharedData.images[64], center, 0x5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedReplayObserver = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// Places the menu right-aligned with the replay bar, 5 below its bottom edge.
			_observerMenuLayer.setFrame(_replayLayer.x() + _replayLayer.width() - _observerMenuLayer.width(), _replayLayer.y() + _replayLayer.height() + 5, _observerMenuLayer.width(), _observerMenuLayer.height());
			addLayer(_observerMenuLayer);
		}
	};

	private Layer.OnDrawListener onDrawReplayFaster = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			final Point center = layer.center();
			final int touching = layer.touching() ? 1 : 0;
			graphics.drawImage(GameData.sharedData.images[58 + touching], center, 0x5);
			graphics.drawImage(GameData.sharedData.images[62], center, 0x5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedReplayFaster = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			if (_replaying < 8) {
				// Doubles 1, 2, 4 up to 8 and stops there.
				_replaying <<= 1;
			}
		}
	};

	private Layer.OnDrawListener onDrawReplaySlower = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			final Point center = layer.center();
			final int touching = layer.touching() ? 1 : 0;
			graphics.drawImage(GameData.sharedData.images[58 + touching], center, 0x5);
			graphics.drawImage(GameData.sharedData.images[63], center, 0x5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedReplaySlower = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			if (_replaying > 1) {
				// Halves down to 1 and never reaches 0, which would switch replay mode off.
				_replaying >>= 1;
			}
		}
	};

	private Layer.OnDrawListener onDrawReplayPause = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			final Point center = layer.center();
			final int touching = layer.touching() ? 1 : 0;
			graphics.drawImage(GameData.sharedData.images[58 + touching], center, 0x5);
			// Icon 60 or 61 depending on _paused.
			graphics.drawImage(GameData.sharedData.images[60 + (_paused ? 1 : 0)], center, 0x5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedReplayPause = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			_paused = !_paused;
		}
	};

	private DialogLayer.OnSelectListener onSelectSaveConfirm = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer dialog) {
			// Selection 0 confirms overwriting the existing save. The dialog is removed whichever
			// button was chosen.
			if (dialog.selection() == 0) {
				GameBrowseLayer browse = (GameBrowseLayer)dialog.tag();
				Sound.sharedSound.playEffect(2, 1);
				
				final int userIndex = Map._sharedMap._control.index();
				final String resourcePath = FileSupport.fileResourcePath(String.format("save[%d].xmf", browse.selectedIndex()));
				// The success message appears only when save() returns true. The list refreshes
				// either way.
				if (save(Map._sharedMap._name, _gameState, Map._sharedMap._players, _globalCommandBuffer, Map._sharedMap._frame, userIndex, resourcePath)) {
					EAGLView view = view();
					view.addLayerAsPopup(new DialogLayer(GameData.sharedData.messages[33], 1));
				}

				browse.refreshItems();
			}

			dialog.removeFromParent(true);
		}
	};

	private GameBrowseLayer.OnSelectListener onSave = new GameBrowseLayer.OnSelectListener() {
		@Override
		public void onSelect(GameBrowseLayer browse) {
			final int saveIndex = browse.selectedIndex();
			final String resourcePath = FileSupport.fileResourcePath(String.format("save[%d].xmf", saveIndex));
			final EAGLView view = view();

			Sound.sharedSound.playEffect(2, 1);

			// An occupied slot needs confirmation first. The browser goes in the dialog tag so the
			// confirm handler can refresh it.
			if (FileSupport.resourceExists(resourcePath)) {
				DialogLayer dialog = new DialogLayer(GameData.sharedData.messages[34], 2);
				dialog.setTag(browse);
				dialog.setSelectListener(onSelectSaveConfirm);
				view.addLayer(dialog);
			} else {
				final int userIndex = Map._sharedMap._control.index();
				if (save(Map._sharedMap._name, _gameState, Map._sharedMap._players, _globalCommandBuffer, Map._sharedMap._frame, userIndex, resourcePath)) {
					view.addLayer(new DialogLayer(GameData.sharedData.messages[33], 1));
				}

				browse.refreshItems();
			}
		}
	};

	private DialogLayer.OnSelectListener onSelectLoadConfirm = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer dialog) {
			if (dialog.selection() == 0) {
				Sound.sharedSound.playEffect(0, 1);
				// Tears down the current game before the buffer is replaced. The same layer is
				// then reused for the loaded save.
				readyToDestroy();

				final GameBrowseLayer browse = (GameBrowseLayer)dialog.tag();
				final String resourcePath = FileSupport.fileResourcePath(String.format("save[%d].xmf", browse.selectedIndex()));
				try {
					_globalCommandBuffer = new Buffer(resourcePath);
				} catch (IOException e) {
					Assert.assertTrue(false);
				}
				_seekFrame = load();
				_globalCommandBuffer.shrink();

				readyToStart(false);

				validateLayers();

				browse.removeFromParent(false);
				dialog.removeFromParent(false);
			} else {
				dialog.removeFromParent(true);
			}
		}
	};

	private GameBrowseLayer.OnSelectListener onLoad = new GameBrowseLayer.OnSelectListener() {
		@Override
		public void onSelect(GameBrowseLayer browse) {
			int loadIndex = browse.selectedIndex();
			// Empty slots are ignored without feedback.
			if (browse.exists(loadIndex)) {
				Sound.sharedSound.playEffect(2, 1);

				DialogLayer dialog = new DialogLayer(GameData.sharedData.messages[35], 2);
				dialog.setTag(browse);
				dialog.setSelectListener(onSelectLoadConfirm);
				EAGLView view = view();
				view.addLayerAsPopup(dialog);
			}
		}
	};

	private Layer.OnDrawListener onDrawMapMessage = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			graphics.setColor(Color.f(0, 0, 0, 0.5f));
			graphics.drawRect(layer.bounds(), true);

			graphics.setColor(Color.White);
			graphics.setFont(BaseData.sharedData.largeFont);
			// The message text travels in the layer tag.
			String text = (String)layer.tag();
			// Leaves a 20 margin on every side of the text.
			graphics.drawFormatString(text, 20, 20, layer.width() - 40, layer.height() - 40, 0x5);
		}
	};

	private OnTouchesListener onTouchesBeganMapMessage = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			layer.removeFromParent(true);
			// Dismissing the message lets the map script continue.
			resumeMapSetting();
		}
	};

	private Layer.OnDrawListener onDrawSeekCancel = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			Point center = layer.center();
			graphics.drawImage(BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)], center, 0x5);

			graphics.setColor(Color.Black);
			graphics.drawString(BaseData.sharedData.messages[11], layer.center(), 0x5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedSeekCancel = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// During a replay this only stops seeking. In a live game it asks whether to leave
			// instead.
			if (_replaying != 0) {
				_seekFrame = 0;
			} else {
				DialogLayer dialog = new DialogLayer(GameData.sharedData.messages[36], 2);
				dialog.setSelectListener(onSelectSeekCancelConfirm);
				// The timeout listener polls so the dialog can close itself when seeking ends.
				dialog.setTimeoutDuration(1);
				dialog.setTimeoutListener(onTimeoutSeekCancelConfirm);
				view().addLayerAsPopup(dialog);
			}
		}
	};

	private DialogLayer.OnSelectListener onSelectSeekCancelConfirm = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer dialog) {
			if (dialog.selection() == 0) {
				EAGLView view = view();
				// Leaving drops every layer, including this game, and returns to the main menu.
				view.clearLayers(false);

				view.addLayer(new BackgroundLayer(IMath.randomWithRange(0, 2)));
				view.addLayer(new MenuLayer(false));
			}
		}
	};

	// Closes the confirmation once seeking has finished
	private Layer.OnTimeoutListener onTimeoutSeekCancelConfirm = new Layer.OnTimeoutListener() {
		@Override
		public void onTimeout(Layer layer) {
			if (_seekFrame == 0) {
				layer.removeFromParent(true);
			}
		}
	};

}
