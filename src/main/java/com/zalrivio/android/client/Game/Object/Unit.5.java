package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.MapPoint;
import com.zalrivio.android.client.Game.Map.TargetPoints;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.igame.IO.Buffer;

public class Unit extends Substance {
	public Player							_player;
	public Unit								_assailant;
	public int								_index;
	public int								_degree;
	public int 								_mp;
	public int								_hp;
	public int 								_type;
	public int 								_status;
	public Motion[]							_motions;
	public MoveAttribute					_moveAttr;
	public TransportAttribute				_transportAttr;
	public boolean							_cloaking;
	
	public int								_progress;
	public int								_cooltime;
	public int								_sight;
	public int								_forceDisplay;
	public int								_initialTab;
	public int								_currentTab;
	public int								_ip;
	public GameObject						_target;
	public int								_waiting;
	public Action							_action;
	
	private void executeTransporting() {
		if (_transportAttr != null) {
			// The index advances only when nothing was removed, because removal shifts the next
			// passenger down into slot i.
			for (int i = 0; i < _transportAttr.crews.size();) {
				Unit passenger = _transportAttr.crews.get(i);
				if (passenger._hp == 0)
					_transportAttr.crews.remove(i);
				else
					i++;
			}
		}
	}
	
	private void executeDisplay() {
		boolean forced = _player != null && _player.neutralized();
		// While the player is not neutralized the counter runs down and the unit goes back under
		// fog when it reaches 0. While neutralized, the counter is held or set to 1 and the
		// minimap is refreshed on every call.
		if (_forceDisplay != 0) {
			if (!forced) {
				if (--_forceDisplay == 0)
					Map._sharedMap.addFogUnit(this);
			}
			Map._sharedMap.updateMinimap(this);
		} else if (forced) {
			_forceDisplay = 1;
			Map._sharedMap.updateMinimap(this);
		}
	}
	
	public boolean motion(Buffer trigger) {
		int motion = trigger.readByte();
		int idx = trigger.readByte();
		int delay = trigger.readByte();
		int action = trigger.readByte();
		int rep = 0;
		
		if (idx >= 0) {
			byte[][] animation = motionAnimation(idx, _motions[motion].dir);
			if (animation != null) {
				if (_motions[motion].idx != idx) {
					_motions[motion].idx = idx;
					_motions[motion].frame = 0;
					_motions[motion].progress = 0;
				}
				_motions[motion].delay = delay;
				switch (action) {
				case 0:
					_motions[motion].loop = true;
					break;
				// The default label sits before case 2 but only catches values other than 0 and 2;
				// Java matches case labels regardless of their order.
				default:
					_motions[motion].loop = false;
					break;
				case 2:
					_motions[motion].loop = false;
					// wait for the remaining frames of the animation
					_waiting = (animation.length - _motions[motion].frame) * delay - _motions[motion].progress;
					rep = 1;
				}

				return rep != 0;
			}
		}
		// A negative index or a missing animation clears the motion and never waits.
		_motions[motion].idx = -1;
		return rep != 0;
	}
	
	private boolean actMotion(Buffer trigger) {
		_ip ++;
		return motion(trigger);
	}
	
	private void actDegreeMotion(Buffer trigger) {
		int motion = trigger.readByte();
		int index = trigger.readByte();
		byte[] degrees = trigger.readByte1D();
		int delay = trigger.readByte();
		int progress = 0;
		int maxProgress = 0;

		switch (index) {
		case 0:
			maxProgress = GameData.sharedData.units[_index].progress;
			progress = _progress;
			break;
		case 1:
			maxProgress = ability(2);
			progress = _hp;
			break;
		case 2:
			maxProgress = ability(3);
			progress = _mp;
			break;
		}

		// Picks the degrees entry in proportion to progress/maxProgress: 4 entries, progress 30 of
		// 100 gives 4*30/100 = 1. At or above the maximum, including a zero maximum or an index
		// outside 0-2, the last entry is used, so there is no division by zero.
		int idx = degrees[progress < maxProgress ? degrees.length * progress / maxProgress : degrees.length - 1];
		if (idx < 0 || motionAnimation(idx, _motions[motion].dir) == null)
			_motions[motion].idx = -1;
		else {
			if (_motions[motion].idx != idx) {
				_motions[motion].idx = idx;
				_motions[motion].frame = 0;
				_motions[motion].progress = 0;
			}
			_motions[motion].delay = delay;
			_motions[motion].loop = true;
		}
		_ip ++;
	}

	public boolean effect(Buffer trigger) {
		boolean waiting = false;
		int motion = trigger.readByte();
		int idx = trigger.readByte();
		Effect.EffectParam effectParam = new Effect.EffectParam();
		effectParam.animation = motionAnimation(idx, _motions[motion].dir);
		effectParam.unit = this;
		effectParam.target = this;
		effectParam.layer = trigger.readByte();
		effectParam.delay = trigger.readByte();
		boolean add = trigger.readBoolean();
		Effect effect = new Effect(effectParam);
		int frameCount = effect.frameCount();
		if (add && frameCount > 0) {
			// The frame now showing counts, so the wait is one less than the frame count.
			_waiting = frameCount - 1;
			waiting = true;
		}
		
		return waiting;
	}

	private boolean actEffect(Buffer trigger) {
		_ip ++;
		return effect(trigger);
	}

	public boolean targetEffect(Buffer trigger, GameObject target) {
		boolean waiting = false;
		Effect.EffectParam effectParam = new Effect.EffectParam();
		int motion = trigger.readByte();
		int idx = trigger.readByte();
		effectParam.animation = motionAnimation(idx, _motions[motion].dir);
		effectParam.unit = this;
		effectParam.target = target;
		effectParam.moving = trigger.readByte();
		effectParam.altitude = trigger.readByte();
		effectParam.layer = trigger.readByte();
		effectParam.nearby = trigger.readBoolean();
		effectParam.dispersion = trigger.readByte();
		effectParam.delay = trigger.readByte();
		int ctl = trigger.readByte();
		Effect effect = new Effect(effectParam);
		int frameCount = 0;
		// ctl 1 waits for the whole animation, ctl 2 for the moving part only; any other value
		// does not wait.
		if (ctl == 1)
			frameCount = effect.frameCount();
		else if (ctl == 2)
			frameCount = effect.movingFrameCount();
		if (frameCount > 0) {
			_waiting = frameCount - 1;
			waiting = true;
		}
		return waiting;
	}

	private boolean actTargetEffect(Buffer trigger) {
		_ip ++;
		return _target != null ? targetEffect(trigger, _target) : false;
	}

	private boolean actEffectArea(Buffer trigger) {
		boolean waiting;
		byte[] condition = targetCondition(trigger);
		int range = trigger.readByte();
		Effect.EffectParam effectParam = new Effect.EffectParam();
		int motion = trigger.readByte();
		int idx = trigger.readByte();
		effectParam.animation = motionAnimation(idx, _motions[motion].dir);
		effectParam.unit = this;
		effectParam.moving = trigger.readByte();
		effectParam.altitude = trigger.readByte();
		effectParam.layer = trigger.readByte();
		effectParam.nearby = trigger.readBoolean();
		effectParam.dispersion = trigger.readByte();
		effectParam.delay = trigger.readByte();
		waiting = trigger.readBoolean();
		
		TargetPoints targetPoint = new TargetPoints();
		// The area is centred on the target, or on the unit itself when there is no target.
		targetPoint.init(this, _target != null ? _target : this);
		int frameCount = Map._sharedMap.effectArea(targetPoint.dix, targetPoint.diy, condition, range, effectParam);
		
		_ip ++;
		// Waits only when the trigger asked for it and the area produced at least one frame.
		if (waiting && frameCount > 0) {
			_waiting = frameCount - 1;
			waiting = true;
		} else
			waiting = false;
		return waiting;
	}

	private void actRotate(Buffer trigger) {
		int motion = trigger.readByte();
		// Eight directions, so 7 wraps to 0.
		_motions[motion].dir = (_motions[motion].dir + 1) % 8;
		_ip ++;
	}

	public boolean actFace(Buffer trigger) {
		int motion = trigger.readByte();
		if (_target != null)
			if (!turn(motion, targetDirection(_target))) {
				interruptAction();
				return true;
			}
		_ip ++;
		
		return false;
	}

	public boolean actTurn(Buffer trigger) {
		int motion = trigger.readByte();
		int dir = trigger.readByte();
		boolean waiting = false;
		// _ip advances only once the turn reports it is complete; until then the caller waits.
		if (!turn(motion, dir))
			waiting = true;
		else
			_ip ++;
		return waiting;
	}

	public boolean actWatch(Buffer trigger) {
		int jpOnMove = trigger.readShort();
		int jpOnAttack = trigger.readShort();
		int jpOnWait = trigger.readShort();
		
		boolean waiting = false;
		
		stopBuilding();

		// While cooling down, _ip is not advanced, so this instruction runs again later.
		if (_cooltime != 0) {
			interruptAction();
			return true;
		}

		if (_player == null) {
			_target = _action.target;
			_cooltime = 20;
			_ip = jpOnAttack;
			return false;
		} else if (_action.target != null && _action.target.compare(MASK_UNIT)) {
			if (_action.target == this || !_action.target.isVisible(_player._allience) 
			|| ability(7, _action.target.type()) == 0) {
				_cooltime = 20;
				_ip = jpOnWait;
				return false;
			}
			_target = _action.target;
			int distance = targetDistance(_target);
			// Closer than ability 8 of the target type goes to jpOnAttack. Up to ability 9
			// attacks, using ability 10 as the cooldown. Farther away moves toward the target.
			if (distance < ability(8, _action.target.type())) {
				_cooltime = 20;
				_ip = jpOnAttack;
				return false;
			} else if (distance <= ability(9, _action.target.type())) {
				_cooltime = ability(10, _action.target.type());
				_ip ++;
				return false;
			} else {
				_cooltime = 10;
				_ip = jpOnMove;
				return false;
			}
		} else {
			// The unit fights back against its assailant before searching. The assailant is
			// dropped if it is invisible or cannot be attacked. If it is closer than ability 8
			// allows, the code falls through to the normal search.
			if (_assailant != null) {
				if (!_assailant.isVisible(_player._allience) || ability(7, _assailant.type()) == 0)
					_assailant = null;
				else {
					int distance = targetDistance(_assailant);
					if (distance >= ability(8, _assailant.type())) {
						if (distance <= ability(9, _assailant.type())) {
							_target = _assailant;
							_cooltime = ability(10, _assailant.type());
							_ip++;
							return false;
						} else if (ability(11) != 0) {
							_target = _assailant;
							_cooltime = 10;
							_ip = jpOnMove;
							return false;
						}
					}
				}
			}
			
			boolean attackable = false;
			int maxRange = 0;
			GameObject candidate = null;
			// Marks are cleared first so that mark() in the scans below starts fresh for this
			// search.
			Map._sharedMap.unmarkObjects();
			// The unit's own tiles are searched only when ability 8 is 0. Only units whose own
			// ability 8 against their type is also 0 qualify there.
			if (ability(8) == 0) {
				// enemies on the tiles the unit itself covers
				search:
				for (int iy = _iy - _height; iy <= _iy; iy++)
					for (int ix = _ix - _width; ix <= _ix; ix++) {
						Terrain terrain = Map._sharedMap.terrain(ix, iy);
						if (!terrain.isVisible(_player._allience))
							continue;
						for (Terrain.ObjectEntry terrainEntry = terrain._objects; terrainEntry != null; terrainEntry = terrainEntry.next) {
							if (!terrainEntry.obj.mark())
								continue;
							if (!terrainEntry.obj.compare(MASK_UNIT))
								continue;
							Unit unit = (Unit)terrainEntry.obj;
							if (!_player.isEnemy(unit))
								continue;
							if (ability(7, unit.type()) == 0)
								continue;
							if (ability(8, unit.type()) != 0)
								continue;
							if (!unit.isVisibleOnVisibleTerrain(_player._allience))
								continue;
							candidate = terrainEntry.obj;
							attackable = true;
							break search;
						}
					}
			}

			if (candidate == null) {
				// Scans out to the larger of sight and ability 9. Units beyond ability 9 of their
				// type can only become a candidate to move to, and only the first one found is
				// kept.
				maxRange = Math.max(_sight, ability(9));
				// scan rings of tiles around the unit, nearest ring first
				ring:
				for (int d = 1; (d <= maxRange) && !attackable; d++) {
					int ix = _ix + d;
					int iy = _iy + d;
					for (int i = 0; i < 4; i ++) {
						int dix = Map.rectIsoX[i];
						int diy = Map.rectIsoY[i];
						// Each ring is walked as four sides starting at (_ix + d, _iy + d),
						// stepping by rectIsoX/rectIsoY; a side has the unit's width or height
						// plus 2d tiles (width 1 at d = 1 gives 3 tiles). Off-map tiles use
						// continue, which still runs the step, so the walk stays on the ring.
						for (int n = (i & 1) == 1 ? _height : _width, j = n + (d << 1); j-- > 0; ix += dix, iy += diy) {
							if (ix < 0 || ix >= Map._sharedMap._width || iy < 0 || iy >= Map._sharedMap._height)
								continue;
							Terrain terrain = Map._sharedMap.terrain(ix ,iy);
							if (!terrain.isVisible(_player._allience))
								continue;
							int distance = targetDistance(ix, iy);
							if (distance > maxRange)
								continue;
							for (Terrain.ObjectEntry terrainEntry = terrain._objects; terrainEntry != null; terrainEntry = terrainEntry.next) {
								if (!terrainEntry.obj.mark())
									continue;
								if (!terrainEntry.obj.compare(MASK_UNIT))
									continue;
								Unit unit = (Unit)terrainEntry.obj;
								if (!_player.isEnemy(unit))
									continue;
								if (!unit.isVisibleOnVisibleTerrain(_player._allience))
									continue;
								if (ability(7, unit.type()) == 0)
									continue;
								if (distance < ability(8, unit.type()))
									continue;
								if (distance <= ability(9, unit.type())) {
									candidate = terrainEntry.obj;
									attackable = true;
									// A target inside range ends the ring loop only after the
									// current ring is finished, and later in-range targets in that
									// ring replace it. A MASK_WEAPON target stops the search at
									// once.
									if (terrainEntry.obj.compare(MASK_WEAPON))
										break ring;
								} else if (candidate == null)
									candidate = terrainEntry.obj;
							}
						}
					}
				}
			}
			
			if (attackable) {
				_target = candidate;
				_cooltime = ability(10, _target.type());
				_ip ++;
			} else if (candidate != null) {
				_target = candidate;
				_cooltime = 10;
				_ip = jpOnMove;
			} else {
				_target = _action.target;
				_cooltime = 20;
				_ip = jpOnAttack;
			}
		}
		
		return waiting;
	}
	
	private void actAttack(Buffer trigger) {
		_degree = 0;
		if (_target != null && _target.compare(MASK_UNIT)) {
			int attack = ability(7, _target.type());
			if (attack != 0) {
				int defense = ((Unit)_target).ability(4, type());
				// Damage is never below 1 once attack is nonzero: attack 5 against defense 8 still
				// passes 1.
				_degree = ((Unit)_target).reviseDegree(1, Math.max(1, attack - defense), this);
			} else
				_degree = 0;
		} else
			_degree = 0;
		
		_ip ++;
	}
	
	private void actCompareDegree(Buffer trigger) {
		int operator = trigger.readByte();
		int value = trigger.readShort();
		int jp = trigger.readShort();
		
		_ip = compareDegree(operator, value) ? _ip + 1 : jp;
	}
	
	private void actReviseDegree(Buffer trigger) {
		int operator = trigger.readByte();
		int value = trigger.readShort();
		// A value of 0 means the current _degree is applied again.
		if (value == 0)
			value = _degree;
		_degree = reviseDegree(operator, value, null);
		_ip ++;
	}
	
	private void actReviseTargetDegree(Buffer trigger) {
		int operator = trigger.readByte();
		int value = trigger.readShort();
		if (value == 0)
			value = _degree;
		
		if (_target != null && _target.compare(MASK_UNIT))
			_degree = ((Unit)_target).reviseDegree(operator, value, this);
		else
			_degree = 0;

		_ip ++;
	}
	
	private void actReviseAreaDegree(Buffer trigger) {
		byte[] condition = targetCondition(trigger);
		int range = trigger.readByte();
		int operator = trigger.readByte();
		int value = trigger.readShort();
		if (value == 0)
			value = _degree;
		TargetPoints targetPoint = new TargetPoints();
		targetPoint.init(this, _target != null ? _target : this);
		Map._sharedMap.reviseAreaDegree(this, targetPoint.dix, targetPoint.diy, condition, range, operator, value);
		_ip ++;
	}
	
	private void actIsStatus(Buffer trigger) {
		int status = trigger.readByte();
		int jp = trigger.readShort();
		_ip = _status == status ? _ip + 1 : jp;
	}
	
	private void actChangeStatus(Buffer trigger) {
		_status = trigger.readByte();
		// nextAction replaces the usual _ip increment here.
		nextAction(false);
	}
	
	private void actChangeType(Buffer trigger) {
		int type = trigger.readByte();
		int jp = trigger.readShort();

		MapPoint mp = new MapPoint(_ix, _iy);
		
		// The old footprint is removed before _type changes and the unit is placed at the position
		// that locatablePosition returned, which may differ from where it started. On failure,
		// message 5 is shown and execution jumps to jp.
		if (Map._sharedMap.locatablePosition(this, type, mp, _width, _height, -1)) {
			unlocate();
			_type = type;
			locate(mp.ix, mp.iy);
			_ip ++;
		} else {
			executeMessage(5);
			_ip = jp;
		}
	}
	
	private void actTab(Buffer trigger) {
		// Sets both the initial and the current tab.
		_initialTab = _currentTab = trigger.readByte();
		_ip ++;
	}
	
	private void actIsTargeting(Buffer trigger) {
		int jp = trigger.readShort();
		_ip = _action.target != null ? _ip + 1 : jp;
	}
	
	private void actIsTarget(Buffer trigger) {
		byte[] condition = targetCondition(trigger);
		int jp = trigger.readShort();
		_ip = _target != null && _target.compare(MASK_UNIT) && isTarget((Unit)_target, condition) ? _ip + 1 : jp;
	}
	
	public boolean actFindTarget(Buffer trigger) {
		byte[] condition = targetCondition(trigger);
		int range = trigger.readByte();
		int jpOnMove = trigger.readShort();
		int jpNotFound = trigger.readShort();
		int jpOnWait = trigger.readShort();
		
		stopBuilding();
		
		if (_cooltime != 0) {
			interruptAction();
			return true;
		}

		if (_action.target != null && _action.target.compare(MASK_UNIT)) {
			if (isTarget((Unit)_action.target, condition)) {
				int distance = targetDistance(_action.target);
				if (distance <= range) {
					_ip ++;
				} else {
					_cooltime = 10;
					_ip = jpOnMove;
				}
			} else {
				_cooltime = 20;
				_ip = jpOnWait;
			}
		} else {
			Map._sharedMap.unmarkObjects();
			for (int iy = _iy - _height; iy <= _iy; iy++)
				for (int ix = _ix - _width; ix <= _ix; ix++) {
					Terrain terrain = Map._sharedMap.terrain(ix, iy);
					if (!terrain.isVisible(_player._allience))
						continue;
					for (Terrain.ObjectEntry terrainEntry = terrain._objects; terrainEntry != null; terrainEntry = terrainEntry.next) {
						if (!terrainEntry.obj.mark())
							continue;
						if (!terrainEntry.obj.compare(MASK_UNIT))
							continue;
						Unit unit = (Unit)terrainEntry.obj;
						if (_player != null && !unit.isVisibleOnVisibleTerrain(_player._allience))
							continue;
						if (!isTarget(unit, condition))
							continue;
						_target = terrainEntry.obj;
						_ip ++;
						return false;
					}
				}
			
			// scan rings of tiles around the unit, nearest ring first
			for (int d = 1; d <= _sight; d++) {
				int ix = _ix + d;
				int iy = _iy + d;
				for (int i = 0; i < 4; i ++) {
					int dix = Map.rectIsoX[i];
					int diy = Map.rectIsoY[i];
					for (int n = (i & 1) == 1 ? _height : _width, j = n + (d << 1); j-- > 0; ix += dix, iy += diy) {
						if (ix < 0 || ix >= Map._sharedMap._width || iy < 0 || iy >= Map._sharedMap._height)
							continue;
						Terrain terrain = Map._sharedMap.terrain(ix ,iy);
						if (!terrain.isVisible(_player._allience))
							continue;
						int distance = targetDistance(ix, iy);
						if (distance > _sight)
							continue;
						for (Terrain.ObjectEntry terrainEntry = terrain._objects; terrainEntry != null; terrainEntry = terrainEntry.next) {
							if (!terrainEntry.obj.mark())
								continue;
							if (!terrainEntry.obj.compare(MASK_UNIT))
								continue;
							Unit unit = (Unit)terrainEntry.obj;
							if (_player != null && !unit.isVisibleOnVisibleTerrain(_player._allience))
								continue;
							if (!isTarget(unit, condition))
								continue;
							_target = terrainEntry.obj;
							// The first match in the nearest ring wins. It is attacked if within
							// range, otherwise approached.
							if (distance <= range)
								_ip ++;
							else {
								_cooltime = 10;
								_ip = jpOnMove;
							}
							return false;
						}
					}
				}
			}
			
			// If nothing is found, the unit falls back to the action's target and waits 20 ticks.
			_target = _action.target;
			_cooltime = 20;
			_ip = jpNotFound;
		}
		return false;
	}
	
	private void actIsBuffed(Buffer trigger) {
		int buff = trigger.readShort();
		int jp = trigger.readShort();
		_ip = isBuffed(buff) ? _ip + 1 : jp;
	}
	
	private void actBuff(Buffer trigger) {
		int buff = trigger.readShort();
		int frame = trigger.readShort();
		buff(buff, frame);
		_ip ++;
	}
	
	private void actBuffTarget(Buffer trigger) {
		int buff = trigger.readShort();
		int frame = trigger.readShort();
		if (_target != null && _target.compare(MASK_UNIT))
			((Unit)_target).buff(buff, frame);
		_ip ++;
	}
	
	private void actBuffArea(Buffer trigger) {
		byte[] condition = targetCondition(trigger);
		int range = trigger.readByte();
		int buff = trigger.readShort();
		int frame = trigger.readShort();

		TargetPoints targetPoint = new TargetPoints();
		targetPoint.init(this, _target != null ? _target : this);
		Map._sharedMap.buffArea(this, targetPoint.dix, targetPoint.diy, condition, range, buff, frame);
		
		_ip ++;
	}

	private void actIsCloaking(Buffer trigger) {
		int jp = trigger.readShort();
		_ip = _cloaking ? _ip + 1 : jp;
	}
	
	private void actCloak(Buffer trigger) {
		_cloaking = trigger.readBoolean();
		_ip ++;
	}

	private void actIsUpgraded(Buffer trigger) {
		int upgrade = trigger.readShort();
		int level = trigger.readByte();
		int jp = trigger.readShort();
		// A unit with no player counts as not upgraded.
		_ip = _player != null && _player.upgradeLevel(upgrade) >= level ? _ip + 1 : jp;
	}
	
	private void actRegion(Buffer trigger) {
		int region = trigger.readByte();
		GameObject src = _target != null ? _target : this;
		// Offsets the region origin by half the source size; width 3 shifts ix by 1.
		int ix = src._ix - src._width / 2;
		int iy = src._iy - src._height / 2;
		Map._sharedMap.createRegion(this, region, ix, iy);
		_ip ++;
	}
	
	public void moveAdjust() {
		// The sequence wraps at maxSeq, and motions 0 and 1 both turn toward the move direction.
		_moveAttr.seq = (_moveAttr.seq + 1) % _moveAttr.maxSeq;
		turn(0, _moveAttr.dir);
		turn(1, _moveAttr.dir);
	}
}
