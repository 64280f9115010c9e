package com.zalrivio.android.client.Interface.Game;

import android.util.Log;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.CommandStatus;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Event;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Touch;
import com.zalrivio.android.igame.view.EAGLView;
import java.util.List;

/**
 * In-game UI layer: minimap, command buttons, numbering slots, the tab button, menus and the
 * replay clock. The touch handlers drive _controlState.
 */
public class GameLayer extends Layer {
	
	int _replaying;
	
    int _serverFrame;
	
	int _controlState;
	int _controlSeq;
	int _selectedCommand, _autoScroll;
	boolean _tab, _tabAction, _dragging, _paused;
	float _dx, _dy;
	
	UnitLocation _unitLocation;

	Buffer _localCommandBuffer;
	
	/*
	 * Minimap
	 */
	private OnDrawListener onDrawMinimap = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			//Draw minimap
			graphics.drawImage(Map._sharedMap._minimapImage, layer.bounds());
			
			//Draw observing area
			Rect r = screen();
			// Scale from world pixels (32 per tile) to minimap pixels for the view rectangle.
			float xr = layer.width() / (Map._sharedMap._width * 32);
			float yr = layer.height() / (Map._sharedMap._height * 32);
			r.x *= xr;
			r.y *= yr;
			r.width *= xr;
			r.height *= yr;
			
			graphics.setColor(Color.ui(-96));
			graphics.drawRect(r, false);
			
			//Draw events
			Event event = Map._sharedMap._events;
			byte[][] animation = GameData.sharedData.animations[5];
			byte[] a;
			// Events hold tile coordinates, so this scale has no 32 factor.
			xr = layer.width() / Map._sharedMap._width;
			yr = layer.height() / Map._sharedMap._height;
			while (event != null) {
				graphics.setColor(event.color);
				// event.seq must be a valid frame index of animation set 5.
				a = animation[event.seq];
				graphics.drawAnimation(a, GameData.sharedData.images, event.ix * xr, event.iy * yr);
				event = event.next;
			}
		}
	};
	
	private OnTouchesListener onTouchesBeganMinimap = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			// Marks the tab press as used, so releasing the tab afterwards does not clear the
			// selection.
			_tabAction = true;
			if (uiEnabled(128) && _autoScroll == 0) {
				Point pt = ((Touch) layer.touches().get(0)).point(layer);
				
				// Minimap touch to world pixels at 32 per tile. A touch at x 64 on a 128-wide
				// minimap of a 64-tile map gives 64*64*32/128 = 1024.
				float ix = pt.x * Map._sharedMap._width * 32.0f / layer.width();
				float iy = pt.y * Map._sharedMap._height * 32.0f / layer.height();
				Map._sharedMap._control.setScroll(ix, iy);
				_dx = 0.0f;
				_dy = 0.0f;
			}
		}
	};
	
	private OnTouchesListener onTouchesMovedMinimap = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			if (uiEnabled(128) && _autoScroll == 0) {
				Point pt = ((Touch) layer.touches().get(0)).point(layer);
				
				float ix = pt.x * Map._sharedMap._width * 32.0f / layer.width();
				float iy = pt.y * Map._sharedMap._height * 32.0f / layer.height();
				Map._sharedMap._control.setScroll(ix, iy);
			}
		}
	};
	
	/*
	 * Command
	 */
	private OnDrawListener onDrawCommand = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			int n = layer.tagAsInt();
			CommandStatus cs = Map._sharedMap._control.commandStatus(n, _tab, false);
			
			if (cs.data != null) {
				Point pt = layer.center();
				
				graphics.drawImage(GameData.sharedData.images[5], pt, 5);
		
				// Disabled commands are drawn at half lightness. The colour is reset to white
				// below, so the overlays are never dimmed.
				if (cs.enabled == false) {
					graphics.setColor(Color.l(0.5f));
				}
				
				switch (cs.data.type) {
				case 0:
				case 1:
					graphics.drawImage(GameData.sharedData.icons[cs.data.value], 3.0f, pt.y, 4);
					
					break;

				case 2:
				case 4:
					GameData.UnitData unit = GameData.sharedData.units[cs.data.value];
					
					graphics.drawImage(GameData.sharedData.icons[unit.icon], 3.0f, pt.y, 4);
					
					if (unit.resources[0] != 0) {
						// Cost values stack at y 4 and 14; population goes at 24, a further 6
						// pixels left.
						drawCommandValue(graphics, unit.resources[0], Color.ui(-1587871489), layer.width() - 4, 4);
					}
					
					if (unit.resources[1] != 0) {
						drawCommandValue(graphics, unit.resources[1], Color.ui(1165623551), layer.width() - 4, 14);
					}
					
					if (unit.population != 0) {
						drawCommandValue(graphics, unit.population, Color.ui(6131199), layer.width() - 4 - 6, 24);
					}
					
					Log.v("SHAWN", "11111111111111111111111111111111111111111111111111111111111111DATA::" + (int) unit.resources[0]);
					break;
					
				case 3:
					int level = ((Player)Map._sharedMap._control).upgradeLevel(cs.data.value);
					
					// A level at or past the end of the upgrade table draws no icon or cost.
					if (level < GameData.sharedData.upgrades[cs.data.value].length) {
						GameData.UpgradeData upgrade = GameData.sharedData.upgrades[cs.data.value][level];
						
						graphics.drawImage(GameData.sharedData.icons[upgrade.icon], 3.0f, pt.y, 4);
						
						if (upgrade.resources[0] != 0) {
							drawCommandValue(graphics, upgrade.resources[0], Color.ui(-6160129), layer.width() - 4, 4);
						}
						
						if (upgrade.resources[1] != 0) {
							drawCommandValue(graphics, upgrade.resources[1], Color.ui(1807548671), layer.width() - 4, 14);
						}
					}
					
					break;
				}
				
				graphics.setColor(Color.White);
				if (cs.doing) {
					graphics.drawImage(GameData.sharedData.images[6], pt, 5);
				}
				// States 4 and 5 wait for a target or a placement. The pending command pulses with
				// an animation keyed to the map frame.
				switch (_controlState) {
				case 4:
				case 5:
					if (_selectedCommand == n) {
						byte[][] animation = GameData.sharedData.animations[0];
						byte[] a = animation[Map._sharedMap._frame % animation.length];
						
						graphics.drawAnimation(a, GameData.sharedData.images, pt);
					}
					break;
				}
			}
		}
	};
	
	private OnTouchesListener onTouchesBeganCommand = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			_tabAction = true;
			_dragging = false;
			if (_paused == false) {
				int n = layer.tagAsInt();
				
				if (_unitLocation != null) {
					_unitLocation.releaseTarget();
					_unitLocation = null;
				}
				
				// While a description is shown, pressing another command switches it and pressing
				// the same one closes it.
				if (_commandDescriptionLayer.parent() != null) {
					if (n != _selectedCommand) {
						showCommandDescription(n);
					}
					else {
						_commandDescriptionLayer.removeFromParent(true);
					}
				}
				else if (_controlState == 4 && _selectedCommand == n) {
					_controlState = 0;
				}
				else if (_controlState == 5 && _selectedCommand == n) {
					_controlState = 0;
				}
				else {
					// In states 7 to 10 a command press never changes the selected command.
					switch (_controlState) {
					case 7:
					case 8:
					case 9:
					case 10:
						break;
						
					default:
						_selectedCommand = (byte)n;
						_controlSeq = 0;
						// State 3 means pressed; touch end or cancel resolves it.
						_controlState = 3;
						break;
					}
				}
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedCommand = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			if (_controlState == 3) {
				int n = layer.tagAsInt();
				CommandStatus cs = Map._sharedMap._control.commandStatus(n, _tab, true);

				if (cs.enabled) {
					switch (cs.data.type) {
					// A building needs a placement step (state 5); type 1 waits for a target
					// (state 4); the other types run at once.
					case 4:
					{
						GameData.UnitData unitData = GameData.sharedData.units[cs.data.value];
						
						//Check building area
						int ix = Math.min(Math.max(Map.isoX(Map._sharedMap._control.x()), unitData.width), Map._sharedMap._width - 1);
						int iy = Math.min(Math.max(Map.isoY(Map._sharedMap._control.y()), unitData.height), Map._sharedMap._height - 1);
						_unitLocation = new UnitLocation(cs.data.value, cs.unit, (Player)Map._sharedMap._control, ix, iy);
						// The retained target is released wherever _unitLocation is cleared
						// (command press, tab release, tab cancel). Any new path that drops it
						// must release it too.
						_unitLocation.retainTarget();
						Map._sharedMap._control.setScroll(_unitLocation.x(), _unitLocation.y());
						_controlState = 5;
					}
						break;
						
					case 0:
					case 2:
					case 3:
						Map._sharedMap._control.command(n, null, _tab, _localCommandBuffer);
						_controlState = 0;
						break;
						
					case 1:
						_controlState = 4;
						break;
					}
				} else {
					// A disabled command returns to idle without running.
					_controlState = 0;
				}
			}
		}
	};
	
	private OnTouchesListener onTouchesCancelledCommand = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			if (_controlState == 3) {
				_controlState = 0;
			}
		}
	};

	/*
	 * Numbering
	 */
	private OnDrawListener onDrawNumbering = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			Point pt = layer.center();
			
			graphics.translate(pt.x, pt.y);
			// Mirrors the frame image about the slot centre. The second scale undoes it, so the
			// unit icon is not flipped; the translation stays, so new Point() is the centre.
			graphics.scale(-1.0f, 1.0f);
			graphics.drawImage(GameData.sharedData.images[3], 0.0f, 0.0f, 5);
			graphics.scale(-1.0f, 1.0f);
			
			Player p = Map._sharedMap._control.focusPlayer();
			if (p != null) {
				List<Unit> units = p._numberings[layer.tagAsInt()];
				
				// An empty group shows only the frame.
				if (units.size() != 0) {
					units.get(0).drawIcon(graphics, new Point(), units.size());
				}
			}
		}
	};
	
	private OnTouchesListener onTouchesBeganNumbering = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			_tabAction = true;
			_dragging = true;
			if (_paused == false) {
				int n = layer.tagAsInt();
				
				// With the tab held, a slot stores the current group; otherwise it selects the
				// stored group.
				if (_tab) {
					Map._sharedMap._control.setNumbering(n, _localCommandBuffer);
				}
				else if (uiEnabled(32)) {
					switch (_controlState) {
					case 7:
					case 8:
					case 9:
					case 10:
						break;
						
					default:
						Map._sharedMap._control.selectNumbering(n, _localCommandBuffer);
						break;
					}
				}
			}
		}
	};
	
	private OnTouchesListener onTouchesCancelledNumbering = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			_tabAction = true;
			_dragging = false;
			if (_paused == false) {
				// Animates the slot out first; the group is cleared only once the layer reaches
				// state 0.
				layer.setTransition(224);
				layer.setStateChangedListener(onStateChangedNumbering);
				layer.removeFromParent(true);
			}
		}
	};
	
	private OnStateChangedListener onStateChangedNumbering = new OnStateChangedListener() {
		
		public void onStateChanged(Layer layer) {
			if (layer.state() == 0) {
				int n = layer.tagAsInt();
				
				Map._sharedMap._control.clearNumbering(n, _localCommandBuffer);
				// Detached so the group is cleared once, not on every later state change.
				layer.setStateChangedListener(null);
			}
		}
	};
	
	/*
	 * Main tab
	 */
	private OnDrawListener onDrawTab = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			graphics.drawImage(GameData.sharedData.images[(_tab)? 2 : 1], layer.center(), 5);
		}
	};
	
	private OnTouchesListener onTouchesBeganTab = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			if (!_paused && uiEnabled(64)) {
				_tabAction = false;
				_tab = true;
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedTab = new OnTouchesListener() {

		@Override
		public void onTouches(Layer layer) {
			if (!_paused && uiEnabled(64)) {
				switch (_controlState) {
				case 2:
					// Case 2 has no break on purpose: it finishes the drag and then falls through
					// to the default reset. A break here would leave the state at 2.
					dragControl(touch().firstPoint(GameLayer.this), touch().point(GameLayer.this));	

				default:
					// A bare tab tap, with no other action during the press, clears the selection
					// when UI flag 32 is enabled.
					if (!_tabAction && uiEnabled(32)) {
						Map._sharedMap._control.clearSelection();
						Map._sharedMap._control.endSelection(_localCommandBuffer);
					}
					
					if (_unitLocation != null) {
						_unitLocation.releaseTarget();
						_unitLocation = null;
					}
					
					_controlState = 0;
					break;
					
				case 7:
				case 8:
				case 9:
				case 10:
					break;
				}

				// Any tab release resets the tab state, whatever the control state.
				_tabAction = false;
				_tab = false;
			}
		}
	};
	
	private OnTouchesListener onTouchesCancelledTab = new OnTouchesListener() {
		
		@Override
		public void onTouches(Layer layer) {
			if (!_paused && uiEnabled(64)) {
				switch (_controlState) {
				case 7:
				case 8:
				case 9:
				case 10:
					break;
					
				default:
					if (_unitLocation != null) {
						_unitLocation.releaseTarget();
						_unitLocation = null;
					}
					
					_controlState = 0;
					break;
				}
				
				_tabAction = false;
				_tab = false;
			}
		}
	};
	
	/*
	 * Command description
	 */
	Layer _commandDescriptionLayer;
	
	private OnDrawListener onDrawCommandDescription = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			GameData.CommandData cmddata = (GameData.CommandData)layer.tag();
			// v 21 is the first row under the name. Each cost item takes 40 pixels across, so
			// three items start at 5, 45 and 85.
			int w, v = 21;
			
			graphics.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
			graphics.drawRoundRect(layer.bounds(), 5.0f, true);
			graphics.setColor(Color.White);
			
			graphics.drawString(cmddata.name, 5.0f, 5.0f);
		
			switch (cmddata.type) {
			case 2:
			case 4:
			{
				GameData.UnitData unit = GameData.sharedData.units[cmddata.value];

				w = 5;
				if (unit.resources[0] != 0) {
					graphics.drawImage(GameData.sharedData.images[12], w, v, 12.0f, 12.0f);
					drawCommandValue(graphics, unit.resources[0], Color.ui(-1587871489), w + 12 + 2 + 18, v + 2);
					w += 40;
				}
				if (unit.resources[1] != 0) {
					graphics.drawImage(GameData.sharedData.images[13], w, v, 12.0f, 12.0f);
					drawCommandValue(graphics, unit.resources[1], Color.ui(1165623551), w + 12 + 2 + 18, v + 2);
					w += 40;
				}
				if (unit.population != 0) {
					graphics.drawImage(GameData.sharedData.images[14], w, v, 12.0f, 12.0f);
					drawCommandValue(graphics, unit.population, Color.ui(6131199), w + 12 + 2 + 18, v + 2);
				}
				// One 16-pixel cost row pushes the description down.
				v += 16;
			}
				break;
				
			case 3:
			{
				int level = ((Player)Map._sharedMap._control).upgradeLevel(cmddata.value);
				
				if (level < GameData.sharedData.upgrades[cmddata.value].length) {
					GameData.UpgradeData upgrade = GameData.sharedData.upgrades[cmddata.value][level];

					w = 5;
					if (upgrade.resources[0] != 0) {
						graphics.drawImage(GameData.sharedData.images[12], w, v, 12.0f, 12.0f);
						drawCommandValue(graphics, upgrade.resources[0], Color.ui(-1587871489), w + 12 + 2 + 18, v + 2);
						w += 40;
					}
					if (upgrade.resources[1] != 0) {
						graphics.drawImage(GameData.sharedData.images[13], w, v, 12.0f, 12.0f);
						drawCommandValue(graphics, upgrade.resources[1], Color.ui(1165623551), w + 12 + 2 + 18, v + 2);
					}
					v += 16;
				}
			}
				break;
			}
			
			// The description fills what remains, with 5-pixel margins.
			graphics.drawFormatString(cmddata.description, 5.0f, v,
					layer.width() - 10, layer.height() - v - 5);
		}
	};
	
	private OnTouchesListener onTouchesBeganCommandDescription = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			layer.removeFromParent(true);
		}
	};
	
	private DialogLayer.OnSelectListener onSelectGameEnd = new DialogLayer.OnSelectListener() {
		
		public void onSelect(DialogLayer layer) {
			if (layer.selection() <= 0) {
				processGameResult();
			}
			else {
				layer.removeFromParent(true);
			}
		}
	};
	
	/*
	 * Ingame menu
	 */
	private OnDrawListener onDrawShowMenu = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			// Images 44 and 45 are the normal and pressed button; 46 and 47 below likewise.
			graphics.drawImage(GameData.sharedData.images[44 + ((layer.touching())? 1 : 0)], layer.center(), 5);
		}
	};
	
	private OnTouchesListener onTouchesBeganShowMenu = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			final EAGLView view = view();
			
			view.addLayer(new GameMenuLayer());
		}
	};

	/*
	 * View menu
	 */
	boolean _viewMenuOpened;
	
	private OnDrawListener onDrawShowView = new OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics graphics) {
			graphics.drawImage(GameData.sharedData.images[46 + ((layer.touching())? 1 : 0)], layer.center(), 5);
		}
	};
	
	private OnTouchesListener onTouchesBeganShowView = new OnTouchesListener() {
		
		public void onTouches(Layer layer) {
			_viewMenuOpened = !_viewMenuOpened;
			// The replay panel takes priority over the observer menu; closing removes whichever is
			// attached.
			if (_viewMenuOpened) {
				if (_replayLayer != null) {
					addLayer(_replayLayer);
				}
				else if (_observerMenuLayer != null) {
					_observerMenuLayer.setFrame(width() - 70 - 56 - _observerMenuLayer.width(), 65, _observerMenuLayer.width(), _observerMenuLayer.height());
					addLayer(_observerMenuLayer);
				}
			}
			else {
				if (_replayLayer != null) {
					_replayLayer.removeFromParent(true);
				}
				if (_observerMenuLayer != null) {
					_observerMenuLayer.removeFromParent(true);
				}
			}			
		}
	};
	
	Layer _replayLayer;
	Layer _observerMenuLayer;
	
	private OnDrawListener onDrawReplay = new OnDrawListener() {
		
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			graphics.setColor(Color.f(0.f, 0.f, 0.f, 0.5f));
			graphics.drawRoundRect(layer.bounds(), 6.0f, true);
			
			// The game runs at 20 frames per second, so frame 2500 is 125 seconds and shows as
			// 02:05.
			int csc = Map._sharedMap._frame / 20;	//Current frame in seconds
			int esc = _serverFrame / 20;	//End frame in seconds
			
			// Shows current / end time and the replay speed, e.g. "02:05 / 10:00 (2X)".
			String s = String.format("%02d:%02d / %02d:%02d (%dX)", csc / 60, csc % 60, esc / 60, esc % 60, _replaying);
			graphics.setColor(Color.White);
			graphics.drawString(s, 10.0f, 18.0f, 4);
		}
	};
}
