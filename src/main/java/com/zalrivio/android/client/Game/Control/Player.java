/*
 * Represents one participant in a match: it holds that player's economy, supply, upgrades, scores,
 * numbering groups and navigation list, and turns local selection and command actions into binary
 * records in a Buffer. Each record written here starts with the player index byte and a PCMD code,
 * followed by that code's fields. parseCommand reads the same layouts back starting at the PCMD
 * byte, so the caller must already have consumed the index byte. command and screenCommand run the
 * command at once only when the network type is OFFLINE; otherwise it runs when parseCommand
 * handles the record. All unit, player and message lookups go through the shared Map instance, and
 * a player whose status is ST_EXIT forwards gathered resources and navigation entries to allies
 * that are still playing.
 */
package com.zalrivio.android.client.Game.Control;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.Squad;
import com.zalrivio.android.client.Game.Object.Destination;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Resource;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.client.Network.Network;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.types.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Player extends Control {
    /**
     * Number of numbering groups; the constructor and reset size and walk _numberings with the
     * matching literal 4.
     */
    public static final int NUMBERING_COUNT = 4;

    /**
     * Record codes written right after the player index byte and switched on by parseCommand;
     * codes 5 to 7 are decoded there but no method of this class writes them.
     */
    public static final byte PCMD_SELECT = 0;
    public static final byte PCMD_SET_NUMBERING = 1;
    public static final byte PCMD_SELECT_NUMBERING = 2;
    public static final byte PCMD_COMMAND = 3;
    public static final byte PCMD_SCREEN_COMMAND = 4;
    public static final byte PCMD_CANCEL_PRODUCE = 5;
    public static final byte PCMD_CANCEL_UPGRADE = 6;
    public static final byte PCMD_UNLOAD = 7;

    /**
     * Slots of _scores; SCORE_COUNT is the array length, and allScore sums all three slots.
     */
    public static final int SCORE_RESOURCE = 0;
    public static final int SCORE_CREATE = 1;
    public static final int SCORE_COMBAT = 2;
    public static final int SCORE_COUNT = 3;

    /**
     * Upper bound for each entry of _resources, enforced by reviseResource.
     */
    private static final int MAX_RESOURCE = 99999;
    /**
     * Values of _status; playing() is false only for ST_EXIT, and neutralize only moves between
     * ST_EXTERN and ST_NEUTRALIZED, so agents never change state there.
     */
    private static final int ST_EXTERN = 0;
    private static final int ST_NEUTRALIZED = 1;
    private static final int ST_AGENT = 2;
    private static final int ST_EXIT = 4;

    /**
     * Element reader for Buffer.readObject1D that resolves each int key through the map;
     * parseCommand skips any null entries it produces.
     */
    private static Buffer.ReadArrayEntry<Unit> readUnit = new Buffer.ReadArrayEntry<Unit>() {
        @Override
        public Unit read(Buffer buffer, Object param, int[] result) {
            return Map._sharedMap.keyUnit(buffer.readInt());
        }
    };

    /**
     * Per-upgrade state: level counts finished levels and is capped at the length of that
     * upgrade's data array, and progress marks a running upgrade, which blocks isUpgradeEnabled.
     */
    private class UpgradeStatus {
        public int level;
        public boolean progress;
    }

    public int _index;
    public int _race;
    /**
     * Team id; isEnemy, isAllience, isControllable and sharePlayers all compare this value.
     */
    public int _allience;
    public boolean _startingPointFixed;
    public Color _color;

    public int _status;
    /**
     * Index of the last numbering group selected, or -1; every other selection or command action
     * resets it, so only two selectNumbering calls in a row on the same group move the camera.
     */
    public int _numbering;
    /**
     * Objects this player keeps for navigation; exit hands them to allies, and expireSelection
     * removes expired objects from it.
     */
    public List<Object> _navigation;
    public List<Unit>[] _numberings;
    public UpgradeStatus[] _upgrades;
    public int _supply;
    public int _population;
    public float[] _scores;
    /**
     * Kept as floats so fractional shares split by gatherResource accumulate; resource() truncates
     * them to int.
     */
    public float[] _resources;
    /**
     * Values shown on screen; execute moves them toward _resources a step at a time.
     */
    public int[] _displayingResources;
    /**
     * Starting tile recorded by start.
     */
    public int _ix;
    public int _iy;
    /**
     * Indexed by unit type index, sized from GameData's unit table.
     */
    public boolean[] _blockUnits;
    /**
     * Squad the camera follows; execute moves _x/_y to its first unit.
     */
    public Squad _focusSquad;
    /**
     * Units named in the last PCMD_SELECT record for this player, rebuilt even when this player is
     * the local control.
     */
    public List<Unit> _externSelection;

    /**
     * Incremented once per addScore call of the matching type, regardless of the score amount.
     */
    public int _killCount;
    public int _produceCount;

    /**
     * Upgrade and block arrays are sized from GameData.sharedData, so that data must be loaded
     * before any Player is built; the color is copied into a fresh Color.
     */
    public Player(int index, String name, int race, int allience, boolean startingPointFixed, Color color, boolean agent) {
        super(name);

        _index = index;
        _race = race;
        _allience = allience;
        _startingPointFixed = startingPointFixed;
        _color = new Color().init(color);
        // Non-agent players start as ST_EXTERN, which is the only state neutralize can switch
        // from.
        _status = agent ? ST_AGENT : ST_EXTERN;
        _numbering = -1;
        _navigation = new ArrayList<>();
        _numberings = new List[4];
        for (int i = 0; i < 4; i ++) {
            _numberings[i] = new ArrayList<>();
        }
        _upgrades = new UpgradeStatus[GameData.sharedData.upgrades.length];
        for (int i = 0; i < _upgrades.length; i ++) {
            _upgrades[i] = new UpgradeStatus();
        }
        _scores = new float[SCORE_COUNT];
        _resources = new float[2];
        _displayingResources = new int[2];
        _blockUnits = new boolean[GameData.sharedData.units.length];
        _externSelection = new ArrayList<>();
    }

    /**
     * Clears selection-side state, supply and population, but leaves resources, scores, counters,
     * upgrades, block flags' sizes and status untouched.
     */
    @Override
    public void reset() {
        super.reset();

        _numbering = -1;
        _navigation.clear();
        for (int i = 0; i < 4; i ++) {
            _numberings[i].clear();
        }
        Arrays.fill(_blockUnits, false);
        _population = 0;
        _supply = 0;
        _focusSquad = null;
        _externSelection.clear();
    }

    @Override
    public void start(int ix, int iy) {
        super.start(ix, iy);
        _ix = ix;
        _iy = iy;
    }

    @Override
    public int index() {
        return _index;
    }

    /**
     * Returns early for the same squad so focus flags are not toggled off and on; the old squad's
     * units lose focus before the new squad's units gain it.
     */
    public void setFocusSquad(Squad squad) {
        if (_focusSquad == squad) {
            return;
        }
        if (_focusSquad != null) {
            for (Unit unit : _focusSquad.units) {
                unit.setFocus(this, false);
            }
        }
        _focusSquad = squad;
        if (_focusSquad != null) {
            for (Unit unit : _focusSquad.units) {
                unit.setFocus(this, true);
            }
        }
    }

    /**
     * Units with no owning player count as neither enemy nor ally.
     */
    public boolean isEnemy(Unit unit) {
        return unit._player != null && unit._player._allience != _allience;
    }

    public boolean isAllience(Unit unit) {
        return unit._player != null && unit._player._allience == _allience;
    }

    /**
     * _supply can exceed the limit but the reported value is clamped; for example _supply 220 with
     * limitSupply 200 reports 200.
     */
    public int supply() {
        return Math.min(_supply, GameData.sharedData.limitSupply);
    }

    /**
     * Takes a signed delta, so callers both add and remove supply through it.
     */
    public void reviseSupply(int supply) {
        _supply += supply;
    }

    public void revisePopulation(int population) {
        _population += population;
    }

    public void startUpgrade(int idx) {
        _upgrades[idx].progress = true;
    }

    public void stopUpgrade(int idx) {
        _upgrades[idx].progress = false;
    }

    public void endUpgrade(int idx) {
        _upgrades[idx].level ++;
        _upgrades[idx].progress = false;
    }

    /**
     * Adds levels rather than setting them and clamps to the data length; for example level 2 plus
     * 3 with four entries ends at 4. Any running upgrade flag is cleared.
     */
    public void setUpgrade(int idx, int level) {
        _upgrades[idx].level = Math.min(_upgrades[idx].level + level, GameData.sharedData.upgrades[idx].length);
        _upgrades[idx].progress = false;
    }

    public boolean isUpgradeEnabled(int idx) {
        return !_upgrades[idx].progress && _upgrades[idx].level < GameData.sharedData.upgrades[idx].length;
    }

    public int upgradeLevel(int idx) {
        return _upgrades[idx].level;
    }

    /**
     * Collects allies that are still playing; it includes this player when it is playing, so
     * callers use it only after this player has exited.
     */
    private List<Player> sharePlayers() {
        List<Player> players = new ArrayList<>(6);
        for (Player player : Map._sharedMap._players) {
            if (player == null || player._allience != _allience || !player.playing()) {
                continue;
            }
            players.add(player);
        }
        return players;
    }

    public int resource(int kind) {
        return (int)_resources[kind];
    }

    public int displayingResource(int kind) {
        return _displayingResources[kind];
    }

    /**
     * Clamps the result into 0..MAX_RESOURCE, so overdrawing spends to zero instead of going
     * negative.
     */
    public void reviseResource(int kind, float amount) {
        _resources[kind] += amount;
        if (_resources[kind] < 0) {
            _resources[kind] = 0;
        } else if (_resources[kind] > MAX_RESOURCE) {
            _resources[kind] = MAX_RESOURCE;
        }
    }

    /**
     * An exited player's income is split evenly among playing allies, for example 10 among three
     * allies gives each 3.333; with no ally left the amount is dropped.
     */
    public void gatherResource(int kind, int amount) {
        if (playing()) {
            reviseResource(kind, amount);
            addScore(SCORE_RESOURCE, amount);
        } else {
            List<Player> sharePlayers = sharePlayers();
            if (sharePlayers.size() == 0) {
                return;
            }
            float division = (float)amount / sharePlayers.size();
            for (Player player : sharePlayers) {
                player.reviseResource(kind, division);
                player.addScore(SCORE_RESOURCE, division);
            }
        }
    }

    public float score(int type) {
        return _scores[type];
    }

    public float allScore() {
        return _scores[0] + _scores[1] + _scores[2];
    }

    /**
     * Resource scores do not touch either counter; combat and create scores each bump their
     * counter by one per call.
     */
    public void addScore(int type, float score) {
        _scores[type] += score;
        if (type == SCORE_COMBAT) {
            _killCount ++;
        } else if (type == SCORE_CREATE) {
            _produceCount ++;
        }
    }

    /**
     * Scans every unit on the map; with complete true only units whose isComplete holds are
     * counted.
     */
    public int unitCount(int idx, boolean complete) {
        int count = 0;
        for (Unit unit : Map._sharedMap._units) {
            if (unit._player == this && idx == unit._index && (!complete || unit.isComplete())) {
                count ++;
            }
        }
        return count;
    }

    @Override
    public Player focusPlayer() {
        return this;
    }

    /**
     * A non-null _subselection, a single GameObject or a list, overrides _selection entirely;
     * _selection entries may likewise be single objects or lists, and only units passing
     * isControllable are kept. A new list is built on each call.
     */
    public List<Unit> controllableUnits() {
        List<Unit> units = new ArrayList<>();

        if (_subselection != null) {
            if (_subselection instanceof GameObject) {
                if (((GameObject)_subselection).compare(GameObject.MASK_UNIT) && isControllable((Unit)_subselection)) {
                    units.add((Unit)_subselection);
                }
                return units;
            }
            for (GameObject obj : (List<GameObject>)_subselection) {
                if (obj.compare(GameObject.MASK_UNIT) && isControllable((Unit)obj)) {
                    units.add((Unit)obj);
                }
            }
            return units;
        }
        for (Object current : _selection) {
            if (current instanceof GameObject) {
                if (((GameObject)current).compare(GameObject.MASK_UNIT) && isControllable((Unit)current)) {
                    units.add((Unit)current);
                }
                continue;
            }
            for (GameObject obj : (List<GameObject>)current) {
                if (obj.compare(GameObject.MASK_UNIT) && isControllable((Unit)obj)) {
                    units.add((Unit)obj);
                }
            }
        }
        return units;
    }

    /**
     * Also drops the object from navigation and from all numbering groups so no group keeps a
     * reference to it.
     */
    @Override
    public void expireSelection(GameObject obj) {
        super.expireSelection(obj);
        removeObject(obj, _navigation);
        for (int i = 0; i < _numberings.length; i ++) {
            _numberings[i].remove(obj);
        }
    }

    /**
     * Record: index, PCMD_SELECT, unit count, unit keys, then camera x and y; each sent unit's tab
     * is reset to its initial tab, matching what parseCommand does for remote players.
     */
    @Override
    public void endSelection(Buffer buffer) {
        _numbering = -1;
        List<Unit> units = controllableUnits();
        buffer.writeByte((byte)_index);
        buffer.writeByte(PCMD_SELECT);
        buffer.writeLength(units.size());
        for (Unit unit : units) {
            buffer.writeInt(unit._key);
            unit.setCurrentTab(unit._initialTab);
        }
        buffer.writeFloat(_x);
        buffer.writeFloat(_y);
    }

    /**
     * For an exited player the entry is passed to each playing ally instead of being stored here.
     */
    public void addNavigation(GameObject obj) {
        if (playing()) {
            addObject(obj, _navigation, 0);
        } else {
            for (Player player : sharePlayers()) {
                player.addNavigation(obj);
            }
        }
    }

    public void removeNavigation(GameObject obj) {
        if (playing()) {
            removeObject(obj, _navigation);
        } else {
            for (Player player : sharePlayers()) {
                player.removeNavigation(obj);
            }
        }
    }

    @Override
    public List navigation() {
        return _navigation;
    }

    @Override
    public List<Unit> numbering(int idx) {
        return _numberings[idx];
    }

    /**
     * Record: index, PCMD_SET_NUMBERING, group, count, keys; the local group is replaced at once,
     * which is why parseCommand ignores this record for the local control.
     */
    @Override
    public void setNumbering(int idx, Buffer buffer) {
        _numbering = -1;
        List<Unit> units = controllableUnits();
        buffer.writeByte((byte)_index);
        buffer.writeByte(PCMD_SET_NUMBERING);
        buffer.writeByte((byte)idx);
        buffer.writeLength(units.size());
        for (Unit unit : units) {
            buffer.writeInt(unit._key);
        }
        _numberings[idx].clear();
        _numberings[idx].addAll(units);
    }

    @Override
    public void clearNumbering(int idx, Buffer buffer) {
        _numbering = -1;
        buffer.writeByte((byte)_index);
        buffer.writeByte(PCMD_SET_NUMBERING);
        buffer.writeByte((byte)idx);
        buffer.writeLength(0);
        _numberings[idx].clear();
    }

    /**
     * A repeated select of the same group centers the camera on the integer mean tile of its
     * units, for example tiles (10,4) and (13,7) give (11,5); the first select only remembers the
     * group.
     */
    @Override
    public void selectNumbering(int idx, Buffer buffer) {
        if (_numbering == idx) {
            int count = _numberings[idx].size();
            if (count != 0) {
                int ix = 0;
                int iy = 0;
                for (GameObject obj : _numberings[idx]) {
                    ix += obj._ix;
                    iy += obj._iy;
                }
                ix /= count;
                iy /= count;
                _x = Map.screenX(ix);
                _y = Map.screenY(iy);
            }
        } else {
            _numbering = idx;
        }

        // Only the group index is sent, so receivers rebuild the selection from their own copy of
        // the group, which PCMD_SET_NUMBERING records keep in step.
        buffer.writeByte((byte)_index);
        buffer.writeByte(PCMD_SELECT_NUMBERING);
        buffer.writeByte((byte)idx);
        clearSelection();
        for (Unit unit : _numberings[idx]) {
            addSelection(unit);
        }
    }

    @Override
    public boolean isInquirable(Unit unit) {
        return isControllable(unit);
    }

    /**
     * Needs a living owned unit: either this player's own, or an ally's when this player or that
     * ally has exited, since && binds tighter than ||.
     */
    @Override
    public boolean isControllable(Unit unit) {
        return unit._player != null && unit._hp > 0 && (unit._player == this || (!playing() || !unit._player.playing()) && unit._player._allience == _allience);
    }

    /**
     * Asks each controllable unit for its command code; the highest code picks status.unit, units
     * reporting data with a different type or value make the result empty, and doing is set if any
     * unit is already doing it.
     */
    @Override
    public CommandStatus commandStatus(int idx, boolean link, boolean commit) {
        GameData.CommandData data = null;
        List<Unit> units = controllableUnits();
        boolean doing = false;
        CommandReturn rtn = new CommandReturn();
        Unit commandUnit = null;
        int count = 0;
        for (Unit unit : units) {
            CommandReturn crtn = unit.commandEnabled(idx, this, link);
            if (crtn.code != 0) {
                GameData.CommandData currentData = unit.commandData(idx);
                if (currentData != null) {
                    if (data == null) {
                        data = currentData;
                    } else if (currentData.type != data.type || currentData.value != data.value) {
                        return CommandStatusEmpty;
                    }
                }
            }
            if (crtn.code > rtn.code) {
                commandUnit = unit;
                rtn = crtn;
            }
            if (!doing && unit.commandDoing(idx)) {
                doing = true;
            }
            // Counts units with a code above 1; case 4 compares this count with the whole
            // selection.
            if (crtn.code > 1) {
                count ++;
            }
        }
        CommandStatus status = new CommandStatus();
        switch (rtn.code) {
            case 0:
            case 3:
                return CommandStatusEmpty;
            case 1:
                // Message is shown only when commit is set and this player is the one the map's
                // control focuses on.
                if (rtn.msg != null && commit && this == Map._sharedMap._control.focusPlayer()) {
                    Map._sharedMap.pushMessage(rtn.msg, false);
                }
                status.enabled = false;
                break;
            case 4:
                // enabled only when every selected unit accepts the command
                if (count != units.size()) {
                    return CommandStatusEmpty;
                }
            // Reached by codes 2 and above 4, and by code 4 falling through when the count
            // matched.
            default:
                status.enabled = true;
                break;
        }
        status.unit = commandUnit;
        status.data = data;
        status.doing = doing;
        return status;
    }

    /**
     * Tag byte then fields: 0 none, 1 tile ix/iy, 2 unit key, 3 resource kind/group/index, 4 unit
     * location index/ix/iy; masks are tested in this order and the first match decides.
     */
    private void writeTarget(GameObject target, Buffer buffer) {
        if (target != null) {
            if (target.compare(GameObject.MASK_UNIT_LOCATION)) {
                buffer.writeByte((byte)4);
                buffer.writeByte((byte)((UnitLocation)target).index());
                buffer.writeByte((byte)target._ix);
                buffer.writeByte((byte)target._iy);
            } else if (target.compare(GameObject.MASK_RESOURCE)) {
                buffer.writeByte((byte)3);
                buffer.writeByte((byte)((Resource)target).kind());
                buffer.writeByte((byte)((Resource)target)._group);
                buffer.writeByte((byte)((Resource)target)._index);
            } else if (target.compare(GameObject.MASK_UNIT)) {
                buffer.writeByte((byte)2);
                buffer.writeInt(((Unit)target)._key);
            } else {
                buffer.writeByte((byte)1);
                buffer.writeByte((byte)target._ix);
                buffer.writeByte((byte)target._iy);
            }
        } else {
            buffer.writeByte((byte)0);
        }
    }

    /**
     * Mirrors writeTarget; tiles and unit locations become new objects owned by this player, a
     * resource is looked up by its three indices, and an unknown tag gives null.
     */
    private GameObject readTarget(Buffer buffer) {
        GameObject object;
        switch (buffer.readByte()) {
            case 1:
                int ix = buffer.readByte();
                int iy = buffer.readByte();
                object = new Destination(ix, iy);
                break;
            case 2:
                object = Map._sharedMap.keyUnit(buffer.readInt());
                break;
            case 3:
                int kind = buffer.readByte();
                int group = buffer.readByte();
                int index = buffer.readByte();
                object = Map._sharedMap._resources[kind][group][index];
                break;
            case 4:
                index = buffer.readByte();
                ix = buffer.readByte();
                iy = buffer.readByte();
                object = new UnitLocation(index, null, this, ix, iy);
                break;
            default:
                object = null;
                break;
        }
        return object;
    }

    /**
     * Each pass sends the command to every unit with the current retry count; a code 5 from any
     * unit ends it at once with no message, and a highest code of 2 starts another pass.
     */
    private void executeCommand(List<Unit> units, int idx, GameObject target, boolean link) {
        CommandReturn rtn = new CommandReturn();
        int retry = 0;
        while (true) {
            for (Unit unit : units) {
                CommandReturn crtn = unit.command(idx, this, target, retry, link);
                if (crtn.code == 5) {
                    return;
                }
                if (crtn.code > rtn.code) {
                    rtn = crtn;
                }
            }
            if (rtn.code != 2) {
                break;
            }
            // run the command again with the next retry count
            retry ++;
            rtn = new CommandReturn();
        }
        // Only a final code of 0 or 1 with a message is shown, and only to the focused player.
        if (rtn.msg != null && rtn.code <= 1 && this == Map._sharedMap._control.focusPlayer()) {
            Map._sharedMap.pushMessage(rtn.msg, false);
        }
    }

    /**
     * Record: index, PCMD_COMMAND, command index, target, link, command units, camera x/y; the
     * target marker animation plays locally in every mode.
     */
    @Override
    public void command(int idx, GameObject target, boolean link, Buffer buffer) {
        _numbering = -1;
        buffer.writeByte((byte)_index);
        buffer.writeByte(PCMD_COMMAND);
        buffer.writeByte((byte)idx);
        writeTarget(target, buffer);
        buffer.writeBoolean(link);
        List<Unit> units = controllableUnits();
        writeCommandUnits(units, buffer);
        buffer.writeFloat(_x);
        buffer.writeFloat(_y);
        if (target != null) {
            Map._sharedMap.createAnimation(-1, GameData.sharedData.animations[1], target.x(), target.y(), 1, 1, false, false);
        }
        if (Network.networkType() == Network.NetworkType.OFFLINE) {
            executeCommand(units, idx, target, link);
        }
    }

    /**
     * Same pass and retry loop as executeCommand, driven by screenCommand on each unit.
     */
    private void executeScreenCommand(List<Unit> units, boolean tab, GameObject target, boolean link) {
        CommandReturn rtn = new CommandReturn();
        int retry = 0;
        while (true) {
            for (Unit unit : units) {
                CommandReturn crtn = unit.screenCommand(tab, this, target, retry, link);
                if (crtn.code == 5) {
                    return;
                }
                if (crtn.code > rtn.code) {
                    rtn = crtn;
                }
            }
            if (rtn.code != 2) {
                break;
            }
            // run the command again with the next retry count
            retry ++;
            rtn = new CommandReturn();
        }
        if (rtn.msg != null && rtn.code <= 1 && this == Map._sharedMap._control.focusPlayer()) {
            Map._sharedMap.pushMessage(rtn.msg, false);
        }
    }

    /**
     * Writes one record as soon as any unit reports a code above 1, carrying every controllable
     * unit; returns false and writes nothing when no unit qualifies.
     */
    @Override
    public boolean screenCommand(boolean tab, GameObject target, boolean link, Buffer buffer) {
        _numbering = -1;
        List<Unit> units = controllableUnits();
        for (Unit unit : units) {
            CommandReturn rtn = unit.screenCommandEnabled(tab, target, link);
            if (rtn.code <= 1) {
                continue;
            }
            buffer.writeByte((byte)_index);
            buffer.writeByte(PCMD_SCREEN_COMMAND);
            buffer.writeBoolean(tab);
            writeTarget(target, buffer);
            buffer.writeBoolean(link);
            writeCommandUnits(units, buffer);
            buffer.writeFloat(_x);
            buffer.writeFloat(_y);
            Map._sharedMap.createAnimation(-1, GameData.sharedData.animations[1], target.x(), target.y(), 1, 1, false, false);
            if (Network.networkType() == Network.NetworkType.OFFLINE) {
                executeScreenCommand(units, tab, target, link);
            }
            return true;
        }
        return false;
    }

    /**
     * Per unit: key, type index as a short, initial tab and current tab, which readCommandUnits
     * checks on receipt.
     */
    private void writeCommandUnits(List<Unit> units, Buffer buffer) {
        buffer.writeLength(units.size());
        for (Unit unit : units) {
            buffer.writeInt(unit._key);
            buffer.writeShort((short)unit._index);
            buffer.writeByte((byte)unit._initialTab);
            buffer.writeByte((byte)unit._currentTab);
        }
    }

    /**
     * Drops units that are missing, changed type, are no longer controllable or have a different
     * initial tab; survivors get the sender's current tab so the command is read against the same
     * tab.
     */
    private List<Unit> readCommandUnits(Buffer buffer) {
        int count = buffer.readLength();
        List<Unit> units = new ArrayList<>();
        for (int i = 0; i < count; i ++) {
            int key = buffer.readInt();
            int index = buffer.readShort();
            int initialTab = buffer.readByte();
            int currentTab = buffer.readByte();
            Unit unit = Map._sharedMap.keyUnit(key);
            if (unit != null && unit._index == index && isControllable(unit) && unit._initialTab == initialTab) {
                unit.setCurrentTab(currentTab);
                units.add(unit);
            }
        }
        return units;
    }

    /**
     * Guards group indices taken from received records before they index _numberings.
     */
    private boolean isNumberingIndex(int idx) {
        return idx >= 0 && idx < _numberings.length;
    }

    public void parseCommand(Buffer buffer) {
        switch (buffer.readByte()) {
            // Selection and camera are replaced only for a remote player, since the local control
            // already applied them; the extern selection list is rebuilt in both cases.
            case PCMD_SELECT: {
                Unit[] units = buffer.readObject1D(readUnit, null);
                float x = buffer.readFloat();
                float y = buffer.readFloat();
                if (Map._sharedMap._control != this) {
                    clearSelection();
                    _x = x;
                    _y = y;
                }
                _externSelection.clear();
                if (units != null) {
                    for (Unit unit : units) {
                        if (unit == null) {
                            continue;
                        }
                        if (Map._sharedMap._control != this) {
                            unit.setCurrentTab(unit._initialTab);
                            addSelection(unit);
                        }
                        _externSelection.add(unit);
                    }
                }
                break;
            }
            case PCMD_SET_NUMBERING: {
                int idx = buffer.readByte();
                Unit[] units = buffer.readObject1D(readUnit, null);
                if (Map._sharedMap._control != this && isNumberingIndex(idx)) {
                    _numberings[idx].clear();
                    if (units != null) {
                        for (Unit unit : units) {
                            if (unit != null) {
                                _numberings[idx].add(unit);
                            }
                        }
                    }
                }
                break;
            }
            case PCMD_SELECT_NUMBERING: {
                int idx = buffer.readByte();
                if (Map._sharedMap._control != this && isNumberingIndex(idx)) {
                    clearSelection();
                    for (Unit unit : _numberings[idx]) {
                        addSelection(unit);
                    }
                }
                break;
            }
            // Runs for every player, including the local control, whose command was not executed
            // at send time unless offline; camera x/y follow the units block in the record.
            case PCMD_COMMAND: {
                int idx = buffer.readByte();
                GameObject target = readTarget(buffer);
                boolean link = buffer.readBoolean();
                List<Unit> units = readCommandUnits(buffer);
                executeCommand(units, idx, target, link);
                float x = buffer.readFloat();
                float y = buffer.readFloat();
                if (Map._sharedMap._control != this) {
                    _x = x;
                    _y = y;
                }
                break;
            }
            case PCMD_SCREEN_COMMAND: {
                boolean tab = buffer.readBoolean();
                GameObject target = readTarget(buffer);
                boolean link = buffer.readBoolean();
                List<Unit> units = readCommandUnits(buffer);
                executeScreenCommand(units, tab, target, link);
                float x = buffer.readFloat();
                float y = buffer.readFloat();
                if (Map._sharedMap._control != this) {
                    _x = x;
                    _y = y;
                }
                break;
            }
            // Record fields: unit key then one index byte; an unknown key is ignored.
            case PCMD_CANCEL_PRODUCE: {
                Unit unit = Map._sharedMap.keyUnit(buffer.readInt());
                int idx = buffer.readByte();
                if (unit != null) {
                    unit.commandCancelProduce(idx);
                }
                break;
            }
            case PCMD_CANCEL_UPGRADE: {
                Unit unit = Map._sharedMap.keyUnit(buffer.readInt());
                int idx = buffer.readByte();
                if (unit != null) {
                    unit.commandCancelUpgrade(idx);
                }
                break;
            }
            case PCMD_UNLOAD: {
                Unit unit = Map._sharedMap.keyUnit(buffer.readInt());
                int idx = buffer.readByte();
                if (unit != null) {
                    unit.commandUnload(idx);
                }
                break;
            }
        }
    }

    /**
     * Each call moves the shown amount halfway toward the real one, a difference of 1 in one step;
     * for example 60 toward 100 goes 80, 90, 95, 97, 98, 99, 100.
     */
    public void execute() {
        int d = (int) _resources[0] - _displayingResources[0];
        if (d != 0) {
            if (d >= 2 || d <= -2) {
                d /= 2;
            }
            _displayingResources[0] += d;
        }
        d = (int) _resources[1] - _displayingResources[1];
        if (d != 0) {
            if (d >= 2 || d <= -2) {
                d /= 2;
            }
            _displayingResources[1] += d;
        }
        if (_focusSquad != null && !_focusSquad.units.isEmpty()) {
            Unit unit = _focusSquad.units.get(0);
            _x = unit.x();
            _y = unit.y();
        }
    }

    /**
     * Appends without removing duplicates.
     */
    public void mergeNavigation(List navigation) {
        _navigation.addAll(navigation);
    }

    /**
     * Status is set before sharePlayers runs so this player is excluded; each playing ally
     * receives the whole navigation list, which is then cleared here.
     */
    public void exit() {
        _status = ST_EXIT;
        for (Player player : sharePlayers()) {
            player.mergeNavigation(_navigation);
        }
        _navigation.clear();
    }

    public boolean playing() {
        return _status != ST_EXIT;
    }

    public boolean agent() {
        return _status == ST_AGENT;
    }

    public boolean neutralized() {
        return _status == ST_NEUTRALIZED;
    }

    /**
     * Only ST_EXTERN and ST_NEUTRALIZED switch, each with a map message naming the player;
     * neutralizing also removes this player from fog handling.
     */
    public void neutralize(boolean neutralized) {
        if (_status == ST_NEUTRALIZED) {
            if (!neutralized) {
                Map._sharedMap.pushMessage(String.format(GameData.sharedData.messages[17], _name), true);
                _status = ST_EXTERN;
            }
        } else if (_status == ST_EXTERN && neutralized) {
            Map._sharedMap.pushMessage(String.format(GameData.sharedData.messages[16], _name), true);
            _status = ST_NEUTRALIZED;
            Map._sharedMap.removeFogUnit(this);
        }
    }

    public void blockUnit(int idx, boolean flag) {
        _blockUnits[idx] = flag;
    }

    public boolean isBlockedUnit(int idx) {
        return _blockUnits[idx];
    }

    public boolean isExternSelected(Unit unit) {
        return _externSelection.contains(unit);
    }

    /**
     * Resource amount comes from the resource score, so it includes shares received from exited
     * allies, truncated to int.
     */
    @Override
    public GameStatistics statistics() {
        GameStatistics statistics = new GameStatistics();
        statistics._resourceAmount = (int)_scores[SCORE_RESOURCE];
        statistics._killCount = _killCount;
        statistics._produceCount = _produceCount;
        statistics._population = _population;
        return statistics;
    }
}
