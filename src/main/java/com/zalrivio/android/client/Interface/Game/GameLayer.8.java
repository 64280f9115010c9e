package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.MapPoint;
import com.zalrivio.android.client.Game.Map.Squad;
import com.zalrivio.android.client.Game.Map.TargetPoints;
import com.zalrivio.android.client.Game.Object.Destination;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.layer.Layer;
import java.util.List;

public class GameLayer extends Layer {
  int _autoScroll;
  int _controlSeq;
  int _controlState;
  float _dx;
  float _dy;
  MapState _mapState;
  UnitLocation _unitLocation;
  int _seekFrame;
  int _replaying;
  
  //
  // Trigger: map structure
  //

  // Trigger: map squad
  private void mstSquad(Buffer b) {
    // Each trigger handler either steps _mapState.ip to the next instruction or jumps to the ip
    // read from its operands. The boolean handlers return true only when persistent was read as
    // true and the test failed.
    short[] index = b.readShort1D();
    
    // Case 1 takes each unit off its map position before destroying it. Case 2 destroys the units
    // without calling unlocate. Any other value only advances ip.
    switch(b.readByte()) {
    case 0:
      for (short s : index)
        Map._sharedMap.joinSquad(s);
      break;
    case 1:
      for (short s : index)
        for (Unit u : Map._sharedMap.squad(s).units) {
          u.unlocate();
          u.destroy();
        }
      break;
    case 2:
      for (short s : index)
        for (Unit u : Map._sharedMap.squad(s).units)
          u.destroy();
    }
    _mapState.ip++;
  }
  
  // Trigger: map squads exists
  private boolean mstExists(Buffer b) {
    boolean condition = b.readBoolean();
    short[] index = b.readShort1D();
    boolean exists = b.readBoolean();
    int ip = b.readShort();
    boolean persistent = b.readBoolean();
    
    boolean match = true;
    int e = 0;
    for (short s : index)
      if (Map._sharedMap.squad(s).units.size() != 0)
        e++;
    // With condition set, every listed squad must still have a unit. Otherwise one squad with a
    // unit is enough. An empty index list matches when condition is set and fails when it is not.
    if (condition && e != index.length || !condition && e == 0)
      match = false;
    
    // A match is compared with the expected "exists" flag, so the same test can check either
    // presence or absence.
    if (match == exists) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map name
  private void mstName(Buffer b) {
    Squad s = Map._sharedMap.squad(b.readShort());
    String name = mstString(b);
    s.name = name;
    _mapState.ip++;
  }
  
  // Trigger: map ability
  private void mstAbility(Buffer b) {
    Squad s = Map._sharedMap.squad(b.readShort());
    int ability = b.readByte();
    int value = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
    // The value is narrowed to short, so anything outside -32768..32767 wraps.
    s.abilities[ability] = (short) value;
    _mapState.ip++;
  }
  
  // Trigger: map focus
  private void mstFocus(Buffer b) {
    Player p = Map._sharedMap._players[b.readByte()];
    if (p != null) {
      Squad s = Map._sharedMap.squad(b.readShort());
      p.setFocusSquad(s);
    }
    _mapState.ip++;
  }
  
  // Trigger: map squad selected
  private boolean mstSelected(Buffer b) {
    Player p = Map._sharedMap._players[b.readByte()];
    boolean condition = b.readBoolean();
    short[] index = b.readShort1D();
    int ip = b.readShort();
    boolean persistent = b.readBoolean();

    boolean match = true;
    int total = 0;
    // Replays, seeking and network games check the externally reported selection
    boolean batt = _replaying != 0 || _seekFrame != 0 || Battlenet.isConnected() || Bluetooth.isConnected();
    for (short s : index) {
      Squad sq = Map._sharedMap.squad(s);
      int count = 0;
      for (Unit u : sq.units) {
        if (batt ? p.isExternSelected(u) : p.isSelected(u))
          count++;
      }
      // With condition set, a squad counts only when all its units pass. Otherwise one passing
      // unit is enough. An empty squad passes only when condition is set, since 0 == 0.
      if (condition ? count == sq.units.size() : count != 0)
        total++;
      
    }
    if (condition && total != index.length || !condition && total == 0)
      match = false;
    
    if (match) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map squad select
  private void mstSelect(Buffer b) {
    Player p = Map._sharedMap._players[b.readByte()];
    if (p != null) {
      boolean c = b.readBoolean();
      if (c)
        p.clearSelection();
      Squad s = Map._sharedMap.squad(b.readShort());
      if (s != null)
        for (Unit u : s.units)
          p.addSelection(u);
    }
    _mapState.ip++;
  }
  
  // Trigger: map motion squad
  private boolean mstMotion(Buffer b) {
    // State 10 on entry means the wait started below has ended. The state is reset to 0 and ip
    // moves on without reading any operands.
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      Squad s = Map._sharedMap.squad(b.readShort());
      int count = 0;
      int waiting = 0;
      boolean persistent = false;
      
      count = b.readShort();
      persistent = b.readBoolean();
      
      // Every matching unit parses the same operand block. Rewinding to the mark after each one
      // lets the next unit read the same values.
      b.mark();
      for (Unit u : s.units) {
        if (u._index == count) {
          u.motion(b);
          // Only the longest wait among the matching units is kept and used as the control
          // sequence length.
          if (u._waiting > waiting)
            waiting = u._waiting;
          b.rewind();
        }
      }
      if (persistent && waiting > 0) {
        // Any pending unit location target is released before the controls are locked in state 9.
        if (_unitLocation != null) {
          _unitLocation.releaseTarget();
          _unitLocation = null;
        }
        _controlSeq = waiting;
        _controlState = 9;
        return true;
      } else
        _mapState.ip++;
      return false;
    }
  }

  // Trigger: map effect motion
  private boolean mstEffect(Buffer b) {
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      Squad s = Map._sharedMap.squad(b.readShort());
      int count = 0;
      int waiting = 0;
      boolean persistent = false;
      
      count = b.readShort();
      persistent = b.readBoolean();
      
      b.mark();
      for (Unit u : s.units) {
        if (u._index == count) {
          u.effect(b);
          if (u._waiting > waiting)
            waiting = u._waiting;
          b.rewind();
        }
      }
      if (persistent && waiting > 0) {
        if (_unitLocation != null) {
          _unitLocation.releaseTarget();
          _unitLocation = null;
        }
        _controlSeq = waiting;
        _controlState = 9;
        return true;
      } else
        _mapState.ip++;
      return false;
    }
  }
  
  // Trigger: map destination effect
  private boolean mstDestinationEffect(Buffer b) {
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      Squad s = Map._sharedMap.squad(b.readShort());
      int count = 0;
      int waiting = 0;
      boolean persistent = false;
      
      count = b.readShort();
      int ix = b.readByte();
      int iy = b.readByte();
      int x = Map.screenX(ix);
      int y = Map.screenX(iy);
      
      // Wait until every matching unit has turned towards the destination
      for (Unit u : s.units) {
        if (u._index == count) {
          int difference = u.targetDirection(x, y);
          boolean t = u.turn(0, difference);
          boolean m = u.turn(1, difference);
          if (t && m)
            continue;
          else
            return true;
        }
      }
      
      persistent = b.readBoolean();
      
      // The same Destination object is passed to every matching unit as the effect target.
      GameObject t = new Destination(ix, iy);
      
      b.mark();
      for (Unit u : s.units) {
        if (u._index == count) {
          u.targetEffect(b, t);
          if (u._waiting > waiting)
            waiting = u._waiting;
          b.rewind();
        }
      }
      if (persistent && waiting > 0) {
        if (_unitLocation != null) {
          _unitLocation.releaseTarget();
          _unitLocation = null;
        }
        _controlSeq = waiting;
        _controlState = 9;
        return true;
      } else
        _mapState.ip++;
      return false;
    }
  }
  
  // Trigger: map target effect
  private boolean mstTargetEffect(Buffer b) {
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      Squad s = Map._sharedMap.squad(b.readShort());
      int count = 0;
      int waiting = 0;
      boolean persistent = false;
      
      count = b.readShort();
      Squad sq = Map._sharedMap.squad(b.readShort());

      if (!sq.units.isEmpty()) {
        // The first unit of the second squad is the target. If that squad is empty, no effect is
        // applied and ip simply advances.
        GameObject t = sq.units.get(0);
        for (Unit u : s.units) {
          if (u._index == count) {
            int difference = u.targetDirection(t);
            boolean ti = u.turn(0, difference);
            boolean tt = u.turn(1, difference);
            if (ti && tt)
              continue;
            else
              return true;
          }
        }
        
        persistent = b.readBoolean();
  
        b.mark();
        for (Unit u : s.units) {
          if (u._index == count) {
            u.targetEffect(b, t);
            if (u._waiting > waiting)
              waiting = u._waiting;
            b.rewind();
          }
        }
        if (persistent && waiting > 0) {
          if (_unitLocation != null) {
            _unitLocation.releaseTarget();
            _unitLocation = null;
          }
          _controlSeq = waiting;
          _controlState = 9;
          return true;
        }
      }
      _mapState.ip++;
      return true;
    }
  }
  
  // Trigger: map destination region
  private void mstDestinationRegion(Buffer b) {
    Squad s = Map._sharedMap.squad(b.readShort());
    if (!s.units.isEmpty()) {
      int index = b.readByte();
      int ix = b.readByte();
      int iy = b.readByte();
      Map._sharedMap.createRegion(s.units.get(0), index, ix, iy);
    }
    _mapState.ip++;
  }
  
  // Trigger: map target region
  private void mstTargetRegion(Buffer b) {
    Squad s = Map._sharedMap.squad(b.readShort());
    if (!s.units.isEmpty()) {
      Unit u = s.units.get(0);
      int index = b.readByte();
      Squad t = Map._sharedMap.squad(b.readShort());
      if (!t.units.isEmpty()) {
        GameObject u1 = t.units.get(0);
        TargetPoints tp = new TargetPoints();
        tp.init(u, u1);
        // The region is placed at the point that TargetPoints derives from the pair of units, not
        // at either unit's own cell.
        Map._sharedMap.createRegion(u, index, tp.dix, tp.diy);
      }
    }
    _mapState.ip++;
  }
  
  // Trigger: map command
  private void mstCommand(Buffer b) {
    short[] index = b.readShort1D();
    int operator = b.readByte();
    for (short s : index)
      for (Unit u : Map._sharedMap.squad(s).units)
        u.command(operator, null, null, Integer.MAX_VALUE, false);
    _mapState.ip++;
  }
  
  // Trigger: map destination command
  private void mstDestinationCommand(Buffer b) {
    short[] index = b.readShort1D();
    int operator = b.readByte();
    int ix = b.readByte();
    int iy = b.readByte();
    Destination t = new Destination(ix, iy);
    
    for (short s : index)
      for (Unit u : Map._sharedMap.squad(s).units)
        u.command(operator, null, t, Integer.MAX_VALUE, false);

    _mapState.ip++;
  }
  
  // Trigger: map target command
  private void mstTargetCommand(Buffer b) {
    short[] index = b.readShort1D();
    int operator = b.readByte();
    Squad s = Map._sharedMap.squad(b.readShort());
    if (!s.units.isEmpty()) {
      Unit u = s.units.get(0);
      for (short s1 : index)
        for (Unit u1 : Map._sharedMap.squad(s1).units)
          u1.command(operator, null, u, Integer.MAX_VALUE, false);
    }
    _mapState.ip++;
  }
  
  // Trigger: map squad move (destination)
  private void mstMoveDestination(Buffer b) {
    short[] index = b.readShort1D();
    int ix = b.readByte();
    int iy = b.readByte();
    MapPoint mp = new MapPoint();
    
    for (short s : index)
      for (Unit u : Map._sharedMap.squad(s).units) {
        // mp is reset for every unit because locatablePosition may move it to a free cell. Without
        // the reset, the next unit would start from the previous unit's adjusted spot.
        mp.ix = ix;
        mp.iy = iy;
        if (Map._sharedMap.locatablePosition(u, u.type(), mp, u._width, u._height, -1))
          u.locate(mp.ix, mp.iy);
      }
    _mapState.ip++;
  }
  
  // Trigger: map squad move (target)
  private void mstMoveTarget(Buffer b) {
    short[] index = b.readShort1D();
    Squad s = Map._sharedMap.squad(b.readShort());
    
    if (!s.units.isEmpty()) {
      int ix = 0;
      int iy = 0;
      for (Unit u : s.units) {
        ix += u._ix;
        iy += u._iy;
        // Each unit of the reference squad is also added to the map control's selection.
        Map._sharedMap._control.addSelection(u);
      }
      // The centre uses integer division, so units at ix 3 and 6 give 9 / 2 = 4.
      ix /= s.units.size();
      iy /= s.units.size();

      MapPoint mp = new MapPoint();
      for (short s1 : index)
        for (Unit u : Map._sharedMap.squad(s1).units) {
          mp.ix = ix;
          mp.iy = iy;
          if (Map._sharedMap.locatablePosition(u, u.type(), mp, u._width, u._height, -1))
            u.locate(mp.ix, mp.iy);
        }
    }
    
    _mapState.ip++;
  }
  
  // Trigger: map squad compare degrees
  private boolean mstCompareDegree(Buffer b) {
    boolean condition = b.readBoolean();
    short[] indices = b.readShort1D();
    int operator = b.readByte();
    int value = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
    int ip = b.readShort();
    boolean persistent = b.readBoolean();
    
    boolean match = true;
    
    int total = 0;
    for (short s : indices) {
      List<Unit> u = Map._sharedMap.squad(s).units;
      int count = 0;
      for (Unit u1 : u) {
        if (u1.compareDegree(operator, value))
          count++;
      }
      if (condition ? count == u.size() : count != 0)
        total++;
    }
    
    if (condition && total != indices.length || !condition && total == 0)
      match = false;
    
    if (match) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map squad revise degrees
  private void mstReviseDegree(Buffer b) {
    short[] indices = b.readShort1D();
    int operator = b.readByte();
    int value = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
    
    for (short s : indices)
      for (Unit u : Map._sharedMap.squad(s).units)
        u.reviseDegree(operator, value, null);
    
    _mapState.ip++;
  }
  
  // Trigger: map squad arrived
  private boolean mstArrived(Buffer b) {
    boolean condition = b.readBoolean();
    short[] indices = b.readShort1D();
    int ix = b.readByte();
    int iy = b.readByte();
    int distance = b.readByte();
    boolean arrive = b.readBoolean();
    int ip = b.readShort();
    boolean persistent = b.readBoolean();

    boolean match = true;
    
    int total = 0;
    for (short s : indices) {
      List<Unit> u = Map._sharedMap.squad(s).units;
      int count = 0;
      for (Unit u1 : u) {
        if (u1.targetDistance(ix, iy) <= distance)
          count++;
      }
      if (condition ? count == u.size() : count != 0)
        total++;
    }
    
    // The arrival test is made against the expected "arrive" flag. Passing that flag as false
    // turns it into a "not yet arrived" test.
    if (condition ? total != indices.length : total == 0)
      match = false;
    
    if (match == arrive) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map squad corrupted
  private boolean mstCorrupted(Buffer b) {
    boolean condition = b.readBoolean();
    short[] indices = b.readShort1D();
    Squad t = Map._sharedMap.squad(b.readShort());
    int distance = b.readByte();
    boolean corrupt = b.readBoolean();
    int ip = b.readShort();
    boolean persistent = b.readBoolean();

    boolean match = true;
    
    int total = 0;
    for (short s : indices) {
      List<Unit> u = Map._sharedMap.squad(s).units;
      int count = 0;
      for (Unit u1 : u)
        for (Unit u2 : t.units) {
          if (u1.targetDistance(u2) <= distance) {
            count++;
            // The break stops the search at the first nearby target unit, so each unit adds at
            // most one to the count.
            break;
          }
        }
      if (condition ? count == u.size() : count != 0)
        total++;
    }
    
    if (condition ? total != indices.length : total == 0)
      match = false;
    
    if (match == corrupt) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map attract
  private void mstAttract(Buffer b) {
    Squad s = Map._sharedMap.squad(b.readShort());
    Player p = Map._sharedMap._players[b.readByte()];
    for (Unit u : s.units) {
      u.rejoin(p, p);
    }
    _mapState.ip++;
  }
  
  // Trigger: map kill count
  private void mstKillCount(Buffer b) {
    int destination = b.readInt();
    int index = b.readByte();
    short[] squads = b.readShort1D();
    boolean reset = b.readBoolean();
    
    int count = 0;
    for (short s : squads) {
      Squad sq = Map._sharedMap.squad(s);
      count += sq.kills[index];
      // Reset clears the counter after it has been added. If a squad is listed twice, its second
      // entry adds 0.
      if (reset)
        sq.kills[index] = 0;
    }
    Map._sharedMap._variables[destination] = count;
    _mapState.ip++;
  }
  
  // Trigger: map vision
  private void mstShow(Buffer b) {
    int ix = b.readByte();
    int iy = b.readByte();
    int r = b.readByte();
    int index = b.readByte();
    boolean detection = b.readBoolean();
    int timeout = b.readShort();
    
    // The timeout is multiplied by 20 in the same way as in mstTimer, e.g. 3 gives 60.
    Map._sharedMap.createVision(ix, iy, 0, 0, r, index, detection, timeout * 20); 
    _mapState.ip++;
  }
  
  // Trigger: map timeout
  private boolean mstTimer(Buffer b) {
    int index = b.readInt();
    int value = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
    // The operand is multiplied by 20 before use, e.g. 3 gives 60 frames.
    value *= 20;
    boolean timeout = b.readBoolean();
    boolean reset = b.readBoolean();
    int ip = b.readShort();
    boolean persistent = b.readBoolean();

    // A variable holding 0 counts as unarmed. The first run stores an absolute deadline, the
    // current frame plus value.
    if (Map._sharedMap._variables[index] == 0)
      Map._sharedMap._variables[index] = Map._sharedMap._frame + value;
    boolean t = (Map._sharedMap._variables[index] <= Map._sharedMap._frame);
    // Clearing the variable on expiry re-arms the timer, so its next run sets a fresh deadline.
    if (t && reset)
      Map._sharedMap._variables[index] = 0;
    
    // The expected "timeout" flag lets the same instruction branch either on expiry or while the
    // time is still running.
    if (t == timeout) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map random number
  private boolean mstRandom(Buffer b) {
    int frequency = GameRandom.random(0, 100);
    int value = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
    int ip = b.readShort();
    boolean persistent = b.readBoolean();

    // The draw happens before any operand is read, so each run rolls again.
    if (frequency < value) {
      _mapState.ip++;
      persistent = false;
    } else
      _mapState.ip = ip;
    return persistent;
  }
  
  // Trigger: map lock
  private boolean mstLock(Buffer b) {
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      int frame = (b.readBoolean() ? Map._sharedMap._variables[b.readInt()] : b.readInt());
      boolean persistent = b.readBoolean();
      
      if (_unitLocation != null) {
        _unitLocation.releaseTarget();
        _unitLocation = null;
      }
      _controlSeq = frame;
      // Persistent locks use state 9, the same as the motion triggers. Other locks use state 7.
      // The frame count becomes the control sequence length.
      _controlState = (persistent ? 9 : 7);
      return true;
    }
  }
  
  // Trigger: map move
  private boolean mstMoveScreenDestination(Buffer b) {
    if (_controlState == 10) {
      _controlState = 0;
      _mapState.ip++;
      return false;
    } else {
      float x = Map.screenX(b.readByte());
      float y = Map.screenY(b.readByte());
      _autoScroll = b.readByte();
      boolean persistent = b.readBoolean();
      
      // With zero steps, the view jumps straight to the target.
      if (_autoScroll == 0)
        Map._sharedMap._control.setScroll(x, y);
      else {
        // Otherwise the distance is split evenly into per-step deltas, e.g. 100 px over 4 steps
        // gives 25 per step.
        _dx = (x - Map._sharedMap._control.x()) / _autoScroll;
        _dy = (y - Map._sharedMap._control.y()) / _autoScroll;
      }
      
      // When persistent is false, the deltas are still set but ip advances at once instead of
      // waiting out the scroll.
      if (!persistent || _autoScroll == 0)
        _mapState.ip++;
      else {
        if (_unitLocation != null) {
          _unitLocation.releaseTarget();
          _unitLocation = null;
        }
        _controlSeq = _autoScroll;
        _controlState = 9;
        return true;
      }
      return false;
    }
  }
}
