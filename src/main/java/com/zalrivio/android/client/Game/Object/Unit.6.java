package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.MapPoint;
import com.zalrivio.android.client.Game.Map.TargetPoints;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.igame.IO.Buffer;

import java.util.ArrayList;

public class Unit extends Substance
{
	public int _ip;
	
	public Action _action;
	public int _cooltime;
	public Unit _assailant;

	public GameObject _target;
	public Motion[] _motions;
	
	public int _status;
	public int _building;
	
	public MoveAttribute _moveAttr;
	public TransportAttribute _transportAttr;
	public GatherAttribute _gatherAttr;
	
	public int _index;
	public int _type;
	public Player _player;
	public Player _commander;

	/**
	 * Operands are read in a fixed order (offset byte, flying flag, jump short) before any early
	 * return, so the buffer always advances by the same amount. Returns false once the unit
	 * arrived or has no target.
	 */
	public boolean actMove(Buffer trigger)
	{
		boolean ret = false;

		int offset = trigger.readByte();
		boolean flying = trigger.readBoolean();
		int ip1 = trigger.readShort();

		if (_target != null)
		{
			if (_moveAttr == null)
				_moveAttr = new MoveAttribute();

			// A nonzero seq means a step is still playing out; the unit stays on this instruction
			// until moveAdjust brings it to 0.
			if (_moveAttr.seq != 0)
			{
				moveAdjust();
				if (_moveAttr.seq != 0)
					return true;
			}
			else
			{
				int maxSeq = ability(11);
				if (maxSeq != 0)
				{
					// 2 when flying, 0 when substances are treated as passable, 1 otherwise.
					int blockingObject = (flying) ? 2 : (_moveAttr.substance) ? 0 : 1;
					Map._sharedMap.pathFind(_moveAttr.path, this, _target, blockingObject, _moveAttr.external);
					
					boolean reach = false;
					
					TargetPoints tp = new TargetPoints();	
					tp.init(this, _target);
					if (offset != 0)
					{
						if (Map.distance(tp.six, tp.siy, tp.dix, tp.diy) <= offset)
							reach = true;
					}
					else
					{
						// offset now holds the reach distance and decides the turn below
						offset = _moveAttr.path.distance;
						if (_moveAttr.waiting != 0)
							offset += GameData.sharedData.locateRange;

						if (Map.pathDirectDistance(tp.six, tp.siy, tp.dix, tp.diy) <= offset)
							reach = true;
					}

					if (reach)
					{
						boolean turned = true;
						
						if (offset != 0)
						{
							int targetdir = targetDirection(_target);

							// Both turns are always called, with no short-circuit, so each motion
							// turns on this tick; the unit counts as arrived only once both face
							// the target.
							if (!turn(0, targetdir))
								turned = false;
							
							if (!turn(1, targetdir))
								turned = false;
						}
						
						if (turned)
						{
							destroyMoveAttribute();
							_ip++;
							
							return false;
						}
					}
					else
					{
						if (_moveAttr.path.hasRemaining())
						{
							int dir = _moveAttr.path.direction();
							
							for (int i=0; i<3; i++)
							{ 
								// Eight directions; forwardDir[0] keeps the path direction and the
								// other two are sidesteps. The modulo keeps dir1 in 0..7 as long
								// as the forwardDir entries are not negative.
								int dir1 = (dir+Map.forwardDir[i])%8;
								int nx = _ix+Map.dirIsoX[dir1];
								int ny = _iy+Map.dirIsoY[dir1];
								if (Map._sharedMap.isLocatable(this, _type, nx, ny, _width, _height, -1, (flying) ? 1 : 0))
								{
									int sz = Map._sharedMap.terrain(_ix, _iy)._zone;
									int dz = Map._sharedMap.terrain(nx, ny)._zone;
									// Entering the path's destination zone cancels the path and
									// blocks the route back from dz to sz. A plain zone crossing
									// unblocks the pair.
									if (dz == _moveAttr.path.dz)
									{
										_moveAttr.path.cancel();
										_moveAttr.path.block(dz, _moveAttr.path.sz);
										_moveAttr.external = false;
										_moveAttr.substance = false;
									}
									else if (sz != dz)
										_moveAttr.path.unblock(dz, sz);
									
									// A sidestep (i != 0) sets waiting to 1; a second sidestep in
									// a row cancels the path so it is searched again.
									if (i != 0)
									{
										if (_moveAttr.waiting == 1)
										{
											_moveAttr.waiting = 0;
											_moveAttr.path.cancel();
										}
										else
											_moveAttr.waiting = 1;								
									}
									else
									{
										_moveAttr.waiting = 0;
										_moveAttr.path.move();
									}
									
									locate(nx, ny);
									
									_moveAttr.maxSeq = maxSeq;
									_moveAttr.dir = dir1;
									moveAdjust();
									
									return true;
								}
							}
							
							turn(0, dir);
							turn(1, dir);
						}
						
						// After 20 blocked ticks the search rules get looser, one step at a time:
						// treat substances as blocking while a path remains, then drop that, then
						// flip external. The path is then cancelled.
						if (_moveAttr.waiting == 20)
						{
							if (_moveAttr.path.hasRemaining())
								_moveAttr.substance = true;
							else if (_moveAttr.substance)
								_moveAttr.substance = false;
							else
								_moveAttr.external = !_moveAttr.external;
							
							_moveAttr.path.cancel();

							_moveAttr.waiting = 0;
						}
						else
							_moveAttr.waiting++;
					}
				}
			}
			
			// A jump to ip1 only happens while the cooldown is zero; otherwise _ip stays where it
			// is.
			if (_cooltime == 0)
				_ip = ip1;
	
			interruptAction();
			
			ret = true;
		}
		else
		{
			ret = false;
			
			_ip++;
		}
		
		return ret;
	}

	private void actEscapeReady(Buffer trigger)
	{
		int ip1 = trigger.readShort();

		_ip = (_assailant != null) ? _ip+1 : ip1;
	}

	public boolean actEscape(Buffer trigger)
	{
		boolean ret = false;
		
		if (_moveAttr != null)
		{
			_moveAttr.path.destroy();
			_moveAttr.substance = false;
			_moveAttr.external = false;
			_moveAttr.waiting = 0;
		}
		else
			_moveAttr = new MoveAttribute();

		if (_moveAttr.seq != 0)
		{
			ret = true;
			moveAdjust();	
		}
		else
		{
			if (_assailant != null)
			{
				int maxSeq = ability(11);
				if (maxSeq != 0)
				{
					// Adding 4 gives the opposite of the direction to the assailant.
					int dir = (targetDirection(_assailant)+4)%8;
					for (int i=0; i<3; i++)
					{ 
						int dir1 = (dir+Map.forwardDir[i])%8;
						int nx = _ix+Map.dirIsoX[dir1];
						int ny = _iy+Map.dirIsoY[dir1];
						if (Map._sharedMap.isLocatable(this, _type, nx, ny, _width, _height, -1, 0))
						{
							ret = true;

							// Clearing the assailant limits the escape to one step; the next run
							// finds seq or no assailant.
							_assailant = null;
							
							locate(_ix+Map.dirIsoX[dir1], _iy+Map.dirIsoY[dir1]);

							_moveAttr.maxSeq = maxSeq;
							_moveAttr.dir = dir1;
							moveAdjust();
							
							break;
						}
					}
				}
			}
						
			if (!ret)
			{
				destroyMoveAttribute();
				_ip++;
			}
		}

		return ret;
	}

	private void actFloakReady(Buffer trigger)
	{
		int ip1 = trigger.readShort();

		// Go on to the floak step only when the current spot is not locatable; otherwise jump to
		// ip1.
		_ip = !Map._sharedMap.isLocatable(this, _type, _ix, _iy, _width, _height, -1, 0) ? _ip+1 : ip1;
	}
	
	public boolean actFloak(Buffer trigger)
	{
		boolean ret = false;
		
		if (_moveAttr != null)
		{
			_moveAttr.path.destroy();
			_moveAttr.substance = false;
			_moveAttr.external = false;
			_moveAttr.waiting = 0;
		}
		else
			_moveAttr = new MoveAttribute();

		if (_moveAttr.seq != 0)
		{
			ret = true;
			moveAdjust();
			
		}
		else
		{
			if (Map._sharedMap.isLocatable(this, _type, _ix, _iy, _width, _height, -1, 0))
			{
				destroyMoveAttribute();
				_ip++;
			}
			else
			{
				ret = true;

				int maxSeq = ability(11);
			
				if (maxSeq != 0)
				{
					int dir = -1;

					// Scans all eight directions, starting from the facing of motion 0. A cell
					// that passes the strict check (last argument 0) wins at once; otherwise the
					// first cell that passes the looser check (2) is kept.
					for (int i=0; i<8; i++)
					{ 
						int dir1 = (_motions[0].dir+Map.forwardDir[i])%8;
						int nx = _ix+Map.dirIsoX[dir1];
						int ny = _iy+Map.dirIsoY[dir1];
						if (Map._sharedMap.isLocatable(this, _type, nx, ny, _width, _height, -1, 0))
						{
							dir = dir1;
							
							break;
						}
						else if (dir == -1 && Map._sharedMap.isLocatable(this, _type, nx, ny, _width, _height, -1, 2))
							dir = dir1;
					}
					
					if (dir != -1)
					{
						locate(_ix+Map.dirIsoX[dir], _iy+Map.dirIsoY[dir]);

						_moveAttr.maxSeq = maxSeq;
						_moveAttr.dir = dir;
						moveAdjust();
					}
					else
						interruptAction();
				}
				else
					interruptAction();
			}
		}
		
		return ret;
	}

	public boolean call(Unit source)
	{
		int capacity = ability(12);
		if (capacity != 0)
		{
			int workload = GameData.sharedData.units[source._index].population;
			if (_transportAttr == null)
			{
				_transportAttr = new TransportAttribute();
				_transportAttr.crews = new ArrayList<Unit>(capacity);
				_transportAttr.follows = new ArrayList<Unit>(capacity);
			}
			else
			{
				for (Unit sub : _transportAttr.crews)
				{
					workload += GameData.sharedData.units[sub._index].population;
				}
			}

			// Both the crew count and the summed population must fit. With capacity 8, crew
			// populations 2+3 and a caller of 4, the workload is 9 and the caller is refused.
			if (_transportAttr.crews.size() < capacity && workload <= capacity)
			{
				// Only adjacent callers board. Others are queued once in follows and get true only
				// later.
				if (targetDistance(source) <= 1)
				{
					_transportAttr.follows.remove(source);			
					_transportAttr.crews.add(source);

					return true;
				}
				else if (!_transportAttr.follows.contains(source))
					_transportAttr.follows.add(source);	
			}
		}

		return false;
	}

	public boolean actSendCall(Buffer trigger)
	{
		int ip1 = trigger.readShort();

		if (_target == null || !_target.compare(Unit.MASK_UNIT) || ((Unit)_target)._player != _player || !((Unit) _target).isComplete())
		{
			_ip = ip1;

			return false;
		}

		if (((Unit)_target).call(this))
		{
			Map._sharedMap.removeSelection(this);
			unlocate();

			nextAction(false);
			
			return true;	
		}

		_ip++;
		
		return false;
	}

	private void actReceiveCall(Buffer trigger)
	{
		int ip1 = trigger.readShort();

		stopBuilding();

		if (_transportAttr != null)
		{
			// drop followers that are no longer on the map
			for (int i=0; i<_transportAttr.follows.size(); )
			{
				if (!_transportAttr.follows.get(i)._located)
					_transportAttr.follows.remove(i);
				else
					i++;
			}
			
			if (_transportAttr.follows.size() != 0)
			{
				// The most recently added follower is served first.
				_target = _transportAttr.follows.get(_transportAttr.follows.size()-1);
				++_ip;
			}
			else
			{
				_target = null;
				_ip = ip1;
			}
		}
		else
		{
			_target = null;
			_ip = ip1;
		}
	}

	public boolean actUnload(Buffer trigger)
	{
		boolean ret = false;
		boolean repeat = trigger.readBoolean();
		
		if (_transportAttr != null && _transportAttr.crews.size() != 0)
		{
			Unit sub = _transportAttr.crews.get(_transportAttr.crews.size()-1);
			
			MapPoint point = new MapPoint();
			
			// Centres the crew footprint on the carrier: width 4 and crew width 2 give ix-1.
			point.ix = _ix-(_width-sub._width)/2;
			point.iy = _iy-(_height-sub._height)/2;
			
			if (Map._sharedMap.locatablePosition(null, sub.type(), point, sub._width, sub._height, -1))
			{
				// The crew member leaves the list only after a free spot was found, so a failed
				// unload keeps it aboard.
				_transportAttr.crews.remove(_transportAttr.crews.size()-1);

				sub.locate(point.ix, point.iy);
				
				// With repeat set, the unit stays on this instruction until the crew is empty.
				if (repeat && _transportAttr.crews.size() != 0)
				{
					ret = true;

					interruptAction();
				}
			}
		}

		if (!ret)
			++_ip;
		
		return ret;
	}
	
	private void actFindResource(Buffer trigger)
	{
		int kind = trigger.readByte();
		int ip1 = trigger.readShort();

		stopBuilding();
		
		// An ordered resource of the requested kind overrides the remembered one.
		if (_action.target != null && _action.target.compare(Unit.MASK_RESOURCE) && ((Resource)_action.target).kind() == kind)
		{
			if (_gatherAttr == null)
				_gatherAttr = new GatherAttribute();
			
			_gatherAttr.resource = (Resource)_action.target;
		}

		Resource select = null;
		if (_gatherAttr != null && _gatherAttr.resource != null && _gatherAttr.resource.kind() == kind)
		{
			select = _gatherAttr.resource;
			// The remembered resource is kept while enabled; otherwise a replacement is sought
			// only in its own group.
			if (!select.isEnabled(_player))
			{
				select = null;
				int distance = Integer.MAX_VALUE;
				
				Resource[] resources = Map._sharedMap._resources[kind][_gatherAttr.resource._group];
				for (Resource resource : resources)
				{
					if (resource.isEnabled(_player))
					{
						int distance1 = Map._sharedMap.pathDistance(this, resource);
						// prefer unoccupied resources
						if (!resource._occupied)
							distance1 -= Integer.MAX_VALUE;
						// An unoccupied resource 5 away scores 5-2147483647 = -2147483642, so it
						// beats an occupied one only 3 away; among occupied ones the plain
						// distance decides.
						if (distance1 < distance)
						{
							distance = distance1;
							select = resource;
						}
					}
				}
			}
		}
		else
		{
			final int MaxDistance = Integer.MAX_VALUE;
			int distance = MaxDistance;
			
			if (Map._sharedMap._resources[kind] != null)
			{
				for (Resource[] resources : Map._sharedMap._resources[kind])
				{
					for (Resource resource : resources)
					{
						if (resource.isEnabled(_player))
						{
							int distance1 = Map._sharedMap.pathDistance(this, resource);
							if (distance1 < distance)
							{
								distance = distance1;
								select = resource;
							}
						}
					}
				}
			}
			
			if (select != null)
			{
				if (_gatherAttr == null)
					_gatherAttr = new GatherAttribute();

				_gatherAttr.resource = select;
			}
		}

		if (_target != select)
			_target = select;
		
		_ip = (_target != null) ? _ip+1 : ip1;
	}
	
	public boolean actOccupyResource(Buffer trigger)
	{
		int ip1 = trigger.readShort();
		int ip2 = trigger.readShort();
		
		stopBuilding();
		releaseActionTarget();

		if (_gatherAttr != null && _gatherAttr.resource != null)
		{
			if (_gatherAttr.resource.isEnabled(_player) && !_gatherAttr.resource._occupied)
			{
				_gatherAttr.resource.occupy(true);
				_gatherAttr.gathering = true;
				_ip++;
				
				return false;
			}
			
			Resource select = null;
			int distance = Integer.MAX_VALUE;
			
			Resource[] resources = Map._sharedMap._resources[_gatherAttr.resource.kind()][_gatherAttr.resource._group];
			for (Resource resource : resources)
			{
				if (resource.isEnabled(_player))
				{
					int distance1 = Map._sharedMap.pathDistance(this, resource);
					// prefer unoccupied resources
					if (!resource._occupied)
						distance1 -= Integer.MAX_VALUE;
					// Same scoring as in actFindResource: any unoccupied resource in the group
					// outranks every occupied one, and the nearest wins within each class.
					if (distance1 < distance)
					{
						distance = distance1;
						select = resource;
					}
				}
			}

			if (select != null)
			{					
				_gatherAttr.resource = select;
				// Already heading to the chosen resource: keep moving on this instruction rather
				// than jumping.
				if (_target == select)
				{
					interruptAction();
					
					return true;
				}
				
				_target = select;
				_ip = ip1;
			}
			else
			{
				_target = null;
				_ip = ip2;
			}
		}
		else
		{
			_target = null;
			_ip = ip2;
		}
		
		return false;
	}

	private void actGather(Buffer trigger)
	{
		int resourceRate = trigger.readByte();
		
		if (_gatherAttr != null && _gatherAttr.resource != null && _gatherAttr.gathering)
		{
			// Clearing gathering lets a single occupation yield one load; the new cargo replaces
			// any old value.
			_gatherAttr.gathering = false;
			_gatherAttr.cargoKind = _gatherAttr.resource.kind();
			_gatherAttr.cargo = _gatherAttr.resource.gather(resourceRate);
		}
		
		_ip++;
	}
	
	public boolean findBase()
	{
		boolean ret = false;
		
		if (_gatherAttr == null)
			return ret;
		
		stopBuilding();

		if (_action.target != null && _action.target.compare(Unit.MASK_GROUND_BASE) && ((Unit)_action.target)._player == _player && ((Unit)_action.target).isEnabled())
		{			
			if (_gatherAttr == null)
				_gatherAttr = new GatherAttribute();

			_gatherAttr.base = (Unit)_action.target;
		}

		// Keep the remembered base while it is enabled; otherwise pick the nearest enabled ground
		// base of the same player by path distance.
		if (_gatherAttr.base == null || !_gatherAttr.base.isEnabled())
		{
			Unit select = null;
			int distance = Integer.MAX_VALUE;

			for (Unit unit : Map._sharedMap._units)
			{
				if (unit.compare(Unit.MASK_GROUND_BASE) && unit._player == _player && unit.isEnabled())
				{
					int distance1 = Map._sharedMap.pathDistance(this, unit);
					if (distance1 < distance)
					{
						distance = distance1;
						select = unit;
					}					
				}
			}
			
			_gatherAttr.base = select;
			_target = select;
			
			ret = (select != null);		
		}
		else
		{
			ret = true;
			
			if (_target != _gatherAttr.base)
				_target = _gatherAttr.base;
		}
		
		return ret;
	}

	private void actFindBase(Buffer trigger)
	{
		int ip1 = trigger.readShort();

		_ip = findBase() ? _ip+1 : ip1;
	}

	private void actReturnCargo(Buffer trigger)
	{
		int ip1 = trigger.readShort();
		int ip2 = trigger.readShort();

		releaseActionTarget();

		if (_gatherAttr == null || _gatherAttr.cargo == 0)
		{
			_ip = ip2;

			return;
		}
		
		// Delivers the cargo to the player and empties it. If the base is gone but another is
		// found, jump to ip1 so the unit travels there.
		if (_gatherAttr.base.isEnabled())
		{
			if (_player != null)
				_player.gatherResource(_gatherAttr.cargoKind, _gatherAttr.cargo);

			_gatherAttr.cargo = 0;
			_ip++;
		}
		else if (findBase())
			_ip = ip1;
		else
			_ip = ip2;
	}

	private void actHasCargo(Buffer trigger)
	{
		int ip1 = trigger.readShort();
		int ip2 = trigger.readShort();

		// Three ways: cargo of kind 0 goes on to the next instruction, other cargo jumps to ip1,
		// no cargo jumps to ip2.
		if (_gatherAttr != null && _gatherAttr.cargo != 0)
		{
			if (_gatherAttr.cargoKind == 0)
				ip1 = _ip+1;
		}
		else
			ip1 = ip2;

		_ip = ip1;
	}

	private void actResourceEnabled(Buffer trigger)
	{
		int ip1 = trigger.readShort();

		if (compare(Unit.MASK_GROUND_REFINERY))
		{
			Terrain.ObjectEntry pe = Map._sharedMap.terrain(_ix, _iy)._objects;

			while (pe != null)
			{
				// Only the first resource object on the refinery's cell is checked.
				if (pe.obj.compare(Unit.MASK_RESOURCE))
				{
					if (((Resource)pe.obj)._amount != 0)
						ip1 = _ip+1;
					break;
				}

				pe = pe.next;
			}
		}
		
		_ip = ip1;
	}

	private void actResourceOccupied(Buffer trigger)
	{
		int ip1 = trigger.readShort();

		if (compare(Unit.MASK_GROUND_REFINERY))
		{
			Terrain.ObjectEntry pe = Map._sharedMap.terrain(_ix, _iy)._objects;

			while (pe != null)
			{
				if (pe.obj.compare(Unit.MASK_RESOURCE))
				{
					if (((Resource)pe.obj)._occupied)
						ip1 = _ip+1;
					break;
				}

				pe = pe.next;
			}
		}

		_ip = ip1;
	}

	private void actStartBuild(Buffer trigger)
	{
		int index = trigger.readShort();
		int type = trigger.readByte();
		int ip1 = trigger.readShort();

		stopBuilding();

		GameData.UnitData unitData = GameData.sharedData.units[index];
		
		// Order of checks: resource 0, resource 1, supply, unit limit, then placement. Each
		// failure sends its message (0, 1, 4, 6, 5) and jumps to ip1. Type 3 skips the cost and
		// supply checks and is never charged.
		if (type != 3 && _commander != null && unitData.resources[0] > _commander.resource(0))
		{
			executeMessage(0);

			_ip = ip1;
		}
		else if (type != 3 && _commander != null && unitData.resources[1] > _commander.resource(1))
		{
			executeMessage(1);

			_ip = ip1;
		}
		else if (type != 3 && _player != null && unitData.population != 0 && _player._population+unitData.population > _player.supply())
		{
			executeMessage(4);

			_ip = ip1;
		}
		else if (Map._sharedMap._units.size() >= GameData.sharedData.limitUnit)
		{
			executeMessage(6);

			_ip = ip1;
		}
		else
		{
			int allience = (_player != null) ? _player._allience : -1;
			boolean locatable = true;
			MapPoint point = new MapPoint();
			
			if (_target != null)
			{
				point.ix = _target._ix+(unitData.width-_target._width)/2;
				point.iy = _target._iy+(unitData.height-_target._height)/2;
				if (!Map._sharedMap.isLocatable(this, unitData.type, point.ix, point.iy, unitData.width, unitData.height, allience, 0))
					locatable = false;
			}
			else
			{
				point.ix = _ix+(unitData.width-_width)/2;
				point.iy = _iy+(unitData.height-_height)/2;
				if (!Map._sharedMap.locatablePosition(null, unitData.type, point, unitData.width, unitData.height, allience))
					locatable = false;
			}
			
			if (locatable)
			{
				// Cost is charged only once the site proved placeable.
				if (type != 3 && _commander != null)
				{
					_commander.reviseResource(0, -unitData.resources[0]);
					_commander.reviseResource(1, -unitData.resources[1]);
				}

				_target = new Unit(index, _player, _commander, point.ix, point.iy, Map._sharedMap.derivedSquad(this, index), (type >= 2) ? 1 : 0);

				if (type == 1)
					_building = 4;

				++_ip;
			}
			else
			{
				executeMessage(5);

				_ip = ip1;
			}
		}
		
		// Runs on every path, including failures.
		releaseActionTarget();
	}
	
	private void actResumeBuilding(Buffer trigger)
	{
		int ip1 = trigger.readShort();
		
		if (_target == null || !_target.compare(Unit.MASK_UNIT) || ((Unit)_target)._building != 1 || ((Unit)_target)._player != _player)
		{
			_ip = ip1;
			
			return;
		}
		
		releaseActionTarget();
		
		((Unit)_target)._building = 0;
		_building = 4;
		
		++_ip;
	}
	
	private void actStopBuild(Buffer trigger)
	{
		int resourceRate = trigger.readByte();
		int ip1 = trigger.readShort();

		switch (_building)
		{
		case 0:
		case 1:
			{		
				GameData.UnitData unitData = GameData.sharedData.units[_index];
	
				// refund part of the cost
				if (_commander != null)
				{
					// Refund is resourceRate percent of the cost: 150 at rate 50 gives 75.0.
					_commander.reviseResource(0, (float)unitData.resources[0]*resourceRate/100.f);
					_commander.reviseResource(1, (float)unitData.resources[1]*resourceRate/100.f);
				}
				
				_building = -1;
				_status = 0;
	
				Map._sharedMap.expireSelection(this);
				
				++_ip;
			}
			break;

		// Building state 4 stops the builder; the site drops to state 1, which actResumeBuilding
		// accepts to continue.
		case 4:
			((Unit)_target)._building = 1;
			_building = 3;

			++_ip;
			break;
			
		default:
			_ip = ip1;
			break;
		}
	}
}
