package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.Squad;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.types.Color;
import java.util.StringTokenizer;

public class Unit extends Substance {
	
	public Player _player;
	public Player _commander;
	public int _index;
	public Squad _squad;
	public MoveAttribute _moveAttr;
	public TransportAttribute _transportAttr;
	public GatherAttribute _gatherAttr;
	public ProduceAttribute _produceAttr;
	public UpgradeAttribute _upgradeAttr;
	public Buff _buffs;
	
	public int _type;
	public int _building;
	public int _status;
	public Motion[] _motions;
	public int _hp;
	public int _mp;
	public int _sight;
	public boolean _cloaking;
	public boolean _detecting;
	public int _forceDisplay;
	public Unit _assailant;
	public GameObject _target;
	
	private void destroyProduceAttribute() {
		if (_produceAttr != null) {
			if (_produceAttr.count != 0) {
				// Only the unit at the queue head has population reserved, so only it is refunded.
				GameData.UnitData unit = GameData.sharedData.units[_produceAttr.indices[0]];
				_player.revisePopulation(-unit.population);
			}
			_produceAttr = null;
		}
	}

	private void destroyUpgradeAttribute() {
		if (_upgradeAttr != null) {
			for (int i = 0; i < _upgradeAttr.count; i++)
				_player.stopUpgrade(_upgradeAttr.indices[i]);
			_upgradeAttr = null;
		}
	}
	
	private void destroyBuffs() {
		_buffs = null;
	}
	
	private void stopGathering() {
		if (_gatherAttr != null) {
			// A unit still carrying cargo keeps the attribute so it can deliver; only the resource
			// claim is released.
			if (_gatherAttr.cargo != 0) {
				if (_gatherAttr.gathering)
					_gatherAttr.resource.occupy(false);
				_gatherAttr.resource = null;
				_gatherAttr.base = null;
			} else
				destroyGatherAttribute();
		}
	}
	
	private void stopFollowing() {
		if (_transportAttr != null) {
			// A transport with crews aboard keeps its attribute.
			if (_transportAttr.crews.size() != 0)
				_transportAttr.follows.clear();
			else
				destroyTransportAttribute();
		}
	}
	
	private void stopBuilding() {
		if (_building == 4) {
			((Unit)_target)._building = 1;
			_building = 3;
		}
	}
	
	private void readyToDestroy() {
		unlocate();
		clearAction();
		stopBuilding();
		destroyPlayerDegree();
		destroyMoveAttribute();
		destroyTransportAttribute();
		destroyGatherAttribute();
		destroyProduceAttribute();
		destroyUpgradeAttribute();
		destroyBuffs();
		// -2 marks the unit destroyed; stopBuilding must run before this overwrite.
		_building = -2;
		_assailant = null;
		if (_target != null) {
			_target.releaseTarget();
		}
		_target = null;
	}
	
	public int type() {
		return _type;
	}

	/**
	 * Pixel offset still to travel along the move direction; e.g. maxSeq 8, seq 2, dirIsoX 1 gives
	 * 6 * 32 / 8 = 24, so x() is 24 left of the tile position. Zero while not moving.
	 */
	private int mx() {
		return _moveAttr != null && _moveAttr.seq != 0 && Map.dirIsoX[_moveAttr.dir] != 0 ? (_moveAttr.maxSeq - _moveAttr.seq) * Map.dirIsoX[_moveAttr.dir] * 32 / _moveAttr.maxSeq : 0;
	}

	private int my() {
		return _moveAttr != null && _moveAttr.seq != 0 && Map.dirIsoY[_moveAttr.dir] != 0 ? (_moveAttr.maxSeq - _moveAttr.seq) * Map.dirIsoY[_moveAttr.dir] * 32 / _moveAttr.maxSeq : 0;
	}

	public int x() {
		return super.x() - mx();
	}

	public int y() {
		return super.y() - my();
	}

	public int spriteWidth() {
		return GameData.sharedData.units[_index].spriteWidth;
	}
	
	public int spriteTop() {
		return GameData.sharedData.units[_index].spriteTop;
	}
	
	public int spriteBottom() {
		return GameData.sharedData.units[_index].spriteBottom;
	}
	
	public boolean isComplete() {
		return _building >= 3;
	}

	public boolean isEnabled() {
		return _located && _building >= 2;
	}

	public void setFocus(Player player, boolean focused) {
		int altitude;
		if (compare(MASK_AIR))
			altitude = 8;
		else
			altitude = Map._sharedMap.terrain(_ix, _iy)._altitude;
		if (focused)
			Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, player._allience, altitude, false, true);
		else
			Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, player._allience, altitude, false, false);
	}
	
	public int order() {
		// Sort key: data order in the high bits, _index in the low 8 bits; order 3, index 17 gives
		// 785. Ties split by index only while _index fits in 8 bits.
		return (GameData.sharedData.units[_index].order << 8) | _index;
	}
	
	public Color color() {
		return _player != null ? (Map._sharedMap._control.focusPlayer() != null ? (_player._allience == Map._sharedMap._control.focusPlayer()._allience ? GameData.sharedData.allienceColor : GameData.sharedData.enemyColor) : _player._color) : GameData.sharedData.units[_index].color;
	}

	public boolean compare(GameObject object) {
		return object.compare(MASK_UNIT) && ((Unit)object)._player == _player && ((Unit)object)._index == _index; 
	}
	
	public void locate(int ix, int iy) {
		super.locate(ix, iy);
		if (_player != null) {
			int altitude;
			if (compare(MASK_AIR))
				altitude = 8;
			else
				altitude = Map._sharedMap.terrain(_ix, _iy)._altitude;
			Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, _player._allience, altitude, _detecting, true);
			if (_squad != null)
				for (Player allience: Map._sharedMap._players)
					if (allience != null && allience._focusSquad == _squad)
						Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, allience._allience, altitude, false, true);
		}
	}
	
	public void unlocate() {
		if (_located) {
			super.unlocate();
			if (_player != null) {
				int altitude;
				if (compare(MASK_AIR))
					altitude = 8;
				else
					altitude = Map._sharedMap.terrain(_ix, _iy)._altitude;
				// Must pass the same arguments as locate so the vision change cancels out.
				Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, _player._allience, altitude, _detecting, false);
				if (_squad != null)
					for (Player allience: Map._sharedMap._players)
						if (allience != null && allience._focusSquad == _squad)
							Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, allience._allience, altitude, false, false);
			}
		}
	}
	
	private boolean isSubstance(int allience) {
		// A cloaked unit is present to its own alliance, or to others when any tile of its
		// footprint is detected.
		if (!_cloaking || _player == null || _player._allience == allience) return true;
		for (int iy = _iy - _height; iy <= _iy; iy++)
			for (int ix = _ix - _width; ix <= _ix; ix++)
				if (Map._sharedMap.terrain(ix, iy).isDetecting(allience))
					return true;
		return false;
	}
	
	public void fog(int allience) {
		if (compare(MASK_BUILDING) && _forceDisplay == 0)
			new FogUnit(this, allience);
	}

	public int display(boolean visible) {
		Player player = Map._sharedMap._control.focusPlayer();
		// 0 hidden, 3 shown, 4 cloaked from the focus alliance.
		return (visible || _forceDisplay != 0) ? (player == null || isSubstance(player._allience) ? 3 : 4) : 0;
	}
	
	private boolean isVisibleOnVisibleTerrain(int allience) {
		return _hp != 0 && isSubstance(allience);
	}
	
	public boolean isVisible(int allience) {
		if (!_located || _hp == 0) return false;
		for (int iy = _iy - _height; iy <= _iy; iy++)
			for (int ix = _ix - _width; ix <= _ix; ix++)
				if (Map._sharedMap.terrain(ix, iy).isVisible(allience))
					return isSubstance(allience);
		return false;
	}
	
	public int selectionOrder(int dirmask) {
		// 255 accepts any direction; otherwise only moving units whose direction bit is set.
		// Returns 4 controllable weapon, 3 controllable, 2 other, 0 excluded.
		if (_hp == 0 || (dirmask != 255 && (_moveAttr == null || ((1 << _moveAttr.dir) & dirmask) == 0)))
			return 0;
		if (Map._sharedMap._control.isControllable(this))
			return compare(MASK_WEAPON) ? 4 : 3;
		Player focusPlayer = Map._sharedMap._control.focusPlayer();
		if (focusPlayer != null && !isSubstance(focusPlayer._allience)) return 0;
		return 2;
	}
	
	public int targetDirection(int ix, int iy) {
		int dx = ix - x();
		int dy = iy - y();
		float i45 = dx * 0.414213f;
		float o45 = dx * 2.414213f;
		
		// The factors are tan 22.5° and tan 67.5°, splitting the plane into eight 45° sectors
		// mapped to direction codes 0 to 7.
		return dy >= i45 && dy <= o45 ? 7 : dy >= o45 && dy <= i45 ? 3 : dy >= -i45 && dy <= -o45 ? 1 : dy >= -o45 && dy <= -i45 ? 5 : dy > -o45 && dy > o45 ? 0 : dy < -o45 && dy < o45 ? 4 : dy < i45 && dy > -i45 ? 6 : 2; 
	}
	
	public int targetDirection(GameObject target) {
		return targetDirection(target.x(), target.y());
	}
	
	/**
	 * Returns the whole condition record that isTarget parses, sized by peeking the three counts
	 * without moving the position: 4-byte mask, count plus 2 bytes per unit index, count plus 3
	 * bytes per degree (type byte, value short), alliance and building-mask bytes, count plus 3
	 * bytes per buff (short, boolean). For counts 2, 1, 0 that is 4 + 5 + 4 + 2 + 1 = 16 bytes.
	 */
	public static byte[] targetCondition(Buffer trigger) {
		int pos = 0;
		pos += 4;							//mask
		pos += 1 + trigger.readByte(trigger.position() + pos) * 2;	//unit index list
		pos += 1 + trigger.readByte(trigger.position() + pos) * 3;	//degree list
		pos += 2;							//allience, building mask
		pos += 1 + trigger.readByte(trigger.position() + pos) * 3;	//buff list
		
		byte[] buffer = new byte[pos];
		trigger.read(buffer);
		return buffer;
	}
	
	/**
	 * Every early return must release the pooled Buffer, as each branch below does.
	 */
	public boolean isTarget(Unit target, byte[] condition) {
		if (_player != null && !target.isVisible(_player._allience)) return false;
		Buffer unitTrigger = Buffer.acquire().init(condition);
		int mask = unitTrigger.readInt();
		if (mask != 0 && !target.compare(mask)) {
			unitTrigger.release();
			return false;
		}
		
		int unitCount = unitTrigger.readByte();
		if (unitCount != 0) {
			int i;
			for (i = 0; i < unitCount; i++)
				if (target._index == unitTrigger.readShort(unitTrigger.position() + i * 2)) break;
			if (i >= unitCount) {
				unitTrigger.release();
				return false;
			}
		}
		unitTrigger.skip(unitCount * 2);
		int degreeCount = unitTrigger.readByte();
		for (int j = 0; j < degreeCount; j++) {
			int degreeType = unitTrigger.readByte();
			int degreeValue = unitTrigger.readShort();
			if (!target.compareDegree(degreeType, degreeValue)) {
				unitTrigger.release();
				return false;
			}
		}
		
		int allience = unitTrigger.readByte();
		// Relation filter: 0 enemy, 1 ally, 3 controllable, 5 same owner; 2, 4 and 6 are those of
		// 1, 3 and 5 minus this unit itself via fall-through; 7 any other owned unit, 8 any
		// unowned unit, 10 anyone but this unit; other values do not filter.
		switch (allience) {
		case 0:		if (_player == null || !_player.isEnemy(target)) {
						unitTrigger.release();
						return false;
					}
					break;
		case 2:		if (target == this) {
						unitTrigger.release();
						return false;
					}
					// fall through
		case 1:		if (_player == null || !_player.isAllience(target)) {
						unitTrigger.release();
						return false;
					}
					break;
		case 4:		if (target == this) {
						unitTrigger.release();
						return false;
					}
					// fall through
		case 3:		if (_player == null || !_player.isControllable(target)) {
						unitTrigger.release();
						return false;
					}
					break;
		case 6:		if (target == this) {
						unitTrigger.release();
						return false;
					}
					// fall through
		case 5:		if (target._player != _player) {
						unitTrigger.release();
						return false;
					}
					break;
		case 7:		if (target == this || target._player == null) {
						unitTrigger.release();
						return false;
					}
					break;
		case 8:		if (target == this || target._player != null) {
						unitTrigger.release();
						return false;
					}
					break;
		case 10:	if (target == this) {
						unitTrigger.release();
						return false;
					}
					break;
		default:	break;
		}
		
		int buildingMask = unitTrigger.readByte();
		// One bit per _building value; 0 accepts any state.
		if (buildingMask != 0 && (buildingMask & (1 << target._building)) == 0) {
			unitTrigger.release();
			return false;
		}
		
		// Entries with the flag off exclude the target if it has that buff; entries with the flag
		// on require at least one of them present. With no flagged entries only the exclusions
		// apply.
		int buffCount = unitTrigger.readByte();
		if (buffCount != 0) {
			boolean anyBuffDefined = true;
			boolean anyBuffBuffed = false;
			for (int i = 0; i < buffCount; i++) {
				int buff = unitTrigger.readShort();
				boolean isDefined = unitTrigger.readBoolean();
				if (isDefined) {
					anyBuffDefined = false;
					if (target.isBuffed(buff))
						anyBuffBuffed = true;
				} else if (target.isBuffed(buff)) {
					unitTrigger.release();
					return false;
				}
			}
			if (!anyBuffDefined && !anyBuffBuffed) {
				unitTrigger.release();
				return false;
			}
		}

		unitTrigger.release();
		return true;
	}

	private void forceDisplay() {
		// Minimap update and fog removal happen only when the countdown starts from zero; later
		// hits just reset it to 60.
		if (_forceDisplay == 0) {
			Map._sharedMap.updateMinimap(this);
			Map._sharedMap.removeFogUnit(this);
		}
		_forceDisplay = 60;
	}
	
	public boolean compareDegree(int type, int value) {
		boolean ret;
		switch (type) {
		case 0:		ret = _hp > value; break;
		// Zero means compare against ability 2, the maximum that heal clamps to.
		case 1:		ret = _hp < (value != 0 ? value : ability(2)); break;
		case 2:		ret = _mp >= value; break;
		case 3:		ret = _mp < (value != 0 ? value : ability(3)); break;
		default:	ret = false;
		}
		return ret;
	}
	
	/**
	 * Returns the amount actually applied after clamping to 0 and the maximum.
	 */
	public int reviseDegree(int type, int value, Unit src) {
		switch (type) {
		case 0:		int maxhp = ability(2);
					if (_hp + value > maxhp)
						value = maxhp - _hp;
					_hp += value;
					break;
		case 1:		if (_hp != 0) {
						if (_hp < value)
							value = _hp;
						_hp -= value;
						// Attacks are only handled here when the source is an enemy: reveal it to
						// the focus alliance, credit kills, or switch to a closer or still-visible
						// assailant.
						if (src != null && _player != null && _player.isEnemy(src)) {
							Player focusAllience = Map._sharedMap._control.focusPlayer();
							if (focusAllience != null && focusAllience._allience == _player._allience) {
								src.forceDisplay();
								Map._sharedMap.createEvent(GameData.sharedData.enemyColor, _ix, _iy);
							}
							if (_hp == 0) {
								GameData.UnitData unit = GameData.sharedData.units[_index];
								if (src._commander != null)
									src._commander.addScore(2, unit.resources[0] + unit.resources[1]);
								if (src._player != null && _squad != null) {
									_squad.kills[src._player.index()]++;
								}
							} else {
								if (_assailant == null || !_assailant.isVisible(_player._allience) || targetDistance(src) < targetDistance(_assailant))
									_assailant = src;
							}
						}
					}
					break;
		case 2:		int maxmp = ability(3);
					if (_mp + value > maxmp)
						value = maxmp - _mp;
					_mp += value;
					break;
		case 3:		if (_mp < value)
						value = _mp;
					_mp -= value;
					break;
		default:
		}
		return value;
	}

	public byte[][] motionAnimation(int idx, int dir) {
		byte[][][] animations = GameData.sharedData.units[_index].animations[idx];
		// Halves dir until an animation exists, so a type with fewer direction sets reuses one;
		// with 4 sets, dir 6 uses set 3.
		for (; dir >= animations.length; dir >>= 1);
		return animations[dir];
	}
	
	public byte[][] motionAnimation(int key) {
		return _motions[key].idx >= 0 ? motionAnimation(_motions[key].idx, _motions[key].dir) : null;
	}
	
	public byte[] motionFrame(int key) {
		byte[][] animation = motionAnimation(key);
		return animation != null ? animation[_motions[key].frame] : null;
	}
	
	// Turns one step towards dir; returns true only when the motion already faced dir.
	public boolean turn(int key, int dir) {
		boolean facing = true;
		if (_motions[key].dir != dir) {
			// m1 and m2 are the step counts each way round the 8 directions; adding 7 steps back
			// by one, and a tie of 4 steps back.
			int m1 = dir - _motions[key].dir;
			if (m1 < 0)
				m1 += 8;
			int m2 = _motions[key].dir - dir;
			if (m2 < 0)
				m2 += 8;
			_motions[key].dir = (_motions[key].dir + (m1 < m2 ? 1 : 7)) & 7;
			byte[][] animation = motionAnimation(key);
			// The new direction's animation may be shorter, so the frame restarts.
			if (animation != null && _motions[key].frame >= animation.length)
				_motions[key].frame = 0;
			facing = false;
		}
		return facing;
	}
	
	public void buff(int idx, int frame) {
		Buff buff = _buffs;
		while (buff != null) {
			if (buff.idx == idx) {
				// A buff is only ever extended, never shortened; step 1 restarts its frame when
				// the buff is not already at that step.
				if (buff.remaining < frame) {
					if (buff.step != 1) {
						buff.step = 1;
						buff.frame = 0;
					}
					buff.remaining = frame;
				}
				return;
			}
			buff = buff.next;
		}
		// A zero duration never creates an entry; new buffs start at step 0 at the list head.
		if (frame != 0) {
			buff = new Buff();
			buff.idx = idx;
			buff.step = 0;
			buff.frame = 0;
			buff.remaining = frame;
			buff.next = _buffs;
			_buffs = buff;
		}
	}
	
	public boolean isBuffed(int idx) {
		boolean buffed = false;
		Buff buff = _buffs;
		while (buff != null) {
			if (buff.idx == idx) {
				// An entry with no time left counts as not buffed.
				buffed = buff.remaining != 0;
				break;
			}
			buff = buff.next;
		}
		return buffed;
	}
	
	// Expands %prefix:args% placeholders (ability, status, buff, upgrade) in a description text.
	private String description(String str) {
		if (str == null) return null;
		StringBuffer strbuf = new StringBuffer(str.length());

		int flagIndex = 0;
		for (int i=0; i<str.length(); i++){
			char s = str.charAt(i);
			// Text between a pair of '%' is a key; it is dropped from the output and replaced by
			// its expansion, which may itself hold keys.
			if (s == '%') {
				if (flagIndex != 0) {
					String key = str.substring(flagIndex, i);						
					StringTokenizer token = new StringTokenizer(key, ":");
					String prefix = token.nextToken();
					if (prefix.equals("ability")) {
						int abilityID = Integer.parseInt(token.nextToken());
						int resID = Integer.parseInt(token.nextToken());
						switch (abilityID) {
						case 10:
						case 11:
							// Abilities 10 and 11 are shown as 20 divided by the value, e.g. 40
							// gives "0.50".
							strbuf.append(String.format("%.2f", 20f / ability(abilityID, resID)));
							break;
						default:
							strbuf.append(String.format("%d", ability(abilityID, resID)));
						}
					} else if (prefix.equals("status")) {
						int statusID = Integer.parseInt(token.nextToken());
						if (statusID == _status)
							strbuf.append(description(token.nextToken()));
					} else if (prefix.equals("buff")) {
						int buff = Integer.parseInt(token.nextToken());
						if (isBuffed(buff))
							strbuf.append(description(token.nextToken()));
					} else if (prefix.equals("upgrade")) {
						int upgradeIndex = Integer.parseInt(token.nextToken());
						int upgradeLevel = Integer.parseInt(token.nextToken());
						if (_player != null && _player.upgradeLevel(upgradeIndex) >= upgradeLevel)
							strbuf.append(description(token.nextToken()));
					}
					flagIndex = 0;
				} else
					flagIndex = i + 1;
			} else if (flagIndex == 0){
				strbuf.append(s);
			}
		}

		return strbuf.toString();
	}
	
	public String description() {
		String str = GameData.sharedData.units[_index].description;
		return description(str);
	}
	
	public String name() {
		return _squad != null && _squad.name != null ? _squad.name : GameData.sharedData.units[_index].name;
	}
	
	// Evaluates the ability trigger program of this unit type; entries may jump to other entries.
	private int ability(int id, int resID) {
		int ability = 0;
		if (_squad != null && _squad.abilities[id] != 0)
			ability = _squad.abilities[id];
		else {
			byte[][] abilityTrigger = GameData.sharedData.units[_index].abilityTriggers[id];
			if (abilityTrigger != null) {
				Buffer trigger = Buffer.acquire();
				for (int i = 0; i < abilityTrigger.length;) {
					trigger.init(abilityTrigger[i]);
					switch (trigger.readByte()) {
					case 0: ability = trigger.readShort(); i++; break;
					case 1: ability += trigger.readShort(); i++; break;
					case 2: {int mask = trigger.readInt(); int j = trigger.readShort(); if (GameObject.compare(resID, mask)) i++; else i = j;} break;
					case 3: {int status = trigger.readByte(); int j = trigger.readShort(); if (_status == status) i++; else i = j;} break;
					case 4: {int buff = trigger.readShort(); int j = trigger.readShort(); if (isBuffed(buff)) i++; else i = j;} break;
					case 5: if (_cloaking) i++; else i = trigger.readShort(); break;
					case 6: {int building = trigger.readByte(); int j = trigger.readShort(); if (_building == building) i++; else i = j;} break;
					case 7: {int upgradeIndex = trigger.readShort(); int upgradeLevel = trigger.readByte(); int j = trigger.readShort(); if (_player != null && _player.upgradeLevel(upgradeIndex) >= upgradeLevel) i++; else i = j;} break;
					// Adds level times extra, e.g. level 3 with extra 5 adds 15.
					case 8: {int upgradeIndex = trigger.readShort(); int extra = trigger.readByte(); if (_player != null) ability += _player.upgradeLevel(upgradeIndex) * extra;} i++; break;
					case 9: i = trigger.readShort(); break;
					}
				}
				trigger.release();
			}
		}
		return ability;
	}
	
	public int ability(int key) {
		return ability(key, -1);
	}
}
