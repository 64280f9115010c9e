package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.CommandReturn;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.MapPoint;
import com.zalrivio.android.client.Game.Map.Squad;
import com.zalrivio.android.client.Game.Map.TargetPoints;
import com.zalrivio.android.igame.IO.Buffer;

public class Unit extends Substance
{
	public Player _player;				//附属玩家
	public Player _commander;			//指挥玩家
	public Squad _squad;				//附属战斗编组
	public int _index;					//单位索引
	public int _seq;					//帧序号
	public Motion[] _motions;			//动作
	public Action _action;				//动作数据
	public int _loop;					//循环帧数据
	public int _ip;						//帧指令数据
	public GameObject _target;			//目标数据
	public Unit _assailant;				//攻击者数据
	public int _sight;					//视野数据
	public boolean _detecting;			//侦测数据
	public int _hp;						//生命值
	public int _hpprogress;				//生命值进度
	public int _progress;				//进度
	public int _building;				//建造状态
	public int _status;					//状态
	public Buff _buffs;					//效果属性数据
	public boolean _cloaking;			//隐身标识
	public ProduceAttribute _produceAttr;		//生产属性数据
	public UpgradeAttribute _upgradeAttr;		//升级属性数据
	public TransportAttribute _transportAttr;	//运输属性数据
	public int _currentTab;					//当前选项卡序号
	public boolean _changed;				//变更标识

	public class CommandExecution{
		public byte[][] actionTrigger;
		public boolean hostile;
		public int retry;
	}
	
	//指令执行
	public CommandReturn command(int command, Player player, GameObject target, int retry, boolean next)
	{
		if(_located == false)
			return new CommandReturn();
		GameData.CommandData commandData = commandData(command);
		if(commandData == null)
			return new CommandReturn();
		switch(commandData.type){
			case 2:
			case 4:
				// Only command types 2 and 4 are checked against the player's blocked units, using
				// commandData.value.
				if(player != null && player.isBlockedUnit(commandData.value))
					return new CommandReturn();
				break;
		}
		if(commandData.commandTrigger == null)
			return new CommandReturn();
		// _commander is set only after every check has passed, so a rejected command leaves the
		// previous commander.
		_commander = player;
		CommandExecution commandExecution =new CommandExecution();
		commandExecution.actionTrigger = commandData.actionTrigger;
		commandExecution.retry = retry;
		commandExecution.hostile = false;
		return executeCommand(commandData.commandTrigger, commandExecution, target, next);
	}
	
	//屏幕指令
	public CommandReturn screenCommandEnabled(boolean index, GameObject target, boolean next)
	{
		if(_located == false)
			return new CommandReturn();
		// index selects trigger slot 1 when true and slot 0 when false. No execution record is
		// passed and _commander is left unchanged.
		byte[][] commandTrigger = GameData.sharedData.units[_index].commandTabs[_currentTab].screenCommandTriggers[index ? 1 : 0];
		if(commandTrigger == null)
			return new CommandReturn();
		return executeCommand(commandTrigger, null, target, next);
	}
	public CommandReturn screenCommand(boolean index, Player player, GameObject target, int retry, boolean next)
	{
		if(_located == false)
			return new CommandReturn();
		byte[][] commandTrigger = GameData.sharedData.units[_index].commandTabs[_currentTab].screenCommandTriggers[index ? 1 : 0];
		if(commandTrigger == null)
			return new CommandReturn();
		_commander = player;
		CommandExecution commandExecution =new CommandExecution();
		commandExecution.actionTrigger = null;
		commandExecution.retry = retry;
		commandExecution.hostile = false;
		return executeCommand(commandTrigger, commandExecution, target, next);
	}
	
	//取消生产
	public void commandCancelProduce(int index)
	{
		if(_produceAttr == null || index >= _produceAttr.count)
			return;
		GameData.UnitData unitData = GameData.sharedData.units[_produceAttr.indices[index]];
		// count is decremented before the copy length is computed: with count 3 and index 0, count
		// becomes 2 and two entries shift down. unitData is read first because the shift
		// overwrites the slot.
		System.arraycopy(_produceAttr.indices, index + 1, _produceAttr.indices, index, --_produceAttr.count - index);
		//返回资源
		if(_commander != null){
			_commander.reviseResource(0, unitData.resources[0]);
			_commander.reviseResource(1, unitData.resources[1]);
		}
		//清除进度
		if(index == 0)
			_produceAttr.progress = 0;
		//队列为空, 清除属性
		if(_produceAttr.count == 0){
			// A blocked queue never reserved population, so population is given back only when the
			// queue was not blocked.
			if(_produceAttr.blocked){
				_produceAttr.blocked = false;
			}
			else{
				//返回人口
				if(_player != null)
					_player.revisePopulation(-unitData.population);
			}
			// The attribute is kept while a visible rally point remains, so the rally survives an
			// empty queue.
			if((_produceAttr.rally == null) || (_player != null && _produceAttr.rally.isVisible(_player._allience) == false))
				destroyProduceAttribute();
		}
		_changed = true;
	}
	public void commandCancelUpgrade(int index)
	{
		if(_upgradeAttr == null || index >= _upgradeAttr.count)
			return;
		int upgradeIndex = _upgradeAttr.indices[index];
		GameData.UpgradeData upgradeData = GameData.sharedData.upgrades[upgradeIndex][_player.upgradeLevel(upgradeIndex)];
		System.arraycopy(_upgradeAttr.indices, index + 1, _upgradeAttr.indices, index, --_upgradeAttr.count - index);
		//返回资源
		if(_commander != null){
			_commander.reviseResource(0, upgradeData.resources[0]);
			_commander.reviseResource(1, upgradeData.resources[1]);
		}
		_player.stopUpgrade(upgradeIndex);
		//清除进度
		if(index == 0)
			_upgradeAttr.progress = 0;
		//队列为空, 清除属性
		if(_upgradeAttr.count == 0)
			destroyUpgradeAttribute();
		_changed = true;
	}
	
	//从运输器卸载单位
	public void commandUnload(int index)
	{
		if(_transportAttr == null || index >= _transportAttr.crews.size())
			return;
		Unit unit = _transportAttr.crews.get(index);
		//限定位置
		MapPoint pt = new MapPoint();
		// Centres the crew on the transport: with a transport width of 4 and a crew width of 2, ix
		// becomes _ix - 1.
		pt.ix = _ix - (_width - unit._width) / 2;
		pt.iy = _iy - (_height - unit._height) / 2;
		if(Map._sharedMap.locatablePosition(null, unit.type(), pt, unit._width, unit._height, -1)){
			// The crew member leaves the list only if the spot is free; otherwise it stays aboard.
			_transportAttr.crews.remove(index);
			unit.locate(pt.ix, pt.iy);
		}
		_changed = true;
	}
	
	//判断指令项是否执行中
	public boolean commandDoing(int index)
	{
		Action action = _action;
		// Interruptible actions are skipped, so only the first non-interruptible action counts.
		while(action != null && action.interrupt)
			action = action.next;
		if(action == null)
			return false;
		GameData.CommandData commandData = commandData(index);
		// Triggers are compared by reference, not by content.
		if(commandData == null || commandData.actionTrigger != action.trigger)
			return false;
		return true;
	}
	
	//执行消息
	private void executeMessage(int index)
	{
		// Only the focused player who issued the command sees the message.
		if(Map._sharedMap._control.focusPlayer() == _commander)
			Map._sharedMap.pushMessage(GameData.sharedData.commandMessages[index], false);
	}
	
	private class FrameTriggerStatus{
		private Buffer trigger;
		private int ip;
	}
	
	//帧触发序列
	private void frmSequence(FrameTriggerStatus fs)
	{
		int value = fs.trigger.readByte();
		int target = fs.trigger.readShort();
		// Falls through only on every value-th frame: with value 4, frames 0, 4 and 8 run the next
		// row, and all other frames jump to target.
		fs.ip = (_seq % value == 0) ? (fs.ip + 1) : target;
	}

	//效果区域
	private void frmEffectArea(FrameTriggerStatus fs)
	{
		// Operands must be read in the row's byte order. Reordering these reads would misdecode
		// every later field.
		byte[] energyCondition = targetCondition(fs.trigger);
		int radius = fs.trigger.readByte();
		//字段处理
		Effect.EffectParam param = new Effect.EffectParam();
		int motion = fs.trigger.readByte();
		int script = fs.trigger.readByte();
		param.animation = motionAnimation(script, _motions[motion].dir);
		param.unit = this;
		param.moving = fs.trigger.readByte();
		param.altitude = fs.trigger.readByte();
		param.layer = fs.trigger.readByte();
		param.nearby = fs.trigger.readBoolean();
		param.dispersion = fs.trigger.readByte();
		param.delay = fs.trigger.readByte();
		TargetPoints targetPoints = new TargetPoints();
		// Falls back to this unit when there is no target.
		targetPoints.init(this, (_target != null) ? _target : this);
		Map._sharedMap.effectArea(targetPoints.dix, targetPoints.diy, energyCondition, radius, param);
		fs.ip += 1;
	}
	
	//比较数值
	private void frmCompareDegree(FrameTriggerStatus fs)
	{
		int comparison = fs.trigger.readByte();
		int scope = fs.trigger.readShort();
		int target = fs.trigger.readShort();
		fs.ip = (compareDegree(comparison, scope)) ? (fs.ip + 1) : target;
	}

	//修正数值
	private void frmReviseDegree(FrameTriggerStatus fs)
	{
		int comparison = fs.trigger.readByte();
		int scope =fs.trigger.readShort();
		reviseDegree(comparison, scope, null);
		fs.ip = fs.ip + 1;
	}
	
	//修正范围内的数值
	private void frmReviseAreaDegree(FrameTriggerStatus fs)
	{
		byte[] energyCondition = targetCondition(fs.trigger);
		int radius = fs.trigger.readByte();
		int comparison = fs.trigger.readByte();
		int buffScope = fs.trigger.readShort();
		Map._sharedMap.reviseAreaDegree(this, _ix - _width / 2, _iy - _height / 2, 
				energyCondition, radius, comparison, buffScope);
		fs.ip = fs.ip + 1;
	}
	
	//判断状态
	private void frmIsStatus(FrameTriggerStatus fs)
	{
		int value = fs.trigger.readByte();
		int target = fs.trigger.readShort();
		fs.ip =(_status == value) ? (fs.ip + 1) : target;
	}
	
	//判断是否有此buff
	private void frmIsBuffed(FrameTriggerStatus fs)
	{
		int value = fs.trigger.readShort();
		int target = fs.trigger.readShort();
		fs.ip = (isBuffed(value)) ? (fs.ip + 1) : target;
	}
	
	//添加buff
	private void frmBuff(FrameTriggerStatus fs)
	{
		int value = fs.trigger.readShort();
		int frame = fs.trigger.readShort();
		buff(value, frame);
		fs.ip = fs.ip + 1;
	}
	
	//对范围内的单位添加buff
	private void frmBuffArea(FrameTriggerStatus fs)
	{
		byte[] energyCondition = targetCondition(fs.trigger);
		int radius = fs.trigger.readByte();
		int value = fs.trigger.readShort();
		int frame = fs.trigger.readShort();
		Map._sharedMap.buffArea(this, _ix - _width / 2, _iy - _height / 2, 
				energyCondition, radius, value, frame);
		fs.ip = fs.ip + 1;
	}
	
	//判断是否隐形
	private void frmIsCloaking(FrameTriggerStatus fs)
	{
		int target = fs.trigger.readShort();
		fs.ip = (_cloaking) ? (fs.ip + 1) : target;
	}
	
	//设置隐形
	private void frmCloak(FrameTriggerStatus fs)
	{
		_cloaking = fs.trigger.readBoolean();
		fs.ip = fs.ip + 1;
	}
	
	//判断建造状态
	private void frmIsBuilding(FrameTriggerStatus fs)
	{
		int value = fs.trigger.readByte();
		int target = fs.trigger.readShort();
		fs.ip = (_building == value) ? (fs.ip + 1) : target;
	}
	
	//判断是否升级
	private void frmIsUpgraded(FrameTriggerStatus fs)
	{
		int index = fs.trigger.readShort();
		int level = fs.trigger.readByte();
		int target = fs.trigger.readShort();
		// A unit with no player always takes the jump.
		fs.ip = (_player != null && _player.upgradeLevel(index) >= level) ? (fs.ip + 1) : target;
	}

	//播放音效
	private void frmSound(FrameTriggerStatus fs)
	{
		int index = fs.trigger.readShort();
		Map._sharedMap.playSound(index, _ix, _iy);
		fs.ip = fs.ip + 1;
	}
	
	//消息
	private void frmMessage(FrameTriggerStatus fs)
	{
		int index = fs.trigger.readShort();
		executeMessage(index);
		fs.ip = fs.ip + 1;
	}
	
	//跳转
	private void frmJump(FrameTriggerStatus fs)
	{
		fs.ip = fs.trigger.readShort();
	}

	//执行帧触发指令
	private void executeFrame()
	{
		byte[][] frameTrigger = GameData.sharedData.units[_index].frameTrigger;
		if(frameTrigger == null)
			return;
		FrameTriggerStatus fs = new FrameTriggerStatus();
		fs.trigger = Buffer.acquire();
		fs.ip = 0;
		// Each row of frameTrigger is one instruction, and fs.ip is a row index. Every handler
		// must move fs.ip forward or to a jump target, because the loop ends only when ip reaches
		// the row count.
		do{
			fs.trigger.init(frameTrigger[fs.ip]);
			int code = fs.trigger.readByte();
			switch(code){
			case 0:		frmSequence(fs);		break;
			case 1:
				frmEffectArea(fs);
				break;
			case 2:
				frmCompareDegree(fs);
				break;
			case 3:	
				frmReviseDegree(fs);
				break;
			case 4:		frmReviseAreaDegree(fs);	break;
			case 5:		frmIsStatus(fs);		break;
			case 6:		frmIsBuffed(fs);		break;
			case 7:		frmBuff(fs);			break;
			case 8:		frmBuffArea(fs);		break;
			case 9:		frmIsCloaking(fs);		break;
			case 10:	frmCloak(fs);			break;
			case 11:	frmIsBuilding(fs);		break;
			case 12:	frmIsUpgraded(fs);		break;
			case 13:	frmSound(fs);			break;
			case 14:	frmMessage(fs);			break;
			case 15:	frmJump(fs);			break;
			}
		}while(fs.ip < frameTrigger.length);
		fs.trigger.release();
	}
	
	//执行buff
	private void executeBuffs()
	{
		Buff buff = _buffs, last = null;
		while(buff != null){
			// Animation slots are paired per step: bottom at step*2 and body at step*2+1, so step
			// 1 uses slots 2 and 3. size is the longer of the two.
			byte[][] bottomAnimation = GameData.sharedData.buffs[buff.idx].animations[buff.step << 1];
			byte[][] bodyAnimation = GameData.sharedData.buffs[buff.idx].animations[(buff.step << 1) | 1];
			int size = Math.max((bottomAnimation != null) ? bottomAnimation.length : 0, 
					(bodyAnimation != null) ? bodyAnimation.length : 0);
			// Step 0 plays the intro once while remaining still counts down. Step 1 loops until
			// remaining reaches 0. Step 2 plays the outro, and then the buff is removed.
			switch(buff.step){
			case 0:
				if(buff.remaining != 0)
					buff.remaining--;
				if(++buff.frame >= size){
					buff.frame = 0;
					buff.step = 1;
				}
				last = buff;
				buff = buff.next;
				break;
			case 1:
				if(size != 0)
					buff.frame = (buff.frame + 1) % size;
				if(buff.remaining == 0){
					buff.frame = 0;
					buff.step = 2;
				}
				else
					buff.remaining--;
				last = buff;
				buff = buff.next;
				break;
			case 2:
				if(++buff.frame >= size){
					// last stays on the previous kept node, so a finished buff can be unlinked
					// from the singly linked list.
					if(last != null)
						last.next = buff.next;
					else
						_buffs = buff.next;
				}
				else
					last = buff;
				buff = buff.next;
				break;
			}
		}
	}
	
	//执行动作
	private void executeMotions()
	{
		// Only the first two motions are advanced. A non-looping motion holds its last frame.
		for(int i = 0; i < 2; i++){
			int motion = i;
			byte[][] animation = motionAnimation(motion);
			if(animation == null)
				continue;
			if(++_motions[motion].progress >= _motions[motion].delay){
				_motions[motion].progress = 0;
				if(_motions[motion].frame + 1 >= animation.length){
					if(_motions[motion].loop)
						_motions[motion].frame = 0;
				}
				else
					_motions[motion].frame += 1;
			}
		}
	}
	
	//更新视野
	private void executeSight()
	{
		if(_player == null)
			return;
		//检查视野是否改变
		int sight = ability(5);
		boolean detecting = ability(6) != 0;
		if(_sight == sight && _detecting == detecting)
			return;
		//改变视野
		int altitude = (compare(MASK_AIR)) ? 8 : Map._sharedMap.terrain(_ix, _iy)._altitude;
		// Removes the old vision using the old _sight and _detecting before those fields are
		// updated, then adds the new vision back. Swapping this order would leave stale vision
		// counts.
		Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, _player._allience, altitude, _detecting, false);
		// Players focusing this unit's squad get shared vision without detection, and it is
		// removed and re-added in step with the owner's vision.
		if (_squad != null) for (Player player : Map._sharedMap._players)
			if (player != null && player._focusSquad == _squad)
				Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, player._allience, altitude, false, false);
		_sight = sight;
		_detecting = detecting;
		Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, _player._allience, altitude, _detecting, true);
		if (_squad != null) for (Player player : Map._sharedMap._players)
			if (player != null && player._focusSquad == _squad)
				Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, player._allience, altitude, false, true);
	}
	
	//步进状态
	private void nextAction(boolean popAction)
	{
		//清除基本动作
		destroyMoveAttribute();
		stopGathering();
		// Clears movement, gathering, following and building before the action stack changes.
		stopFollowing();
		stopBuilding();
		//弹出动作
		if(popAction)
			popAction();
		else
			clearAction();
		//推送默认动作
		if(_action == null)
			addAction(GameData.sharedData.units[_index].statusTriggers[_status],
					null, false, false, false);
		//初始化停止的动作
		_loop = 0;
		_ip = 0;
		// Requires _action to be non-null here, either kept from the stack or pushed from the
		// status default.
		_target = _action.target;
		_assailant = null;
	}
	
	//中断状态
	private void interruptAction()
	{
		// Status 0 returns at once, so a unit in that status is never interrupted again.
		if(_status == 0)
			return;
		//生命值为0
		if(_hp == 0 && ability(2) != 0){
			_status = 0;
			Map._sharedMap.expireSelection(this);
			nextAction(false);
		}
		else if(_action.interrupt)
			nextAction(true);
	}
	
	//生产单位
	public void executeProduce()
	{
		if(_produceAttr == null)
			return;
		// A rally point that is no longer visible to the owner's alliance is dropped.
		if(_player != null && _produceAttr.rally != null && _produceAttr.rally.isVisible(_player._allience) == false)
			_produceAttr.rally = null;
		//是否进入生产队列
		if(_produceAttr.count != 0){
			int index = _produceAttr.indices[0];
			GameData.UnitData unitData = GameData.sharedData.units[index];
			// A blocked head has no population reserved yet. It waits until population plus the
			// head's cost fits within supply.
			if(_produceAttr.blocked){
				if(_player == null)
					_produceAttr.blocked = false;
				else if(_player._population + unitData.population <= _player.supply()){
					_player.revisePopulation(unitData.population);
					_produceAttr.blocked = false;
				}
			}
			else if(++_produceAttr.progress >= unitData.progress){
				// Progress is reset before the space and unit-limit checks, so a failed spawn
				// waits the full build time again.
				_produceAttr.progress = 0;
				//限制单位数
				if(Map._sharedMap._units.size() < GameData.sharedData.limitUnit){
					MapPoint pt = new MapPoint();
					int direction = (_produceAttr.rally != null) ? targetDirection(_produceAttr.rally) : 0;
					switch(direction){
					// Places the new unit just outside this unit's footprint on the side facing
					// the rally point. Direction 0 (down) is the default when there is no rally.
					case 0: pt.ix = _ix - (_width - unitData.width) / 2;pt.iy = _iy + unitData.height + 1;break;//0: 下
					case 1:	pt.ix = _ix -_width - unitData.width - 1;	pt.iy = _iy + unitData.height + 1;break;//1: 左下
					case 2: pt.ix = _ix -_width - unitData.width - 1;	pt.iy = _iy - (_height - unitData.height) / 2;break;//2: 左
					case 3: pt.ix = _ix -_width - unitData.width - 1;	pt.iy = _iy - _height - unitData.height - 1;break;//3: 左上
					case 4: pt.ix = _ix - (_width - unitData.width) / 2;pt.iy = _iy - _height - unitData.height - 1;break;//4: 上
					case 5: pt.ix = _ix + unitData.width + 1;			pt.iy = _iy - _height - unitData.height - 1;break;//5: 右上
					case 6: pt.ix = _ix + unitData.width + 1;			pt.iy = _iy - (_height - unitData.height) / 2;break;//6: 右
					case 7: pt.ix = _ix + unitData.width + 1;			pt.iy = _iy + unitData.height + 1;break;//7: 右下
					}
					// Clamps the spawn point to the map bounds before the legality check.
					if(pt.ix < 0)
						pt.ix = 0;
					else if(pt.ix >= Map._sharedMap._width)
						pt.ix = Map._sharedMap._width - 1;
					if(pt.iy < 0)
						pt.iy = 0;
					else if(pt.iy >= Map._sharedMap._height)
						pt.iy = Map._sharedMap._height - 1;
					//判断合法性
					if(Map._sharedMap.locatablePosition(null, unitData.type, pt, unitData.width, unitData.height, -1)){
						Unit unit = new Unit(index, _player, _commander, pt.ix, pt.iy, 
								Map._sharedMap.derivedSquad(this, index), 2);
						if(_commander != null)
							_commander.addScore(1, unitData.resources[0] + unitData.resources[1]);
						//对集结点执行指令
						if(_produceAttr.rally != null){
							// Integer.MAX_VALUE is passed as retry, so the rally command keeps
							// retrying.
							CommandReturn commandReturn = unit.command(0, 
									_commander, _produceAttr.rally, Integer.MAX_VALUE, false);
							if(commandReturn.msg != null && Map._sharedMap._control.focusPlayer() == _commander)
								Map._sharedMap.pushMessage(commandReturn.msg, false);
						}
						//移位数据
						if(--_produceAttr.count != 0){
							System.arraycopy(_produceAttr.indices, 1, _produceAttr.indices, 0, _produceAttr.count);
							//继续消耗人口
							if(_player != null){
								// Reserves population for the entry now at the tail of the queue,
								// or marks the queue blocked if supply is short.
								index = _produceAttr.indices[_produceAttr.count - 1];
								unitData = GameData.sharedData.units[index];
								if(_player._population + unitData.population > _player.supply())
									_produceAttr.blocked = true;
								else
									_player.revisePopulation(unitData.population);
							}
						}
						_changed = true;
					}
					//消息:空间不足
					else
						executeMessage(5);
				}
				//消息:超过最大单位数量
				else
					executeMessage(6);
			}
		}
		//无生产队列且无目标，清除生产属性
		if(_produceAttr.count == 0 && _produceAttr.rally == null)
			destroyProduceAttribute();
	}
	
	//升级
	public void executeUpgrade()
	{
		if(_upgradeAttr == null)
			return;
		int index = _upgradeAttr.indices[0];
		// Upgrade data is indexed by the player's current level of this upgrade.
		GameData.UpgradeData upgradeData = GameData.sharedData.upgrades[index][_player.upgradeLevel(index)];
		if(++_upgradeAttr.progress >= upgradeData.progress){
			_player.endUpgrade(index);
			_upgradeAttr.progress = 0;
			//创建视觉效果
			if(Map._sharedMap._control.focusPlayer() == _player)
				Map._sharedMap.createEvent(GameData.sharedData.allienceColor, _ix, _iy);
			//消息:完成升级
			executeMessage(7);
			//队列中去除
			if(--_upgradeAttr.count != 0)
				System.arraycopy(_upgradeAttr.indices, 1, _upgradeAttr.indices, 0, _upgradeAttr.count);
			else
				destroyUpgradeAttribute();
			_changed = true;
		}
	}

	//建造
	public void executeBuild()
	{
		switch(_building){
		case 0:
		case 2:
			GameData.UnitData unitData = GameData.sharedData.units[_index];
			int hp = ability(0);
			// The hp gain is the difference of two rounded-down totals, so no hp is lost to
			// rounding over the whole build: with _hpprogress 10 over 3 steps, the gains are 3, 3
			// and 4, which add up to 10.
			_hp = Math.min(_hp + _hpprogress * (_progress + 1) / unitData.progress - _hpprogress * _progress / unitData.progress, hp);
			//生命值为0时不推进
			if(_hp == 0)
				;
			//完成建造
			else if(++_progress >= unitData.progress){
				//增加人口供给
				if(_player != null)
					_player.reviseSupply(unitData.supply);
				if(_commander != null)
					_commander.addScore(1, unitData.resources[0] + unitData.resources[1]);
				_progress = 0;
				// Completion sets building 3 and status 2, and adds supply only at this point.
				_building = 3;
				//创建视觉效果
				if(_player != null && _player == Map._sharedMap._control.focusPlayer())
					Map._sharedMap.createEvent(GameData.sharedData.allienceColor, _ix, _iy);
				_changed = true;
				_status = 2;
			}
			break;
		case 4:
			// Casts _target to Unit. Leaves state 4 for 3 once the target is no longer located or
			// its building state is not 0.
			if(!_target._located || ((Unit)_target)._building != 0)
				_building = 3;
			break;
		}
	}
}
