/*
 * Models one map object that carries hit points, mana, ownership and behaviour, all driven by
 * byte-coded trigger programs read from GameData. Each tick, execute() advances animation layers,
 * buffs, vision, the per-type frame trigger, production, upgrades, construction, boarded crews and
 * forced display. It then interprets the head Action's trigger from _ip until an opcode yields.
 * Player commands run through executeCommand, a second interpreter that either only checks (null
 * execution) or applies its effects and queues an Action. Actions form a linked list headed by
 * _action: addAction, popAction, clearAction and nextAction maintain it and release retained
 * targets. The draw and layer methods render markers, gauges, icons and the selection panel from
 * the same state.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.CommandReturn;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.MapPoint;
import com.zalrivio.android.client.Game.Map.Squad;
import com.zalrivio.android.client.Game.Map.TargetPoints;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.client.Interface.Game.GameLayer;
import com.zalrivio.android.client.Network.Network;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Unit extends Substance {
    /**
     * INIT_* values pick the constructor's start path. INIT_PROGRESS starts construction at 1 hp
     * and reserves population. INIT_COMPLETE reserves population and then shares INIT_PRODUCE's
     * path. INIT_PRODUCE skips the population reservation, because the producer already reserved
     * it.
     */
    public static final int INIT_PROGRESS = 0;

    public static final int INIT_COMPLETE = 1;

    public static final int INIT_PRODUCE = 2;

    private static final byte ABT_ADD_VALUE = 1;

    private static final byte ABT_ADD_UPGRADE = 8;

    /**
     * CMD_* values equal the opcodes dispatched by executeCommand's switch. For example,
     * CMD_RETURN (35) ends a command program and CMD_COMMAND (30) chains into another command's
     * program.
     */
    private static final byte CMD_COMPARE_DEGREE = 0;

    private static final byte CMD_HAS_UNIT = 7;

    private static final byte CMD_STOP = 34;

    /**
     * ACT_* values equal the opcodes dispatched by execute()'s action loop. For example, ACT_STOP
     * (69) reaches actStop and ACT_WAIT (63) reaches actWait.
     */
    private static final byte ACT_STOP = 69;

    /**
     * ST_* values equal the _status codes used here. 0 makes execute() tear the unit down at the
     * end of its program, 1 is set while building or transforming, and 2 is set on completion.
     */
    private static final int ST_DESTROY = 0;

    private static final int ST_PROGRESS = 1;

    private static final int ST_JOIN = 2;

    private static final byte ACT_ESCAPE_READY = 29;

    /**
     * FRM_* values equal the opcodes dispatched by executeFrame's switch. For example, FRM_JUMP
     * (15) is an unconditional jump.
     */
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

    /**
     * The public ABT_* ints are ids for ability(key), which index the unit type's abilityTriggers.
     * For example, ability(ABT_MAX_HP) is the value the code compares _hp against as its maximum.
     */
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

    /**
     * BUILDING_* values are the _building states seen in this class. -2 is set by readyToDestroy,
     * -1 by a stopped build, 0 while being built, 1 while a structure's construction is paused, 2
     * while transforming, 3 when complete, and 4 on a builder that is working on _target.
     */
    private static final int BUILDING_TARGET = 4;

    private static final byte ABT_IS_STATUS = 3;

    private static final byte ACT_STOP_BUILD = 46;

    private static final byte FRM_IS_STATUS = 5;

    public static final int ABT_ATTACK_DAMAGE = 7;

    private static final byte CMD_IS_TRANSPORTING = 15;

    private static final byte CMD_RALLY_POINT = 20;

    private static final byte CMD_IS_UPGRADED = 14;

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
     * Number of queue slots drawn in the selection panel and overlaid with cancel layers.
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

  /**
   * Caps the production queue in cmdProduce. It is also the base of cmdCancelProduce's retry
   * threshold.
   */
  private static final int MAX_PRODUCE = 5;
  /**
   * Caps the upgrade queue in cmdUpgrade.
   */
  private static final int MAX_UPGRADE = 5;

    /**
     * Countdown that forceDisplay sets to 60 when this unit hits a unit of the focused alliance.
     * While it is nonzero, display() treats the unit as visible and the minimap keeps showing it.
     * executeDisplay counts it down.
     */
    public int _forceDisplay;

    /**
     * Owner used for population, supply, vision and alliance tests. Null means the unit belongs to
     * no player, and many branches then skip their player-side effects.
     */
    public Player _player;

    /**
     * Player billed for costs and credited with score. command() and screenCommand() overwrite it
     * with the issuing player before running a program.
     */
    public Player _commander;

    /**
     * Index into GameData.sharedData.units. It is replaced by actStartTransform, actStopTransform
     * and actCopy, which changes every ability, animation and trigger lookup.
     */
    public int _index;

    /**
     * When non-null, supplies the display name, nonzero ability overrides and kill counts.
     */
    public Squad _squad;

    /**
     * Map-unique key from Map.nextKey. The touch listeners write it into command records to
     * identify this unit.
     */
    public int _key;

    /**
     * Two animation layers, keys 0 and 1, each with its own animation, direction, frame and delay.
     * An idx of -1 means the layer draws nothing.
     */
    public Motion[] _motions;

    /**
     * Map placement type passed to locatablePosition and isLocatable. actChangeType changes it
     * without changing _index.
     */
    public int _type;

    /**
     * The amount the last revise or attack actually applied. Act revise opcodes whose value
     * operand is 0 reuse it.
     */
    public int _degree;

    /**
     * Ability id whose value drawBottom outlines as a range ellipse. -1 disables the outline.
     */
    public int _rangeDisplay;

    public int _mp;

    /**
     * Sight radius currently registered with the map's vision. executeSight compares it with
     * ability(5) so the old vision can be removed before the new value is stored.
     */
    public int _sight;

    /**
     * Detection flag registered alongside _sight. It must match the value used when vision was
     * added, so that the removal cancels it out.
     */
    public boolean _detecting;

    /**
     * Pass counter for actLoop. nextAction resets it to 0.
     */
    public int _loop;

    /**
     * When set, units of other alliances see this one only on detected tiles (isSubstance), and
     * drawBody draws it at half alpha.
     */
    public boolean _cloaking;

    /**
     * Current hit points. Zero with a nonzero ability(2) turns _status to 0 and leads to teardown.
     */
    public int _hp;

    /**
     * Total hit points that executeBuild adds across the construction or transform progress.
     */
    public int _hpprogress;

    public int _building;

    /**
     * Index into the unit type's statusTriggers. nextAction uses it to choose the default action
     * when the queue runs empty.
     */
    public int _status;

    /**
     * Number of upcoming ticks in which execute() skips the action interpreter. It is set by
     * motions, effects and actWait.
     */
    public int _waiting;

    /**
     * Ticks left before actWatch or actFindTarget may search again. It is decremented every tick
     * in execute().
     */
    public int _cooltime;

    /**
     * Index of the next entry in _action.trigger. Act opcodes advance it or jump it.
     */
    public int _ip;

    /**
     * Tick counter incremented by execute(). frmSequence uses it for periodic frame-trigger
     * branches.
     */
    public int _seq;

    /**
     * Construction or transform progress counted by executeBuild against the unit data's progress.
     */
    public int _progress;

    /**
     * Singly linked buff list. New buffs are pushed at the head; executeBuffs advances and unlinks
     * them.
     */
    public Buff _buffs;

    public FogUnit _fogs;

    /**
     * Head of the queued action list. The head is the running program; entries behind it wait, and
     * an interrupted flag asks the head to yield.
     */
    public Action _action;

    /**
     * Last enemy that damaged this unit. actWatch prefers it for retaliation, and actEscape flees
     * from it.
     */
    public Unit _assailant;

    public MoveAttribute _moveAttr;

    public TransportAttribute _transportAttr;

    public GatherAttribute _gatherAttr;

    public ProduceAttribute _produceAttr;

    public UpgradeAttribute _upgradeAttr;

    /**
     * Set whenever queue, cargo or type changes. It makes makeSelectionLayer rebuild the touch
     * overlays.
     */
    public boolean _changed;

    public int _currentTab;

    /**
     * Tab that actTab sets together with _currentTab. actStartTransform, actStopTransform and
     * actCopy reset both to 0.
     */
    public int _initialTab;

    /**
     * Object the running action works on. Opcodes may change it, while _action.target keeps the
     * target originally given with the command.
     */
    public GameObject _target;

    // draws the selection panel: portrait, then queue / cargo / resource / hp-mp info
    private Layer.OnDrawListener onDrawSelection = new Layer.OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics graphics) {
            // A negative portrait index means the type has no portrait, so none is drawn.
            int portrait = GameData.sharedData.units[_index].portrait;
            if (portrait >= 0) {
                Image img = GameData.sharedData.portrait(portrait);
                graphics.drawImage(img, 0.0F, layer.height(), 8);
            }

            // Queue, cargo and resource details appear only for units the control may inquire.
            // Each branch returns after drawing, so at most one detail panel replaces the default
            // name plus hp/mp bars below.
            if (Map._sharedMap._control.isInquirable(Unit.this)) {
                // production queue
                if (_produceAttr != null && _produceAttr.count != 0) {
                    graphics.drawString(Unit.this.name(), 172.0F, 2.0F, 1);

                    // Five empty slot frames are drawn at x = 93, 125, 157, 189 and 221. The icons
                    // go 2 px to the right of each frame.
                    int x = 93;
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

                    // The bar shows the unfinished share of the head entry. For example, with
                    // progress 100 and 40 done, width = 155*60/100 = 93, so black covers x 157 to
                    // 250 over the track image.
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
                        // The icon comes from the upgrade's data at the owner's current level of
                        // that upgrade, so the icon matches the level being researched.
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

                    // Free slots are crew count plus capacity minus the crews' summed population.
                    // For example, capacity 8 with crews of population 2 and 1 gives 2 + 8 - 3 =
                    // 7, and only 5 frames are drawn.
                    int capacity = _transportAttr.crews.size() + Unit.this.ability(ABT_CAPACITY);
                    for (Unit unit : _transportAttr.crews) capacity -= GameData.sharedData.units[unit._index].population;

                    int x = 93;
                    int count = Math.min(5, capacity);
                    for (int i = 0; i < count; i++) {
                        graphics.drawImage(GameData.sharedData.images[5], x, 24.0F, 31.0F, 29.0F);
                        x += 32;
                    }

                    x = 95;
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
                    // Walks the object list of the tile under this unit's anchor, looking for a
                    // resource object.
                    for (Terrain.ObjectEntry current = Map._sharedMap.terrain(_ix, _iy)._objects; current != null; current = current.next) {
                        if (current.obj.compare(Unit.MASK_RESOURCE)) {
                            graphics.drawString(Unit.this.name(), 172.0F, 2.0F, 1);

                            int maxHp = Unit.this.ability(ABT_MAX_HP);
                            if (maxHp != 0) {
                                graphics.drawImage(GameData.sharedData.images[9], 126.0F, 28.0F, 4);
                                graphics.setColor(Color.ub(51, 255, 210, 255));
                                graphics.drawImage(GameData.sharedData.images[10], 131.0F, 25.0F, 82.0F * _hp / maxHp, 6.0F);
                                graphics.setColor(Color.White);
                                graphics.drawString(String.format("%d/%d", _hp, maxHp), 172.0F, 28.0F, 5);
                            }

                            // The entry matched MASK_RESOURCE, so it is read as a Resource to show
                            // the amount left against the initial amount.
                            int initial = ((Resource) current.obj)._initial;
                            int amount = ((Resource) current.obj)._amount;

                            graphics.drawImage(GameData.sharedData.images[9], 126.0F, 45.0F, 4);
                            // With a zero initial amount the fill bar is skipped, which avoids
                            // dividing by zero. The text is still drawn.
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

            // Default panel: the name, plus hp and mp bars for each maximum that is nonzero.
            graphics.drawString(Unit.this.name(), 172.0F, 2.0F, 1);

            int maxHp = Unit.this.ability(ABT_MAX_HP);
            int maxMp = Unit.this.ability(ABT_MAX_MP);

            // Bar width is 82 * _hp / maxHp. For example, 30 of 120 hp fills 20.5 px.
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
            // The param array carries the warping unit and a target-condition record in
            // targetCondition's layout.
            Unit src = (Unit) ((Object[]) param)[0];
            byte[] condition = (byte[]) ((Object[]) param)[1];

            if (obj.compare(Unit.MASK_UNIT) && src.isTarget((Unit) obj, condition)) {
                MapPoint point = new MapPoint();
                // Centres obj's footprint on the source's footprint. For example, a source at ix
                // 20 with width 4 and an obj of width 2 gives ix 20 - 1 = 19.
                point.ix = src._ix - (src._width - obj._width) / 2;
                point.iy = src._iy - (src._height - obj._height) / 2;

                // locatablePosition may shift the point to a free spot. Only on success is obj
                // moved, and its actions are reset through nextAction(false).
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
        // The key must be taken before joinUnit and locate, because the map and network commands
        // identify units by it.
        _key = Map._sharedMap.nextKey();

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

        // Start state by init mode. INIT_PROGRESS begins at 1 hp with _hpprogress equal to the
        // initial hp, so executeBuild grows it. INIT_COMPLETE reserves population and then runs
        // INIT_PRODUCE's code, which gives full initial hp, state 3 and status 2.
        switch (init) {
            case INIT_PROGRESS:
                if (_player != null) _player.revisePopulation(data.population);

                _hp = 1;
                _hpprogress = ability(ABT_INITIAL_HP);
                _building = BUILDING_PROGRESS;
                _status = ST_PROGRESS;
                break;
            case INIT_COMPLETE:
                if (_player != null) _player.revisePopulation(data.population);
            case INIT_PRODUCE:
                _hp = ability(ABT_INITIAL_HP);
                _building = BUILDING_COMPLETE;
                _status = ST_JOIN;
                if (player != null) {
                    // Only finished units add supply. Units under construction add it later in
                    // executeBuild when they finish.
                    _player.reviseSupply(data.supply);

                    if (player == Map._sharedMap._control.focusPlayer())
                        Map._sharedMap.createEvent(GameData.sharedData.allienceColor, ix, iy);
                }
                break;
        }

        // Sight and detection are read before locate, because locate registers vision with these
        // values.
        _mp = ability(ABT_INITIAL_MP);
        _sight = ability(ABT_SIGHT);
        _detecting = (ability(ABT_DETECTING) == 0) ? false : true;

        // The unit joins the map's list before locate places it and adds its vision.
        Map._sharedMap.joinUnit(this);
        locate(ix, iy);

        // The first action is the default program for the starting status.
        addAction(data.statusTriggers[_status], null, false, false, false);
    }

    public void setCurrentTab(int tab) {
        _currentTab = tab;
    }


    // action
    /////////////////////////////////////////////////////////////////////
    private void addAction(byte[][] trigger, GameObject target, boolean command, boolean hostile, boolean link) {
        // Two queueing modes. With link set, the new action is appended at the tail, and every
        // non-command action ahead is marked interrupted so it yields. Otherwise the head is kept
        // but flagged interrupted, every later action is dropped after its target is released, and
        // the new action becomes the head's successor.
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

        // The target is retained for as long as the action holds it. releaseActionTarget or the
        // drop loop above releases it again.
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

    /**
     * Discards the head action after releasing its target. The successor, possibly null, becomes
     * the head.
     */
    private void popAction() {
        releaseActionTarget();

        _action = _action.next;
    }

    /**
     * Releases and discards every queued action, one head at a time.
     */
    private void clearAction() {
        while (_action != null) {
            releaseActionTarget();

            _action = _action.next;
        }
    }

    /**
     * Nulling the target after the release prevents a second release when the same action is later
     * popped or cleared.
     */
    private void releaseActionTarget() {
        if (_action.target != null) {
            _action.target.releaseTarget();
            _action.target = null;
        }
    }


    // destroy////////////////////////////////////////////////////////////////////////////////////
    private void destroyPlayerDegree() {
        // Returns this unit's population to the owner, and its supply when _building is 2 or more.
        // Because readyToDestroy sets _building to -2 afterwards, running the teardown a second
        // time refunds nothing.
        if (_building != BUILDING_DESTROY && _player != null) {
            GameData.UnitData data = GameData.sharedData.units[_index];

            _player.revisePopulation(-data.population);

            if (_building >= BUILDING_TRANSFORM) _player.reviseSupply(-data.supply);
        }
    }

    private void destroyMoveAttribute() {
        _moveAttr = null;
    }

    /**
     * Crews are destroyed together with the carrier rather than unloaded.
     */
    private void destroyTransportAttribute() {
        if (_transportAttr != null) {
            for (Unit unit : _transportAttr.crews) unit.destroy();

            _transportAttr = null;
        }
    }

    private void destroyGatherAttribute() {
        if (_gatherAttr != null) {
            // Frees the resource for other gatherers only while this unit holds it (gathering set
            // by actOccupyResource).
            if (_gatherAttr.gathering) _gatherAttr.resource.occupy(false);
            _gatherAttr = null;
        }
    }

	/**
	 * Only the head entry has population reserved (cmdProduce and executeProduce reserve one at a
	 * time), so only that entry's population is returned.
	 */
	private void destroyProduceAttribute() {
		if (_produceAttr != null) {
			if (_produceAttr.count != 0) {
				GameData.UnitData unit = GameData.sharedData.units[_produceAttr.indices[0]];
				_player.revisePopulation(-unit.population);
			}
			_produceAttr = null;
		}
	}

	/**
	 * Each queued upgrade is reported stopped to the owner before the attribute is dropped.
	 */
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
	
	/**
	 * A unit still carrying cargo keeps its attribute, so the cargo can be delivered later. Only
	 * its resource and base links are cut.
	 */
	private void stopGathering() {
		if (_gatherAttr != null) {
			if (_gatherAttr.cargo != 0) {
				if (_gatherAttr.gathering)
					_gatherAttr.resource.occupy(false);
				_gatherAttr.resource = null;
				_gatherAttr.base = null;
			} else
				destroyGatherAttribute();
		}
	}
	
	/**
	 * A loaded carrier keeps its crews and only forgets pending followers. An empty one drops the
	 * whole attribute.
	 */
	private void stopFollowing() {
		if (_transportAttr != null) {
			if (_transportAttr.crews.size() != 0)
				_transportAttr.follows.clear();
			else
				destroyTransportAttribute();
		}
	}
	
	/**
	 * A builder in state 4 stops building. Its structure goes back to state 1 (paused), where
	 * actResumeBuilding can pick it up, and the builder returns to complete (3).
	 */
	private void stopBuilding() {
		if (_building == 4) {
			((Unit)_target)._building = 1;
			_building = 3;
		}
	}
	
	/**
	 * Teardown order matters. Vision is removed while the sight values are unchanged, actions
	 * release their targets, a paused build is handed back, and resources are returned. _building
	 * becomes -2 last so that destroyPlayerDegree still sees the original state.
	 */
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
		_building = -2;
		_assailant = null;
		_target = null;
	}
	
	public int type() {
		return _type;
	}

	/**
	 * Pixel lag of a step in progress. It is the remaining share (maxSeq - seq)/maxSeq of a 32 px
	 * tile along the step direction. For example, maxSeq 8, seq 2 and dirIsoX 1 give 6*32/8 = 24
	 * px.
	 */
	private int mx() {
		return _moveAttr != null && _moveAttr.seq != 0 && Map.dirIsoX[_moveAttr.dir] != 0 ? (_moveAttr.maxSeq - _moveAttr.seq) * Map.dirIsoX[_moveAttr.dir] * 32 / _moveAttr.maxSeq : 0;
	}

	private int my() {
		return _moveAttr != null && _moveAttr.seq != 0 && Map.dirIsoY[_moveAttr.dir] != 0 ? (_moveAttr.maxSeq - _moveAttr.seq) * Map.dirIsoY[_moveAttr.dir] * 32 / _moveAttr.maxSeq : 0;
	}

	/**
	 * locate has already moved the anchor to the next tile, so subtracting the lag makes the
	 * sprite slide there over the step's ticks.
	 */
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
	
	/**
	 * True in states 3 and 4, meaning finished or finished and building something else.
	 */
	public boolean isComplete() {
		return _building >= 3;
	}

	/**
	 * Transforming units (state 2) count as enabled, unlike units under construction.
	 */
	public boolean isEnabled() {
		return _located && _building >= 2;
	}

	/**
	 * Air units see from altitude 8. Other units use the altitude of the tile under their anchor.
	 */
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
	
	/**
	 * Sort key with the type's order in the high bits and the type index in the low 8 bits, so
	 * units group by order first and then by type.
	 */
	public int order() {
		return (GameData.sharedData.units[_index].order << 8) | _index;
	}
	
	/**
	 * With a focused player, the unit is coloured by alliance relative to that player. Without
	 * one, the owner's colour is used. Units with no owner use the type's colour.
	 */
	public Color color() {
		return _player != null ? (Map._sharedMap._control.focusPlayer() != null ? (_player._allience == Map._sharedMap._control.focusPlayer()._allience ? GameData.sharedData.allienceColor : GameData.sharedData.enemyColor) : _player._color) : GameData.sharedData.units[_index].color;
	}

	/**
	 * Treats another object as the same kind only when it is a unit with the same owner and the
	 * same type index.
	 */
	public boolean compare(GameObject object) {
		return object.compare(MASK_UNIT) && ((Unit)object)._player == _player && ((Unit)object)._index == _index; 
	}
	
	/**
	 * After placement, vision is added for the owner's alliance with detection, and for every
	 * player whose focus squad is this unit's squad, without detection.
	 */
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
	
	/**
	 * Mirrors locate with the same parameters, so vision added on placement is removed exactly.
	 * Callers that change sight, detection or ownership unlocate first and locate afterwards.
	 */
	public void unlocate() {
		if (_located) {
			super.unlocate();
			if (_player != null) {
				int altitude;
				if (compare(MASK_AIR))
					altitude = 8;
				else
					altitude = Map._sharedMap.terrain(_ix, _iy)._altitude;
				Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, _player._allience, altitude, _detecting, false);
				if (_squad != null)
					for (Player allience: Map._sharedMap._players)
						if (allience != null && allience._focusSquad == _squad)
							Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, allience._allience, altitude, false, false);
			}
		}
	}
	
	/**
	 * A cloaked unit of another alliance counts as present only if some tile of its footprint is
	 * detected by that alliance. The footprint spans _ix-_width to _ix and _iy-_height to _iy, so
	 * width 1 and height 1 check 4 tiles.
	 */
	private boolean isSubstance(int allience) {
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

	/**
	 * Returns 3 when seen, 4 when visible but cloaked and undetected for the focused player, and 0
	 * when hidden. A nonzero _forceDisplay counts as visible.
	 */
	public int display(boolean visible) {
		Player player = Map._sharedMap._control.focusPlayer();
		return (visible || _forceDisplay != 0) ? (player == null || isSubstance(player._allience) ? 3 : 4) : 0;
	}
	
	private boolean isVisibleOnVisibleTerrain(int allience) {
		return _hp != 0 && isSubstance(allience);
	}
	
	/**
	 * The first visible footprint tile decides the result through isSubstance. If no tile is
	 * visible, the unit is not visible.
	 */
	public boolean isVisible(int allience) {
		if (!_located || _hp == 0) return false;
		for (int iy = _iy - _height; iy <= _iy; iy++)
			for (int ix = _ix - _width; ix <= _ix; ix++)
				if (Map._sharedMap.terrain(ix, iy).isVisible(allience))
					return isSubstance(allience);
		return false;
	}
	
	/**
	 * Returns 0 for dead units and for units filtered out by direction. A dirmask other than 255
	 * keeps only units whose current step direction bit is in the mask. Otherwise it returns 4 for
	 * controllable weapons, 3 for other controllable units, and 2 for units the focused player can
	 * see.
	 */
	public int selectionOrder(int dirmask) {
		if (_hp == 0 || (dirmask != 255 && (_moveAttr == null || ((1 << _moveAttr.dir) & dirmask) == 0)))
			return 0;
		if (Map._sharedMap._control.isControllable(this))
			return compare(MASK_WEAPON) ? 4 : 3;
		Player focusPlayer = Map._sharedMap._control.focusPlayer();
		if (focusPlayer != null && !isSubstance(focusPlayer._allience)) return 0;
		return 2;
	}
	
	/**
	 * Chooses one of eight sectors, using the slopes 0.414 and 2.414 (tan 22.5° and tan 67.5°) of
	 * dx. For example, dx 0 with positive dy returns 0, which is down on screen, and dx 10 with dy
	 * 0 returns 6.
	 */
	public int targetDirection(int ix, int iy) {
		int dx = ix - x();
		int dy = iy - y();
		float i45 = dx * 0.414213f;
		float o45 = dx * 2.414213f;
		
		return dy >= i45 && dy <= o45 ? 7 : dy >= o45 && dy <= i45 ? 3 : dy >= -i45 && dy <= -o45 ? 1 : dy >= -o45 && dy <= -i45 ? 5 : dy > -o45 && dy > o45 ? 0 : dy < -o45 && dy < o45 ? 4 : dy < i45 && dy > -i45 ? 6 : 2; 
	}
	
	public int targetDirection(GameObject target) {
		return targetDirection(target.x(), target.y());
	}
	
	/**
	 * Measures a target-condition record at the buffer's position without consuming it. The record
	 * holds a 4-byte mask, a count byte plus 2 bytes per unit, a count byte plus 3 bytes per
	 * degree, 2 bytes for alliance and building mask, and a count byte plus 3 bytes per buff. It
	 * then copies the record out. For example, counts 1, 0 and 0 give 11 bytes.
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
	 * Every filter below must pass. The pooled buffer is released on each return path, so any
	 * early return added later must release it too.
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
			// Unit indices are read at absolute offsets without advancing the buffer. skip() below
			// then moves past the whole list.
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
		
		// Alliance codes: 0 enemy; 1 ally; 2 ally but not self; 3 controllable; 4 controllable but
		// not self; 5 same owner; 6 same owner but not self; 7 another unit with an owner; 8
		// another unit without an owner; 10 any unit but self. Any other value applies no filter.
		int allience = unitTrigger.readByte();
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
		
		// Each bit of the mask accepts one _building state. For example, a mask of 8 accepts only
		// complete units (state 3).
		int buildingMask = unitTrigger.readByte();
		if (buildingMask != 0 && (buildingMask & (1 << target._building)) == 0) {
			unitTrigger.release();
			return false;
		}
		
		// Flagged buffs form an any-of requirement, and unflagged buffs must be absent. With {A
		// flagged, B unflagged}, a target with A and without B passes, while a target with
		// neither, or with B, fails.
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

	/**
	 * The first call takes the unit out of the fog-ghost list and refreshes its minimap dot. Every
	 * call restarts the 60-tick countdown.
	 */
	private void forceDisplay() {
		if (_forceDisplay == 0) {
			Map._sharedMap.updateMinimap(this);
			Map._sharedMap.removeFogUnit(this);
		}
		_forceDisplay = 60;
	}
	
	/**
	 * Operators: 0 is _hp greater than value; 1 is _hp below value, or below max hp when value is
	 * 0; 2 is _mp at least value; 3 is _mp below value, or below max mp when value is 0. Unknown
	 * operators give false.
	 */
	public boolean compareDegree(int type, int value) {
		boolean ret;
		switch (type) {
		case 0:		ret = _hp > value; break;
		case 1:		ret = _hp < (value != 0 ? value : ability(2)); break;
		case 2:		ret = _mp >= value; break;
		case 3:		ret = _mp < (value != 0 ? value : ability(3)); break;
		default:	ret = false;
		}
		return ret;
	}
	
	/**
	 * Applies a change and returns the amount actually applied after clamping. For example,
	 * healing 40 at 30 of 50 hp returns 20, and 25 damage at 10 hp returns 10. Operators are 0
	 * heal, 1 damage, 2 restore mp and 3 drain mp.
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
						// Enemy damage reveals the attacker and raises an event when the victim
						// belongs to the focused alliance. A kill credits the attacker's commander
						// with the victim's cost and counts a kill on the victim's squad for the
						// attacker's player. A non-lethal hit may switch _assailant.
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
								// The new attacker replaces the current assailant when there is
								// none, when the assailant is out of sight, or when the new
								// attacker is nearer.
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
		// Halves the direction until it indexes an existing set, so types with fewer direction
		// sets reuse one. For example, with 2 sets, direction 5 becomes 2 and then 1.
		for (; dir >= animations.length; dir >>= 1);
		return animations[dir];
	}
	
	public byte[][] motionAnimation(int key) {
		// A layer whose idx is negative has no animation, so null is returned.
		return _motions[key].idx >= 0 ? motionAnimation(_motions[key].idx, _motions[key].dir) : null;
	}
	
	public byte[] motionFrame(int key) {
		byte[][] animation = motionAnimation(key);
		return animation != null ? animation[_motions[key].frame] : null;
	}
	
	// Turns one step towards dir; returns true only when the motion already faced dir.
	public boolean turn(int key, int dir) {
		// Turns only one step of 45° per call, so callers repeat it over ticks until it returns
		// true.
		boolean facing = true;
		if (_motions[key].dir != dir) {
			// m1 counts clockwise steps and m2 counterclockwise steps. The shorter side wins, and
			// ties step by 7, which is minus 1. For example, facing 1 toward 6 gives m1 5 and m2
			// 3, so the new direction is 0.
			int m1 = dir - _motions[key].dir;
			if (m1 < 0)
				m1 += 8;
			int m2 = _motions[key].dir - dir;
			if (m2 < 0)
				m2 += 8;
			_motions[key].dir = (_motions[key].dir + (m1 < m2 ? 1 : 7)) & 7;
			// The new direction's animation may be shorter, so an out-of-range frame restarts at
			// 0.
			byte[][] animation = motionAnimation(key);
			if (animation != null && _motions[key].frame >= animation.length)
				_motions[key].frame = 0;
			facing = false;
		}
		return facing;
	}
	
	/**
	 * A buff already present is only extended, never shortened. If it was not in the looping step
	 * 1, it jumps straight to step 1. A new buff is added only for a nonzero duration; it is
	 * pushed at the head and starts in intro step 0.
	 */
	public void buff(int idx, int frame) {
		Buff buff = _buffs;
		while (buff != null) {
			if (buff.idx == idx) {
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
	
	/**
	 * A buff in its closing step (remaining 0) counts as off, although executeBuffs still animates
	 * it.
	 */
	public boolean isBuffed(int idx) {
		boolean buffed = false;
		Buff buff = _buffs;
		while (buff != null) {
			if (buff.idx == idx) {
				buffed = buff.remaining != 0;
				break;
			}
			buff = buff.next;
		}
		return buffed;
	}
	
	// Expands %prefix:args% placeholders (ability, status, buff, upgrade) in a description text.
	private String description(String str) {
		// Text between a pair of '%' is consumed as a key split on ':'. flagIndex holds the key's
		// start and stays 0 outside a key. Conditional parts append the next token, expanded
		// recursively, so that token cannot contain ':' or '%'.
		if (str == null) return null;
		StringBuffer strbuf = new StringBuffer(str.length());

		int flagIndex = 0;
		for (int i=0; i<str.length(); i++){
			char s = str.charAt(i);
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
							// Ability ids 10 and 11 are shown as 20 divided by the value with two
							// decimals. For example, a value of 8 prints "2.50".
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
		// A nonzero squad override wins. Otherwise the program runs: 0 sets, 1 adds, 2–7 continue
		// when their test holds and otherwise jump to an entry index, 8 adds upgrade level ×
		// extra, and 9 jumps. For example, [set 10][if upgrade u ≥ 1 else jump 3][add 5] yields 15
		// with the upgrade and 10 without.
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
					// resID is compared against the mask, so abilities can differ by the other
					// party's type. ability(key) passes -1 for type-independent values.
					case 2: {int mask = trigger.readInt(); int j = trigger.readShort(); if (GameObject.compare(resID, mask)) i++; else i = j;} break;
					case 3: {int status = trigger.readByte(); int j = trigger.readShort(); if (_status == status) i++; else i = j;} break;
					case 4: {int buff = trigger.readShort(); int j = trigger.readShort(); if (isBuffed(buff)) i++; else i = j;} break;
					case 5: if (_cloaking) i++; else i = trigger.readShort(); break;
					case 6: {int building = trigger.readByte(); int j = trigger.readShort(); if (_building == building) i++; else i = j;} break;
					case 7: {int upgradeIndex = trigger.readShort(); int upgradeLevel = trigger.readByte(); int j = trigger.readShort(); if (_player != null && _player.upgradeLevel(upgradeIndex) >= upgradeLevel) i++; else i = j;} break;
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

  /**
   * State of one executeCommand run: the program, the instruction pointer, the current entry's
   * reader, and the result. A null execution means a check-only run. target may be replaced by
   * cmdGatherReady, link decides how an action is queued, and tab selects where cmdCommand looks
   * up programs.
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
   * Settings of an applying run. actionTrigger is queued on success. retry is the threshold
   * compared against queue sizes, and Integer.MAX_VALUE disables those shortcuts. hostile marks
   * the queued action for targeting display.
   */
  public class CommandExecution {
    public byte[][] actionTrigger;
    public int retry;
    public boolean hostile;
  }

  /**
   * Looks up a command slot in a given tab, so a chained command can read a tab other than the
   * current one.
   */
  private GameData.CommandData commandData(int idx, int tab) {
    return GameData.sharedData.units[_index].commandTabs[tab].commands[idx];
  }

  public GameData.CommandData commandData(int idx) {
    return commandData(idx, _currentTab);
  }

  /**
   * Each cmd* handler reads its operands from the current entry and then sets cts.ip, either to
   * the next entry or to a jump target. Handlers change state only when cts.execution is non-null,
   * so commandEnabled can probe a program without side effects.
   */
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
    if (cts.execution != null && cts.target != null && cts.target.compare(MASK_UNIT)) {
      ((Unit) cts.target).reviseDegree(operator, value, this);
    }
    cts.ip++;
  }

  /**
   * TargetPoints resolves the area centre from this unit toward the target, or to this unit itself
   * when there is no target.
   */
  private void cmdReviseAreaDegree(CommandTriggerStatus cts) {
    byte[] condition = targetCondition(cts.trigger);
    int distance = cts.trigger.readByte();
    int operator = cts.trigger.readByte();
    int value = cts.trigger.readShort();
    if (cts.execution != null) {
      TargetPoints tp = new TargetPoints();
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

  /**
   * Checks the owner's count of a unit type. The flag tells Player.unitCount whether units still
   * being made are included.
   */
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

  /**
   * Drops the most recently boarded crew centred on the carrier when a free spot is found. The
   * panel is marked changed even when no spot was free.
   */
  private void cmdUnload(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    if (_transportAttr == null || _transportAttr.crews.size() == 0) {
      cts.ip = target;
      return;
    }
    if (cts.execution != null) {
      Unit crew = _transportAttr.crews.get(_transportAttr.crews.size() - 1);
      MapPoint point = new MapPoint();
      point.ix = _ix - (_width - crew._width) / 2;
      point.iy = _iy - (_height - crew._height) / 2;
      if (Map._sharedMap.locatablePosition(null, crew.type(), point, crew._width, crew._height, -1)) {
        _transportAttr.crews.remove(_transportAttr.crews.size() - 1);
        crew.locate(point.ix, point.iy);
      }
      _changed = true;
    }
    cts.ip++;
  }

  /**
   * Three-way branch. A unit with cargo aimed at its own enabled base continues for cargo kind 0
   * and jumps to depositTarget for other kinds. Otherwise a resource on the target, or on the
   * target's tile, continues for kind 0 and takes depositTarget for other kinds. If none is found,
   * or it is not usable, the run goes to resourceTarget.
   */
  private void cmdGatherReady(CommandTriggerStatus cts) {
    int depositTarget = cts.trigger.readShort();
    int resourceTarget = cts.trigger.readShort();
    if (cts.target == null) {
      cts.ip = resourceTarget;
      return;
    }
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
      // Only an applying run retargets the action to the resource found under the target, so the
      // queued action works on the resource itself.
      if (cts.execution != null) cts.target = resource;
      cts.ip = resource.kind() == 0 ? cts.ip + 1 : depositTarget;
    }
    else cts.ip = resourceTarget;
  }

  private void cmdIsBuilding(CommandTriggerStatus cts) {
    int building = cts.trigger.readByte();
    int target = cts.trigger.readShort();
    cts.ip = ((1 << _building) & building) != 0 ? cts.ip + 1 : target;
  }

  /**
   * Affordability and supply failures set a message and take failTarget. Afterwards, an applying
   * run counts the actions behind the head. For example, a head with 3 queued behind it and a
   * retry of 2 gives 3 > 2, so it jumps to successTarget.
   */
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
      int actions = -1;
      Action a = _action;
      while (a != null) {
        actions++;
        a = a.next;
      }
      if (actions > cts.execution.retry) {
        cts.ip = successTarget;
        return;
      }
    }
    cts.ip++;
  }

  /**
   * A target other than this unit sets the rally point, creating the attribute if needed.
   * Targeting itself or nothing clears the rally point, and drops the attribute when the queue is
   * empty.
   */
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

  /**
   * Resources are charged per entry, but population is reserved only when the queue is empty.
   * Later entries reserve theirs in executeProduce when they reach the head. With retry below a
   * nonzero count, the run takes successTarget without queueing. For example, retry 0 with 1
   * queued jumps.
   */
  private void cmdProduce(CommandTriggerStatus cts) {
    int unit = cts.trigger.readShort();
    int successTarget = cts.trigger.readShort();
    int failTarget = cts.trigger.readShort();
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

  /**
   * Removes the last entry and refunds its cost. The retry shortcut threshold is MAX_PRODUCE -
   * count; for example, 2 queued make any retry below 3 jump to successTarget.
   */
  private void cmdCancelProduce(CommandTriggerStatus cts) {
    int successTarget = cts.trigger.readShort();
    int failTarget = cts.trigger.readShort();
    if (_produceAttr == null || _produceAttr.count == 0) {
      cts.ip = failTarget;
      return;
    }
    if (cts.execution != null) {
      if (cts.execution.retry < Unit.MAX_PRODUCE - _produceAttr.count) {
        cts.ip = successTarget;
        return;
      }
      GameData.UnitData ud = GameData.sharedData.units[_produceAttr.indices[--_produceAttr.count]];
      if (_commander != null) {
        _commander.reviseResource(0, ud.resources[0]);
        _commander.reviseResource(1, ud.resources[1]);
      }
      // When the queue empties: a blocked head never reserved population, so only the flag is
      // cleared; otherwise its population is returned. The attribute survives only while the rally
      // point is still visible.
      if (_produceAttr.count == 0) {
        _produceAttr.progress = 0;
        if (_produceAttr.blocked) _produceAttr.blocked = false;
        else _player.revisePopulation(-ud.population);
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

  /**
   * Fails when the owner is missing or the upgrade is not enabled for them. Failing on cost takes
   * poorTarget instead. Cost data is read at the owner's current level of the upgrade.
   */
  private void cmdUpgrade(CommandTriggerStatus cts) {
    int upgrade = cts.trigger.readShort();
    int poorTarget = cts.trigger.readShort();
    int failTarget = cts.trigger.readShort();
    if (_player == null || !_player.isUpgradeEnabled(upgrade)) {
      cts.ip = failTarget;
      return;
    }
    int count = _upgradeAttr != null ? _upgradeAttr.count : 0;
    if (count >= Unit.MAX_UPGRADE) {
      cts.ip = failTarget;
      return;
    }
    GameData.UpgradeData ud = GameData.sharedData.upgrades[upgrade][_player.upgradeLevel(upgrade)];
    if (_commander != null) {
      if (ud.resources[0] > _commander.resource(0)) {
        cts.rtn.msg = GameData.sharedData.commandMessages[0];
        cts.ip = poorTarget;
        return;
      }
      if (ud.resources[1] > _commander.resource(1)) {
        cts.rtn.msg = GameData.sharedData.commandMessages[1];
        cts.ip = poorTarget;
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

  /**
   * Cancels the most recently queued upgrade, refunding the cost at the current level and
   * reporting the stop to the owner.
   */
  private void cmdCancelUpgrade(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    if (_upgradeAttr == null) {
      cts.ip = target;
      return;
    }
    if (cts.execution != null) {
      int upgrade = _upgradeAttr.indices[--_upgradeAttr.count];
      GameData.UpgradeData ud = GameData.sharedData.upgrades[upgrade][_player.upgradeLevel(upgrade)];
      if (_commander != null) {
        _commander.reviseResource(0, ud.resources[0]);
        _commander.reviseResource(1, ud.resources[1]);
      }
      _player.stopUpgrade(upgrade);
      if (_upgradeAttr.count == 0) destroyUpgradeAttribute();
      _changed = true;
    }
    cts.ip++;
  }

  private void cmdSound(CommandTriggerStatus cts) {
    int sound = cts.trigger.readShort();
    if (cts.execution != null) {
      GameObject pos = cts.target != null ? cts.target : this;
      Map._sharedMap.playSound(sound, pos._ix, pos._iy);
    }
    cts.ip++;
  }

  /**
   * Sets the message even in a check-only run. This is how commandEnabled reports why a command is
   * unavailable.
   */
  private void cmdMessage(CommandTriggerStatus cts) {
    int msg = cts.trigger.readShort();
    cts.rtn.msg = GameData.sharedData.commandMessages[msg];
    cts.ip++;
  }

  /**
   * Switches to another command's program in cts.tab and restarts at entry 0. The link flag is
   * replaced, and an applying run adopts that command's action trigger.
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

  /**
   * The tab chosen here is used by later cmdCommand lookups, and is stored into _currentTab when
   * the command succeeds.
   */
  private void cmdTab(CommandTriggerStatus cts) {
    int tab = cts.trigger.readByte();
    cts.tab = tab;
    cts.ip++;
  }

  /**
   * Counts the actions queued behind the head. The run continues while that count is at most
   * retry, and jumps otherwise. A check-only run always continues.
   */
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

  private void cmdStop(CommandTriggerStatus cts) {
    int target = cts.trigger.readShort();
    cts.ip = target;
  }

  /**
   * Only records the code. executeCommand leaves its loop right after this opcode.
   */
  private void cmdReturn(CommandTriggerStatus cts) {
    int code = cts.trigger.readByte();
    cts.rtn.code = code;
  }

  /**
   * Interprets the program until a return opcode runs or ip passes the last entry. After that, an
   * applying run whose code is 3 or more commits the tab and queues the action trigger with the
   * (possibly replaced) target.
   */
  public CommandReturn executeCommand(byte[][] commandTrigger, CommandExecution execution, GameObject target,
      boolean link) {
    CommandTriggerStatus cts = new CommandTriggerStatus();
    cts.commandTrigger = commandTrigger;
    cts.trigger = Buffer.acquire();
    cts.execution = execution;
    cts.target = target;
    cts.link = link;
    cts.tab = _currentTab;
    cts.rtn = new CommandReturn();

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

    if (cts.execution != null && cts.rtn.code >= 3) {
      _currentTab = cts.tab;
      if (cts.execution.actionTrigger != null) {
        addAction(cts.execution.actionTrigger, cts.target, true, cts.execution.hostile, cts.link);
      }
    }
    return cts.rtn;
  }

  /**
   * Check-only variant. Types 2 and 4 are refused when their value is blocked for the commander.
   * The program then runs with a null execution, so its result and message come back without
   * changing state.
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

	//指令执行
	public CommandReturn command(int command, Player player, GameObject target, int retry, boolean next)
	{
		// Applying variant. The issuing player becomes _commander before the run, so costs and
		// refunds land on them. executeProduce and actCommand pass Integer.MAX_VALUE as retry,
		// which keeps the queue-size shortcuts in cmdProduce and cmdBuildReady from firing.
		if(_located == false)
			return new CommandReturn();
		GameData.CommandData commandData = commandData(command);
		if(commandData == null)
			return new CommandReturn();
		switch(commandData.type){
			case 2:
			case 4:
				if(player != null && player.isBlockedUnit(commandData.value))
					return new CommandReturn();
				break;
		}
		if(commandData.commandTrigger == null)
			return new CommandReturn();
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
		// The boolean selects screenCommandTriggers[1] or [0] of the current tab. The program runs
		// check-only against the given target.
		if(_located == false)
			return new CommandReturn();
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
		// No action trigger is set up front, so an action is queued only when the program adopts
		// one through cmdCommand.
		commandExecution.actionTrigger = null;
		commandExecution.retry = retry;
		commandExecution.hostile = false;
		return executeCommand(commandTrigger, commandExecution, target, next);
	}
	
	//取消生产
	public void commandCancelProduce(int index)
	{
		// Removes the entry at any slot by shifting the tail left. For example, with 4 queued,
		// cancelling slot 1 leaves count 3 and copies slots 2–3 down to 1–2. Progress restarts
		// only when the head is removed.
		if(_produceAttr == null || index >= _produceAttr.count)
			return;
		GameData.UnitData unitData = GameData.sharedData.units[_produceAttr.indices[index]];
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
			if(_produceAttr.blocked){
				_produceAttr.blocked = false;
			}
			else{
				//返回人口
				if(_player != null)
					_player.revisePopulation(-unitData.population);
			}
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
		// Cost data is read before the owner is told to stop, so the refund matches the current
		// level.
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
		// Unloads the crew at the given index, centred on the carrier, when a spot is free.
		if(_transportAttr == null || index >= _transportAttr.crews.size())
			return;
		Unit unit = _transportAttr.crews.get(index);
		//限定位置
		MapPoint pt = new MapPoint();
		pt.ix = _ix - (_width - unit._width) / 2;
		pt.iy = _iy - (_height - unit._height) / 2;
		if(Map._sharedMap.locatablePosition(null, unit.type(), pt, unit._width, unit._height, -1)){
			_transportAttr.crews.remove(index);
			unit.locate(pt.ix, pt.iy);
		}
		_changed = true;
	}
	
	//判断指令项是否执行中
	public boolean commandDoing(int index)
	{
		// Skips interrupted actions. The command counts as running when the first remaining action
		// uses the very same trigger array as the command's action trigger (reference comparison).
		Action action = _action;
		while(action != null && action.interrupt)
			action = action.next;
		if(action == null)
			return false;
		GameData.CommandData commandData = commandData(index);
		if(commandData == null || commandData.actionTrigger != action.trigger)
			return false;
		return true;
	}
	
	//执行消息
	private void executeMessage(int index)
	{
		// Messages appear only when the focused player is this unit's commander.
		if(Map._sharedMap._control.focusPlayer() == _commander)
			Map._sharedMap.pushMessage(GameData.sharedData.commandMessages[index], false);
	}
	
	/**
	 * Reader and instruction pointer for one executeFrame run.
	 */
	private class FrameTriggerStatus{
		private Buffer trigger;
		private int ip;
	}
	
	//帧触发序列
	private void frmSequence(FrameTriggerStatus fs)
	{
		// Continues only on ticks where _seq is a multiple of the operand. For example, 20 passes
		// at _seq 20, 40 and so on, and jumps on every other tick.
		int value = fs.trigger.readByte();
		int target = fs.trigger.readShort();
		fs.ip = (_seq % value == 0) ? (fs.ip + 1) : target;
	}

	//效果区域
	private void frmEffectArea(FrameTriggerStatus fs)
	{
		// Spawns area effects around _target, or around this unit when there is none, using
		// animation set script in the direction of the given motion layer.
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
		// The area centre is this unit's footprint centre: _ix - _width/2, _iy - _height/2.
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
		// Runs the type's frame program from entry 0 on every tick. No frame opcode waits, and the
		// run ends once ip passes the last entry.
		byte[][] frameTrigger = GameData.sharedData.units[_index].frameTrigger;
		if(frameTrigger == null)
			return;
		FrameTriggerStatus fs = new FrameTriggerStatus();
		fs.trigger = Buffer.acquire();
		fs.ip = 0;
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
		// Buffs move through three steps. Step 0 plays the intro once while counting remaining
		// down. Step 1 loops while remaining counts down to 0. Step 2 plays the outro once and
		// then unlinks the buff. Animations[step*2] draw under the unit and animations[step*2+1]
		// over it, and size is the longer of the two.
		Buff buff = _buffs, last = null;
		while(buff != null){
			byte[][] bottomAnimation = GameData.sharedData.buffs[buff.idx].animations[buff.step << 1];
			byte[][] bodyAnimation = GameData.sharedData.buffs[buff.idx].animations[(buff.step << 1) | 1];
			int size = Math.max((bottomAnimation != null) ? bottomAnimation.length : 0, 
					(bodyAnimation != null) ? bodyAnimation.length : 0);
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
				// When a buff is unlinked, last is left unchanged, so the following buff links to
				// the correct predecessor.
				if(++buff.frame >= size){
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
		// Each layer advances one frame every delay ticks. Non-looping animations hold their last
		// frame.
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
		// Sight or detection changed by abilities is re-registered. The old vision is removed with
		// the old values first, because changeVision only cancels calls made with equal
		// parameters.
		if(_player == null)
			return;
		//检查视野是否改变
		int sight = ability(5);
		boolean detecting = ability(6) != 0;
		if(_sight == sight && _detecting == detecting)
			return;
		//改变视野
		int altitude = (compare(MASK_AIR)) ? 8 : Map._sharedMap.terrain(_ix, _iy)._altitude;
		Map._sharedMap.changeVision(_ix, _iy, _width, _height, _sight, _player._allience, altitude, _detecting, false);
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
		// Resets movement, gathering, following and building before the queue changes. popAction
		// moves to the next queued action, while false empties the queue. When nothing remains,
		// the status's default program is queued. Then loop, ip and the assailant reset and
		// _target takes the new head's target.
		stopGathering();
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
		_target = _action.target;
		_assailant = null;
	}
	
	//中断状态
	private void interruptAction()
	{
		// Called from waiting opcodes so that waits can be broken. A unit whose hp reached 0 with
		// a nonzero max hp switches to status 0 and runs its default program. Otherwise an
		// interrupted head gives way to the next action.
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
		// A rally point that is no longer visible is dropped every tick.
		if(_produceAttr == null)
			return;
		if(_player != null && _produceAttr.rally != null && _produceAttr.rally.isVisible(_player._allience) == false)
			_produceAttr.rally = null;
		//是否进入生产队列
		if(_produceAttr.count != 0){
			int index = _produceAttr.indices[0];
			GameData.UnitData unitData = GameData.sharedData.units[index];
			// A blocked head waits until supply allows its population, then reserves it and
			// resumes counting.
			if(_produceAttr.blocked){
				if(_player == null)
					_produceAttr.blocked = false;
				else if(_player._population + unitData.population <= _player.supply()){
					_player.revisePopulation(unitData.population);
					_produceAttr.blocked = false;
				}
			}
			else if(++_produceAttr.progress >= unitData.progress){
				// Progress is reset before the cap and space checks. When spawning fails, the full
				// production time runs again before the next attempt.
				_produceAttr.progress = 0;
				//限制单位数
				if(Map._sharedMap._units.size() < GameData.sharedData.limitUnit){
					MapPoint pt = new MapPoint();
					// The spawn side faces the rally point, or is down (direction 0) without one.
					// For example, direction 0 with producer width 4 and unit width 2 puts ix at
					// _ix - 1 and iy just below the producer.
					int direction = (_produceAttr.rally != null) ? targetDirection(_produceAttr.rally) : 0;
					switch(direction){
					case 0: pt.ix = _ix - (_width - unitData.width) / 2;pt.iy = _iy + unitData.height + 1;break;//0: 下
					case 1:	pt.ix = _ix -_width - unitData.width - 1;	pt.iy = _iy + unitData.height + 1;break;//1: 左下
					case 2: pt.ix = _ix -_width - unitData.width - 1;	pt.iy = _iy - (_height - unitData.height) / 2;break;//2: 左
					case 3: pt.ix = _ix -_width - unitData.width - 1;	pt.iy = _iy - _height - unitData.height - 1;break;//3: 左上
					case 4: pt.ix = _ix - (_width - unitData.width) / 2;pt.iy = _iy - _height - unitData.height - 1;break;//4: 上
					case 5: pt.ix = _ix + unitData.width + 1;			pt.iy = _iy - _height - unitData.height - 1;break;//5: 右上
					case 6: pt.ix = _ix + unitData.width + 1;			pt.iy = _iy - (_height - unitData.height) / 2;break;//6: 右
					case 7: pt.ix = _ix + unitData.width + 1;			pt.iy = _iy + unitData.height + 1;break;//7: 右下
					}
					// Clamps the candidate tile to the map bounds before the free-spot search.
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
						// Mode 2 (INIT_PRODUCE) keeps the population reserved earlier from being
						// counted twice.
						Unit unit = new Unit(index, _player, _commander, pt.ix, pt.iy, 
								Map._sharedMap.derivedSquad(this, index), 2);
						if(_commander != null)
							_commander.addScore(1, unitData.resources[0] + unitData.resources[1]);
						//对集结点执行指令
						if(_produceAttr.rally != null){
							// The new unit runs its command slot 0 at the rally point with
							// unlimited retry. A refusal message is shown to the focused
							// commander.
							CommandReturn commandReturn = unit.command(0, 
									_commander, _produceAttr.rally, Integer.MAX_VALUE, false);
							if(commandReturn.msg != null && Map._sharedMap._control.focusPlayer() == _commander)
								Map._sharedMap.pushMessage(commandReturn.msg, false);
						}
						//移位数据
						if(--_produceAttr.count != 0){
							// Shifts the queue left so the next entry becomes the head.
							System.arraycopy(_produceAttr.indices, 1, _produceAttr.indices, 0, _produceAttr.count);
							//继续消耗人口
							if(_player != null){
								// Reserves population for the entry now at the head of the queue,
								// or marks the queue blocked if supply is short.
								index = _produceAttr.indices[0];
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
		// Only the head upgrade progresses. Its duration comes from the data at the owner's
		// current level of that upgrade.
		if(_upgradeAttr == null)
			return;
		int index = _upgradeAttr.indices[0];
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
		// In states 0 and 2, each tick adds the slice hpprogress*(p+1)/P - hpprogress*p/P. Over P
		// ticks these slices sum exactly to hpprogress; for example, 100 over 3 ticks adds 33, 33
		// and 34. The result is capped at the initial hp ability(0).
		switch(_building){
		case 0:
		case 2:
			GameData.UnitData unitData = GameData.sharedData.units[_index];
			int hp = ability(0);
			// An hp of 0 stops progress. Finishing adds supply and score and sets state 3 and
			// status 2. The new status's default program is picked up the next time nextAction
			// runs.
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
				_building = 3;
				//创建视觉效果
				if(_player != null && _player == Map._sharedMap._control.focusPlayer())
					Map._sharedMap.createEvent(GameData.sharedData.allienceColor, _ix, _iy);
				_changed = true;
				_status = 2;
			}
			break;
		// A builder gives up (state 3) when its structure left the map or is no longer in state 0.
		case 4:
			if(!_target._located || ((Unit)_target)._building != 0)
				_building = 3;
			break;
		}
	}

	/**
	 * Removes crews whose hp dropped to 0, without advancing the index after a removal.
	 */
	private void executeTransporting() {
		if (_transportAttr != null) {
			for (int i = 0; i < _transportAttr.crews.size();) {
				Unit passenger = _transportAttr.crews.get(i);
				if (passenger._hp == 0)
					_transportAttr.crews.remove(i);
				else
					i++;
			}
		}
	}
	
	/**
	 * An owner that is neutralized keeps the unit permanently displayed at countdown 1. Otherwise
	 * the countdown runs out and the unit goes back into the fog-ghost list.
	 */
	private void executeDisplay() {
		boolean forced = _player != null && _player.neutralized();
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
	
	/**
	 * Reads a motion opcode: layer, animation, delay and mode. A missing or negative animation
	 * clears the layer. The frame restarts only when the animation changes. Mode 0 loops, and mode
	 * 2 plays once and waits for the remaining frames.
	 */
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
		_motions[motion].idx = -1;
		return rep != 0;
	}
	
	private boolean actMotion(Buffer trigger) {
		_ip ++;
		return motion(trigger);
	}
	
	/**
	 * Picks an animation from a list by a fraction: entry = count × value / max, and the last
	 * entry once value reaches max. For example, 4 entries at 30 of 100 hp pick entry 1. Source 0
	 * is construction progress, 1 is hp and 2 is mp.
	 */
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

	/**
	 * Creates an effect on this unit. With the add flag set, the unit waits frameCount - 1 ticks
	 * so the effect's end coincides with the next instruction.
	 */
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
			_waiting = frameCount - 1;
			waiting = true;
		}
		
		return waiting;
	}

	private boolean actEffect(Buffer trigger) {
		_ip ++;
		return effect(trigger);
	}

	/**
	 * ctl chooses the wait: 1 waits for the whole effect, 2 waits for the moving part only, and
	 * any other value does not wait.
	 */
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

	/**
	 * Spawns effects on matching units within range of the target, or of this unit. The optional
	 * wait uses the frame count reported by the map.
	 */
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
		targetPoint.init(this, _target != null ? _target : this);
		int frameCount = Map._sharedMap.effectArea(targetPoint.dix, targetPoint.diy, condition, range, effectParam);
		
		_ip ++;
		if (waiting && frameCount > 0) {
			_waiting = frameCount - 1;
			waiting = true;
		} else
			waiting = false;
		return waiting;
	}

	/**
	 * Rotates the layer 45° clockwise at once.
	 */
	private void actRotate(Buffer trigger) {
		int motion = trigger.readByte();
		_motions[motion].dir = (_motions[motion].dir + 1) % 8;
		_ip ++;
	}

	/**
	 * Turns one step per tick toward _target. ip stays in place and true ends the tick, so the
	 * turn repeats until facing. interruptAction lets a new command break in.
	 */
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
		if (!turn(motion, dir))
			waiting = true;
		else
			_ip ++;
		return waiting;
	}

	/**
	 * Automatic combat target choice, with three jump targets. A nonzero cooldown only yields. An
	 * explicit unit target branches on validity, minimum range (ability 8) and maximum range
	 * (ability 9). Without one, retaliation against _assailant comes first, then a search of the
	 * footprint and of rings around it.
	 */
	public boolean actWatch(Buffer trigger) {
		int jpOnMove = trigger.readShort();
		int jpOnAttack = trigger.readShort();
		int jpOnWait = trigger.readShort();
		
		boolean waiting = false;
		
		stopBuilding();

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
			// An explicit target that is this unit, hidden, or not attackable (ability 7 equal to
			// 0) leads to jpOnWait after 20 ticks.
			if (_action.target == this || !_action.target.isVisible(_player._allience) 
			|| ability(7, _action.target.type()) == 0) {
				_cooltime = 20;
				_ip = jpOnWait;
				return false;
			}
			_target = _action.target;
			int distance = targetDistance(_target);
			// Closer than the minimum range goes to jpOnAttack. Within maximum range, the next
			// entry runs with the attack delay (ability 10) as cooldown. Farther away goes to
			// jpOnMove.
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
			// Retaliation happens only outside the attacker's minimum range. In range it attacks;
			// out of range it chases, but only units that can move (ability 11 nonzero).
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
			Map._sharedMap.unmarkObjects();
			// Units without a minimum range first check their own footprint tiles, for enemies
			// that this unit can hit at zero minimum range against them. unmarkObjects plus mark()
			// make each object checked once.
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
				// Ring d starts at (_ix+d, _iy+d) and walks four sides of n + 2d tiles each. For
				// example, width and height 1 at d 1 visit 12 tiles around the 2×2 footprint.
				maxRange = Math.max(_sight, ability(9));
				// scan rings of tiles around the unit, nearest ring first
				ring:
				for (int d = 1; (d <= maxRange) && !attackable; d++) {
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
								// Within a ring, every in-range enemy replaces the candidate, and
								// a weapon ends the search at once. Otherwise the loop stops after
								// that ring. The first out-of-range enemy seen is kept as a chase
								// candidate.
								if (distance <= ability(9, unit.type())) {
									candidate = terrainEntry.obj;
									attackable = true;
									if (terrainEntry.obj.compare(MASK_WEAPON))
										break ring;
								} else if (candidate == null)
									candidate = terrainEntry.obj;
							}
						}
					}
				}
			}
			
			// An attackable pick runs the next entry, a chase pick goes to jpOnMove, and no pick
			// goes to jpOnAttack with the original target.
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
	
	/**
	 * Damage is the larger of 1 and attack minus defense. Attack is ability 7 against the target's
	 * type, and defense is the target's ability 4 against this type. For example, 10 against 12
	 * deals 1, and the amount applied is kept in _degree.
	 */
	private void actAttack(Buffer trigger) {
		_degree = 0;
		if (_target != null && _target.compare(MASK_UNIT)) {
			int attack = ability(7, _target.type());
			if (attack != 0) {
				int defense = ((Unit)_target).ability(4, type());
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
	
	/**
	 * A zero value reuses _degree. For example, after an attack that applied 7 damage, operator 0
	 * with value 0 heals this unit by 7.
	 */
	private void actReviseDegree(Buffer trigger) {
		int operator = trigger.readByte();
		int value = trigger.readShort();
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
	
	/**
	 * Changing status drops the whole queue and starts the new status's default program right
	 * away.
	 */
	private void actChangeStatus(Buffer trigger) {
		_status = trigger.readByte();
		nextAction(false);
	}
	
	/**
	 * The unit re-places itself with the new placement type, possibly shifted to a free spot.
	 * Failure shows message 5 and jumps.
	 */
	private void actChangeType(Buffer trigger) {
		int type = trigger.readByte();
		int jp = trigger.readShort();

		MapPoint mp = new MapPoint(_ix, _iy);
		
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
		_initialTab = _currentTab = trigger.readByte();
		_ip ++;
	}
	
	/**
	 * Tests the action's original target, not the working _target.
	 */
	private void actIsTargeting(Buffer trigger) {
		int jp = trigger.readShort();
		_ip = _action.target != null ? _ip + 1 : jp;
	}
	
	private void actIsTarget(Buffer trigger) {
		byte[] condition = targetCondition(trigger);
		int jp = trigger.readShort();
		_ip = _target != null && _target.compare(MASK_UNIT) && isTarget((Unit)_target, condition) ? _ip + 1 : jp;
	}
	
	/**
	 * Condition-based target search. The cooldown and explicit-target handling follow actWatch.
	 * Without an explicit target, the first match on the footprint continues at once. Otherwise
	 * the rings out to _sight are searched, the nearest ring first, and the first match either
	 * continues (within range) or goes to jpOnMove. No match goes to jpNotFound.
	 */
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
		_ip = _player != null && _player.upgradeLevel(upgrade) >= level ? _ip + 1 : jp;
	}
	
	/**
	 * Creates a map region centred on the footprint of _target, or of this unit.
	 */
	private void actRegion(Buffer trigger) {
		int region = trigger.readByte();
		GameObject src = _target != null ? _target : this;
		int ix = src._ix - src._width / 2;
		int iy = src._iy - src._height / 2;
		Map._sharedMap.createRegion(this, region, ix, iy);
		_ip ++;
	}
	
	/**
	 * Advances the step phase. seq wraps to 0 at maxSeq, which ends the step. Both layers also
	 * turn one step toward the direction of travel.
	 */
	public void moveAdjust() {
		_moveAttr.seq = (_moveAttr.seq + 1) % _moveAttr.maxSeq;
		turn(0, _moveAttr.dir);
		turn(1, _moveAttr.dir);
	}

	/**
	 * Walks toward _target one tile per maxSeq ticks. While a step is in progress it only
	 * animates. Between steps it paths, tests arrival and tries up to three forward tiles. If
	 * blocked, it counts failures and changes its pathing mode after 20 of them. Without a target,
	 * the next entry runs at once.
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

			if (_moveAttr.seq != 0)
			{
				moveAdjust();
				if (_moveAttr.seq != 0)
					return true;
			}
			else
			{
				// maxSeq is ability 11, the number of ticks per tile. A zero value skips movement
				// entirely and drops to the cooldown handling below.
				int maxSeq = ability(11);
				if (maxSeq != 0)
				{
					// Blocking mode passed to pathFind: 2 when flying, 0 after the substance
					// switch, otherwise 1.
					int blockingObject = (flying) ? 2 : (_moveAttr.substance) ? 0 : 1;
					Map._sharedMap.pathFind(_moveAttr.path, this, _target, blockingObject, _moveAttr.external);
					
					boolean reach = false;
					
					TargetPoints tp = new TargetPoints();	
					tp.init(this, _target);
					// A nonzero offset arrives within that tile distance. A zero offset arrives
					// within the remaining path distance, widened by locateRange while
					// side-stepping.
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
						
						// After arrival, both layers must face the target before the move counts
						// as done. The turn is skipped when the arrival distance is 0.
						if (offset != 0)
						{
							int targetdir = targetDirection(_target);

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
							
							// Tries straight ahead first, then the two forwardDir variants. Only a
							// straight step consumes the path. A side-step sets waiting to 1, and
							// a second side-step in a row cancels the path so it is recomputed.
							for (int i=0; i<3; i++)
							{ 
								int dir1 = (dir+Map.forwardDir[i])%8;
								int nx = _ix+Map.dirIsoX[dir1];
								int ny = _iy+Map.dirIsoY[dir1];
								if (Map._sharedMap.isLocatable(this, _type, nx, ny, _width, _height, -1, (flying) ? 1 : 0))
								{
									// Stepping into the path's destination zone cancels the path
									// and blocks the zone pair. Crossing into any other zone
									// unblocks the pair.
									int sz = Map._sharedMap.terrain(_ix, _iy)._zone;
									int dz = Map._sharedMap.terrain(nx, ny)._zone;
									if (dz == _moveAttr.path.dz)
									{
										_moveAttr.path.cancel();
										_moveAttr.path.block(dz, _moveAttr.path.sz);
										_moveAttr.external = false;
										_moveAttr.substance = false;
									}
									else if (sz != dz)
										_moveAttr.path.unblock(dz, sz);
									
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
						
						// After 20 blocked attempts the mode changes: with path left, substance is
						// enabled; otherwise substance is cleared if it was on; otherwise the
						// external flag flips. The path is then cancelled.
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
			
			// A blocked or still-turning mover jumps to ip1 only once the cooldown is over, then
			// yields after the interrupt check.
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

	/**
	 * Steps one tile directly away from _assailant, which is the target direction plus 4, or
	 * sideways from there. The path state is reset first. A successful step forgets the assailant.
	 * When no step is possible, the next entry runs.
	 */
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
					int dir = (targetDirection(_assailant)+4)%8;
					for (int i=0; i<3; i++)
					{ 
						int dir1 = (dir+Map.forwardDir[i])%8;
						int nx = _ix+Map.dirIsoX[dir1];
						int ny = _iy+Map.dirIsoY[dir1];
						if (Map._sharedMap.isLocatable(this, _type, nx, ny, _width, _height, -1, 0))
						{
							ret = true;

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

	/**
	 * Continues when the current spot is not placeable, for example when overlapping; otherwise it
	 * jumps.
	 */
	private void actFloakReady(Buffer trigger)
	{
		int ip1 = trigger.readShort();

		_ip = !Map._sharedMap.isLocatable(this, _type, _ix, _iy, _width, _height, -1, 0) ? _ip+1 : ip1;
	}
	
	/**
	 * Moves off an unplaceable spot. It tries all eight forwardDir variants from the facing of
	 * layer 0, takes the first tile placeable in mode 0, and otherwise the first placeable in mode
	 * 2. If none works, it yields through interruptAction and tries again on the next tick.
	 */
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

	/**
	 * Boarding needs capacity (ability 12) for the caller's population plus all current crews. For
	 * example, capacity 8 with crews of 3 and 2 rejects a caller of 4. An accepted caller boards
	 * only within distance 1; otherwise it is recorded as a follower the carrier can move to.
	 */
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

			if (_transportAttr.crews.size() < capacity && workload <= capacity)
			{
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

	/**
	 * The target must be a complete unit with the same owner. After boarding, the caller leaves
	 * the selection and the map and resets its actions. Its object lives on in the carrier's crew
	 * list.
	 */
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

	/**
	 * Followers that are off the map are dropped first. The most recent remaining follower becomes
	 * the target.
	 */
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

	/**
	 * Places the last crew at the carrier's centre. With repeat set and crews left, ip stays on
	 * this entry and the tick yields, so one crew leaves per tick.
	 */
	public boolean actUnload(Buffer trigger)
	{
		boolean ret = false;
		boolean repeat = trigger.readBoolean();
		
		if (_transportAttr != null && _transportAttr.crews.size() != 0)
		{
			Unit sub = _transportAttr.crews.get(_transportAttr.crews.size()-1);
			
			MapPoint point = new MapPoint();
			
			point.ix = _ix-(_width-sub._width)/2;
			point.iy = _iy-(_height-sub._height)/2;
			
			if (Map._sharedMap.locatablePosition(null, sub.type(), point, sub._width, sub._height, -1))
			{
				_transportAttr.crews.remove(_transportAttr.crews.size()-1);

				sub.locate(point.ix, point.iy);
				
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
	
	/**
	 * An explicit resource of the requested kind takes priority. If the remembered resource is no
	 * longer usable, the search stays within its group. Otherwise the nearest usable resource of
	 * that kind anywhere is chosen.
	 */
	private void actFindResource(Buffer trigger)
	{
		int kind = trigger.readByte();
		int ip1 = trigger.readShort();

		stopBuilding();
		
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
						// Subtracting Integer.MAX_VALUE makes every unoccupied distance negative,
						// so any free resource beats any occupied one. For example, a free one at
						// 50 beats an occupied one at 5. Within each class the nearest wins.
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
	
	/**
	 * Occupies the remembered resource if it is free. Otherwise it picks the best in the group: if
	 * that is already the target it yields and retries, otherwise it retargets and jumps to ip1.
	 * With no candidate, ip2 is taken.
	 */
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

	/**
	 * Harvests only after a successful occupy, which the gathering flag shows. Resource.gather
	 * returns the cargo amount for the given rate.
	 */
	private void actGather(Buffer trigger)
	{
		int resourceRate = trigger.readByte();
		
		if (_gatherAttr != null && _gatherAttr.resource != null && _gatherAttr.gathering)
		{
			_gatherAttr.gathering = false;
			_gatherAttr.cargoKind = _gatherAttr.resource.kind();
			_gatherAttr.cargo = _gatherAttr.resource.gather(resourceRate);
		}
		
		_ip++;
	}
	
	/**
	 * Returns whether a usable own base exists and points _target at it. An explicit enabled base
	 * target wins. Otherwise the remembered base is kept while enabled, or the nearest by path
	 * distance replaces it.
	 */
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

	/**
	 * Delivers cargo to the owner at an enabled base. If the base is lost, it looks for another
	 * and jumps to ip1 to travel there; with no cargo or no base it goes to ip2.
	 */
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

	/**
	 * Three-way branch: cargo of kind 0 continues, other kinds go to ip1, and no cargo goes to
	 * ip2.
	 */
	private void actHasCargo(Buffer trigger)
	{
		int ip1 = trigger.readShort();
		int ip2 = trigger.readShort();

		if (_gatherAttr != null && _gatherAttr.cargo != 0)
		{
			if (_gatherAttr.cargoKind == 0)
				ip1 = _ip+1;
		}
		else
			ip1 = ip2;

		_ip = ip1;
	}

	/**
	 * Only refinery units can pass. The first resource on the anchor tile decides: a remaining
	 * amount continues, otherwise the jump is taken.
	 */
	private void actResourceEnabled(Buffer trigger)
	{
		int ip1 = trigger.readShort();

		if (compare(Unit.MASK_GROUND_REFINERY))
		{
			Terrain.ObjectEntry pe = Map._sharedMap.terrain(_ix, _iy)._objects;

			while (pe != null)
			{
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

	/**
	 * Places a new structure. Type 3 skips cost and supply checks and charges. Type 2 or higher
	 * creates it complete, and lower types create it under construction. Type 1 also makes this
	 * unit its builder (state 4). The unit cap applies in every case.
	 */
	private void actStartBuild(Buffer trigger)
	{
		int index = trigger.readShort();
		int type = trigger.readByte();
		int ip1 = trigger.readShort();

		stopBuilding();

		GameData.UnitData unitData = GameData.sharedData.units[index];
		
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
				// Centres the structure on the target's footprint. For example, a target at ix 10
				// with width 2 and a structure of width 4 gives ix 11. This exact spot must be
				// placeable, whereas without a target a nearby free spot is searched.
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
		
		releaseActionTarget();
	}
	
	/**
	 * Picks up a paused (state 1) structure owned by the same player. The structure returns to
	 * state 0 and this unit becomes its builder.
	 */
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
	
	/**
	 * On a structure still in state 0 or 1, it refunds rate percent of its cost (for example, 100
	 * at rate 75 returns 75) and sets status 0, so execute() tears it down. A builder releases its
	 * structure instead. Any other state jumps.
	 */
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
					_commander.reviseResource(0, (float)unitData.resources[0]*resourceRate/100.f);
					_commander.reviseResource(1, (float)unitData.resources[1]*resourceRate/100.f);
				}
				
				_building = -1;
				_status = 0;
	
				Map._sharedMap.expireSelection(this);
				
				++_ip;
			}
			break;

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

	// 유닛 상세정보 변경.
	private void actStartTransform(Buffer trigger) {
		// Turns into another type over a transform period. The full cost is charged, and
		// population and supply change by the difference between the two types.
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
		// The new type's extra initial hp is spread over the transform by executeBuild. Mana keeps
		// its deficit from the initial value. For example, 30 of 50 becomes 60 of 80.
		_hpprogress = ability(0) - prevhp;

		_mp = Math.max(0, ability(1) - mpd);

		nextAction(false);

		// The anchor is the footprint's far corner, so it is raised to at least the new width and
		// height, keeping the larger footprint inside the map.
		if (_width > _ix) {
			_ix = _width;
		}

		if (_height > _iy) {
			_iy = _height;
		}

		locate(_ix, _iy);

		_changed = true;
	}

	/**
	 * Cancels a transform back to the given type and refunds rate percent of the transform
	 * target's cost.
	 */
	private void actStopTransform(Buffer trigger) {
		int unit = trigger.readShort();
		int status = trigger.readByte();
		int resourceRate = trigger.readByte();

		if (_building != 2) {
			_ip++;
			return;
		}

		GameData.UnitData srcdata = GameData.sharedData.units[_index];
		GameData.UnitData destdata = GameData.sharedData.units[unit];

		if (_commander != null) {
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
		// The hp deficit ignores the part of _hpprogress not yet added. For example, initial 160,
		// hp 130 and 30 still pending give 0, so the restored type gets its full initial hp,
		// clamped to 1..max.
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

	/**
	 * Each bit of the operand accepts one _building state. For example, 24 accepts states 3 and 4.
	 */
	private void actIsBuilding(Buffer trigger) {
		int building = trigger.readByte();
		int ip = trigger.readShort();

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
	 * Hands the unit to a new owner. Population moves always, and supply moves only once the unit
	 * is complete (state 3 or more). Queues and crews are dropped, and the unit is re-placed so
	 * vision follows the new owner. Rejoining the same owner does nothing.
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

		destroyUpgradeAttribute();
		destroyProduceAttribute();
		destroyTransportAttribute();

		unlocate();

		_player = player;
		_commander = commander;

		locate(_ix, _iy);

		Map._sharedMap.expireSelection(this);

		_changed = true;
	}

	/**
	 * The target changes sides to this unit's owner and commander.
	 */
	private void actAttract(Buffer trigger) {
		// 현재 타겟을 자신의 소유로 흡수.
		if (_target != null && _target.compare(MASK_UNIT)) {
			((Unit)_target).rejoin(_player, _commander);
		}

		_ip++;
	}

	/**
	 * This unit changes sides to the target's owner and commander.
	 */
	public void actAttach(Buffer trigger) {
		// 현재 타겟의 소유권을 얻는다.
		if (_target != null && _target.compare(MASK_UNIT)) {
			rejoin(((Unit)_target)._player, ((Unit)_target)._commander);
		}

		_ip++;
	}

	/**
	 * Re-placing around the owner change moves the vision from the old alliance to no alliance.
	 */
	private void actNeutralize(Buffer trigger) {
		if (_player != null) {
			unlocate();

			_player = null;
			_commander = null;

			locate(_ix, _iy);
		}

		_ip++;
	}

	/**
	 * Turns into the target's type if that type fits in place. Ratios to the initial values are
	 * kept, capped at 1. For example, 40 of 80 hp becomes 60 of a new 120.
	 */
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

	/**
	 * Applies warpHandler to each object within range of the target's footprint centre, pulling
	 * matching units next to this one.
	 */
	private void actWarpFrom(Buffer trigger) {
		byte[] condition = targetCondition(trigger);
		int range = (int)trigger.readByte();

		// 범위 내의 타겟 유닛들 순차적으로 핸들링.
		if (_target != null) {
			Object args[] = { this, condition };
			Map._sharedMap.handleArea(_target._ix - _target._width / 2, _target._iy - _target._height / 2, range, warpHandler, args);
		}

		_ip++;
	}

	/**
	 * Jumps next to the target when a spot is free and the spot is at least range tiles away from
	 * the current tile. Otherwise it takes the fail jump.
	 */
	private void actWarpTo(Buffer trigger) {
		int range = (int)trigger.readByte();
		int ip = trigger.readShort();

		if (_target != null) {
			MapPoint point = new MapPoint(_target._ix, _target._iy);

			if (Map._sharedMap.locatablePosition(this, _type, point, _width, _height, _player != null ? _player._allience : -1) && range <= Map.distance(_ix, _iy, point.ix, point.iy)) {
				locate(point.ix, point.iy);

				_ip++;
				return;
			}
		}

		_ip = ip;
	}

	/**
	 * Grants the owner's alliance temporary vision, optionally with detection, around the target
	 * or this unit for the given number of frames.
	 */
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
	 * Repeats the block up to count passes. For example, a count of 3 jumps back twice and
	 * continues on the third pass. Type 1 yields after jumping back, type 2 also checks
	 * interrupts, and other types continue at once.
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

	/**
	 * Ends the tick. execute() then skips the interpreter for the stored number of ticks.
	 */
	private void actWait(Buffer trigger) {
		_waiting = trigger.readByte();

		_ip++;
	}

	/**
	 * Always jumps. Type 2 checks interrupts and then yields like type 1, and other types keep
	 * interpreting at the jump target.
	 */
	public boolean actStop(Buffer trigger) {
		int type = trigger.readByte();
		int ip = trigger.readShort();

		_ip = ip;

		switch (type) {
		case 2:
			interruptAction();

		case 1:
			return true;
		}

		return false;
	}

	/**
	 * Re-issues a command slot against _target in linked mode, so its action is appended behind
	 * the running one. Unlimited retry disables the queue shortcuts.
	 */
	private void actCommand(Buffer trigger) {
		int idx = trigger.readByte();

		CommandReturn rtn = command(idx, _commander, _target, Integer.MAX_VALUE, true);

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
		// Returns false once the unit must be removed. Units off the map (boarded crews) stay idle
		// until their hp reaches 0. On the map, timers and subsystems run first, then the action
		// interpreter runs unless a wait is pending.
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

		if (_cooltime > 0) {
			_cooltime--;
		}

		// A pending wait consumes this tick after the subsystems have already run.
		if (_waiting > 0) {
			_waiting--;

			return true;
		}

		Buffer trigger = Buffer.acquire();

		// Interprets entries until an opcode yields or ip passes the last entry. Yielding cases
		// release the pooled buffer before returning.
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

		// A finished program under status 0 removes the unit.
		if (_status == 0) {
			Map._sharedMap.expireSelection(this);
			readyToDestroy();

			return false;
		}

		// A finished program with 0 hp and a nonzero max hp switches to status 0 and starts its
		// default program, which ends in removal.
		if (_hp == 0 && ability(2) != 0) {
			_status = 0;

			// 셀렉 보정.
			Map._sharedMap.expireSelection(this);

			nextAction(false);

			return true;
		}

		// Otherwise the next queued action, or the status default, takes over.
		nextAction(true);

		return true;
	}

	/**
	 * Kills the unit in place. Off-map crews are then removed by execute()'s early branch, and
	 * units on the map run the status-0 default program.
	 */
	public void destroy() {
		_hp = 0;
		_status = 0;

		nextAction(true);
	}

	// 객체에 대한 선택표시.
	@Override
	public void drawSelection(Graphics graphics, boolean highlight) {
		// Draws a flat ellipse under the sprite, scaled by spriteWidth/32 and half as tall as
		// wide. It is coloured by relation to the focused player and at half alpha unless
		// highlighted.
		Image img = GameData.sharedData.images[17];

		float x = x();
		float y = y() + spriteBottom();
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
			color = Color.alphaBlend(color, 0.5f);
		}

		graphics.setColor(color);

		graphics.drawImage(img, x - w / 2, y - w / 4, w, w / 2);

		if (highlight && Map._sharedMap._control.isInquirable(this)) {
			if (_produceAttr != null && _produceAttr.rally != null) {
				Point p = Point.make(x, y);

				_produceAttr.rally.drawTargeting(graphics, p, false);
			}

			// With two or more active actions, the targets are drawn as a connected path starting
			// at this unit. Otherwise only the first active target is marked, without a line.
			Action a = _action;
			int cnt = 0;

			while (a != null) {
				if (!a.interrupt) {
					cnt++;
				}

				a = a.next;
			}

			a = _action;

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
		// Draws the shadow, the bottom layers of buffs (even animation indices), and an optional
		// range outline.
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

			// The radius in pixels is the ability times 32 plus half the footprint. For example,
			// range 3 with width 1 gives 96 + 32 = 128 px horizontally.
			int ability2 = ability * 32 + (_height + 1) * 32 / 2;
			ability = ability * 32 + (_width + 1) * 32 / 2;

			graphics.setColor(Color.a(0.5f));
			graphics.drawArc(Rect.make(-ability + x, -ability2 + y, ability << 1, ability2 << 1), 0, 360, false);
		}
	}

	/**
	 * Draws both motion layers at half alpha while cloaked, then the top layers of buffs (odd
	 * animation indices) scaled to the sprite.
	 */
	@Override public void drawBody(Graphics graphics) {
		float x = x(), y = y();

        graphics.setColor(_cloaking ? Color.a(0.5f) : Color.White);
        graphics.drawAnimation(motionFrame(0), GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, x, y);
        graphics.drawAnimation(motionFrame(1), GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, x, y);
		
		if (_buffs != null) {
			Buff buff = _buffs;
			float scale = (float)spriteWidth()/32.0f;
			graphics.setColor(Color.White);
	        graphics.push();
			graphics.translate(x, y);
			graphics.scale(scale, scale);
			for (buff = _buffs; buff != null; buff = buff.next) {
				byte[][] animation = GameData.sharedData.buffs[buff.idx].animations[(buff.step << 1) | 1];
				if (animation != null)
					graphics.drawAnimation(animation[buff.frame], GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, 0.0f, 0.0f);
			}
			graphics.pop();
		}
	}
	
	@Override public void drawTop(Graphics graphics) {
		if (Map._sharedMap._control.isSelected(this)) {
			float x = x(), y = y();

			float w = spriteWidth();
			float h = spriteTop();

            Image gageImg = GameData.sharedData.images[16];
			
			// The gauge has at least 4 segments of 5 px. For example, a sprite width of 36 gives 8
			// segments and a total width of 41 px.
			int cnt = (int)Math.max((w+4.0f)/5.0f, 4.0f);
			int w1 = cnt*5+1;
			
			int hpMax = ability(2);
			int mpMax = ability(3);
			
			if (hpMax != 0) {
                float hpRatio = (float)_hp/hpMax;
                float[][] hpColors = new float[][]{{1.0f,0.0f,0.0f}, {1.0f,0.5f,0.0f}, {1.0f,1.0f,0.0f}, {0.0f,1.0f,0.0f}};
                // The hp colour depends on the quarter of the ratio: red, orange, yellow, green.
                // For example, a ratio of 0.6 picks yellow.
                float[] hpColor = hpColors[(int)Math.min(hpRatio * 4.0f, 3.0f)];

                float x1 = x - w1/2.0f;
                for (int i = 0; i < cnt; ++i) {
                    // v is how full this segment is. Full segments take the colour, empty ones are
                    // white, and partial ones blend toward white.
                    float v = (hpRatio - (float)i/cnt) * cnt;
                    if (v >= 1.0f)
                        graphics.setColor(Color.f(hpColor[0], hpColor[1], hpColor[2], 1.0f));
                    else if (v <= 0.0f)
                        graphics.setColor(Color.White);
                    else
                        graphics.setColor(Color.f(hpColor[0]*v + 1 - v, hpColor[1]*v + 1 - v, hpColor[2]*v + 1 - v, 1.0f));
                    graphics.drawImage(gageImg, x1, y - h - 13.0f);
                    x1 += 5.0f;
                }
            }
            if (mpMax != 0) {
                float mpRatio = (float)_mp/mpMax;
                float x1 = x - w1/2.0f;
                for (int i = 0; i < cnt; ++i) {
                    float v = (mpRatio - (float)i/cnt) * cnt;
                    if (v >= 1.0f)
                        graphics.setColor(Color.f(1.0f, 0.0f, 1.0f, 1.0f));
                    else if (v <= 0.0f)
                        graphics.setColor(Color.White);
                    else
                        graphics.setColor(Color.f(1.0f*v + 1 - v, 0.0f*v + 1 - v, 1.0f*v + 1 - v, 1.0f));
                    graphics.drawImage(gageImg, x1, y - h - 7.0f, 5.0f, 5.0f);
                    x1 += 5.0f;
                }
            }
		}
	}
	
	/**
	 * Draws a half-alpha line from linePoint to this unit, then moves linePoint here so the next
	 * target continues the chain. mark() limits the marker to one per object.
	 */
	@Override public void drawTargeting(Graphics graphics, Point linePoint, boolean currentTarget) {
		float x = x(), y = y() + spriteBottom();

        Color color;

        Player player = Map._sharedMap._control.focusPlayer();
        if (currentTarget || (player != null && player.isEnemy(this)))
            color = GameData.sharedData.enemyColor;
        else if (player != null && player.isAllience(this))
            color = GameData.sharedData.allienceColor;
        else
            color = GameData.sharedData.neutralColor;

        if (linePoint != null) {
            Point newPoint = Point.make(x, y);
            graphics.setColor(Color.alphaBlend(color, 0.5f));
            graphics.drawLine(linePoint, newPoint);
            linePoint.x = newPoint.x;
            linePoint.y = newPoint.y;
        }

        if (mark()) {
            byte[][] animation = GameData.sharedData.animations[2];
            byte[] frame = animation[Map._sharedMap._frame % animation.length];

            float scale = (float)spriteWidth()/32.0f;
            graphics.setColor(Color.White);
            graphics.push();
            graphics.setColor(color);
            graphics.translate(x, y);
            graphics.scale(scale, 0.5f*scale);
            graphics.drawAnimation(frame, GameData.sharedData.images, 0.0f, 0.0f);
            graphics.pop();
        }
	}
	
	/**
	 * For groups, draws the icon and the count right to left. The start is shifted 6 px right per
	 * extra digit, and each digit steps 12 px left; for example, 23 draws '3' and then '2'.
	 */
	@Override public void drawIcon(Graphics graphics, Point point, int count) {
		int iconIdx = GameData.sharedData.units[_index].icon;
		Point point1 = Point.make(point);
		if (count > 1) {
			graphics.setColor(Color.White);
			if (iconIdx >= 0)
				graphics.drawImage(GameData.sharedData.icons[iconIdx], point1, 5);
			for (int temp = count/10; temp != 0; temp /= 10)
				point1.x += 6.0f;
			point1.y -= 2.0f;
			// draw the count digit by digit, right to left
			do {
				graphics.drawImage(GameData.sharedData.images[count%10 + 48], point1, 1);
				
				point1.x -= 12.0f;
				count /= 10;
			} while (count != 0);
		}
		else {
			// A single unit's icon reddens as hp falls. The green and blue channels go from 1 at
			// full hp down to 0.5 at 0.
			float v = 0.5f + 0.5f*(float)_hp/ability(2);
            graphics.setColor(Color.f(1.0f, v, v, 1.0f));
			if (iconIdx >= 0)
				graphics.drawImage(GameData.sharedData.icons[iconIdx], point1, 5);
			
			int count1 = 0;
			if (	_produceAttr != null && _produceAttr.count != 0) count1 = _produceAttr.count;
			else if (_upgradeAttr != null) count1 = _upgradeAttr.count;
			// One small box per queued production or upgrade entry, with production taking
			// precedence.
			if (count1 != 0) {
				// one small box per queued production or upgrade
				float x = point1.x-20.0f+4.0f; float y = point1.y+18.0f-4.0f-4.0f; 
				for (int i = 0; i < count1; ++i) {
                    graphics.setColor(Color.Black);
                    graphics.drawRect(x, y, 4.0f, 4.0f, true);
                    graphics.setColor(Color.White);
                    graphics.drawRect(x + 1.0f, y + 1.0f, 2.0f, 2.0f, true);
					x += 4.0f;
				}
			}
		}
	}

    /**
     * Draws a backing tile behind each digit and then the digits right to left. It moves point.x
     * left as it goes, so callers pass a fresh Point.
     */
    private void drawDescriptionValue(Graphics graphics, int value, Color color, Point point) {
        Point currentPoint = Point.make(point.x - 3.0f, point.y + 5.0f);
        int currentValue = value;
        graphics.setColor(color);
        // background behind each digit
        do {
            graphics.drawImage(GameData.sharedData.images[33], currentPoint, 5);
            currentValue /= 10;
            currentPoint.x -= 6.0f;
        } while(currentValue != 0);

        graphics.setColor(Color.White);
        do {
            graphics.drawImage(GameData.sharedData.images[34+value%10], point, 2);

            point.x -= 6.0f;
            value /= 10;
        } while (value != 0);
    }

    /**
     * Opens a popup sized to the description text wrapped at 200 px plus 52 px of chrome. Any
     * touch on it closes it.
     */
    private class OnTouchesBeganShowDescription implements Layer.OnTouchesListener {
        @Override
        public void onTouches(Layer layer) {
            EAGLView view = layer.view();

            Layer descriptionLayer = new Layer();
            descriptionLayer.setDrawListener(new OnDrawDescription());
            descriptionLayer.setTouchesBeganListener(new OnTouchesHideDescription());
            descriptionLayer.setTouchesCancelledListener(new OnTouchesHideDescription());
            Size size = Graphics.formatStringSize(description(), Graphics.DEFAULT_FONT, 200.0f);
            descriptionLayer.setFrame(200.0f, 290.0f - size.height - 32.0f - 20.0f, 220.0f, size.height + 32.0f + 20.0f);
            descriptionLayer.setTransitionDuration(0.25f);
            descriptionLayer.setTransition(32);
            view.addLayer(descriptionLayer);
        }
    }

    private class OnTouchesHideDescription implements Layer.OnTouchesListener {
        @Override
        public void onTouches(Layer layer) {
            layer.removeFromParent(true);
        }
    }

    /**
     * Shows the name, then each nonzero cost and population with an icon spaced 40 px apart, then
     * the expanded description.
     */
    private class OnDrawDescription implements Layer.OnDrawListener {
        @Override
        public void onDraw(Layer layer, Graphics graphics) {
            graphics.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
            graphics.drawRoundRect(layer.bounds(), 10.0f, true);
            graphics.setColor(Color.White);
            graphics.drawString(name(), 10.0f, 10.0f);
            GameData.UnitData unit = GameData.sharedData.units[_index];
            float x = 10.0f;
            if (unit.resources[0] != 0) {
                graphics.drawImage(GameData.sharedData.images[12], x, 26.0f, 12.0f, 12.0f);
                drawDescriptionValue(graphics, unit.resources[0], Color.ui(0xa15b00ff), Point.make(x+12+2+18, 28.0f));
                x += 40.0f;
            }
            if (unit.resources[1] != 0) {
                graphics.drawImage(GameData.sharedData.images[13], x, 26.0f, 12.0f, 12.0f);
                drawDescriptionValue(graphics, unit.resources[1], Color.ui(0x457a00ff), Point.make(x + 12 + 2 + 18, 28.0f));
                x += 40.0f;
            }
            if (unit.population != 0) {
                graphics.drawImage(GameData.sharedData.images[14], x, 26.0f, 12.0f, 12.0f);
                drawDescriptionValue(graphics, unit.population, Color.ui(0x005d8dff), Point.make(x + 12 + 2 + 18, 28.0f));
                x += 40.0f;
            }
            graphics.drawFormatString(description(), 10.0f, 42.0f, layer.width()-20.0f, layer.height()-20.0f-16.0f-16.0f);
        }
    }

    /**
     * Rebuilds only when something changed or a rebuild is forced. Touch layers overlay the same
     * slot frames that onDrawSelection draws, tagged with their slot index. A forced rebuild also
     * plays the type's selection sound.
     */
    @Override
    public void makeSelectionLayer(Layer layer, boolean force) {
        if (_changed || force) {
            layer.clearLayers(false);
            layer.setDrawListener(onDrawSelection);

            Layer descriptionLayer = new Layer();
            descriptionLayer.setFrame(0, 0, 100, layer.height());
            descriptionLayer.setTouchesBeganListener(new Unit.OnTouchesBeganShowDescription());
            layer.addLayer(descriptionLayer);

            if (Map._sharedMap._control.isControllable(this)) {
                float x;
                int i;
                Layer cancelLayer;
                if (_produceAttr != null && _produceAttr.count != 0) {
                    x = 93.0f;
                    for (i = 0; i < _produceAttr.count; ++i) {
                        cancelLayer = new Layer();
                        cancelLayer.setTagAsInt(i);
                        cancelLayer.setFrame(x, 30.0f, 31.0f, 29.0f);
                        cancelLayer.setTouchesBeganListener(new OnTouchesBeganCancelProduce());
                        layer.addLayer(cancelLayer);
                        x += 32.0f;
                    }
                }
                else if (_upgradeAttr != null) {
                    x = 93.0f;
                    for (i = 0; i < _upgradeAttr.count; ++i) {
                        cancelLayer = new Layer();
                        cancelLayer.setTagAsInt(i);
                        cancelLayer.setFrame(x, 30.0f, 31.0f, 29.0f);
                        cancelLayer.setTouchesBeganListener(new OnTouchesBeganCancelUpgrade());
                        layer.addLayer(cancelLayer);
                        x += 32.0f;
                    }
                }
                else if (this._transportAttr != null && _transportAttr.crews.size() != 0) {
                    x = 93.0f;
                    int count = Math.min(5, _transportAttr.crews.size());
                    for (i = 0; i < count; ++i) {
                        cancelLayer = new Layer();
                        cancelLayer.setTagAsInt(i);
                        cancelLayer.setFrame(x, 24.0f, 31.0f, 29.0f);
                        cancelLayer.setTouchesBeganListener(new OnTouchesBeganUnload());
                        layer.addLayer(cancelLayer);
                        x += 32.0f;
                    }
                }
            }

            if (force) {
                int soundIdx = GameData.sharedData.units[_index].sound;
                if (soundIdx >= 0)
                    Sound.sharedSound.playEffect(soundIdx, 1.0f);
            }

            _changed = false;
        }
    }

    // command record: player index, command code, unit key, slot index
    private class OnTouchesBeganCancelProduce implements Layer.OnTouchesListener {
        /**
         * Writes a cancel-production record with code 5. Offline, the cancel is also applied at
         * once; otherwise only the record is written here.
         */
        @Override
        public void onTouches(Layer layer) {
            GameLayer gameLayer = (GameLayer)layer.findParent("GameLayer");
            if (!gameLayer.paused()) {
                Buffer buffer = gameLayer.localCommandBuffer();
                int idx = layer.tagAsInt();
                buffer.writeByte((byte)((Player)Map._sharedMap._control)._index);
                buffer.writeByte((byte)5);
                buffer.writeInt(_key);
                buffer.writeByte((byte)idx);
                if (Network.networkType() == Network.NetworkType.OFFLINE)
                    commandCancelProduce(idx);
            }
        }
    }

    /**
     * Same record layout with code 7, for unloading the crew in the touched slot.
     */
    private class OnTouchesBeganUnload implements Layer.OnTouchesListener {
        @Override
        public void onTouches(Layer layer) {
            GameLayer gameLayer = (GameLayer)layer.findParent("GameLayer");
            if (!gameLayer.paused()) {
                Buffer buffer = gameLayer.localCommandBuffer();
                int idx = layer.tagAsInt();
                buffer.writeByte((byte)((Player)Map._sharedMap._control)._index);
                buffer.writeByte((byte)7);
                buffer.writeInt(_key);
                buffer.writeByte((byte)idx);
                if (Network.networkType() == Network.NetworkType.OFFLINE)
                    commandUnload(idx);
            }
        }
    }

    /**
     * Same record layout with code 6, for cancelling the upgrade in the touched slot.
     */
    private class OnTouchesBeganCancelUpgrade implements Layer.OnTouchesListener {
        @Override
        public void onTouches(Layer layer) {
            GameLayer gameLayer = (GameLayer)layer.findParent("GameLayer");
            if (!gameLayer.paused()) {
                Buffer buffer = gameLayer.localCommandBuffer();
                int idx = layer.tagAsInt();
                buffer.writeByte((byte)((Player)Map._sharedMap._control)._index);
                buffer.writeByte((byte)6);
                buffer.writeInt(_key);
                buffer.writeByte((byte)idx);
                if (Network.networkType() == Network.NetworkType.OFFLINE)
                    commandCancelUpgrade(idx);
            }
        }
    }
}
