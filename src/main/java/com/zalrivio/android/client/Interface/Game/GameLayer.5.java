package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.CommandStatus;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.client.Game.Object.Destination;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.client.Game.State.GameState;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Network.Network;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Advertisement;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;
import com.zalrivio.android.igame.types.Touch;
import com.zalrivio.android.igame.view.EAGLView;
import java.util.List;

public class GameLayer extends Layer {
	GameState _gameState;
	Buffer _localCommandBuffer;
	Buffer _globalCommandBuffer;
	int _dummyCommandSeq;
	int _serverFrame;
	int _serverLatency;
	boolean _latencyWaiting;
	int _gameResult;
	int _replaying;
	int _seekFrame;
	ScreenColor _screenColor;
	MapSpeech _mapSpeech;
	int _controlState;
	int _controlSeq;
	int _selectedCommand;

	Layer _selectionLayer;
	Layer[] _iconLayer;
	Layer[] _navigationLayer;
	Layer[] _numberingLayer;
	Layer[] _commandLayer;
	Layer _commandDescriptionLayer;
	UnitLocation _unitLocation;

	Layer _showMenuLayer;
	Layer _showViewLayer;
	Layer _observerMenuLayer;
	Layer _seekCancelLayer;

	Layer _minimapLayer;
	Layer _tabLayer;
	boolean _tab;
	boolean _paused;
	private Advertisement _admobLayer;
	private Button admobExitBtn;

	float _zoom;
	int _autoScroll;
	float _autoZoom;
	float _dx;
	float _dy;

	private DialogLayer.OnSelectListener onSelectGameEnd = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer g) {
			int select = g.selection();

			// Selection 0 or below opens the result screen. Any other choice only closes the
			// dialog.
			if (select <= 0)
				processGameResult();
			else
				g.removeFromParent(true);
		}
	};

	// Picks the object with the highest selection order on the terrain
	private GameObject selectOnTerrain(Terrain target, int dirmask) {
		GameObject rtn = null;
		// Only terrain with _display 2 can be picked. Priority starts at 0, so objects with order
		// 0 or less are never chosen, and on a tie the first entry wins.
		if (target._display != 2)
			return rtn;

		int priority = 0;
		for (Terrain.ObjectEntry entry = target._objects, next; entry != null; entry = next) {
			next = entry.next;

			int newPriority = entry.obj.selectionOrder(dirmask);
			if (newPriority > priority) {
				priority = newPriority;
				rtn = entry.obj;
			}
		}

		return rtn;
	}

	private GameObject selectOnClick(int px, int py) {
		int dir = 0;
		GameObject rtn = selectOnTerrain(Map._sharedMap.terrain(px, py), 0xff);
		if (rtn != null)
			return rtn;

		for (dir = 0; dir < 8; dir++) {
			int dx = px + Map.dirIsoX[dir];
			int dy = py + Map.dirIsoX[dir];

			if (dx < 0 || dy < 0 || dx >= Map._sharedMap._width
					|| dy >= Map._sharedMap._height)
				continue;

			rtn = selectOnTerrain(Map._sharedMap.terrain(dx, dy), dir << (dir
					+ 4) % 8);
			if (rtn != null)
				break;
		}
		// Reached only when no neighbour produced an object.
		if (dir >= 8)
			return null;

		return rtn;
	}

	private void clickControl(boolean dbClick) {
		List<Touch> touchList = touches();
		if (touchList.isEmpty())
			return;

		Rect sref = screen();
		Point point = touchList.get(0).point(this);
		// Touch point is divided by zoom and offset by the screen origin before converting to grid
		// cells.
		int px = Map.isoX((int) (point.x / _zoom + sref.x));
		int py = Map.isoY((int) (point.y / _zoom + sref.y));
		if (px < 0 || py < 0 || px >= Map._sharedMap._width
				|| py >= Map._sharedMap._height)
			return;

		GameObject obj = selectOnClick(px, py);
		if (obj != null) {
			// A screen command that consumes the tap leaves the selection unchanged.
			if (uiEnabled(4)) {
				if (Map._sharedMap._control.screenCommand(_tab, obj, false,
						_localCommandBuffer))
					return;
			}

			if (uiEnabled(32)) {
				if (obj.compare(GameObject.MASK_UNIT)
						&& Map._sharedMap._control.isControllable((Unit) obj)) {
					// With _tab set the tapped unit is added to the current selection instead of
					// replacing it.
					if (!_tab)
						Map._sharedMap._control.clearSelection();

					if (dbClick) {
						int startX = (int) sref.x;
						int startY = (int) sref.y;
						int endX = (int) (sref.x + sref.width);
						int endY = (int) (sref.y + sref.height);

						// Visible area is clamped to the map bounds so terrain() is never asked
						// for cells outside the map.
						int startIX = Math.max(Map.isoX(startX), 0);
						int startIY = Math.max(Map.isoY(startY), 0);
						int endIX = Math.min(Map.isoX(endX),
								Map._sharedMap._width - 1);
						int endIY = Math.min(Map.isoY(endY),
								Map._sharedMap._height - 1);

						// Marks are reset before the scan. An entry is added only when mark()
						// returns true and it compares equal to the tapped object.
						Map._sharedMap.unmarkObjects();
						for (py = startIY; py <= endIY; py++) {
							for (px = startIX; px <= endIX; px++) {
								Terrain target = Map._sharedMap.terrain(px, py);
								if (target._display != 2)
									continue;

								for (Terrain.ObjectEntry entry = target._objects, next; entry != null; entry = next) {
									next = entry.next;

									if (entry.obj.mark()
											&& entry.obj.compare(obj))
										Map._sharedMap._control
												.addSelection(entry.obj);
								}
							}
						}
					} else
						Map._sharedMap._control.addSelection(obj);
				} else {
					// A non-unit or uncontrollable object always becomes the sole selection,
					// regardless of _tab.
					Map._sharedMap._control.clearSelection();
					Map._sharedMap._control.addSelection(obj);
				}

				Map._sharedMap._control.endSelection(_localCommandBuffer);
			}
		} else if (uiEnabled(4)) {
			Destination target = new Destination(px, py);
			Map._sharedMap._control.screenCommand(_tab, target, false,
					_localCommandBuffer);
		}
	}

	private void decreaseScroll() {
		if (_dx != 0) {
			// Inertia: velocity keeps 80% each tick and snaps to 0 below 1, e.g. 10 takes 11 ticks
			// to stop.
			_dx *= 0.8f;
			if (Math.abs(_dx) < 1)
				_dx = 0;
		}

		if (_dy != 0) {
			_dy *= 0.8f;
			if (Math.abs(_dy) < 1)
				_dy = 0;
		}
	}

	private void scroll() {
		float mapX = Map._sharedMap._control.x();
		float mapY = Map._sharedMap._control.y();

		boolean change = false;
		if (_dx != 0) {
			change = true;
			mapX += _dx;
			if (mapX < 0) {
				mapX = 0;
				_dx = 0;
			} else if (mapX > Map._sharedMap._width * 32) {
				mapX = Map._sharedMap._width * 32;
				_dx = 0;
			}
		}

		if (_dy != 0) {
			change = true;
			mapY += _dy;
			if (mapY < 0) {
				mapY = 0;
				_dy = 0;
			} else if (mapY > Map._sharedMap._height * 32) {
				mapY = Map._sharedMap._height * 32;
				_dy = 0;
			}
		}

		if (change)
			Map._sharedMap._control.setScroll(mapX, mapY);
	}

	private void processScroll() {
		// Auto-scroll moves by a constant step for _autoScroll ticks with no clamping or decay,
		// then clears the velocity.
		if (_autoScroll > 0) {
			Map._sharedMap._control.setScroll(
					Map._sharedMap._control.x() + _dx,
					Map._sharedMap._control.y() + _dy);
			_autoScroll--;

			if (_autoScroll == 0) {
				_dx = 0;
				_dy = 0;
			}
		} else {
			decreaseScroll();
			// Inertia is not applied while a finger is down.
			if (!touching())
				scroll();
		}

		// _autoZoom 0 means no target. Otherwise zoom moves 0.05 per tick and snaps on arrival,
		// e.g. 1.0 to 0.8 in 4 ticks.
		if (_autoZoom != 0) {
			if (_zoom > _autoZoom) {
				if (_zoom - 0.05f <= _autoZoom) {
					_zoom = _autoZoom;
					_autoZoom = 0;
				} else
					_zoom -= 0.05f;
			} else if (_zoom < _autoZoom) {
				if (_zoom + 0.05f >= _autoZoom) {
					_zoom = _autoZoom;
					_autoZoom = 0;
				} else
					_zoom += 0.05f;
			}
		}
	}

	private static boolean isPlayerIndex(int index) {
		return index >= 0 && index < Map._sharedMap._players.length;
	}

	private void parseFrameCommand() {
		Player player;
		while (true) {
			// Each record starts with one byte: -1 ends the frame, -2 is a length-prefixed
			// message, -3 is a player exit, -4 switches the control state to 10, and any other
			// value is a player index followed by that player's commands.
			int playerId = _globalCommandBuffer.readByte();
			switch (playerId) {
			case -1:
				// end of this frame's commands
				return;
			case -2:
				// The message text is only pushed during replay; in live play its bytes are
				// skipped by their length.
				if (_replaying != 0)
					Map._sharedMap.pushMessage(
							_globalCommandBuffer.readString(), true);
				else
					_globalCommandBuffer.skip(_globalCommandBuffer
							.readLength());
				break;
			case -3:
				int exitId = _globalCommandBuffer.readByte();
				if (!isPlayerIndex(exitId))
					break;
				player = Map._sharedMap._players[exitId];
				player.exit();
				if (_replaying != 0) {
					String message = String.format(
							BaseData.sharedData.messages[15],
							player._color.intValue(), player._name, -1765889,
							BaseData.sharedData.messages[5]);
					Map._sharedMap.pushMessage(message, true);
				}
				break;
			case -4:
				_controlState = 10;
				break;
			default:
				// An id outside the player table ends parsing of this frame early.
				if (!isPlayerIndex(playerId))
					return;
				player = Map._sharedMap._players[playerId];
				player.parseCommand(_globalCommandBuffer);
				break;
			}
		}
	}

	private void parseCommand() {
		// A frame header is a 4-byte int. Fewer bytes than that are left in the buffer for a later
		// tick.
		for (int frame; _globalCommandBuffer.remaining() >= 4;) {
			frame = _globalCommandBuffer.readInt();

			if (Map._sharedMap._frame != frame) {
				// Rewind over the frame number just read, so a batch for a later frame stays at
				// the head of the buffer until the map reaches that frame.
				_globalCommandBuffer.position(_globalCommandBuffer.position() - 4);
				break;
			}

			parseFrameCommand();
		}
	}

	private void showCommandDescription(int index) {
		CommandStatus rtn = Map._sharedMap._control.commandStatus(index, _tab,
				false);
		if (rtn.data == null)
			return;

		Size sz = Graphics.formatStringSize(rtn.data.description,
				Graphics.DEFAULT_FONT, 190);
		// Text wraps at 190 with a minimum width of 130. Types 2 to 4 get an extra 16 of height.
		if (sz.width < 130)
			sz.width = 130;
		sz.height += 16;

		switch (rtn.data.type) {
		case 2:
		case 3:
		case 4:
			sz.height += 16;
			break;
		}

		// Right edge sits at 415. The top follows the button (index 3 gives 122) but is raised so
		// the bottom stays at or above 318.
		float x = 415 - (sz.width + 10);
		float y = Math.min(20 * 2 * index + 2, 360 - 42 - (sz.height + 10));

		_commandDescriptionLayer.setTag(rtn.data);
		_commandDescriptionLayer.setFrame(x, y, sz.width + 10, sz.height + 10);

		addLayer(_commandDescriptionLayer);
	}

	private void processControlState() {
		switch (_controlState) {
		case 1:
			_controlSeq++;
			// States 1 and 3 are delayed actions: they fire on the tenth tick and then reset to 0.
			if (_controlSeq >= 10) {
				clickControl(true);
				_controlState = 0;
			}
			break;
		case 3:
			_controlSeq++;
			if (_controlSeq >= 10) {
				showCommandDescription(_selectedCommand);
				_controlState = 0;
			}
			break;
		case 4:
			CommandStatus rtn = Map._sharedMap._control.commandStatus(
					_selectedCommand, _tab, false);
			// State 4 lasts only while the selected command stays enabled and of type 1.
			if (!rtn.enabled
					|| rtn.data.type != 1)
				_controlState = 0;
			break;
		case 5:
			rtn = Map._sharedMap._control.commandStatus(_selectedCommand, _tab,
					false);
			if (!rtn.enabled
					|| rtn.data.type != 4
					|| rtn.data.value != _unitLocation._index) {
				if (_unitLocation != null) {
					_unitLocation.releaseTarget();
					_unitLocation = null;
				}

				_controlState = 0;
			} else if (_unitLocation._unit != rtn.unit)
				_unitLocation._unit = rtn.unit;
			break;
		}
	}

	private void processGameExit() {
		// A result of 0 means none has been set yet. On exit it becomes 7 in replay and 5
		// otherwise.
		if (_gameResult == 0) {
			_gameResult = _replaying != 0 ? 7 : 5;
		}

		processGameResult();
	}

	private void processGameResult() {
		if (_replaying == 0) {
			Battlenet.requestExitRoom(Map._sharedMap._control.statistics());
			Bluetooth.requestExitRoom();
		}

		_admobLayer.removeFromParent(true);
		admobExitBtn.removeFromParent(true);
		GameResultLayer result = new GameResultLayer(
				_gameResult,
				_globalCommandBuffer,
				_gameState,
				_replaying != 0);

		EAGLView v = view();
		// The whole view is replaced by a background and the result screen.
		v.clearLayers(false);

		v.addLayer(new BackgroundLayer(3));
		v.addLayer(result);
	}

	private void processGameEnd(boolean surrend) {
		if (_replaying == 0)
			Battlenet.requestGameResult(_gameResult);

		EAGLView v = view();
		if (v != null) {
			DialogLayer dialog = new DialogLayer(
					GameData.sharedData.messages[(surrend ? 26
							: 19)
							+ (_gameResult - 1)], surrend ? 2 : 1);
			dialog.setTransition(32);
			dialog.setSelectListener(onSelectGameEnd);

			v.addLayer(dialog);
		}
	}

	private void processNetworkGame() {
		if (_localCommandBuffer.remaining() != 0) {
			Battlenet.requestCommand(_localCommandBuffer);
			Bluetooth.requestCommand(_localCommandBuffer);
			_localCommandBuffer.clear();

			_dummyCommandSeq = 0;
		}

		// Number of frames the server is ahead of the local simulation. At zero or below the map
		// does not advance this tick.
		int timeDiff = _serverFrame - Map._sharedMap._frame;
		if (timeDiff <= 0) {
			_serverLatency++;
			// The stall message appears when the counter reaches exactly 40. Ticks where the map
			// advances count it back down.
			if (_serverLatency == 40) {
				String message = GameData.sharedData.messages[38];
				Map._sharedMap.pushMessage(message, true);
			}
		} else {
			// When more than 10 frames behind, pending latency ticks are paid off first. Only then
			// is a latency request sent, and no other is sent until _latencyWaiting is cleared.
			if (timeDiff > 10 && !_latencyWaiting) {
				if (_serverLatency != 0) {
					_serverLatency--;
				} else {
					// The reported lag is capped at 40. The warning is suppressed during the first
					// 100 frames.
					if (timeDiff > 40) {
						timeDiff = 40;

						if (Map._sharedMap._frame >= 100) {
							String message = GameData.sharedData.messages[38];
							Map._sharedMap.pushMessage(message, true);
						}
					}

					Battlenet.requestLatency(timeDiff);
					Bluetooth.requestLatency(timeDiff);
					_dummyCommandSeq = 0;
					_latencyWaiting = true;
				}
			}

			parseCommand();
			processMapSetting(true);
			Map._sharedMap.execute(true);
		}

		// Keep-alive: if no command or latency request was sent for 21 ticks, an empty command is
		// sent.
		if (++_dummyCommandSeq > 20) {
			Battlenet.requestCommand(null);
			Bluetooth.requestCommand(null);
			_dummyCommandSeq = 0;
		}
	}

	private void processGame() {
		if (!_paused) {
			if (_seekFrame != 0) {
				long startTime = System.currentTimeMillis();

				// Seeking is time-boxed to 50 ms per tick. _seekFrame stays set, so the seek
				// resumes on the next tick.
				while (Map._sharedMap._frame != _seekFrame) {
					long endTime = System.currentTimeMillis();
					// seek in batches so that a single tick stays short
					if ((endTime - startTime) < 50.0f) {
						parseCommand();
						processMapSetting(false);
						Map._sharedMap.execute(false);
					} else {
						Map._sharedMap.executeMessages();
						return;
					}
				}

				_seekFrame = 0;
			} else if (_replaying != 0) {
				// _replaying is the number of frames run per tick. Reaching _serverFrame ends the
				// replay with result 7, once only.
				for (int i = 0; i < _replaying; i++) {
					if (Map._sharedMap._frame < _serverFrame) {
						parseCommand();
						processMapSetting(true);
						Map._sharedMap.execute(true);
					} else {
						if (_gameResult == 0) {
							_gameResult = 7;
							processGameEnd(true);
						}

						break;
					}
				}
			} else {
				switch (Network.networkType()) {
				case SINGLE:
					if (_localCommandBuffer.remaining() != 0) {
						// Single play writes the same layout that parseCommand reads: frame int,
						// commands, then the -1 terminator.
						_globalCommandBuffer.writeInt(Map._sharedMap._frame);
						_globalCommandBuffer.writeBuffer(_localCommandBuffer);
						_globalCommandBuffer.writeByte((byte) -1);

						_localCommandBuffer.clear();
					}

					processMapSetting(true);
					Map._sharedMap.execute(true);
					break;
				case NETWORK:
					processNetworkGame();
					break;
				case BLUETOOTH:
					Bluetooth.gameRun();
					processNetworkGame();
					break;
				default:
					break;
				}
			}
		}

		Map._sharedMap.executeMessages();
	}

	private void validateLayers() {
		// During map speech or seeking, the HUD is hidden. The seek-cancel button shows only while
		// seeking.
		if (_mapSpeech == null && _seekFrame == 0) {
			if (uiEnabled(1024)) {
				addLayer(_tabLayer);
				addLayer(_minimapLayer);
			} else {
				_tabLayer.removeFromParent(false);
				_tab = false;
				_minimapLayer.removeFromParent(false);
			}

			if (uiEnabled(2048)) {
				addLayer(_showMenuLayer);
				if (_showViewLayer != null)
					addLayer(_showViewLayer);
			} else {
				// In replay the menu layers stay even when flag 2048 is off.
				if (_replaying == 0) {
					_showMenuLayer.removeFromParent(true);
					if (_showViewLayer != null)
						_showViewLayer.removeFromParent(true);
					if (_observerMenuLayer != null)
						_observerMenuLayer.removeFromParent(true);
				}
			}

			List<?> sel = Map._sharedMap._control.selection();

			if (!uiEnabled(1)) {
				for (int i = 0; i < _iconLayer.length; i++) {
					_iconLayer[i].setTag(null);
					_iconLayer[i].removeFromParent(false);
				}

				_selectionLayer.removeFromParent(false);
			} else if (sel.size() == 1 && sel.get(0) instanceof GameObject) {
				for (int i = 0; i < _iconLayer.length; i++) {
					_iconLayer[i].setTag(null);
					_iconLayer[i].removeFromParent(false);
				}

				GameObject obj = (GameObject) sel.get(0);
				obj.makeSelectionLayer(_selectionLayer,
						Map._sharedMap._control.selectionChanged());

				addLayer(_selectionLayer);
			} else if (Map._sharedMap._control.selectionChanged()) {
				_selectionLayer.removeFromParent(false);

				int cnt = Math.min(sel.size(), 10);
				// Icons sit in rows of five, 45 apart, rows 41 apart. More than five raises the
				// start by one row, 279 to 238.
				int startY = 279 - ((cnt - 1) / 5) * 41;
				int y = startY;
				for (int i = 0, x = 162; i < cnt; i++) {
					_iconLayer[i].setTag(sel.get(i));
					_iconLayer[i].setFrame(x, y, 43, 39);
					_iconLayer[i].setTransition(0);

					addLayer(_iconLayer[i]);

					if (i % 5 == 4) {
						x = 162;
						y += 41;
					} else
						x += 45;
				}

				for (int i = cnt; i < 10; i++) {
					_iconLayer[i].setTag(null);
					_iconLayer[i].removeFromParent(false);
				}
			}

			Player controlPlayer = Map._sharedMap._control.focusPlayer();
			for (int i = 0; i < 4; i++) {
				// A group slot shows if _tab is on or the focus player has units in that group.
				if (!uiEnabled(8)
						|| (_tab == false && (controlPlayer == null || controlPlayer
								.numbering(i).size() == 0))) {
					_numberingLayer[i].removeFromParent(false);
				} else if (_numberingLayer[i].parent() == null) {
					_numberingLayer[i].setTransition(0);
					addLayer(_numberingLayer[i]);
				}
			}

			int cnt = 0;
			if (uiEnabled(16)) {
				List<?> nav = Map._sharedMap._control.navigation();
				if (nav != null) {
					cnt = Math.min(nav.size(), 8);

					int x = 1;
					for (int i = 0; i < cnt; i++) {
						_navigationLayer[i].setTag(nav.get(i));
						if (_navigationLayer[i].parent() != null) {
							// Slots already shown move with a 0.1 transition. New ones are placed
							// directly.
							_navigationLayer[i].setFrame(x, 161, 43, 39, 0.1f);
						} else {
							_navigationLayer[i].setFrame(x, 161, 43, 39);
							addLayer(_navigationLayer[i]);
						}

						// State 6 spreads navigation icons 45 apart; otherwise they overlap at 10.
						x += _controlState == 6 ? 45
								: 10;
					}
				}
			}
			// Runs even with flag 16 off, so every unused slot is cleared.
			for (int i = cnt; i < 8; i++) {
				_navigationLayer[i].setTag(null);
				_navigationLayer[i].removeFromParent(false);
			}

			for (int i = 0; i < 9; i++) {
				if (!uiEnabled(2)) {
					_commandLayer[i].removeFromParent(false);
				} else {
					CommandStatus rtn = Map._sharedMap._control
							.commandStatus(i, _tab, false);
					if (rtn.data != null)
						addLayer(_commandLayer[i]);
					else
						_commandLayer[i].removeFromParent(false);
				}
			}

			_seekCancelLayer.removeFromParent(false);
		} else {
			_selectionLayer.removeFromParent(false);
			_tabLayer.removeFromParent(false);
			_tab = false;
			_minimapLayer.removeFromParent(false);

			if (_replaying == 0) {
				_showMenuLayer.removeFromParent(true);
				if (_showViewLayer != null)
					_showViewLayer.removeFromParent(true);
				if (_observerMenuLayer != null)
					_observerMenuLayer.removeFromParent(true);
			}

			for (int i = 0; i < 10; i++)
				_iconLayer[i].removeFromParent(false);

			for (int i = 0; i < 8; i++)
				_navigationLayer[i].removeFromParent(false);

			for (int i = 0; i < 4; i++)
				_numberingLayer[i].removeFromParent(false);

			for (int i = 0; i < 9; i++)
				_commandLayer[i].removeFromParent(false);

			if (_seekFrame != 0)
				addLayer(_seekCancelLayer);
		}
	}

	@Override
	public void onTimeout() {
		// Input state and scrolling update first, then the simulation, then layers rebuild from
		// the new state before the redraw.
		processControlState();
		processScroll();
		processGame();
		validateLayers();

		_screenColor.animate();

		refresh();
	}

	// Average luminance of the four terrain cells around a grid point
	private float pointLuminance(int ix, int iy) {
		Map map = Map._sharedMap;
		// Reads cells at ix-1 and iy-1, so both indexes must be at least 1.
		return (map.terrain(ix - 1, iy - 1).luminance()
				+ map.terrain(ix, iy - 1).luminance()
				+ map.terrain(ix - 1, iy).luminance()
				+ map.terrain(ix, iy).luminance()) / 4.0f;
	}
}
