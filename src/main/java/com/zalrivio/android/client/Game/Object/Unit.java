package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.MapPoint;
import com.zalrivio.android.client.Game.Map.Squad;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;

public class Unit extends Substance {
    public static final int INIT_PROGRESS = 0;

    public static final int INIT_COMPLETE = 1;

    public static final int INIT_PRODUCE = 2;

    private static final byte ABT_ADD_VALUE = 1;

    private static final byte ABT_ADD_UPGRADE = 8;

    private static final byte CMD_COMPARE_DEGREE = 0;

    private static final byte CMD_HAS_UNIT = 7;

    private static final byte CMD_STOP = 34;

    private static final byte ACT_STOP = 69;

    private static final int ST_DESTROY = 0;

    private static final int ST_PROGRESS = 1;

    private static final int ST_JOIN = 2;

    private static final byte ACT_ESCAPE_READY = 29;

    private static final byte FRM_BUFF = 7;

    private static final byte ACT_BUFF = 21;

    private static final byte CMD_IS_LINKED = 32;

    private static final byte ACT_WAIT = 63;

    private static final byte CMD_RETURN = 35;

    private static final byte ACT_START_TRANSFORM = 47;

    private static final byte ACT_REVISE_DEGREE = 11;

    private static final byte CMD_PRODUCE = 22;

    private static final byte ACT_ESCAPE = 30;

    private static final byte ACT_IS_UPGRADING = 51;

    private static final byte CMD_MESSAGE = 28;

    private static final byte CMD_REVISE_DEGREE = 1;

    private static final byte CMD_REVISE_AREA_DEGREE = 3;

    private static final byte ACT_TURN = 7;

    private static final byte ACT_REMOVE = 56;

    private static final byte CMD_TAB = 29;

    private static final byte ACT_WATCH = 8;

    private static final byte FRM_MESSAGE = 14;

    private static final byte FRM_COMPARE_DEGREE = 2;

    private static final byte ACT_CLOAK = 25;

    private static final byte ACT_MESSAGE = 61;

    private static final byte ACT_REGION = 27;

    private static final byte CMD_SOUND = 27;

    private static final byte ACT_GATHER = 38;

    private static final byte ACT_BUFF_AREA = 23;

    private static final byte CMD_IS_BUILDING = 18;

    private static final byte ACT_TARGET_EFFECT = 3;

    private static final byte ACT_SOUND = 60;

    private static final byte ACT_REVISE_AREA_DEGREE = 13;

    public static final int MAX_COMMAND_RETRY = 5;

    private static final byte ACT_IS_TARGET = 18;

    private static final byte ACT_ATTACH = 53;

    private static final byte ACT_WARP_FROM = 57;

    private static final byte CMD_HOSTILE = 33;

    private static final byte ACT_OCCUPY_RESOURCE = 37;

    private static final byte CMD_BUILD_READY = 19;

    private static final byte CMD_CANCEL_UPGRADE = 26;

    private static final byte ACT_COPY = 55;

    private static final byte ACT_START_BUILD = 44;

    private static final byte ACT_RECEIVE_CALL = 34;

    private static final byte CMD_GATHER_READY = 17;

    public static final int ABT_INITIAL_HP = 0;

    private static final byte ABT_IS_BUILDING = 6;

    private static final byte ACT_DEGREE_MOTION = 1;

    private static final byte CMD_REVISE_TARGET_DEGREE = 2;

    private static final byte ACT_RETURN_CARGO = 40;

    public static final int ABT_MAX_HP = 2;

    private static final byte ACT_TAB = 64;

    private static final byte CMD_IS_PRODUCING = 21;

    private static final int WATCH_FAIL_RETRY_SEQ = 20;

    private static final byte CMD_CANCEL_PRODUCE = 23;

    public static final int ABT_MOVE = 11;

    private static final byte ACT_REVISE_TARGET_DEGREE = 12;

    private static final byte ACT_FLOAK_READY = 31;

    private static final byte ACT_ROTATE = 5;

    private static final byte ACT_CHANGE_STATUS = 15;

    private static final byte ACT_FACE = 6;

    private static final byte ACT_LOOP = 62;

    private static final int FORCE_DISPLAY_SEQ = 60;

    private static final byte ACT_IS_BUFFED = 20;

    private static final byte ACT_RESUME_BUILD = 45;

    private static final byte ACT_COMPARE_DEGREE = 10;

    private static final byte ACT_HAS_CARGO = 41;

    private static final byte FRM_EFFECT_AREA = 1;

    private static final byte CMD_UNLOAD = 16;

    public static final int ABT_MAX_MP = 3;

    private static final byte ACT_IS_PRODUCING = 50;

    private static final byte CMD_COMMAND = 30;

    private static final byte CMD_BUFF = 9;

    public static final int ABT_INITIAL_MP = 1;

    private static final byte CMD_IS_TARGETING = 5;

    public static final int ABT_SIGHT = 5;

    public static final int ABT_ATTACK_RANGE_FROM = 8;

    public static final int ABT_ATTACK_RANGE_TO = 9;

    private static final byte ACT_BUFF_TARGET = 22;

    private static final byte CMD_BUFF_TARGET = 10;

    private static final byte CMD_UPGRADE = 25;

    private static final byte FRM_IS_BUFFED = 6;

    private static final byte ACT_ATTACK = 9;

    public static final int ABT_ATTACK_DELAY = 10;

    private static final byte ACT_SHOW_RANGE = 67;

    private static final byte ACT_IS_STATUS = 14;

    private static final byte ACT_MOVE = 28;

    private static final byte ACT_CHANGE_TYPE = 16;

    private static final byte FRM_REVISE_DEGREE = 3;

    private static final byte FRM_SEQUENCE = 0;

    private static final byte ACT_FIND_RESOURCE = 36;

    private static final byte ACT_IS_CLOAKING = 24;

    private static final byte ACT_NEUTRALIZE = 54;

    private static final byte ABT_VALUE = 0;

    private static final byte FRM_REVISE_AREA_DEGREE = 4;

    private static final byte ACT_FIND_BASE = 39;

    private static final byte FRM_IS_UPGRADED = 12;

    public static final int ABT_DEFENSE = 4;

    private static final byte CMD_IS_BUFFED = 8;

    private static final byte FRM_SOUND = 13;

    private static final byte FRM_CLOAK = 10;

    private static final byte FRM_BUFF_AREA = 8;

    private static final byte ACT_WARP_TO = 58;

    private static final int BUILDING_TARGET = 4;

    private static final byte ABT_IS_STATUS = 3;

    private static final byte ACT_STOP_BUILD = 46;

    private static final byte FRM_IS_STATUS = 5;

    public static final int ABT_ATTACK_DAMAGE = 7;

    private static final byte CMD_IS_TRANSPORTING = 15;

    private static final byte CMD_RALLY_POINT = 20;

    private static final byte CMD_IS_UPGRADED = 14;

    /**
     * destroyPlayerDegree relies on this order. Values >= BUILDING_TRANSFORM (TRANSFORM 2,
     * COMPLETE 3, TARGET 4) count as having added supply. The negative values mark stopped or
     * destroyed units.
     */
    private static final int BUILDING_TRANSFORM = 2;

    private static final byte CMD_IS_TARGET = 6;

    private static final byte FRM_IS_CLOAKING = 9;

    private static final int BUILDING_COMPLETE = 3;

    private static final int BUILDING_DESTROY = -2;

    private static final byte ABT_IS_TARGET = 2;

    private static final byte ACT_EFFECT = 2;

    private static final byte CMD_IS_WAITING = 31;

    private static final byte ACT_EFFECT_AREA = 4;

    private static final byte ABT_IS_UPGRADED = 7;

    private static final byte CMD_IS_CLOAKING = 12;

    private static final int BUILDING_PROGRESS = 0;

    private static final byte ACT_STOP_TRANSFORM = 48;

    private static final byte ACT_ATTRACT = 52;

    private static final byte ACT_FIND_TARGET = 19;

    private static final byte ACT_NAVIGATION = 66;

    private static final byte ACT_FOG = 68;

    private static final byte ABT_IS_CLOAKING = 5;

    private static final int BUILDING_NEGLACT = 1;

    private static final byte ACT_SHOW = 59;

    public static final int ABT_CAPACITY = 12;

    private static final byte ABT_JUMP = 9;

    /**
     * Also used as the number of slot frames drawn in the selection panel.
     */
    public static final int MAX_WORKING_QUEUE = 5;

    private static final byte CMD_CLOAK = 13;

    private static final byte CMD_IS_STATUS = 4;

    private static final byte ACT_FLOAK = 32;

    private static final byte ACT_MOTION = 0;

    private static final byte FRM_JUMP = 15;

    private static final byte ACT_IS_BUILDING = 49;

    private static final byte ACT_RESOURCE_OCCUPIED = 43;

    private static final byte FRM_IS_BUILDING = 11;

    public static final int ABT_DETECTING = 6;

    private static final byte CMD_IS_UPGRADING = 24;

    private static final int WATCH_TRACE_RETRY_SEQ = 10;

    /**
     * Equals the number of public ABT_ indices, 0 (INITIAL_HP) through 12 (CAPACITY).
     */
    public static final int ABILITY_COUNT = 13;

    private static final byte ABT_IS_BUFFED = 4;

    private static final byte ACT_COMMAND = 65;

    private static final byte ACT_IS_TARGETING = 17;

    private static final byte ACT_IS_UPGRADED = 26;

    private static final byte ACT_RESOURCE_ENABLED = 42;

    private static final byte ACT_SEND_CALL = 33;

    private static final byte ACT_UNLOAD = 35;

    private static final int BUILDING_STOP = -1;

    private static final byte CMD_BUFF_AREA = 11;

    public int _forceDisplay;

    public Player _player;

    public Player _commander;

    public int _index;

    public Squad _squad;

    public int _key;

    public Motion[] _motions;

    public int _type;

    public int _degree;

    public int _rangeDisplay;

    public int _mp;

    public int _sight;

    public boolean _detecting;

    public int _loop;

    public boolean _cloaking;

    public int _hp;

    public int _hpprogress;

    public int _building;

    public int _status;

    public int _waiting;

    public int _cooltime;

    public int _ip;

    public int _seq;

    public int _progress;

    public Buff _buffs;

    public FogUnit _fogs;

    public Action _action;

    public Unit _assailant;

    public MoveAttribute _moveAttr;

    public TransportAttribute _transportAttr;

    public GatherAttribute _gatherAttr;

    public ProduceAttribute _produceAttr;

    public UpgradeAttribute _upgradeAttr;

    public boolean _changed;

    public int _currentTab;

    public int _initialTab;

    public GameObject _target;

    // draws the selection panel: portrait, then queue / cargo / resource / hp-mp info
    private Layer.OnDrawListener onDrawSelection = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics graphics) {
            int portrait = GameData.sharedData.units[_index].portrait;
            if (portrait >= 0) {
                Image img = GameData.sharedData.portrait(portrait);
                graphics.drawImage(img, 0.0F, layer.height(), 8);
            }

            // The detail panels are tried in a fixed priority order: production, upgrade, cargo,
            // refinery. The first one that applies draws and returns. When the unit is not
            // inquirable, or no panel applies, the name and hp/mp bars below are drawn instead.
            if (Map._sharedMap._control.isInquirable(Unit.this)) {
                // production queue
                if (_produceAttr != null && _produceAttr.count != 0) {
                    graphics.drawString(Unit.this.name(), 172.0F, 2.0F, 1);

                    int x = 93;
                    // All MAX_WORKING_QUEUE slot frames are drawn even when the queue is shorter.
                    // Frames start at x=93 with a 32 px step, so the fifth frame is at 221. Icons
                    // sit 2 px inside each frame.
                    for (int i = 0; i < MAX_WORKING_QUEUE; i++) {
                        graphics.drawImage(GameData.sharedData.images[5], x, 30.0F, 31.0F, 29.0F);
                        x += 32;
                    }

                    x = 95;
                    for (int i = 0; i < _produceAttr.count; i++) {
                        int icon = GameData.sharedData.units[_produceAttr.indices[i]].icon;
                        graphics.drawImage(GameData.sharedData.icons[icon], x, 32.0F, 27.0F, 25.0F);
                        x += 32;
                    }

                    graphics.drawImage(GameData.sharedData.images[11], 93, 18);

                    // The bar shrinks leftward from x=250 as progress grows. For example, max 100
                    // with progress 40 gives width 155*60/100 = 93, so the black strip covers
                    // 157..250.
                    int maxPrograss = GameData.sharedData.units[_produceAttr.indices[0]].progress;
                    float width = 155.0F * (maxPrograss - _produceAttr.progress) / maxPrograss;
                    graphics.setColor(Color.Black);
                    graphics.drawRect(250.0F - width, 21.0F, width, 4.0F, true);
                    return;
                }

                // upgrade queue
                if (_upgradeAttr != null) {
                    graphics.drawString(Unit.this.name(), 172.0F, 2.0F, 1);

                    int x = 93;
                    for (int i = 0; i < MAX_WORKING_QUEUE; i++) {
                        graphics.drawImage(GameData.sharedData.images[5], x, 30.0F, 31.0F, 29.0F);
                        x += 32;
                    }

                    x = 95;
                    for (int i = 0; i < _upgradeAttr.count; i++) {
                        int idx = _upgradeAttr.indices[i];
                        // The icon and duration are taken from the player's current level of that
                        // upgrade. They therefore follow the level that the queued upgrade will
                        // raise.
                        int icon = GameData.sharedData.upgrades[idx][_player.upgradeLevel(idx)].icon;
                        graphics.drawImage(GameData.sharedData.icons[icon], x, 32.0F, 27.0F, 25.0F);
                        x += 32;
                    }

                    graphics.drawImage(GameData.sharedData.images[11], 93, 18);

                    int first = _upgradeAttr.indices[0];
                    int maxPrograss = GameData.sharedData.upgrades[first][_player.upgradeLevel(first)].progress;
                    float width = 155.0F * (maxPrograss - _upgradeAttr.progress) / maxPrograss;
                    graphics.setColor(Color.Black);
                    graphics.drawRect(250.0F - width, 21.0F, width, 4.0F, true);
                    return;
                }

                // transported crews
                if (_transportAttr != null && _transportAttr.crews.size() != 0) {
                    graphics.drawString(Unit.this.name(), 172.0F, 2.0F, 1);

                    // Each crew counts as one slot, plus the free capacity left after the crews'
                    // population. For example, capacity 8 with two crews of population 2 gives
                    // 2+8-4 = 6, which is then capped at 5 frames.
                    int capacity = _transportAttr.crews.size() + Unit.this.ability(ABT_CAPACITY);
                    for (Unit unit : _transportAttr.crews) capacity -= GameData.sharedData.units[unit._index].population;

                    int x = 93;
                    int count = Math.min(5, capacity);
                    for (int i = 0; i < count; i++) {
                        graphics.drawImage(GameData.sharedData.images[5], x, 24.0F, 31.0F, 29.0F);
                        x += 32;
                    }

                    x = 95;
                    // At most five crew icons are shown, even if more are aboard.
                    count = Math.min(5, _transportAttr.crews.size());
                    for (int i = 0; i < count; i++) {
                        int icon = GameData.sharedData.units[_transportAttr.crews.get(i)._index].icon;
                        graphics.drawImage(GameData.sharedData.icons[icon], x, 26.0F, 27.0F, 25.0F);
                        x += 32;
                    }
                    return;
                }

                // refinery standing on a resource: hp and remaining amount
                if (Unit.this.compare(Unit.MASK_GROUND_REFINERY)) {
                    // Only objects on the refinery's own origin tile are checked. The first
                    // resource found supplies the amount bar. If none is found, the default hp/mp
                    // panel is drawn.
                    for (Terrain.ObjectEntry current = Map._sharedMap.terrain(_ix, _iy)._objects; current != null; current = current.next) {
                        if (current.obj.compare(Unit.MASK_RESOURCE)) {
                            graphics.drawString(Unit.this.name(), 172.0F, 2.0F, 1);

                            int maxHp = Unit.this.ability(ABT_MAX_HP);
                            if (maxHp != 0) {
                                graphics.drawImage(GameData.sharedData.images[9], 126.0F, 28.0F, 4);
                                graphics.setColor(Color.ub(51, 255, 210, 255));
                                // Bar length scales to 82 px. For example, 50 hp of 200 gives 20.5
                                // px.
                                graphics.drawImage(GameData.sharedData.images[10], 131.0F, 25.0F, 82.0F * _hp / maxHp, 6.0F);
                                graphics.setColor(Color.White);
                                graphics.drawString(String.format("%d/%d", _hp, maxHp), 172.0F, 28.0F, 5);
                            }

                            int initial = ((Resource) current.obj)._initial;
                            int amount = ((Resource) current.obj)._amount;

                            graphics.drawImage(GameData.sharedData.images[9], 126.0F, 45.0F, 4);
                            // The bar is skipped when initial is 0 to avoid dividing by zero, but
                            // the amount text is still drawn.
                            if (initial != 0) {
                                graphics.setColor(Color.ub(255, 255, 0, 255));
                                graphics.drawImage(GameData.sharedData.images[10], 131.0F, 42.0F, 82.0F * amount / initial, 6.0F);
                                graphics.setColor(Color.White);
                            }
                            graphics.drawString(String.format("%d/%d", amount, initial), 172.0F, 45.0F, 5);
                            return;
                        }
                    }
                }
            }

            graphics.drawString(Unit.this.name(), 172.0F, 2.0F, 1);

            int maxHp = Unit.this.ability(ABT_MAX_HP);
            int maxMp = Unit.this.ability(ABT_MAX_MP);

            // A zero maximum hides the bar and avoids dividing by zero.
            if (maxHp != 0) {
                graphics.drawImage(GameData.sharedData.images[9], 126.0F, 28.0F, 4);
                graphics.setColor(Color.ub(51, 255, 210, 255));
                graphics.drawImage(GameData.sharedData.images[10], 131.0F, 25.0F, 82.0F * _hp / maxHp, 6.0F);
                graphics.setColor(Color.White);
                graphics.drawString(String.format("%d/%d", _hp, maxHp), 172.0F, 28.0F, 5);
            }
            if (maxMp != 0) {
                graphics.drawImage(GameData.sharedData.images[9], 126.0F, 45.0F, 4);
                graphics.setColor(Color.ub(216, 105, 91, 255));
                graphics.drawImage(GameData.sharedData.images[10], 131.0F, 42.0F, 82.0F * _mp / maxMp, 6.0F);
                graphics.setColor(Color.White);
                graphics.drawString(String.format("%d/%d", _mp, maxMp), 172.0F, 45.0F, 5);
            }
        }
    };

    // param is { source unit, target condition }; moves matching units next to the source
    private Map.AreaHandler warpHandler = new Map.AreaHandler() {
        @Override
        public void handle(Terrain terrain, GameObject obj, Object param) {
            // param must be an Object[] of { source Unit, byte[] condition }.
            Unit src = (Unit) ((Object[]) param)[0];
            byte[] condition = (byte[]) ((Object[]) param)[1];

            if (obj.compare(Unit.MASK_UNIT) && src.isTarget((Unit) obj, condition)) {
                MapPoint point = new MapPoint();
                // This centers obj on the source's footprint using integer division. For example,
                // a source of width 4 at ix 10 with an obj of width 2 gives ix 9.
                point.ix = src._ix - (src._width - obj._width) / 2;
                point.iy = src._iy - (src._height - obj._height) / 2;

                // The unit is moved only when the map accepts the position. It then restarts its
                // action chain. Otherwise it stays where it is.
                if (Map._sharedMap.locatablePosition(null, obj.type(), point, obj._width, obj._height, -1)) {
                    obj.locate(point.ix, point.iy);
                    ((Unit) obj).nextAction(false);
                }
            }
        }
    };

    public Unit(int idx, Player player, Player commander, int ix, int iy, Squad squad, int init) {
        _player = player;
        _commander = commander;
        _index = idx;
        _squad = squad;
        _key = Map._sharedMap.nextKey();

        // Both motion slots start with idx -1.
        _motions = new Motion[2];
        _motions[0] = new Motion();
        _motions[0].idx = -1;
        _motions[1] = new Motion();
        _motions[1].idx = -1;

        GameData.UnitData data = GameData.sharedData.units[idx];
        _type = data.type;
        _width = data.width;
        _height = data.height;

        _rangeDisplay = -1;

        switch (init) {
            // An unfinished building starts at 1 hp and keeps its full initial hp in _hpprogress.
            // It adds population but no supply until later.
            case INIT_PROGRESS:
                // Units without a player skip all population and supply bookkeeping.
                if (_player != null) _player.revisePopulation(data.population);

                _hp = 1;
                _hpprogress = ability(ABT_INITIAL_HP);
                _building = BUILDING_PROGRESS;
                _status = ST_PROGRESS;
                break;
            case INIT_COMPLETE:
                if (_player != null) _player.revisePopulation(data.population);
            // INIT_COMPLETE falls through to here after adding population. INIT_PRODUCE enters
            // directly and does not revise population. Both paths add supply.
            case INIT_PRODUCE:
                _hp = ability(ABT_INITIAL_HP);
                _building = BUILDING_COMPLETE;
                _status = ST_JOIN;
                if (player != null) {
                    _player.reviseSupply(data.supply);

                    // The alliance-colored event is created only for the focused player's units.
                    if (player == Map._sharedMap._control.focusPlayer())
                        Map._sharedMap.createEvent(GameData.sharedData.allienceColor, ix, iy);
                }
                break;
        }

        _mp = ability(ABT_INITIAL_MP);
        _sight = ability(ABT_SIGHT);
        // Any nonzero detecting ability makes the unit a detector.
        _detecting = (ability(ABT_DETECTING) == 0) ? false : true;

        Map._sharedMap.joinUnit(this);
        locate(ix, iy);

        // The initial trigger is chosen by _status, so this call must come after the switch sets
        // it.
        addAction(data.statusTriggers[_status], null, false, false, false);
    }

    public void setCurrentTab(int tab) {
        _currentTab = tab;
    }


    // action
    /////////////////////////////////////////////////////////////////////
    private void addAction(byte[][] trigger, GameObject target, boolean command, boolean hostile, boolean link) {
        Action prev = null;

        if (link) {
            Action next = _action;
            while (next != null) {
                if (next.command == false) next.interrupt = true;
                prev = next;
                next = next.next;
            }
        } else {
            if (_action != null) {
                Action next = _action.next;
                while (next != null) {
                    if (next.target != null)
                        next.target.releaseTarget();
                    next = next.next;
                }

                prev = _action;

                _action.interrupt = true;
            }
        }

        Action action = new Action();

        action.trigger = trigger;

        // Each retain here must be matched by exactly one releaseTarget. popAction, clearAction
        // and the non-link branch above provide those releases.
        if (target != null) {
            action.target = target;
            target.retainTarget();
        }

        action.command = command;
        action.hostile = hostile;

        if (prev != null) prev.next = action;
        else {
            _action = action;
        }
    }

    private void popAction() {
        releaseActionTarget();

        // Precondition: _action is non-null. The head's target is released before the head is
        // unlinked.
        _action = _action.next;
    }

    private void clearAction() {
        // Releases each action's target while walking the chain, leaving _action null.
        while (_action != null) {
            releaseActionTarget();

            _action = _action.next;
        }
    }

    /**
     * The target field is cleared after release, so the same action can never release it twice.
     */
    private void releaseActionTarget() {
        if (_action.target != null) {
            _action.target.releaseTarget();
            _action.target = null;
        }
    }


    // destroy////////////////////////////////////////////////////////////////////////////////////
    private void destroyPlayerDegree() {
        // Nothing is given back once _building is BUILDING_DESTROY. Population is always returned.
        // Supply is returned only from BUILDING_TRANSFORM (2) upward, which matches the
        // constructor: only completed or produced units add supply.
        if (_building != BUILDING_DESTROY && _player != null) {
            GameData.UnitData data = GameData.sharedData.units[_index];

            _player.revisePopulation(-data.population);

            if (_building >= BUILDING_TRANSFORM) _player.reviseSupply(-data.supply);
        }
    }

    private void destroyMoveAttribute() {
        _moveAttr = null;
    }

    private void destroyTransportAttribute() {
        if (_transportAttr != null) {
            // Crews are destroyed along with their transport. Nothing is unloaded.
            for (Unit unit : _transportAttr.crews) unit.destroy();

            _transportAttr = null;
        }
    }

    private void destroyGatherAttribute() {
        if (_gatherAttr != null) {
            // A resource occupied for gathering is freed before the attribute is dropped.
            if (_gatherAttr.gathering) _gatherAttr.resource.occupy(false);
            _gatherAttr = null;
        }
    }
}
