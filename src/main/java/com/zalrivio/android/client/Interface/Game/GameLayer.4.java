package com.zalrivio.android.client.Interface.Game;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Game.Control.Control;
import com.zalrivio.android.client.Game.Control.Observer;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.client.Game.State.CampaignState;
import com.zalrivio.android.client.Game.State.CustomGameState;
import com.zalrivio.android.client.Game.State.GameState;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Room.Slot;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Advertisement;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen layer for a running game or replay: builds the in-game HUD, registers for network
 * messages, and tears everything down when its state becomes 1.
 */
public class GameLayer extends Layer {
  /**
   * Result of mapLoadParam: the per-slot players and the local control, which is an Observer when
   * the local slot plays no human player.
   */
  private class MapLoadParam {
    Control control;
    Player[] players;
  }
  
  GameState _gameState;
  MapState _mapState;
  String _mapMessage;
  ScreenColor _screenColor;
  int _controlState;
  
  UnitLocation _unitLocation;
  
  Layer _minimapLayer;
  Layer _showMenuLayer;
  Layer _showViewLayer;
  Layer _replayLayer;
  Layer _observerMenuLayer;
  Layer[] _commandLayer;
  Layer _commandDescriptionLayer;
  Layer[] _iconLayer;
  Layer[] _numberingLayer;
  Layer[] _navigationLayer;
  Layer _selectionLayer;
  Layer _tabLayer;
  Layer _seekCancelLayer;
  
  MapSpeech _mapSpeech;
  GameChatLayer _gameChatLayer;
	
  boolean _dragging;
  int _replaying;
  float _zoom;
	
  Buffer _localCommandBuffer;
  Buffer _globalCommandBuffer;
  
  /**
   * Builds the HUD for the fixed 480x320 frame. _replaying must be set before the call, since it
   * decides whether the replay controls are created.
   */
  private void readyToStart(boolean onScreen) {
    setFrame(0, 0, 480, 320);
    setTimeoutDuration(0.05f);
    setMultiTouch(true);

    _tabLayer = new Layer();
    _tabLayer.setFrame(0, 222, 60, 98);
    _tabLayer.setTouchesBeganListener(onTouchesBeganTab);
    _tabLayer.setTouchesEndedListener(onTouchesEndedTab);
    _tabLayer.setTouchesCancelledListener(onTouchesCancelledTab);
    _tabLayer.setDrawListener(onDrawTab);
    _tabLayer.setMultiTouch(true);
    
    _minimapLayer = new Layer();
    _minimapLayer.setFrame(66, 235, 83, 83);
    _minimapLayer.setDrawListener(onDrawMinimap);
    _minimapLayer.setTouchesBeganListener(onTouchesBeganMinimap);
    _minimapLayer.setTouchesMovedListener(onTouchesMovedMinimap);
    
    _selectionLayer = new Layer();
    _selectionLayer.setFrame(162, 258, 255, 62);
    
    _iconLayer = new Layer[10];
    
    for(int i = 0; i < 10; ++i) {
      _iconLayer[i] = new Layer();
      _iconLayer[i].setTransitionDuration(0.2f);

      _iconLayer[i].setDrawListener(onDrawIcon);
      _iconLayer[i].setTouchesEndedListener(onTouchesEndedIcon);
      _iconLayer[i].setTouchesCancelledListener(onTouchesCancelledIcon);
    }

    int offset = 1;
    
    _commandLayer = new Layer[9];
    
    // Command buttons stack down the right edge on a 40-pixel pitch with 39-pixel height, leaving
    // a 1-pixel gap: y = 1, 41, 81 and so on.
    for(int i = 0; i < 9; ++i) {
      _commandLayer[i] = new Layer();
      // The tag carries the button index, so the shared listeners can tell the buttons apart.
      _commandLayer[i].setTagAsInt(i);
      _commandLayer[i].setFrame(421, offset, 58, 39);
      _commandLayer[i].setDrawListener(onDrawCommand);
      _commandLayer[i].setTouchesBeganListener(onTouchesBeganCommand);
      _commandLayer[i].setTouchesEndedListener(onTouchesEndedCommand);
      _commandLayer[i].setTouchesCancelledListener(onTouchesCancelledCommand);
      
      offset += 40;
    }
    
    _commandDescriptionLayer = new Layer();
    _commandDescriptionLayer.setTransition(33);
    _commandDescriptionLayer.setTransitionDuration(0.25f);
    _commandDescriptionLayer.setDrawListener(onDrawCommandDescription);
    _commandDescriptionLayer.setTouchesBeganListener(onTouchesBeganCommandDescription);
    
    offset = 1;
    
    int horizontalOffsetAdj = 1;
    
    _numberingLayer = new Layer[4];
    
    // Four numbering buttons use the same 40-pixel pitch at y = 1, 41, 81, 121.
    for(int i = 0; i < 4; ++i) {
      _numberingLayer[i] = new Layer();
      _numberingLayer[i].setTagAsInt(i);
      _numberingLayer[i].setFrame(horizontalOffsetAdj, offset, 43, 39);
      _numberingLayer[i].setTransitionDuration(0.2f);    
      _numberingLayer[i].setDrawListener(onDrawNumbering);
      _numberingLayer[i].setTouchesBeganListener(onTouchesBeganNumbering);
      _numberingLayer[i].setTouchesCancelledListener(onTouchesCancelledNumbering);
      
      offset += 40;
    }
    
    _navigationLayer = new Layer[8];
    
    for(int i = 0; i < 8; ++i) {
      _navigationLayer[i] = new Layer();
      _navigationLayer[i].setDrawListener(onDrawNavigation);
      _navigationLayer[i].setTouchesBeganListener(onTouchesBeganNavigation);
    }
    
    _showMenuLayer = new Layer();
    _showMenuLayer.setTransition(8);
    _showMenuLayer.setTransitionDuration(0.25f);
    _showMenuLayer.setFrame(70, 0, 53, 24);
    _showMenuLayer.setDrawListener(onDrawShowMenu);
    _showMenuLayer.setTouchesBeganListener(onTouchesBeganShowMenu);
    
    // Replay controls exist only while replaying; otherwise _replayLayer stays null.
    if( _replaying != 0 ) {
      _replayLayer = new Layer();
      _replayLayer.setFrame(90, 30, 300, 70);
      _replayLayer.setTransition(40);
      _replayLayer.setTransitionDuration(0.25f);
      _replayLayer.setDrawListener(onDrawReplay);
      
      Layer replayProgressLayer = new Layer();
      
      replayProgressLayer.setFrame(10, 40, 280, 25);
      replayProgressLayer.setDrawListener(onDrawReplayProgress);
      replayProgressLayer.setTouchesEndedListener(onTouchesEndedReplayProgress);
      _replayLayer.addLayer(replayProgressLayer);
      
      Layer replayObserverLayer = new Layer();
      
      replayObserverLayer.setFrame(250, 5, 40, 29);
      replayObserverLayer.setDrawListener(onDrawReplayObserver);
      replayObserverLayer.setTouchesEndedListener(onTouchesEndedReplayObserver);
      _replayLayer.addLayer(replayObserverLayer);
      
      Layer replayFasterLayer = new Layer();
      
      replayFasterLayer.setFrame(210, 5, 40, 29);
      replayFasterLayer.setDrawListener(onDrawReplayFaster);
      replayFasterLayer.setTouchesEndedListener(onTouchesEndedReplayFaster);
      _replayLayer.addLayer(replayFasterLayer);
      
      Layer replaySlowerLayer = new Layer();
      
      replaySlowerLayer.setFrame(170, 5, 40, 29);
      replaySlowerLayer.setDrawListener(onDrawReplaySlower);
      replaySlowerLayer.setTouchesEndedListener(onTouchesEndedReplaySlower);
      _replayLayer.addLayer(replaySlowerLayer);

      Layer replayPauseLayer = new Layer();
      
      replayPauseLayer.setFrame(130, 5, 40, 29);
      replayPauseLayer.setDrawListener(onDrawReplayPause);
      replayPauseLayer.setTouchesEndedListener(onTouchesEndedReplayPause);
      _replayLayer.addLayer(replayPauseLayer);
    }
    
    // A negative control index means the local side is an observer, which gets the view toggle and
    // the observer menu.
    if(Map._sharedMap._control.index() < 0) {
      _showViewLayer = new Layer();
      _showViewLayer.setTransition(8);
      _showViewLayer.setTransitionDuration(0.25f);
      _showViewLayer.setFrame(357, 0, 53, 24);
      _showViewLayer.setDrawListener(onDrawShowView);
      _showViewLayer.setTouchesBeganListener(onTouchesBeganShowView);
      _observerMenuLayer = new ObserverMenuLayer();
    }

    _gameChatLayer = new GameChatLayer();
    
    _seekCancelLayer = new Layer();
    _seekCancelLayer.setFrame(215, 280, 50, 30);
    _seekCancelLayer.setDrawListener(onDrawSeekCancel);
    _seekCancelLayer.setTouchesEndedListener(onTouchesEndedSeekCancel);
    
    // The delegate must be removed from both services in readyToDestroy.
    Bluetooth.addDelegate(networkDelegate, 
                          (short) 713, (short) 705, 
                          (short) 2001, (short) 2002, (short) 2005, (short) 2006, 
                          (short) 0, (short) 716);
    Battlenet.addDelegate(networkDelegate, 
                          (short) 713, (short) 705, 
                          (short) 1200, (short) 2001, (short) 2002, (short) 2003, (short) 2004, 
                          (short) 2005, (short) 2006, (short) 0);
    
    createOffscreen();
    
    _screenColor = new ScreenColor();
    _zoom = 0.75f;
    _localCommandBuffer = new Buffer(4096);
    
    _controlState = 0;
    
    Player player = Map._sharedMap._control.focusPlayer();
    // With no focus player, as for an observer, the music race is drawn from the same range that
    // random races use.
    Sound.sharedSound.playGameBGM(player != null ? player._race : IMath.randomWithRange(0, BaseData.sharedData.races.length - 2) );
    
    processMapSetting(onScreen);
    
    // adMob
    _admobLayer = new Advertisement();
    _admobLayer.setFrame(IEngine.screenWidth - IEngine.admobWidth - 30, 0, IEngine.admobWidth, 24);
    _admobLayer.setTransition(40);
    _admobLayer.setTransitionDuration (0.3f);
    _admobLayer.setTransitionLatency(0.70000005f);
    addLayer(_admobLayer);
    
    admobExitBtn = new Button();
    admobExitBtn.setTagAsInt(0);
    admobExitBtn.setFrame(width()-12, 0, 12, 50);
    admobExitBtn.setDrawListener(onDrawAdmobFunc);
    admobExitBtn.setTouchesEndedListener(onTouchesAdmobFunc);
    admobExitBtn.setTransition (40);
    admobExitBtn.setTransitionDuration (0.3f);
    admobExitBtn.setTransitionLatency(0.70000005f);
    addLayer(admobExitBtn);       
  }

  /**
   * Reverses readyToStart: detaches the children, unregisters the network delegate, drops the
   * references, then releases the map and game data.
   */
  private void readyToDestroy() {
    // Each child's state listener is cleared before it is detached.
    for (Layer layer:layers()) {
      layer.setStateChangedListener(null);
      layer.removeFromParent(false);
    }

    Battlenet.removeDelegate(networkDelegate);
    Bluetooth.removeDelegate(networkDelegate);

    _selectionLayer = null;

    _tabLayer = null;
    _minimapLayer = null;
    _showMenuLayer = null;
    _showViewLayer = null;
    _replayLayer = null;

    _commandLayer = null;
    _commandDescriptionLayer = null;
    _iconLayer = null;
    _numberingLayer = null;
    _navigationLayer = null;

    _gameChatLayer = null;
    _seekCancelLayer = null;

    _observerMenuLayer = null;

    destroyOffscreen();

    _screenColor = null;
    _unitLocation = null;

    _localCommandBuffer = null;
    _globalCommandBuffer = null;

    _gameState = null;
    _mapState = null;
    _mapMessage = null;

    _mapSpeech = null;

    Map.destroy();
    GameData.destroy();
  }

  /**
   * Turns lobby slots into players. A player's index is its slot index, and null or non-playing
   * slots leave null entries.
   */
  private MapLoadParam mapLoadParam(Slot[] slots, Slot playerSlot) {
    boolean colorAvilibilities[] = new boolean[BaseData.sharedData.colors.length];

    // Fixed colours are reserved first, so the random picks below never reuse one.
    for (Slot slot : slots) {
      if ((slot != null) && slot.playing() && (slot.randomColor() == false)) {
        colorAvilibilities[slot._color] = true;
      }
    }
    MapLoadParam param = new MapLoadParam();
    param.players = new Player[slots.length];
    for (int i = 0; i < slots.length; ++i) {
      Slot slot = slots[i];
      if ((slot != null) && slot.playing()) {
        int color;

        if (slot.randomColor()) {
          // Start at a random color and take the next one that is still free
          color = GameRandom.random(0, BaseData.sharedData.colors.length - 1);
          while (colorAvilibilities[color]) {
            color = (color + 1) % BaseData.sharedData.colors.length;
          }
          colorAvilibilities[color] = true;
        } else {
          color = slot._color;
        }

        int race;

        // Random races use the range from 0 to races.length - 2.
        if (slot.randomRace()) {
          race = GameRandom.random(0, BaseData.sharedData.races.length - 2);
        } else {
          race = slot._race;
        }

        Player player = null;

        // Control 0 is a human player and the only kind that can become the local control.
        // Controls 1 and 2 share a name and differ only in the agent flag.
        switch (slot._control) {
        case 0:
          player = new Player(i, slot._user.name(), race, slot._allience, slot._startingPointFixed, BaseData.sharedData.colors[color], false);
          if (slot == playerSlot) {
            param.control = player;
          }

          break;
        case 1:
          player = new Player(i, BaseData.sharedData.messages[7], race, slot._allience, slot._startingPointFixed, BaseData.sharedData.colors[color],
                              true);

          break;
        case 2:
          player = new Player(i, BaseData.sharedData.messages[7], race, slot._allience, slot._startingPointFixed, BaseData.sharedData.colors[color],
                              false);

          break;
        }

        param.players[i] = player;
      }
    }

    // If playerSlot is not a human slot, the local user watches as an observer. playerSlot must
    // not be null here.
    if (param.control == null) {
      param.control = new Observer(playerSlot._user.name());
    }
    return param;
  }

  /**
   * Reads the header written by save, field for field in the same order. On return the buffer is
   * positioned at the recorded command data, and the frame count is returned.
   */
  private int load() {
    _globalCommandBuffer.readString(); // name
    _globalCommandBuffer.readString(); // date
    int revision = _globalCommandBuffer.readShort();
    // Game data for the saved revision is loaded before the rest of the header is used.
    GameData.load(revision);

    int contentId = _globalCommandBuffer.readInt();
    int stage = _globalCommandBuffer.readByte();
    int playerCount = _globalCommandBuffer.readLength();
    Player[] players = new Player[playerCount];

    for (int i = 0; i < playerCount; ++i) {
      if (_globalCommandBuffer.readBoolean()) {
        String name = _globalCommandBuffer.readString();
        boolean agent = _globalCommandBuffer.readBoolean();
        int race = _globalCommandBuffer.readByte();
        int allience = _globalCommandBuffer.readByte();
        boolean startingPointFixed = _globalCommandBuffer.readBoolean();
        Color color = Color.ui(_globalCommandBuffer.readInt());

        players[i] = new Player(i, name, race, allience, startingPointFixed, color, agent);
      }
    }

    // Written as a byte, so a negative value is how an observer recording is stored.
    int playerIndex = _globalCommandBuffer.readByte();

    // The random seed is restored before the map is loaded.
    GameRandom.setSeed(_globalCommandBuffer.readInt());
    Control control;
    if (playerIndex >= 0) {
      control = players[playerIndex];
    } else {
      control = new Observer(null);
    }

    int maxFrame = _globalCommandBuffer.readInt();

    // A negative stage marks a custom game. Otherwise it is the campaign stage.
    if (stage < 0) {
      _gameState = new CustomGameState(contentId);
    } else {
      CampaignState state = CampaignState.create(contentId);
      state._stage = stage;
      _gameState = state;
    }

    Map.load(_gameState, players, control);

    return maxFrame;
  }
    
  /**
   * Writes a replay file: the header, then the command data. Any change to this field order must
   * be made in load as well.
   */
  public static boolean save(String name, GameState gameState, Player[] players, Buffer data, int dataFrame, int playerIndex, String path) {
    // The 512 extra bytes leave room for the header ahead of the copied command data.
    Buffer buffer = new Buffer(data.length() + 512);
    Calendar c = Calendar.getInstance();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String date = format.format(c.getTime());

    buffer.writeString(name);
    buffer.writeString(date);
    buffer.writeShort((short)VersionData.sharedData.revision);
    buffer.writeInt(gameState.contentId());
    buffer.writeByte((byte)gameState.stage());
    // Null players are written as a false flag alone, so load keeps each player at its index.
    buffer.writeLength(players.length);

    for (Player player : players) {
      if (player != null) {
        buffer.writeBoolean(true);
        buffer.writeString(player._name);
        buffer.writeBoolean(player.agent());
        buffer.writeByte((byte)player._race);
        buffer.writeByte((byte)player._allience);
        buffer.writeBoolean(player._startingPointFixed);
        buffer.writeInt(player._color.intValue());
      } else {
        buffer.writeBoolean(false);
      }
    }
	  
    // Stage and player index are stored as single bytes, so they must lie in -128..127. A negative
    // index marks an observer.
    buffer.writeByte((byte)playerIndex);	  
    // The current seed is stored so that load can restore it.
    buffer.writeInt(GameRandom.seed());
    buffer.writeInt(dataFrame);
    buffer.write(data.data(), 0, data.length());
	  
    return buffer.writeFile(path);
  }
  
  /**
   * State 1 ends the game: everything is released and the menu data is loaded back.
   */
  public void onStateChanged() {
    if(state() == 1) {
      readyToDestroy();
      MenuData.load();
    }
  }
  
  /**
   * Messages 0 and 1 are a matched activate/deactivate pair. The offscreen buffer is rebuilt on
   * activate and freed on deactivate.
   */
  public void onMessage(int msg, Object param) {
    switch(msg) {
    case 0:
      GameData.sharedData.activate();
      Map._sharedMap
        .activate(_gameState);
      createOffscreen();
      break;
    case 1:
      GameData.sharedData.deactivate();
      Map._sharedMap
        .deactivate();
      destroyOffscreen();
      break;
    }
  }
	 
  /**
   * Visible world rectangle centred on the control position. At zoom 0.75 a 480x320 view covers
   * about 640x426.
   */
  private Rect screen() {
    Rect screen = bounds();

    screen.width /= _zoom;
    screen.height /= _zoom;
	  
    screen.x = Map._sharedMap._control.x() - screen.width / 2;
    screen.y = Map._sharedMap._control.y() - screen .height / 2;
	  
    return screen;
  }
	  
  // Selects the objects of the highest selection order inside the dragged rectangle
  private void dragControl(Point start, Point end) {	
    if(uiEnabled(32)) {      
      Rect screen = screen();
      // Drag corners are turned into world coordinates, then into tile indices clamped to the map.
      int six = Math.max(Map.isoX((int)(Math.min(start.x, end.x) / _zoom + screen.x)), 0);      
      int siy = Math.max(Map.isoX((int)(Math.min(start.y, end.y) / _zoom + screen.y)), 0);
      int dix = Math.min(Map.isoX((int)(Math.max(start.x, end.x) / _zoom + screen.x)), Map._sharedMap._width - 1);
      int diy = Math.min(Map.isoX((int)(Math.max(start.y, end.y) / _zoom + screen.y)), Map._sharedMap._height - 1);
      int existance = 0;
      
      // First pass finds the highest selection order among visible objects in the rectangle.
      scan:
      for(int iy = siy; iy <= diy; ++iy) {
        for(int ix = six; ix <= dix; ++ix) {
          Terrain terrain = Map._sharedMap.terrain(ix, iy);
          
          if(terrain._display == 2) {
            for(Terrain.ObjectEntry current = terrain._objects; current != null; current = current.next) {
              int currentOrder = current.obj.selectionOrder(0xFF);
              
              if(currentOrder > existance) {
                existance = currentOrder;
                
                // The scan stops as soon as order 4 is found.
                if(existance == 4) {
                  break scan;
                }
              }
            }
          }
        }
      }
      
      if(existance != 0) {
        // The previous selection is cleared only at the start of a drag. Later moves rebuild it
        // from the marked objects.
        if(!_dragging) {
          Map._sharedMap._control.clearSelection();
          
          _dragging = true;
        }
        
        Map._sharedMap.unmarkObjects();
        
        for(int iy = siy; iy <= diy; ++iy) {
          for(int ix = six; ix <= dix; ++ix) {
            Terrain terrain = Map._sharedMap.terrain(ix, iy);
            
            if(terrain._display == 2) {
              for(Terrain.ObjectEntry current = terrain._objects; current != null; current = current.next) {
                if(current.obj.mark()) {
                  // Only objects of the highest order found are selected, so one drag never mixes
                  // orders.
                  if(current.obj.selectionOrder(0xFF) == existance) {
                    Map._sharedMap._control.addSelection(current.obj);
                  }
                }
              }
            }
          }
        }
        
        Map._sharedMap._control.endSelection(_localCommandBuffer);
      }
    }
  }	  
  
  private Advertisement _admobLayer;
  private Button admobExitBtn;
  private Layer.OnDrawListener onDrawAdmobFunc = new Layer.OnDrawListener() {
      public void onDraw(Layer layer, Graphics graphics) {
        Point point = layer.center();
      
        graphics.scale(0.8f, 0.8f);
        graphics.drawImage(BaseData.sharedData.images[29], point, 5);
      }
    };

  /**
   * Closing the ad removes both the banner and its close button.
   */
  private Layer.OnTouchesListener onTouchesAdmobFunc = new Layer.OnTouchesListener() {
      public void onTouches(Layer layer)
      {
        _admobLayer.removeFromParent(true);
        admobExitBtn.removeFromParent(true);
      }
    };

  /**
   * A cancelled touch on a command resets control state 3 back to 0.
   */
  private Layer.OnTouchesListener onTouchesCancelledCommand = new Layer.OnTouchesListener() {
			public void onTouches(Layer layer) {

				if (_controlState == 3) {
					_controlState = 0;
				}
			}
		};

  /**
   * Ignored while paused or when UI flag 64 is disabled.
   */
  private Layer.OnTouchesListener onTouchesBeganTab = new Layer.OnTouchesListener() {
			public void onTouches(Layer layer) {
				if (!_paused && uiEnabled(64)) {
					_tabAction = false;
					_tab = true;
				}
			}
		};

  private Layer.OnTouchesListener onTouchesBeganCommandDescription = new Layer.OnTouchesListener() {
			public void onTouches(Layer layer) {
				layer.removeFromParent(true);
			}
		};

  private Layer.OnTouchesListener onTouchesBeganShowMenu = new Layer.OnTouchesListener() {
			public void onTouches(Layer layer) {
				EAGLView view = view();
				
				view.addLayer(new GameMenuLayer());
			}
		};

  /**
   * Replay speed doubles up to 8. The steps are 1, 2, 4, 8.
   */
  private Layer.OnTouchesListener onTouchesEndedReplayFaster = new Layer.OnTouchesListener() {
			public void onTouches(Layer layer) {
				if (_replaying < 8) {
					_replaying <<= 1;
				}
			}
		};

  /**
   * Replay speed halves down to 1.
   */
  private Layer.OnTouchesListener onTouchesEndedReplaySlower = new Layer.OnTouchesListener() {
			public void onTouches(Layer layer) {
				if (_replaying > 1) {
					_replaying >>= 1;
				}
			}
		};

  private Layer.OnTouchesListener onTouchesEndedReplayPause = new Layer.OnTouchesListener() {
			public void onTouches(Layer layer) {
				_paused = !_paused;
			}
		};
}
