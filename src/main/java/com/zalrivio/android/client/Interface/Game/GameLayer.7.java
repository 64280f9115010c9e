package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Animation;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.Squad;
import com.zalrivio.android.client.Game.Object.Destination;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.client.Game.State.GameState;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Touch;
import com.zalrivio.android.igame.utils.IMath;
import java.util.List;

/**
 * Touch-driven map control plus a trigger interpreter. Each mst handler reads its operands from
 * the trigger buffer in a fixed order, so any reordering of reads desynchronizes every later
 * field.
 */
public class GameLayer extends Layer {

  /**
   * One frame of the trigger call stack: the procedure, its instruction pointer and the caller's
   * frame. A new frame starts at ip 0.
   */
  private class MapState {
    int proc;
    int ip;
    MapState prev;
  }

  boolean _paused;
  int _replaying;
  int _gameResult;

  int _controlState;
  int _controlSeq;
  int _selectedCommand;
  boolean _dragging;
  int _autoScroll;
  float _dx;
  float _dy;
  float _zoom;

  boolean _tab;
  boolean _tabAction;

  UnitLocation _unitLocation;

  String _mapMessage;
  MapSpeech _mapSpeech;
  MapState _mapState;

  int _seekFrame;
  GameState _gameState;
  Buffer _localCommandBuffer;

  Layer _commandDescriptionLayer;
  
  @Override
  public void onDrawCover(Graphics g) {
    // While seeking (_seekFrame != 0) nothing is drawn here, and every touch handler below also
    // ignores input.
    if (_seekFrame == 0) {
      drawMapAnimation(g, 2);
    }
  }
  
  private void drawMapAnimation(Graphics g, int layer) {
    for (Animation animation = Map._sharedMap._animations; animation != null; animation = animation.next) {
      if (animation.layer == layer) {
        if (animation.extension) {
          // Frame index is seq / delay, so each frame holds for delay ticks; seq 7 with delay 3
          // shows frame 2.
          g.drawAnimation(animation.animation[animation.seq / animation.delay], GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, null, animation.x, animation.y);
        } else {
          g.drawAnimation(animation.animation[animation.seq / animation.delay], GameData.sharedData.images, animation.x, animation.y);
        }
      }
    }
  }
  
  @Override
  public void onTouchesBegan() {
    if (_seekFrame == 0) {
      List<Touch> touches = touches();
      _tabAction = true;
      
      // A touch while the command description is shown only dismisses it and changes no control
      // state.
      if (_commandDescriptionLayer.parent() != null) {
        _commandDescriptionLayer.removeFromParent(true);
      } else if (touches.size() >= 2) {
        switch (_controlState) {
          case 1:
          case 2:
          case 3:
          case 6:
            _controlState = 0;
            break;
        }
      } else if (!_paused) {
        switch (_controlState) {
          case 0: {
            _controlSeq = 0;
            _controlState = 1;
            break;
          }
          case 3:
          case 2: {
            _controlState = 0;
            break;
          }
          case 6: {
            _controlState = 0;
            break;
          }
          case 7: {
            resumeMapSetting();
            break;
          }
        }
      }
    }
  }
  
  @Override
  public void onTouchesMoved() {
    if (_seekFrame == 0) {
      _tabAction = true;
      List<Touch> touches = touches();
      if (touches.size() >= 2) {
        if (uiEnabled(256)) {
          Point p00 = touches.get(0).prevPoint(this);
          Point p01 = touches.get(1).prevPoint(this);
          Point p10 = touches.get(0).point(this);
          Point p11 = touches.get(1).point(this);
          // Zoom only when the fingers move in opposite directions on at least one axis, so a
          // two-finger pan does not zoom.
          if ((p10.x - p00.x) * (p11.x - p01.x) < 0 || (p10.y - p00.y) * (p11.y - p01.y) < 0) {
            float d0 = p10.distance2To(p11);
            float d1 = p00.distance2To(p01);
            // Squared distances, hence the sqrt. Spreading from 100 to 120 gives sqrt(14400 /
            // 10000) = 1.2, so zoom 0.8 becomes 0.96. The result is clamped to 0.5..1.
            _zoom = Math.min(Math.max(_zoom * (float)Math.sqrt(d0 / d1), 0.5f), 1);
          }
        }
      } else {
        switch (_controlState) {
          case 0:
          case 4:
          case 5: {
            break;
          }
          case 1: {
            // A moved press becomes a drag (state 2) only with _tab set and UI flag 32 enabled.
            // Otherwise it drops to state 0 and scrolls the map instead.
            if (!_paused && _tab && uiEnabled(32)) {
              _controlState = 2;
              return;
            } else {
              _controlState = 0;
            }
            break;
          }
          // Any other state consumes the move without scrolling.
          default: {
            return;
          }
        }
        if (uiEnabled(256) && _autoScroll == 0) {
          Point pp = touch().prevPoint(this);
          Point p = touch().point(this);
          // Dividing by zoom turns the finger delta into map units; at zoom 0.5 a 10 pixel move
          // scrolls 20.
          _dx = (pp.x - p.x) / _zoom;
          _dy = (pp.y - p.y) / _zoom;
          scroll();
        }
      }
    }
  }
  
  @Override
  public void onTouchesEnded() {
    Point p, p0, p1;
    Touch touch;
    Rect screen;
    int ix, iy;
    GameObject selected;
    if (_seekFrame == 0) {
      _tabAction = true;
      switch (_controlState) {
        case 0:
        case 3: {
          break;
        }
        case 1: {
          clickControl(false);
          _controlState = 0;
          _dragging = false;
          break;
        }
        case 2: {
          touch = touch();
          p0 = touch.firstPoint(this);
          p1 = touch.point(this);
          dragControl(p0, p1);
          _controlState = 0;
          break;
        }
        case 4:
          touch = touches().get(0);
          // Only a tap places a command target; a moved touch was a scroll.
          if (!touch.moved()) {
            p = touch.point(this);
            screen = screen();
            ix = Map.isoX((int)(screen.x + p.x / _zoom));
            iy = Map.isoY((int)(screen.y + p.y / _zoom));
            // Taps outside the map grid are ignored and leave the command mode active.
            if (ix >= 0 && iy >= 0 && ix < Map._sharedMap._width && iy < Map._sharedMap._height) {
              selected = selectOnClick(ix, iy);
              if (selected == null) {
                selected = new Destination(ix, iy);
              }
              Map._sharedMap._control.command(_selectedCommand, selected, _tab, _localCommandBuffer);
              // With _tab set the command mode stays on, so several targets can be given in a row.
              if (!_tab) _controlState = 0;
            }
          }
          break;
        case 5: {
          touch = touches().get(0);
          if (!touch.moved()) {
            p = touch.point(this);
            screen = screen();
            // The tap point is shifted by half of _width * 32 and _height * 32 before conversion.
            ix = Map.isoX(screen.x + p.x / _zoom + _unitLocation._width * 32 / 2);
            iy = Map.isoY(screen.y + p.y / _zoom + _unitLocation._height * 32 / 2);
            // Tapping the cell the location already occupies confirms it; tapping elsewhere moves
            // it.
            if (ix == _unitLocation._ix && iy == _unitLocation._iy) {
              if (_unitLocation.isLocatableOnScreen()) {
                // The target is released before the location is handed to the command.
                _unitLocation.releaseTarget();
                Map._sharedMap._control.command(_selectedCommand, _unitLocation, _tab, _localCommandBuffer);
                _unitLocation = null;
                _controlState = 0;
              }
              else {
                Map._sharedMap.pushMessage(GameData.sharedData.commandMessages[5], false);
              }
              break;
            } else if (ix >= _unitLocation._width && iy >= _unitLocation._height && ix < Map._sharedMap._width && iy < Map._sharedMap._height) {
              _unitLocation.locate(ix, iy);
            }
          }
          break;
        }
        default: {
          break;
        }
      }
    }
  }
  
  @Override
  public void onTouchesCancelled() {
    if (_seekFrame == 0) {
      switch (_controlState) {
        // These states survive a cancelled touch; every other state resets to 0.
        case 7:
        case 8:
        case 9:
        case 10: {
          return;
        }
        // Falls through to the reset after releasing the pending location.
        case 5: {
          if (_unitLocation != null) {
            _unitLocation.releaseTarget();
            _unitLocation = null;
          }
        }
      }
      _controlState = 0;
    }
  }

  /**
   * Draws v right-aligned at x. One background image per digit is placed first (5 apart, from x -
   * 3), then digits right to left, 6 apart, using image 34 + digit. For v = 305, digits 5, 0, 3
   * land at x, x - 6 and x - 12. v = 0 still draws one digit because each loop runs at least once.
   */
  private void drawCommandValue(Graphics g, int v, Color color, float x, float y) {
    float cx = x - 3;
    float cy = y + 5;
    int v0 = v;
    g.setColor(color);
    for (;;) {
      g.drawImage(GameData.sharedData.images[33], cx, cy, 5);
      v0 /= 10;
      if (v0 == 0) break;
      cx -= 5;
    }
    g.setColor(Color.White);
    v0 = v;
    for (;;) {
      g.drawImage(GameData.sharedData.images[(v0 % 10) + 34], x, y, 2);
      x -= 6;
      v0 /= 10;
      if (v0 == 0) break;
    }
  }

  private String mstString(Buffer trigger) {
    String msg = trigger.readString();
    // The argument count and variable indices are always consumed, even when msg is null, so the
    // buffer stays aligned.
    Object[] args = new Object[trigger.readLength()];
    
    for (int i = 0; i < args.length; i++) {
      args[i] = new Integer(Map._sharedMap._variables[trigger.readInt()]);
    }
    if (msg != null) msg = String.format(msg, args);
    return msg;
  }

  private void mstMeleeInit(Buffer trigger) {
    Map._sharedMap.meleeInit();
    _mapState.ip++;
  }

  private void mstMeleeGame(Buffer trigger) {
    // During replay meleeGame is not evaluated, so the game cannot end here and ip just advances.
    if (_replaying == 0 && (_gameResult = Map._sharedMap.meleeGame()) != 0) {
      processGameEnd(true);
    } else {
      _mapState.ip++;
    }
  }

  private void mstCall(Buffer trigger) {
    int proc = trigger.readShort();
    // The caller's ip is advanced before the push, so execution resumes after the call when this
    // frame is popped.
    _mapState.ip++;
    MapState stack = new MapState();
    stack.proc = proc;
    stack.prev = _mapState;
    _mapState = stack;
  }

  private boolean mstStop(Buffer trigger) {
    boolean interrupt;

    // Jumps to the given ip and returns the stored interrupt flag unchanged.
    _mapState.ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    return interrupt;
  }

  private void mstSetValue(Buffer trigger) {
    int v0, v1;

    v0 = trigger.readInt();
    // A flag selects the operand: true means read a variable index, false means read a literal.
    v1 = trigger.readBoolean() ? Map._sharedMap._variables[trigger.readInt()] : trigger.readInt();
    Map._sharedMap._variables[v0] = v1;
    _mapState.ip++;
  }
  
  private void mstCalculateValue(Buffer trigger) {
    int v, op;

    v = trigger.readInt();
    op = trigger.readBoolean() ? Map._sharedMap._variables[trigger.readInt()] : trigger.readInt();
    // An unknown operator code leaves the variable unchanged; ip still advances.
    switch (trigger.readByte()) {
      case 0: {
        Map._sharedMap._variables[v] += op;
        break;
      }
      case 1: {
        Map._sharedMap._variables[v] -= op;
        break;
      }
      case 2: {
        Map._sharedMap._variables[v] *= op;
        break;
      }
      case 3: {
        Map._sharedMap._variables[v] /= op;
        break;
      }
      case 4: {
        Map._sharedMap._variables[v] %= op;
        break;
      }
    }
    _mapState.ip++;
  }

  private boolean mstCompareValue(Buffer trigger) {
    boolean interrupt;
    boolean r;
    int v, op, ip, d;
    int cp;

    v = trigger.readInt();
    op = trigger.readBoolean() ? Map._sharedMap._variables[trigger.readInt()] : trigger.readInt();
    cp = trigger.readByte();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    d = Map._sharedMap._variables[v] - op;
    r = false;
    // An unknown comparison code counts as false and takes the jump.
    switch (cp) {
      case 0:
        if (d == 0) r = true;
        break;
      case 1:
        if (d > 0) r = true;
        break;
      case 2:
        if (d >= 0) r = true;
        break;
      case 3:
        if (d < 0) r = true;
        break;
      case 4:
        if (d <= 0) r = true;
        break;
    }
    // Pattern shared by the conditions: on success step to the next instruction and never
    // interrupt; on failure jump to ip and return the stored flag.
    if (r) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  private boolean mstIsPlayer(Buffer trigger) {
    int ip;
    boolean terminate;
    boolean containCompare, isPlayer, r;
    Player player;
    byte plv[] = trigger.readByte1D();
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    terminate = trigger.readBoolean();
    isPlayer = false;
    r = false;
    for (byte pl : plv) {
      player = Map._sharedMap._players[pl];
      if (player == Map._sharedMap._control) {
        isPlayer = true;
        break;
      }
    }
    // containCompare selects whether the controlling player must be in the list or must not be.
    if (isPlayer == containCompare) {
      r = true;
    }
    if (r) {
      _mapState.ip++;
      terminate = false;
    } else {
      _mapState.ip = ip;
    }
    return terminate;
  }

  private boolean mstIsPlaying(Buffer trigger) {
    int ip;
    int playingCount;
    boolean terminate;
    boolean mustPlayed, containCompare, r;
    Player player;

    mustPlayed = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    terminate = trigger.readBoolean();
    playingCount = 0;
    r = false;
    for (byte pl : plv) {
      player = Map._sharedMap._players[pl];
      // A missing player counts as not playing.
      if (player != null && player.playing()) {
        playingCount++;
      }
    }
    // mustPlayed requires every listed player, otherwise any one suffices. An empty list passes
    // the "all" test (0 == 0) and fails the "any" test.
    if (mustPlayed) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      terminate = false;
    } else {
      _mapState.ip = ip;
    }
    return terminate;
  }

  private boolean mstIsRace(Buffer trigger) {
    Player player;
    int race, ip;
    boolean interrupt, isRace;

    player = Map._sharedMap._players[trigger.readByte()];
    race = trigger.readByte();
    isRace = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    // A missing player never matches a race, so with isRace false it counts as a match.
    if ((player != null && player._race == race) == isRace) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  private void mstGameEnd(Buffer trigger) {
    _gameResult = trigger.readByte();
    processGameEnd(trigger.readBoolean());
  }

  private void mstGameNext(Buffer trigger) {
    int scene;
  
    scene = trigger.readByte();
    // Per-scene state is cleared before Map.next builds the next scene.
    _mapState = null;
    _mapMessage = null;
    _mapSpeech = null;
    _unitLocation = null;
    _controlState = 0;

    Map._sharedMap.next(_gameState, scene);

    // Music follows the controlling player's race, or a random race when control is not a Player.
    Sound.sharedSound.playGameBGM(Map._sharedMap._control instanceof Player ? ((Player)Map._sharedMap._control)._race : IMath.randomWithRange(0, BaseData.sharedData.races.length - 2));
  }

  private boolean mstHasResource(Buffer trigger) {
    int playingCount;
    boolean chain, interrupt;
    boolean mustHave, containCompare, r;
    int ip, resourceCount, value;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    value = trigger.readByte();
    chain = trigger.readBoolean();
    if (chain) {
      resourceCount = Map._sharedMap._variables[trigger.readInt()];
    } else {
      resourceCount = trigger.readInt();
    }
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    playingCount = 0;
    r = false;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null && player.resource(value) >= resourceCount) {
        playingCount++;
      }
    }
    // Same all/any rule as mstIsPlaying, then compared with containCompare.
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  private void mstReviseResource(Buffer trigger) {
    int value, amount;

    byte plv[] = trigger.readByte1D();
    value = trigger.readByte();
    amount = trigger.readBoolean() ? Map._sharedMap._variables[trigger.readInt()] : trigger.readInt();
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null) player.reviseResource(value, amount);
    }
    _mapState.ip++;
  }

  private boolean mstUpgraded(Buffer trigger) {
    boolean interrupt, mustHave, containCompare, r, chain;
    int playingCount;
    int upgrade, ip, upgradeLevel;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    upgrade = trigger.readShort();
    chain = trigger.readBoolean();
    if (chain) {
      upgradeLevel = Map._sharedMap._variables[trigger.readInt()];
    } else {
      upgradeLevel = trigger.readInt();
    }
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    playingCount = 0;
    r = false;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null && player.upgradeLevel(upgrade) >= upgradeLevel) {
        playingCount++;
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  private void mstUpgrade(Buffer trigger) {
    int upgrade, upgradeLevel;

    byte plv[] = trigger.readByte1D();
    upgrade = trigger.readShort();
    upgradeLevel = trigger.readBoolean() ? Map._sharedMap._variables[trigger.readInt()] : trigger.readInt();
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null) player.setUpgrade(upgrade, upgradeLevel);
    }
    _mapState.ip++;
  }

  private boolean mstHasUnit(Buffer trigger) {
    boolean interrupt, mustHave, containCompare, r, chain, completed;
    int playingCount;
    int unit, ip, unitCount;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    unit = trigger.readShort();
    completed = trigger.readBoolean();
    chain = trigger.readBoolean();
    if (chain) {
      unitCount = Map._sharedMap._variables[trigger.readInt()];
    } else {
      unitCount = trigger.readInt();
    }
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    playingCount = 0;
    r = false;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null && player.unitCount(unit, completed) >= unitCount) {
        playingCount++;
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  private boolean mstHasPopulation(Buffer trigger) {
    boolean interrupt, mustHave, containCompare, r, chain;
    int playingCount;
    int ip, populationCount;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    chain = trigger.readBoolean();
    if (chain) {
      populationCount = Map._sharedMap._variables[trigger.readInt()];
    } else {
      populationCount = trigger.readInt();
    }
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    playingCount = 0;
    r = false;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null && player._population >= populationCount) {
        playingCount++;
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  private void mstBlock(Buffer trigger) {
    boolean block;

    byte plv[] = trigger.readByte1D();
    short uv[] = trigger.readShort1D();
    block = trigger.readBoolean();
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player != null) {
        for (short uv0 : uv) {
          player.blockUnit(uv0, block);
        }
      }
    }
    _mapState.ip++;
  }

  private boolean mstPlayerArrived(Buffer trigger) {
    int ix, iy, d, ip;
    boolean interrupt;
    boolean mustHave, containCompare, r;
    int playingCount;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    short uv[] = trigger.readShort1D();
    ix = trigger.readByte();
    iy = trigger.readByte();
    d = trigger.readByte();
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    r = false;
    playingCount = 0;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player == null || !player.playing()) continue;
      for (Unit unit : Map._sharedMap._units) {
        if (unit._player != player) continue;
        // A null unit list means any unit of the player. An empty list matches no unit.
        if (uv != null) {
          boolean v = false;
          for (short uv0 : uv) {
            if (unit._index == uv0) {
              v = true;
              break;
            }
          }
          if (!v) continue;
        }
        if (unit.targetDistance(ix, iy) <= d) {
          playingCount++;
          // Each player counts at most once, so playingCount can reach plv.length only when every
          // listed player has a unit in range.
          break;
        }
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }

  private boolean mstPlayerCorrupted(Buffer trigger) {
    int d, ip;
    boolean interrupt;
    boolean mustHave, containCompare, r;
    int playingCount;

    mustHave = trigger.readBoolean();
    byte plv[] = trigger.readByte1D();
    short uv[] = trigger.readShort1D();
    Squad squad = Map._sharedMap.squad(trigger.readShort());
    d = trigger.readByte();
    containCompare = trigger.readBoolean();
    ip = trigger.readShort();
    interrupt = trigger.readBoolean();
    r = false;
    playingCount = 0;
    for (byte pv : plv) {
      Player player = Map._sharedMap._players[pv];
      if (player == null || !player.playing()) continue;
      // s is set once any eligible unit of this player is within d of any unit of the squad.
      boolean s = false;
      for (Unit unit : Map._sharedMap._units) {
        if (unit._player != player) continue;
        if (uv != null) {
          boolean v = false;
          for (short uv0 : uv) {
            if (unit._index == uv0) {
              v = true;
              break;
            }
          }
          if (!v) continue;
        }
        for (Unit unit0 : squad.units) {
          if (unit.targetDistance(unit0) <= d) {
            s = true;
            break;
          }
        }
        if (s) {
          playingCount++;
          break;
        }
      }
    }
    if (mustHave) {
      if (playingCount == plv.length) {
        r = true;
      }
    } else {
      if (playingCount != 0) {
        r = true;
      }
    }
    if (r == containCompare) {
      _mapState.ip++;
      interrupt = false;
    } else {
      _mapState.ip = ip;
    }
    return interrupt;
  }
}
