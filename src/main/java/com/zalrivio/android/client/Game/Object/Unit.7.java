package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.CommandReturn;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.MapPoint;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

public class Unit extends Substance {
	public int _index;	// 유닛 데이터 인덱스
	public Motion _motions[];
	public int _type;	// 형체 타입
	public Player _player;
	public Player _commander;
	public int _rangeDisplay;	// 범위 표시 치수
	public int _hp;			// 체력
	public int _hpprogress;	// 업글 체력 보너스 분담
	public int _mp;			// 마법력
	public int _building; 	// 단계
	public int _status;		// 유닛 상태
	public int _initialTab;	// 기본 편제칸
	public int _currentTab;	// 가용 편제칸
	public GameObject _target;	// 대상
	public Buff _buffs;
	public int _ip;			// 현재 어드바이스 포인터
	public int _waiting;		// 대기 틱
	public int _loop;			// 반복 참조용
	public Action _action;
	public ProduceAttribute _produceAttr;
	public UpgradeAttribute _upgradeAttr;
	public int _seq;

	public int _progress;
	public int _cooltime;

	public boolean _changed;

	private Map.AreaHandler warpHandler;

	// 유닛 상세정보 변경.
	private void actStartTransform(Buffer trigger) {
		int unit = trigger.readShort();
		int ip = trigger.readShort();

		GameData.UnitData srcdata = GameData.sharedData.units[_index];
		GameData.UnitData destdata = GameData.sharedData.units[unit];

		if (_commander != null && _commander.resource(0) < destdata.resources[0]) {
			executeMessage(0);

			_ip = ip;

			return;
		}

		if (_commander != null && _commander.resource(1) < destdata.resources[1]) {
			executeMessage(1);

			_ip = ip;

			return;
		}

		// Only the population difference counts, since the old form's population is already
		// included in _population.
		if (_player != null && _player._population + destdata.population - srcdata.population > _player.supply()) {
			executeMessage(4);

			_ip = ip;

			return;
		}

		if (_commander != null) {
			_commander.reviseResource(0, -destdata.resources[0]);
			_commander.reviseResource(1, -destdata.resources[1]);
		}

		if (_player != null) {
			_player.revisePopulation(destdata.population - srcdata.population);
			_player.reviseSupply(destdata.supply - srcdata.supply);
		}

		// unlocate.
		unlocate();

		// hp/mp 보존.
		int prevhp = ability(0);
		int mpd = ability(1) - _mp;

		_type = destdata.type;
		_index = unit;

		_width = destdata.width;
		_height = destdata.height;

		_motions[0].idx = -1;
		_motions[1].idx = -1;

		_status = 1;
		_building = 2;

		_initialTab = 0;
		_currentTab = 0;
		_progress = 0;
		// Holds the max HP gained by the new form. For example, old max 100 and new max 160 gives
		// 60.
		_hpprogress = ability(0) - prevhp;

		// MP keeps the same deficit under the new max, never below 0.
		_mp = Math.max(0, ability(1) - mpd);

		nextAction(false);

		// Pushes the anchor so the map position is at least the new width and height before
		// locating.
		if (_width > _ix) {
			_ix = _width;
		}

		if (_height > _iy) {
			_iy = _height;
		}

		locate(_ix, _iy);

		_changed = true;
	}

	private void actStopTransform(Buffer trigger) {
		int unit = trigger.readShort();
		int status = trigger.readByte();
		int resourceRate = trigger.readByte();

		// Only a transform in progress (_building 2) can be stopped; otherwise the step is
		// skipped.
		if (_building != 2) {
			_ip++;
			return;
		}

		GameData.UnitData srcdata = GameData.sharedData.units[_index];
		GameData.UnitData destdata = GameData.sharedData.units[unit];

		if (_commander != null) {
			// Refunds resourceRate percent of the original cost. For example, a cost of 200 at
			// rate 75 returns 150.
			_commander.reviseResource(0, (float)srcdata.resources[0] * resourceRate / 100.0f);
			_commander.reviseResource(1, (float)srcdata.resources[1] * resourceRate / 100.0f);
		}

		if (_player != null) {
			_player.revisePopulation(destdata.population - srcdata.population);
			_player.reviseSupply(destdata.supply - srcdata.supply);
		}

		// unlocate.
		unlocate();

		// hp/mp 보존.
		int hpd = ability(0) - _hp - _hpprogress * (srcdata.progress - _progress) / srcdata.progress;
		int mpd = ability(1) - _mp;

		_type = destdata.type;
		_index = unit;

		_width = destdata.width;
		_height = destdata.height;

		_motions[0].idx = -1;
		_motions[1].idx = -1;

		_status = status;
		_building = 3;

		_initialTab = 0;
		_currentTab = 0;

		// HP and MP end between 1 and ability(2) or ability(3), so the stop never kills the unit.
		_hp = Math.max(1, Math.min(ability(2), ability(0) - hpd));
		_mp = Math.max(1, Math.min(ability(3), ability(1) - mpd));

		nextAction(false);

		if (_width > _ix) {
			_ix = _width;
		}

		if (_height > _iy) {
			_iy = _height;
		}

		locate(_ix, _iy);

		_changed = true;
	}

	private void actIsBuilding(Buffer trigger) {
		int building = trigger.readByte();
		int ip = trigger.readShort();

		// building is a bit mask of stages. For example, 8 continues only at stage 3; any other
		// stage jumps to ip.
		_ip = ((1 << _building) & building) != 0 ? _ip + 1 : ip;
	}

	// 생산중 지정
	private void actIsProducing(Buffer trigger) {
		int ip = trigger.readShort();

		_ip = (_produceAttr != null && _produceAttr.count != 0) ? _ip + 1 : ip;
	}

	// 업그레이드 구분
	private void actIsUpgrading(Buffer trigger) {
		int ip = trigger.readShort();

		_ip = (_upgradeAttr != null) ? _ip + 1 : ip;
	}

	/**
	 * Moves population, supply and ownership to another player. Reassigning to the current player
	 * does nothing.
	 */
	public void rejoin(Player player, Player commander) {
		if (player == _player) {
			return;
		}

		GameData.UnitData data = GameData.sharedData.units[_index];

		if (_player != null) {
			_player.revisePopulation(-data.population);
		}

		if (player != null) {
			player.revisePopulation(data.population);
		}

		// Supply moves with the unit only from stage 3 on.
		if (_building >= 3) {
			if (_player != null) {
				_player.reviseSupply(-data.supply);
			}
			if (player != null) {
				player.reviseSupply(data.supply);
			}
		}

		if (commander != null) {
			commander.addScore(2, data.resources[0] + data.resources[1]);
		}

		// Pending upgrade, production and transport work is dropped, so no queued job continues
		// under the new owner.
		destroyUpgradeAttribute();
		destroyProduceAttribute();
		destroyTransportAttribute();

		// Unlocated around the owner change so the map re-registers the unit under the new player.
		unlocate();

		_player = player;
		_commander = commander;

		locate(_ix, _iy);

		Map._sharedMap.expireSelection(this);

		_changed = true;
	}

	private void actAttract(Buffer trigger) {
		// 현재 타겟을 자신의 소유로 흡수.
		if (_target != null && _target.compare(MASK_UNIT)) {
			((Unit)_target).rejoin(_player, _commander);
		}

		_ip++;
	}

	public void actAttach(Buffer trigger) {
		// 현재 타겟의 소유권을 얻는다.
		if (_target != null && _target.compare(MASK_UNIT)) {
			rejoin(((Unit)_target)._player, ((Unit)_target)._commander);
		}

		_ip++;
	}

	private void actNeutralize(Buffer trigger) {
		if (_player != null) {
			unlocate();

			_player = null;
			_commander = null;

			locate(_ix, _iy);
		}

		_ip++;
	}

	private void actCopy(Buffer trigger) {
		// 현재 타겟의 유닛 형태로 변신.
		if (_target == null || !_target.compare(MASK_UNIT)) {
			_ip++;
			return;
		}

		int unit = ((Unit)_target)._index;

		GameData.UnitData srcdata = GameData.sharedData.units[_index];
		GameData.UnitData destdata = GameData.sharedData.units[unit];

		if (!Map._sharedMap.isLocatable(this, destdata.type, _ix, _iy, destdata.width, destdata.height, -1, 0)) {
			_ip++;

			return;
		}

		_player.revisePopulation(destdata.population - srcdata.population);
		_player.reviseSupply(destdata.supply - srcdata.supply);

		if (_commander != null) {
			_commander.addScore(2, destdata.resources[0] + destdata.resources[1]);
		}

		// unlocate.
		unlocate();

		// hp/mp 보존.
		float hprate = Math.min((float)_hp / ability(0), 1);
		float mprate = Math.min((float)_mp / ability(1), 1);

		_type = destdata.type;
		_index = unit;

		_motions[0].idx = -1;
		_motions[1].idx = -1;

		_status = 2;
		_building = 3;

		_initialTab = 0;
		_currentTab = 0;

		_hp = (int)(ability(0) * hprate);
		_mp = (int)(ability(1) * mprate);

		nextAction(false);

		locate(_ix, _iy);

		_changed = true;
	}

	private void actWarpFrom(Buffer trigger) {
		byte[] condition = targetCondition(trigger);
		// The area is centred on the target by offsetting its position by half its size.
		int range = (int)trigger.readByte();

		// 범위 내의 타겟 유닛들 순차적으로 핸들링.
		if (_target != null) {
			Object args[] = { this, condition };
			Map._sharedMap.handleArea(_target._ix - _target._width / 2, _target._iy - _target._height / 2, range, warpHandler, args);
		}

		_ip++;
	}

	private void actWarpTo(Buffer trigger) {
		int range = (int)trigger.readByte();
		int ip = trigger.readShort();

		if (_target != null) {
			MapPoint point = new MapPoint(_target._ix, _target._iy);

			// Moves only when a free spot exists and range is no greater than the distance;
			// otherwise it jumps to ip.
			if (Map._sharedMap.locatablePosition(this, _type, point, _width, _height, _player != null ? _player._allience : -1) && range <= Map.distance(_ix, _iy, point.ix, point.iy)) {
				locate(point.ix, point.iy);

				_ip++;
				return;
			}
		}

		_ip = ip;
	}

	private void actShow(Buffer trigger) {
		int range = trigger.readByte();
		boolean detecting = trigger.readBoolean();
		int frame = trigger.readShort();

		GameObject object = _target != null ? _target : this;

		if (_player != null) {
			Map._sharedMap.createVision(object._ix, object._iy, object._width, object._height, range, _player._allience, detecting, frame);
		}

		_ip++;
	}

	private void actSound(Buffer trigger) {
		int sound = trigger.readShort();

		Map._sharedMap.playSound(sound, _ix, _iy);

		_ip++;
	}

	private void actMessage(Buffer trigger) {
		int msg = trigger.readShort();

		executeMessage(msg);

		_ip++;
	}

	/**
	 * Counts passes in _loop. For example, with loop 3 the first two passes jump back to ip and
	 * the third resets _loop and continues. Type 1 yields the tick, type 2 also interrupts the
	 * action, and other types keep running this tick.
	 */
	public boolean actLoop(Buffer trigger) {
		int type = trigger.readByte();
		int loop = trigger.readByte();
		int ip = trigger.readShort();

		if (++_loop >= loop) {
			_loop = 0;

			_ip++;

			return false;
		} else {
			_ip = ip;

			switch (type) {
			case 1:
				return true;

			case 2:
				interruptAction();

				return true;
			}
		}

		return false;
	}

	private void actWait(Buffer trigger) {
		_waiting = trigger.readByte();

		_ip++;
	}

	public boolean actStop(Buffer trigger) {
		int type = trigger.readByte();
		int ip = trigger.readShort();

		_ip = ip;

		// Case 2 falls through into case 1 on purpose, so both yield after the jump. Other types
		// jump and keep running.
		switch (type) {
		case 2:
			interruptAction();

		case 1:
			return true;
		}

		return false;
	}

	private void actCommand(Buffer trigger) {
		int idx = trigger.readByte();

		CommandReturn rtn = command(idx, _commander, _target, Integer.MAX_VALUE, true);

		// The message shows only to the player who is in focus.
		if (rtn.msg != null && Map._sharedMap._control.focusPlayer() == _commander) {
			Map._sharedMap.pushMessage(rtn.msg, false);
		}

		_ip++;
	}

	private void actNavigation(Buffer trigger) {
		boolean navigation = trigger.readBoolean();

		if (_player != null) {
			if (navigation) {
				_player.addNavigation(this);
			} else {
				_player.removeNavigation(this);
			}
		}

		_ip++;
	}

	private void actFog(Buffer trigger) {
		Map._sharedMap.addFogUnit(this);

		_ip++;
	}

	private void actShowRange(Buffer trigger) {
		_rangeDisplay = trigger.readByte();

		_ip++;
	}

	// 유닛 자기 자신의 어드바이스를 실행한다.
	public boolean execute() {
		if (!_located) {
			if (_hp == 0) {
				Map._sharedMap.expireSelection(this);
				readyToDestroy();

				return false;
			}

			return true;
		}

		_seq++;

		executeMotions();

		// 버프 핸들링.
		executeBuffs();

		// 차폐처리.
		executeSight();

		// bottom & status motion & 프레임 관리.
		executeFrame();

		// 생산 핸들링.
		executeProduce();

		// 업그레이드 핸들링.
		executeUpgrade();

		// 건설 핸들링.
		executeBuild();

		// 셔틀핸들링.
		executeTransporting();

		// displaying
		executeDisplay();

		// Cooldown runs down even while the script is waiting.
		if (_cooltime > 0) {
			_cooltime--;
		}

		if (_waiting > 0) {
			_waiting--;

			return true;
		}

		Buffer trigger = Buffer.acquire();

		// Runs script steps until one yields. Each handler must move _ip, or this loop never
		// leaves the tick. Every return must release the acquired buffer first.
		while (_action != null && _action.trigger != null && _ip < _action.trigger.length) {
			trigger.init(_action.trigger[_ip]);

			int command = trigger.readByte();

			switch (command) {
			// 유닛모션 지정. 완료 시까지 대기.
			case 0:
				if (actMotion(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 유닛방향 모션.
			case 1:
				actDegreeMotion(trigger);

				break;

				// 단일효과 지정.
			case 2:
				if (actEffect(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 단일타겟 효과지정.
			case 3:
				if (actTargetEffect(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 광역 효과지정.
			case 4:
				if (actEffectArea(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 즉시 회전.
			case 5:
				actRotate(trigger);

				break;

				// 타겟위치 향하기.
			case 6:
				if (actFace(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 일정 각도 회전.
			case 7:
				if (actTurn(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 시야 추적.
			case 8:
				if (actWatch(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 타겟 지정 공격.
			case 9:
				actAttack(trigger);

				break;

				// 방향 비교.
			case 10:
				actCompareDegree(trigger);

				break;

				// 방향 편차 조절.
			case 11:
				actReviseDegree(trigger);

				break;

				// 방향 편차 조절.
			case 12:
				actReviseTargetDegree(trigger);

				break;

				// 방향 편차 조절.
			case 13:
				actReviseAreaDegree(trigger);

				break;

				// 유닛 상태 비교.
			case 14:
				actIsStatus(trigger);

				break;

				// 상태 변경 명령.
			case 15:
				actChangeStatus(trigger);

				break;

				// 유닛 변환.
			case 16:
				actChangeType(trigger);

				break;

				// 타겟팅 여부 분기.
			case 17:
				actIsTargeting(trigger);

				break;

				// 타겟 유닛 비교.
			case 18:
				actIsTarget(trigger);

				break;

				// 타겟 골라잡기 or 고정.
			case 19:
				if (actFindTarget(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 버프 상태 분기.
			case 20:
				actIsBuffed(trigger);

				break;

				// 버프 걸기.
			case 21:
				actBuff(trigger);

				break;

				// 타겟 버프걸기.
			case 22:
				actBuffTarget(trigger);

				break;

				// 주변 버프걸기.
			case 23:
				actBuffArea(trigger);

				break;

				// 클로킹 상태분기.
			case 24:
				actIsCloaking(trigger);

				break;

				// 클로킹 명령.
			case 25:
				actCloak(trigger);

				break;

			case 26:
				actIsUpgraded(trigger);

				break;

			case 27:
				actRegion(trigger);

				break;

				// 타겟 범위로 이동.
			case 28:
				if (actMove(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 도망 준비.
			case 29:
				actEscapeReady(trigger);

				break;

				// 도망.
			case 30:
				if (actEscape(trigger)) {
					trigger.release();
					return true;
				}

				break;

			case 31:
				actFloakReady(trigger);

				break;

			case 32:
				if (actFloak(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 호출.
			case 33:
				if (actSendCall(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 호출에 대응.
			case 34:
				actReceiveCall(trigger);

				break;

				// 셔틀 하차.
			case 35:
				if (actUnload(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 자원 유닛 찾기.
			case 36:
				actFindResource(trigger);

				break;

				// 대상 자원을 점거한다.
			case 37:
				if (actOccupyResource(trigger)) {
					trigger.release();
					return true;
				}

				break;

				// 자원 채취.
			case 38:
				actGather(trigger);

				break;

				// 기지 찾기.
			case 39:
				actFindBase(trigger);

				break;

				// 자원 반납.
			case 40:
				actReturnCargo(trigger);

				break;

				// 적재 유무 분기.
			case 41:
				actHasCargo(trigger);

				break;

				// 자원 활성 여부 분기.
			case 42:
				actResourceEnabled(trigger);

				break;

				// 자원 점거 여부 분기.
			case 43:
				actResourceOccupied(trigger);

				break;

			case 44: {
				actStartBuild(trigger);

				break;
			}

			case 45: {
				actResumeBuilding(trigger);

				break;
			}

			case 46: {
				actStopBuild(trigger);

				break;
			}

			case 47: {
				actStartTransform(trigger);

				break;
			}

			case 48: {
				actStopTransform(trigger);

				break;
			}

			// 빌딩 유무 체크.
			case 49: {
				actIsBuilding(trigger);

				break;
			}

			// 생산중 지정
			case 50: {
				actIsProducing(trigger);

				break;
			}

			case 51: {
				actIsUpgrading(trigger);

				break;
			}

			case 52: {
				actAttract(trigger);

				break;
			}

			case 53: {
				actAttach(trigger);

				break;
			}

			case 54: {
				actNeutralize(trigger);

				break;
			}

			case 55: {
				actCopy(trigger);

				break;
			}

			// 유닛 해제.
			case 56: {
				Map._sharedMap.expireSelection(this);
				readyToDestroy();

				trigger.release();
				return false;
			}

			case 57:	{
				actWarpFrom(trigger);

				break;
			}

			case 58: {
				actWarpTo(trigger);

				break;
			}

			case 59: {
				actShow(trigger);

				break;
			}

			case 60: {
				actSound(trigger);

				break;
			}

			case 61: {
				actMessage(trigger);

				break;
			}

			case 62: {
				if (actLoop(trigger)) {
					trigger.release();
					return true;
				}

				break;
			}

			// wait command.
			case 63: {
				actWait(trigger);

				trigger.release();
				return true;
			}

			case 64: {
				actTab(trigger);

				break;
			}

			case 65: {
				actCommand(trigger);

				break;
			}

			case 66: {
				actNavigation(trigger);

				break;
			}

			case 67: {
				actShowRange(trigger);

				break;
			}

			case 68: {
				actFog(trigger);

				break;
			}

			case 69: {
				if (actStop(trigger)) {
					trigger.release();
					return true;
				}

				break;
			}

			default: {
				break;
			}
			}
		}

		trigger.release();

		// A script that set status 0 removes the unit this tick.
		if (_status == 0) {
			Map._sharedMap.expireSelection(this);
			readyToDestroy();

			return false;
		}

		// Units with ability(2) 0 are not killed by HP 0. Others switch to status 0 and are
		// removed on a later tick after the death action runs.
		if (_hp == 0 && ability(2) != 0) {
			_status = 0;

			// 셀렉 보정.
			Map._sharedMap.expireSelection(this);

			nextAction(false);

			return true;
		}

		nextAction(true);

		return true;
	}

	/**
	 * Only marks the unit; removal happens in a later execute.
	 */
	public void destroy() {
		_hp = 0;
		_status = 0;

		nextAction(true);
	}

	// 객체에 대한 선택표시.
	@Override
	public void drawSelection(Graphics graphics, boolean highlight) {
		Image img = GameData.sharedData.images[17];

		float x = x();
		float y = y() + spriteBottom();
		// The ring is scaled by sprite width over 32, and its height is half its width.
		float w = img.width() * spriteWidth() / 32.0f;

		Player player = Map._sharedMap._control.focusPlayer();

		Color color;

		if (player != null && player.isEnemy(this)) {
			color = GameData.sharedData.enemyColor;
		} else if (player != null && player.isAllience(this)) {
			color = GameData.sharedData.allienceColor;
		} else {
			color = GameData.sharedData.neutralColor;
		}

		if (!highlight) {
			// Without highlight the ring is drawn at half alpha.
			color = Color.alphaBlend(color, 0.5f);
		}

		graphics.setColor(color);

		graphics.drawImage(img, x - w / 2, y - w / 4, w, w / 2);

		if (highlight && Map._sharedMap._control.isInquirable(this)) {
			if (_produceAttr != null && _produceAttr.rally != null) {
				Point p = Point.make(x, y);

				_produceAttr.rally.drawTargeting(graphics, p, false);
			}

			Action a = _action;
			int cnt = 0;

			while (a != null) {
				if (!a.interrupt) {
					cnt++;
				}

				a = a.next;
			}

			a = _action;

			// With two or more queued actions, each target is linked from the unit's position.
			// Otherwise only the first target is drawn, with no origin.
			if (cnt >= 2) {
				Point p = Point.make(x, y);

				while (a != null) {
					if (!a.interrupt && a.target != null) {
						a.target.drawTargeting(graphics, p, a.hostile);
					}

					a = a.next;
				}
			} else {
				while (a != null) {
					if (!a.interrupt && a.target != null) {
						a.target.drawTargeting(graphics, null, a.hostile);

						return;
					}

					a = a.next;
				}
			}
		}
	}

	// 객체의 바닥면 그리기. (버프, 범위표시)
	@Override
	public void drawBottom(Graphics graphics) {
		Image img = GameData.sharedData.images[29];

		float x = x();
		float y = y() + spriteBottom();
		float restrict = spriteWidth() / 32.0f;
		float w = restrict * img.width();

		graphics.setColor(Color.White);
		graphics.drawImage(img, x - w / 2, y - w / 4, w, w / 2);

		// 버프 그리기.
		if (_buffs != null) {
			Buff buffs = _buffs;

			graphics.push();
			graphics.translate(x, y);
			graphics.scale(restrict, restrict);

			while (buffs != null) {
				// Only the even animation entries are drawn on the ground layer.
				byte[][] animSet = GameData.sharedData.buffs[buffs.idx].animations[buffs.step << 1];

				if (animSet != null) {
					graphics.drawAnimation(animSet[buffs.frame], GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, 0, 0);
				}

				buffs = buffs.next;
			}

			graphics.pop();
		}

		// 범위 표현.
		if (_rangeDisplay >= 0) {
			int ability = ability(_rangeDisplay);

			// Radius is ability tiles times 32 plus half the unit size. For example, ability 5 and
			// width 2 give 160 + 48 = 208.
			int ability2 = ability * 32 + (_height + 1) * 32 / 2;
			ability = ability * 32 + (_width + 1) * 32 / 2;

			graphics.setColor(Color.a(0.5f));
			graphics.drawArc(Rect.make(-ability + x, -ability2 + y, ability << 1, ability2 << 1), 0, 360, false);
		}
	}
}
