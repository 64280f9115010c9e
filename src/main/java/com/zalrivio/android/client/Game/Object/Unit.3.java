package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.CommandReturn;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.MapPoint;
import com.zalrivio.android.client.Game.Map.TargetPoints;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.igame.IO.Buffer;

public class Unit extends Substance {

  /**
   * Per-call interpreter state built by executeCommand; it is not kept between calls.
   */
  class CommandTriggerStatus {
    byte[][] commandTrigger;
    int ip;
    Buffer trigger;
    CommandReturn rtn;
    CommandExecution execution;
    GameObject target;
    boolean link;
    int tab;
  }

  /**
   * Caller-owned results of a real execution: the action trigger to queue, the retry count the
   * wait and queue tests compare against, and whether the action is hostile.
   */
  public class CommandExecution {
    public byte[][] actionTrigger;
    public int retry;
    public boolean hostile;
  }

  private static final int MAX_PRODUCE = 5;
  private static final int MAX_UPGRADE = 5;
  public boolean _cloaking;
  public Player _commander;
  public Player _player;
  public int _index;
  public int _currentTab;
  public Action _action;
  public GatherAttribute _gatherAttr;
  public TransportAttribute _transportAttr;
  public ProduceAttribute _produceAttr;
  public UpgradeAttribute _upgradeAttr;
  public int _status;
  public int _building;
  public boolean _changed;

  private GameData.CommandData commandData(int idx, int tab) {
    return GameData.sharedData.units[_index].commandTabs[tab].commands[idx];
  }

  public GameData.CommandData commandData(int idx) {
    return commandData(idx, _currentTab);
  }

  private void cmdCompareDegree(CommandTriggerStatus cts) {
    int operator = cts.trigger.readByte();
    int value = cts.trigger.readShort();
    int target = cts.trigger.readShort();
    cts.ip = compareDegree(operator, value) ? cts.ip + 1 : target;
  }

  private void cmdReviseDegree(CommandTriggerStatus cts) {
    int operator = cts.trigger.readByte();
    int value = cts.trigger.readShort();
    if (cts.execution != null) reviseDegree(operator, value, null);
    cts.ip++;
  }

  private void cmdReviseTargetDegree(CommandTriggerStatus cts) {
    int operator = cts.trigger.readByte();
    int value = cts.trigger.readShort();
    // Only units can be revised; this unit is passed as the source, whereas cmdReviseDegree passes
    // null.
    if (cts.execution != null && cts.target != null && cts.target.compare(MASK_UNIT)) {
      ((Unit) cts.target).reviseDegree(operator, value, this);
    }
    cts.ip++;
  }

  private void cmdReviseAreaDegree(CommandTriggerStatus cts) {
    byte[] condition = targetCondition(cts.trigger);
    int distance = cts.trigger.readByte();
    int operator = cts.trigger.readByte();
    int value = cts.trigger.readShort();
    if (cts.execution != null) {
      TargetPoints tp = new TargetPoints();
      // Area effects are centred on the target, or on this unit when there is no target.
      tp.init(this, cts.target != null ? cts.target : this);
      Map._sharedMap.reviseAreaDegree(this, tp.dix, tp.diy, condition, distance, operator, value);
    }
    cts.ip++;
  }

  private void cmdIsStatus(CommandTriggerStatus cts) {
    int status = cts.trigger.readByte();
    int target = cts.trigger.readShort();
    cts.ip = _status == status ? cts.ip + 1 : target;
  }

  private void cmdIsTargeting(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    cts.ip = cts.target != null ? cts.ip + 1 : target;
  }

  private void cmdIsTarget(CommandTriggerStatus cts) {
    byte[] condition = targetCondition(cts.trigger);
    int target = cts.trigger.readShort();
    cts.ip = cts.target != null && cts.target.compare(MASK_UNIT) && isTarget((Unit) cts.target, condition) ? cts
        .ip + 1 : target;
  }

  private void cmdHasUnit(CommandTriggerStatus cts) {
    int unit = cts.trigger.readShort();
    boolean creating = cts.trigger.readBoolean();
    int target = cts.trigger.readShort();
    cts.ip = _player.unitCount(unit, creating) != 0 ? cts.ip + 1 : target;
  }

  private void cmdIsBuffed(CommandTriggerStatus cts) {
    int buff = cts.trigger.readShort();
    int target = cts.trigger.readShort();
    cts.ip = isBuffed(buff) ? cts.ip + 1 : target;
  }

  private void cmdBuff(CommandTriggerStatus cts) {
    int buff = cts.trigger.readShort();
    int duration = cts.trigger.readShort();
    if (cts.execution != null) buff(buff, duration);
    cts.ip++;
  }

  private void cmdBuffTarget(CommandTriggerStatus cts) {
    int buff = cts.trigger.readShort();
    int duration = cts.trigger.readShort();
    if (cts.execution != null && cts.target != null && cts.target.compare(MASK_UNIT)) ((Unit) cts.target)
        .buff(buff, duration);
    cts.ip++;
  }

  private void cmdBuffArea(CommandTriggerStatus cts) {
    byte[] condition = targetCondition(cts.trigger);
    int distance = cts.trigger.readByte();
    int buff = cts.trigger.readShort();
    int duration = cts.trigger.readShort();
    if (cts.execution != null) {
      TargetPoints tp = new TargetPoints();
      tp.init(this, cts.target != null ? cts.target : this);
      Map._sharedMap.buffArea(this, tp.dix, tp.diy, condition, distance, buff, duration);
    }
    cts.ip++;
  }

  private void cmdIsCloaking(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    cts.ip = _cloaking ? cts.ip + 1 : target;
  }

  private void cmdCloak(CommandTriggerStatus cts) {
    boolean cloak = cts.trigger.readBoolean();
    if (cts.execution != null) _cloaking = cloak;
    cts.ip++;
  }

  private void cmdIsUpgraded(CommandTriggerStatus cts) {
    int upgrade = cts.trigger.readShort();
    int level = cts.trigger.readByte();
    int target = cts.trigger.readShort();
    cts.ip = _player != null && _player.upgradeLevel(upgrade) >= level ? cts.ip + 1 : target;
  }

  private void cmdIsTransporting(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    cts.ip = _transportAttr != null && _transportAttr.crews.size() != 0 ? cts.ip + 1 : target;
  }

  private void cmdUnload(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    if (_transportAttr == null || _transportAttr.crews.size() == 0) {
      cts.ip = target;
      return;
    }
    if (cts.execution != null) {
      // Crews leave last-in first-out.
      Unit crew = _transportAttr.crews.get(_transportAttr.crews.size() - 1);
      MapPoint point = new MapPoint();
      // Offsets the crew by half the size difference: a width-3 transport at ix 10 places a
      // width-1 crew at ix 9.
      point.ix = _ix - (_width - crew._width) / 2;
      point.iy = _iy - (_height - crew._height) / 2;
      // If no position is free, the crew stays aboard, but the unit is still marked changed and ip
      // still advances.
      if (Map._sharedMap.locatablePosition(null, crew.type(), point, crew._width, crew._height, -1)) {
        _transportAttr.crews.remove(_transportAttr.crews.size() - 1);
        crew.locate(point.ix, point.iy);
      }
      _changed = true;
    }
    cts.ip++;
  }

  private void cmdGatherReady(CommandTriggerStatus cts) {
    int depositTarget = cts.trigger.readShort();
    int resourceTarget = cts.trigger.readShort();
    if (cts.target == null) {
      cts.ip = resourceTarget;
      return;
    }
    // A loaded gatherer targeting its own enabled ground base takes the deposit branch; otherwise
    // the target or its tile is searched for a resource.
    if (_gatherAttr != null && _gatherAttr.cargo != 0 && cts.target.compare(MASK_GROUND_BASE)
        && ((Unit) cts.target)._player == _player && ((Unit) cts.target).isEnabled()) {
      cts.ip = _gatherAttr.cargoKind == 0 ? cts.ip + 1 : depositTarget;
      return;
    }
    Resource resource = null;
    if (cts.target.compare(MASK_RESOURCE)) {
      resource = (Resource) cts.target;
    }
    else {
      // When the target is not a resource itself, the first resource among the objects on the
      // target's tile is used.
      Terrain.ObjectEntry oe = Map._sharedMap.terrain(cts.target._ix, cts.target._iy)._objects;
      while (oe != null) {
        if (oe.obj.compare(MASK_RESOURCE)) {
          resource = (Resource) oe.obj;
          break;
        }
        oe = oe.next;
      }
    }
    if (resource != null && resource.isEnabled(_player)) {
      // Retargets to the found resource only on a real execution; dry runs leave the target
      // unchanged.
      if (cts.execution != null) cts.target = resource;
      cts.ip = resource.kind() == 0 ? cts.ip + 1 : depositTarget;
    }
    else cts.ip = resourceTarget;
  }

  private void cmdIsBuilding(CommandTriggerStatus cts) {
    int building = cts.trigger.readByte();
    int target = cts.trigger.readShort();
    // building is a bitmask over _building values: _building 2 matches a mask with bit 4 set.
    cts.ip = ((1 << _building) & building) != 0 ? cts.ip + 1 : target;
  }

  private void cmdBuildReady(CommandTriggerStatus cts) {
    int unit = cts.trigger.readShort();
    int successTarget = cts.trigger.readShort();
    int failTarget = cts.trigger.readShort();
    GameData.UnitData ud = GameData.sharedData.units[unit];
    if (_commander != null) {
      if (ud.resources[0] > _commander.resource(0)) {
        cts.rtn.msg = GameData.sharedData.commandMessages[0];
        cts.ip = failTarget;
        return;
      }
      if (ud.resources[1] > _commander.resource(1)) {
        cts.rtn.msg = GameData.sharedData.commandMessages[1];
        cts.ip = failTarget;
        return;
      }
    }
    if (_player != null && ud.population != 0) {
      if (_player._population + ud.population > _player.supply()) {
        cts.rtn.msg = GameData.sharedData.commandMessages[4];
        cts.ip = failTarget;
        return;
      }
    }
    if (cts.execution != null) {
      // Starts at -1 so it counts actions queued after the current one; a chain of 3 actions gives
      // 2.
      int actions = -1;
      Action a = _action;
      while (a != null) {
        actions++;
        a = a.next;
      }
      // The jump goes to successTarget when more actions are queued than the retry count allows.
      if (actions > cts.execution.retry) {
        cts.ip = successTarget;
        return;
      }
    }
    cts.ip++;
  }

  private void cmdRallyPoint(CommandTriggerStatus cts) {
    if (cts.execution != null) {
      if (cts.target != null && cts.target != this) {
        if (_produceAttr == null) _produceAttr = new ProduceAttribute();
        _produceAttr.rally = cts.target;
      }
      else if (_produceAttr != null) {
        if (_produceAttr.count == 0) destroyProduceAttribute();
        else _produceAttr.rally = null;
      }
    }
    cts.ip++;
  }

  private void cmdIsProducing(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    cts.ip = _produceAttr != null && _produceAttr.count != 0 ? cts.ip + 1 : target;
  }

  private void cmdProduce(CommandTriggerStatus cts) {
    int unit = cts.trigger.readShort();
    int successTarget = cts.trigger.readShort();
    int failTarget = cts.trigger.readShort();
    // The queue holds at most MAX_PRODUCE unit indices; with 5 queued, this instruction always
    // takes failTarget.
    int count = _produceAttr != null ? _produceAttr.count : 0;
    if (count >= Unit.MAX_PRODUCE) {
      cts.ip = failTarget;
      return;
    }
    if (cts.execution != null && cts.execution.retry < count && count != 0) {
      cts.ip = successTarget;
      return;
    }
    GameData.UnitData ud = GameData.sharedData.units[unit];
    if (_commander != null) {
      if (ud.resources[0] > _commander.resource(0)) {
        cts.rtn.msg = GameData.sharedData.commandMessages[0];
        cts.ip = failTarget;
        return;
      }
      if (ud.resources[1] > _commander.resource(1)) {
        cts.rtn.msg = GameData.sharedData.commandMessages[1];
        cts.ip = failTarget;
        return;
      }
    }
    // Population is checked and reserved only for the first unit of an empty queue, while
    // resources are charged for every queued unit.
    if (_player != null && count == 0 && ud.population != 0) {
      if (_player._population + ud.population > _player.supply()) {
        cts.rtn.msg = GameData.sharedData.commandMessages[4];
        cts.ip = failTarget;
        return;
      }
    }
    if (cts.execution != null) {
      if (count == 0) _player.revisePopulation(ud.population);
      if (_commander != null) {
        _commander.reviseResource(0, -ud.resources[0]);
        _commander.reviseResource(1, -ud.resources[1]);
      }
      if (_produceAttr == null) _produceAttr = new ProduceAttribute();
      _produceAttr.indices[_produceAttr.count++] = (short) unit;
      _changed = true;
    }
    cts.ip++;
  }

  private void cmdCancelProduce(CommandTriggerStatus cts) {
    int successTarget = cts.trigger.readShort();
    int failTarget = cts.trigger.readShort();
    if (_produceAttr == null || _produceAttr.count == 0) {
      cts.ip = failTarget;
      return;
    }
    if (cts.execution != null) {
      // With count 2, retries 0 to 2 jump to successTarget without cancelling, because MAX_PRODUCE
      // - count is 3.
      if (cts.execution.retry < Unit.MAX_PRODUCE - _produceAttr.count) {
        cts.ip = successTarget;
        return;
      }
      // Cancels the most recently queued unit and refunds its resources.
      GameData.UnitData ud = GameData.sharedData.units[_produceAttr.indices[--_produceAttr.count]];
      if (_commander != null) {
        _commander.reviseResource(0, ud.resources[0]);
        _commander.reviseResource(1, ud.resources[1]);
      }
      // When the queue empties, progress resets. A blocked queue only loses its blocked flag;
      // otherwise the reserved population is released.
      if (_produceAttr.count == 0) {
        _produceAttr.progress = 0;
        if (_produceAttr.blocked) _produceAttr.blocked = false;
        else _player.revisePopulation(-ud.population);
        // The attribute is kept while the rally object is still visible to the player's alliance,
        // so the rally survives an empty queue.
        if (_player != null && (_produceAttr.rally == null || !_produceAttr.rally.isVisible(_player._allience))) {
          destroyProduceAttribute();
        }
      }
      _changed = true;
    }
    cts.ip++;
  }

  private void cmdIsUpgrading(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    cts.ip = _upgradeAttr != null ? cts.ip + 1 : target;
  }

  private void cmdUpgrade(CommandTriggerStatus cts) {
    int upgrade = cts.trigger.readShort();
    int successTarget = cts.trigger.readShort();
    int failTarget = cts.trigger.readShort();
    // Fails when there is no player or the upgrade is not enabled; at most MAX_UPGRADE upgrades
    // can be queued.
    if (_player == null || !_player.isUpgradeEnabled(upgrade)) {
      cts.ip = failTarget;
      return;
    }
    int count = _upgradeAttr != null ? _upgradeAttr.count : 0;
    if (count >= Unit.MAX_UPGRADE) {
      cts.ip = failTarget;
      return;
    }
    // The cost comes from the player's current level of this upgrade.
    GameData.UpgradeData ud = GameData.sharedData.upgrades[upgrade][_player.upgradeLevel(upgrade)];
    if (_commander != null) {
      if (ud.resources[0] > _commander.resource(0)) {
        cts.rtn.msg = GameData.sharedData.commandMessages[0];
        cts.ip = successTarget;
        return;
      }
      if (ud.resources[1] > _commander.resource(1)) {
        cts.rtn.msg = GameData.sharedData.commandMessages[1];
        cts.ip = successTarget;
        return;
      }
    }
    if (cts.execution != null) {
      if (_commander != null) {
        _commander.reviseResource(0, -ud.resources[0]);
        _commander.reviseResource(1, -ud.resources[1]);
      }
      _player.startUpgrade(upgrade);
      if (_upgradeAttr == null) _upgradeAttr = new UpgradeAttribute();
      _upgradeAttr.indices[_upgradeAttr.count++] = (short) upgrade;
      _changed = true;
    }
    cts.ip++;
  }

  private void cmdCancelUpgrade(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    if (_upgradeAttr == null) {
      cts.ip = target;
      return;
    }
    if (cts.execution != null) {
      // Cancels the most recently queued upgrade and refunds the cost at the player's current
      // level, looked up the same way cmdUpgrade charged it.
      int upgrade = _upgradeAttr.indices[--_upgradeAttr.count];
      GameData.UpgradeData ud = GameData.sharedData.upgrades[upgrade][_player.upgradeLevel(upgrade)];
      if (_commander != null) {
        _commander.reviseResource(0, ud.resources[0]);
        _commander.reviseResource(1, ud.resources[1]);
      }
      _player.stopUpgrade(upgrade);
      // The attribute is destroyed once its last upgrade is cancelled, so a null _upgradeAttr
      // means no upgrade is in progress.
      if (_upgradeAttr.count == 0) destroyUpgradeAttribute();
      _changed = true;
    }
    cts.ip++;
  }

  private void cmdSound(CommandTriggerStatus cts) {
    int sound = cts.trigger.readShort();
    if (cts.execution != null) {
      // The sound plays at the target's position, or at this unit's when there is no target.
      GameObject pos = cts.target != null ? cts.target : this;
      Map._sharedMap.playSound(sound, pos._ix, pos._iy);
    }
    cts.ip++;
  }

  /**
   * Runs in dry runs too, so commandEnabled can report the message.
   */
  private void cmdMessage(CommandTriggerStatus cts) {
    int msg = cts.trigger.readShort();
    cts.rtn.msg = GameData.sharedData.commandMessages[msg];
    cts.ip++;
  }

  /**
   * Switches to another command's program and restarts at its first row. The command is looked up
   * in cts.tab, so a tab instruction must run before this one to take effect.
   */
  private void cmdCommand(CommandTriggerStatus cts) {
    int idx = cts.trigger.readByte();
    boolean link = cts.trigger.readBoolean();
    GameData.CommandData cd = commandData(idx, cts.tab);
    cts.commandTrigger = cd.commandTrigger;
    cts.link = link;
    if (cts.execution != null) cts.execution.actionTrigger = cd.actionTrigger;
    cts.ip = 0;
  }

  private void cmdTab(CommandTriggerStatus cts) {
    int tab = cts.trigger.readByte();
    cts.tab = tab;
    cts.ip++;
  }

  private void cmdIsWaiting(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    if (cts.execution != null) {
      int actions = -1;
      Action a = _action;
      while (a != null) {
        actions++;
        a = a.next;
      }
      if (actions <= cts.execution.retry) cts.ip++;
      else cts.ip = target;
    }
    else cts.ip++;
  }

  private void cmdIsLinked(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    cts.ip = cts.link ? cts.ip + 1 : target;
  }

  private void cmdHostile(CommandTriggerStatus cts) {
    if (cts.execution != null) cts.execution.hostile = true;
    cts.ip++;
  }

  /**
   * An unconditional jump to the target row.
   */
  private void cmdStop(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    cts.ip = target;
  }

  private void cmdReturn(CommandTriggerStatus cts) {
    int code = cts.trigger.readByte();
    cts.rtn.code = code;
  }

  public CommandReturn executeCommand(byte[][] commandTrigger, CommandExecution execution, GameObject target,
      boolean link) {
    // Interpreter state for one run: commandTrigger holds one instruction per row, ip is the row
    // index, and tab is the command tab used when another command is chained in.
    CommandTriggerStatus cts = new CommandTriggerStatus();
    cts.commandTrigger = commandTrigger;
    cts.trigger = Buffer.acquire();
    cts.execution = execution;
    cts.target = target;
    cts.link = link;
    cts.tab = _currentTab;
    cts.rtn = new CommandReturn();

    // Rows run until ip passes the last row or a return instruction breaks out. Test instructions
    // fall through to ip + 1 when true and jump to their target row when false.
    cts.ip = 0;
    loop: do {
      cts.trigger.init(cts.commandTrigger[cts.ip]);
      int opcode = cts.trigger.readByte();
      switch (opcode) {
      case 0:
        cmdCompareDegree(cts);
        break;
      case 1:
        cmdReviseDegree(cts);
        break;
      case 2:
        cmdReviseTargetDegree(cts);
        break;
      case 3:
        cmdReviseAreaDegree(cts);
        break;
      case 4:
        cmdIsStatus(cts);
        break;
      case 5:
        cmdIsTargeting(cts);
        break;
      case 6:
        cmdIsTarget(cts);
        break;
      case 7:
        cmdHasUnit(cts);
        break;
      case 8:
        cmdIsBuffed(cts);
        break;
      case 9:
        cmdBuff(cts);
        break;
      case 10:
        cmdBuffTarget(cts);
        break;
      case 11:
        cmdBuffArea(cts);
        break;
      case 12:
        cmdIsCloaking(cts);
        break;
      case 13:
        cmdCloak(cts);
        break;
      case 14:
        cmdIsUpgraded(cts);
        break;
      case 15:
        cmdIsTransporting(cts);
        break;
      case 16:
        cmdUnload(cts);
        break;
      case 17:
        cmdGatherReady(cts);
        break;
      case 18:
        cmdIsBuilding(cts);
        break;
      case 19:
        cmdBuildReady(cts);
        break;
      case 20:
        cmdRallyPoint(cts);
        break;
      case 21:
        cmdIsProducing(cts);
        break;
      case 22:
        cmdProduce(cts);
        break;
      case 23:
        cmdCancelProduce(cts);
        break;
      case 24:
        cmdIsUpgrading(cts);
        break;
      case 25:
        cmdUpgrade(cts);
        break;
      case 26:
        cmdCancelUpgrade(cts);
        break;
      case 27:
        cmdSound(cts);
        break;
      case 28:
        cmdMessage(cts);
        break;
      case 29:
        cmdTab(cts);
        break;
      case 30:
        cmdCommand(cts);
        break;
      case 31:
        cmdIsWaiting(cts);
        break;
      case 32:
        cmdIsLinked(cts);
        break;
      case 33:
        cmdHostile(cts);
        break;
      case 34:
        cmdStop(cts);
        break;
      case 35:
        // Return ends the trigger program
        cmdReturn(cts);
        break loop;
      }
    } while (cts.ip < cts.commandTrigger.length);

    cts.trigger.release();

    // A null execution is a dry run: tests and messages are evaluated, but no state changes and no
    // action is queued. Only a return code of 3 or more commits the tab and queues the action.
    if (cts.execution != null && cts.rtn.code >= 3) {
      _currentTab = cts.tab;
      if (cts.execution.actionTrigger != null) {
        addAction(cts.execution.actionTrigger, cts.target, true, cts.execution.hostile, cts.link);
      }
    }
    return cts.rtn;
  }

  /**
   * Dry-runs the command's trigger at the current tab to decide whether it can be offered. Units
   * that are not located, and command types 2 and 4 whose value the commander has blocked, get a
   * fresh CommandReturn.
   */
  public CommandReturn commandEnabled(int idx, Player commander, boolean link) {
    if (_located) {
      GameData.CommandData cd = commandData(idx);
      if (cd != null) {
        switch (cd.type) {
        case 2:
        case 4:
          if (commander.isBlockedUnit(cd.value)) return new CommandReturn();
        }
        if (cd.commandTrigger != null) {
          return executeCommand(cd.commandTrigger, null, null, link);
        }
      }
    }
    return new CommandReturn();
  }
}
