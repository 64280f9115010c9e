/*
 * Keeps the single shared game map. The constructor reads the map header from the game state's map
 * buffer, and init reads one scene's data: background image, starting points, terrain grid, zone
 * way-point tables, resources, squads and trigger bytes. Each frame, execute advances effects,
 * region trigger scripts, timed visions, events, resources, players and units in that order, then
 * repaints the minimap cells changed during the frame, plays the queued sounds and advances
 * animations. Placement checks (isLocatable, locatablePosition) test footprint cells and the
 * objects on them against type masks. Pathfinding builds on those checks, using a fixed pool of
 * path points and per-zone way-point tables. load must run before any other member is used; next
 * swaps scenes, while deactivate and activate release and rebuild the images and terrain data.
 */
package com.zalrivio.android.client.Game.Map;

import android.util.Log;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Data.TerrainData;
import com.zalrivio.android.client.Game.Control.Control;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Object.Destination;
import com.zalrivio.android.client.Game.Object.Effect;
import com.zalrivio.android.client.Game.Object.FogResource;
import com.zalrivio.android.client.Game.Object.FogUnit;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Mineral;
import com.zalrivio.android.client.Game.Object.Oil;
import com.zalrivio.android.client.Game.Object.Resource;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Game.State.GameState;
import com.zalrivio.android.client.Interface.Game.GameRandom;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.ImageFinalyzer;
import com.zalrivio.android.igame.image.RootImage;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.utils.IMath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class Map
{
    /**
     * The constructor assigns this, so load creates at most one map until destroy clears it again.
     */
    public static Map _sharedMap = null;
    
    /**
     * Values for isLocatable's vision argument. A non-negative value is an allience index, and
     * every footprint cell must then be visible to it. LOC_VISION_USER judges cells by what is
     * displayed: cells whose _display is not 2 are tested against fog-unit masks and fog
     * resources. Any other negative value, such as LOC_VISION_ALL, skips visibility and treats
     * every cell as real.
     */
    public static final int LOC_VISION_ALL = -1;
    public static final int LOC_VISION_USER = -2;
    
    /**
     * Modes for how blocking objects count in isLocatable. ALL refuses on any matching object.
     * IGNORE_WEAPON refuses only on matching objects that are not weapons, then falls through to
     * the default branch. IGNORE_OBJECT reaches the default branch directly, so only terrain
     * checks can refuse.
     */
    public static final int LOC_CORRUPTION_ALL = 0;
    public static final int LOC_CORRUPTION_IGNORE_WEAPON = 1;
    public static final int LOC_CORRUPTION_IGNORE_OBJECT = 2;
    
    /**
     * Game result codes; meleeGame returns only CONTINUE, VICTORY, DEFEAT and END.
     */
    public static final byte GAME_RESULT_CONTINUE = 0;
    public static final byte GAME_RESULT_VICTORY = 1;
    public static final byte GAME_RESULT_VICTORY_1 = 2;
    public static final byte GAME_RESULT_VICTORY_2 = 3;
    public static final byte GAME_RESULT_VICTORY_3 = 4;
    public static final byte GAME_RESULT_DEFEAT = 5;
    public static final byte GAME_RESULT_DRAW = 6;
    public static final byte GAME_RESULT_END = 7;
    
    /**
     * pushMessage drops the oldest message once the queue grows past this many.
     */
    public static final int MAX_MESSAGES = 5;
    /**
     * Number of executeMessages calls the front message stays before it is removed.
     */
    private static final int MESSAGE_SEQ = 100;
    
    /**
     * Callback used by handleArea: it is called once for each object whose mark() returns true
     * inside the scanned square, and param is passed to it unchanged.
     */
    public interface AreaHandler
    {
        public abstract void handle(Terrain terrain, GameObject obj, Object param);
    }
    
    public int _version;
    public String _name;
    public  String _mission;
    public String _objectives;
    /**
     * Only the count comes from the header, so every entry starts at zero.
     */
    public int[] _variables;
    
    /**
     * One entry per scene, with offsets relative to _basePosition; init and activate index it by
     * scene number.
     */
    public SceneBufferRange[] _sceneBufferRanges;
    /**
     * Buffer position just past the header; every scene offset is added to it.
     */
    public int _basePosition;
    
    /**
     * Row-major grid of _width * _height cells, indexed by terrain(ix, iy) as _width * iy + ix.
     */
    public Terrain[] _terrains;
    /**
     * Index 0 holds minerals and index 1 holds oil, each as a 2D array read from the scene;
     * executeResources skips a null kind.
     */
    public Resource[][][] _resources;
    /**
     * Fixed pool of PATH_POINT_CAPACITY nodes that every path search reuses instead of allocating
     * new ones.
     */
    public PathPoint[] _pathPoints;
    
    /**
     * squad(idx) numbers root squads first, then derived squads continuing after them.
     */
    public RootSquad[] _rootSquads;
    public DerivedSquad[] _derivedSquads;
    
    public byte[][][] _triggers;
    
    public Player[] _players;
    public Control _control;
    
    /**
     * keyUnit binary-searches this list by _key, so it must stay in ascending key order;
     * executeUnits removes entries without reordering.
     */
    public List<Unit> _units;
    public List<Effect> _effects;
    /**
     * FIFO message queue; index 0 is the oldest message and the one that expires first.
     */
    public List<String> _messages;
    public List<FogUnit> _fogUnits;
    /**
     * Heads of singly linked lists. New regions, visions, events, animations and minimap updates
     * are pushed at the head, while sounds are kept sorted by distance.
     */
    public Region _regions;
    public Vision _visions;
    public Event _events;
    public Update _updates;
    public Sound _sounds;
    public Animation _animations;
    /**
     * While true, pushMessage accepts only lock messages; executeMessages clears it once the queue
     * is empty.
     */
    public boolean _messageLock;
    
    /**
     * Reads the header, records where scene data begins, then loads scene 0 through init.
     * _sharedMap is set before init runs.
     */
    private Map(GameState gameState, Player[] players, Control control)
    {
        _sharedMap = this;
        
        _players = players;
        _control = control;
        
        _units = new ArrayList<Unit>(GameData.sharedData.limitUnit);
        _effects = new ArrayList<Effect>();
        _messages = new ArrayList<String>(MAX_MESSAGES);
        _fogUnits = new ArrayList<FogUnit>();
        
        Buffer buffer = null;
        try {
            // The header must fit in this 1024-byte window at the start of the map data.
            buffer = gameState.mapBuffer(0, 1024);
        } catch (IOException e) {
            // assertTrue(false) throws an AssertionFailedError, so a failed read stops the game
            // instead of reaching the reads below.
            Assert.assertTrue(false);
        }
        
        _version = buffer.readInt();
        _name = buffer.readString();
        _objectives = buffer.readString();
        
        // skip a length-prefixed list of 5-byte records
        buffer.skip(buffer.readLength() * 5);
        
        _variables = new int[buffer.readLength()];
        
        _sceneBufferRanges = buffer.readObject1D(readSceneBufferRange, null);
        
        // Saved after the scene ranges, so init and activate can turn each range's relative offset
        // into an absolute position.
        _basePosition = buffer.position();
        
        init(gameState, 0);
    }

    /**
     * Moves to another scene. It resets players and a player-less control, frees the background
     * image, empties the per-scene lists and drops every transient linked list, then init reloads
     * everything from the new scene's range. The minimap image and graphics are disposed here
     * without null checks, so this must run while the map is activated.
     */
    public void next(GameState gameState, int scene)
    {
        for (Player player: _players) {
            if (player != null) {
                player.reset();
            }
        }
        
        // A negative index means the control is not one of _players and was not reset by the loop
        // above.
        if (_control.index() < 0) {
            _control.reset();
        }
        
        if (_image != null) {
            _image.dispose();
            _image = null;
        }
        
        _units.clear();
        _effects.clear();
        _messages.clear();
        _fogUnits.clear();
        
        _updates = null;
        _sounds = null;
        _regions = null;
        _visions = null;
        _events = null;
        _animations = null;
        
        _minimapGraphics.dispose();
        _minimapGraphics = null;
        
        _minimapImage.dispose();
        _minimapImage = null;
        
        _messageLock = false;
        
        // The terrain data for the old type is released before init loads the new scene's terrain
        // type.
        TerrainData.destroy();
        
        init(gameState, scene);
    }
    
    /**
     * Reads one scene in a fixed order: optional image, alignment bytes, starting points, terrain
     * type, size, cells, zones with way points, resources, squads and triggers. Every read depends
     * on the one before it, so the order must match the data exactly.
     */
    private void init(GameState gameState, int scene)
    {
        _scene = scene;
        
        SceneBufferRange r = _sceneBufferRanges[scene];
        Buffer buffer = null;
        try {
            // One read covers both the image bytes and the data that follows them.
            buffer = gameState.mapBuffer(_basePosition + r.offset, r.imageLength + r.dataLength);
        } catch (IOException e) {
            Assert.assertTrue(false);
        }
        
        // A zero image length means the scene has no background image and the buffer starts at the
        // alignment bytes.
        if (r.imageLength != 0) {
            _image = new RootImage(buffer.data(), 0, r.imageLength, 1);
            
            buffer.skip(r.imageLength);
        }
        
        _imageHorizontalAlign = buffer.readByte();
        _imageVerticalAlign = buffer.readByte();
        
        MapPoint[] startingPoints = buffer.readObject1D(readPoint, null);
        // Tracks which starting points are taken, so that no two players or probes land on the
        // same one.
        boolean[] startingPointUsed = new boolean[startingPoints.length];
        
        // Players with a fixed starting point take the point at their own player index, so the
        // scene needs at least as many points as the highest such index plus one.
        for (int i = 0; i < _players.length; i++) {
            if (_players[i] != null && _players[i]._startingPointFixed) {
                _players[i].start(startingPoints[i].ix, startingPoints[i].iy);
                
                startingPointUsed[i] = true;
            }
        }
        
        for (int i = 0; i < _players.length; i++) {
            if (_players[i] != null && _players[i]._startingPointFixed == false) {
                // The remaining players pick a random point and probe forward, wrapping around, to
                // the next free one. For example, with 4 points where 1 and 2 are taken, a random
                // 1 moves to 2 and then to 3. The probe only ends if a free point exists.
                int j = GameRandom.random(0, startingPoints.length - 1);
                
                while (startingPointUsed[j]) {
                    j = (j + 1) % startingPoints.length;
                }
                
                _players[i].start(startingPoints[j].ix, startingPoints[j].iy);
                
                startingPointUsed[j] = true;
            }
        }
        
        // the control without a player starts at one of the used starting points
        if (_control.index() < 0) {
            // This probe looks for a used point instead, so at least one player must have started
            // or it never ends.
            int j = IMath.randomWithRange(0, startingPoints.length - 1);
            
            while (startingPointUsed[j] == false) {
                j = (j + 1) % startingPoints.length;
            }
            
            _control.start(startingPoints[j].ix, startingPoints[j].iy);
        }
        
        _terrainType = buffer.readByte();
        
        TerrainData.load(_terrainType);
        
        // Masked with 0xff so width and height read as 0 to 255 rather than as signed bytes.
        _width = buffer.readByte() & 0xff;
        _height = buffer.readByte() & 0xff;
        
        // terrain data length
        buffer.readLength();
        
        _terrains = new Terrain[_width * _height];
        
        for (int i = 0; i < _width * _height; i++) {
            _terrains[i] = new Terrain(buffer);
        }
        
        // The way-point table has one entry per ordered zone pair, stored at sz * _zoneCount + dz;
        // pathfinding treats a null entry as having no link between those zones.
        _zoneCount = buffer.readByte();
        _wayPoints = new byte[_zoneCount * _zoneCount][][];
        
        for (int i = 0; i < _zoneCount * _zoneCount; i++) {
            _wayPoints[i] = buffer.readByte2D();
        }
        
        // The pool is rebuilt for each scene, so _pathPointCount from the previous scene no longer
        // refers to marked cells.
        _pathPoints = new PathPoint[PATH_POINT_CAPACITY];
        
        for (int i = 0; i < PATH_POINT_CAPACITY; i++) {
            _pathPoints[i] = new PathPoint();
        }
        
        _resources = new Resource[2][][];
        _resources[0] = buffer.readObject2D(readMineral, null);
        _resources[1] = buffer.readObject2D(readOil, null);
        
        _rootSquads = buffer.readObject1D(readRootSquad, null);
        _derivedSquads = buffer.readObject1D(readDerivedSquad, null);
        
        _triggers = buffer.readByte3D();
        
        // The minimap has one pixel per terrain cell and is painted completely by resetMinimap.
        _minimapImage = new RootImage(1, _width, _height);
        _minimapGraphics = new Graphics(_minimapImage);
        
        resetMinimap();
    }
    
    /**
     * Does nothing while a map exists, so reloading requires destroy first.
     */
    public static void load(GameState gameState, Player[] players, Control control)
    {
        if (_sharedMap == null) {
            Log.v("Data", "Map load");

            new Map(gameState, players, control);
        }
    }
    
    /**
     * Releases terrain data and the shared reference, then forces garbage collection and
     * finalization before ImageFinalyzer.submit runs. Images are not disposed here, unlike in
     * deactivate.
     */
    public static void destroy()
    {
        Log.v("Data", "Map destroy");
        
        TerrainData.destroy();
        
        _sharedMap = null;

        System.gc();
        System.runFinalization();
        ImageFinalyzer.submit();
    }
    
    /**
     * Rebuilds what deactivate released: terrain data, the minimap (repainted from the current
     * terrain state), and the scene image, which is re-read from only the image part of the
     * current scene's range.
     */
    public void activate(GameState gameState)
    {
        Log.v("Data", "Map activate");
        
        TerrainData.load(_terrainType);
        
        if (_minimapImage == null) {
            _minimapImage = new RootImage(1, _width, _height);
            _minimapGraphics = new Graphics(_minimapImage);
            
            resetMinimap();
        }
        
        if (_image == null) {
            SceneBufferRange r = _sceneBufferRanges[_scene];
            
            if (r.imageLength != 0) {
                Buffer buffer = null;
                try {
                    buffer = gameState.mapBuffer(_basePosition + r.offset, r.imageLength);
                } catch (IOException e) {
                    Assert.assertTrue(false);
                }
                
                _image = new RootImage(buffer.data(), 0, r.imageLength, 1);
            }
        }
    }
    
    /**
     * Every release is null-checked, so this can run repeatedly or before activate.
     */
    public void deactivate()
    {
        Log.v("Data", "Map deactivate");
        
        TerrainData.destroy();
        
        if (_minimapGraphics != null) {
            _minimapGraphics.dispose();
            _minimapGraphics = null;
        }

        if (_minimapImage != null) {
            _minimapImage.dispose();
            _minimapImage = null;
        }

        if (_image != null) {
            _image.dispose();
            _image = null;
        }

        System.gc();
        System.runFinalization();
        ImageFinalyzer.submit();
    }
    
    /**
     * Gives each player the starting resources and units of its race. Each unit is placed at the
     * first locatable spot around the player's starting point. Units with no spot within
     * locateRange rings are skipped.
     */
    public void meleeInit()
    {
        for (Player player: _players) {
            if (player != null) {
                GameData.MeleeSettingData msd = GameData.sharedData.meleeSettings[player._race];
                
                player.reviseResource(0, msd.resource[0]);
                player.reviseResource(1, msd.resource[1]);
                
                for (int idx: msd.units) {
                    GameData.UnitData ud = GameData.sharedData.units[idx];
                    // A fresh point per unit, because locatablePosition moves it to the spot it
                    // finds.
                    MapPoint point = new MapPoint(player._ix, player._iy);
                    
                    // Vision -1 skips visibility, so placement ignores what the player can see.
                    if (locatablePosition(null, ud.type, point, ud.width, ud.height, -1)) {
                        new Unit(idx, player, player, point.ix, point.iy, null, 1);
                    }
                }
            }
        }
    }
    
    /**
     * An allience counts as alive when one of its playing players owns a building. Each checked
     * player is neutralized unless it owns a MASK_GROUND_BASE building. A player whose allience is
     * already marked alive is skipped, so its neutralized state is not changed in that call. With
     * one allience left and a control that is a player, the result is victory if it is the
     * control's allience and defeat otherwise. With none left, or a control that is not a player,
     * the result is END.
     */
    public int meleeGame()
    {
        // Sized for allience indices 0 to 5.
        boolean[] alive = new boolean[6];
        
        for (Player player: _players) {
            if (player != null && alive[player._allience] == false && player.playing()) {
                boolean neutralized = true;
                
                for (Unit unit: _units) {
                    if (unit._player == player && unit.compare(GameObject.MASK_BUILDING)) {
                        // A building alone keeps the allience alive, but the loop goes on looking
                        // for a base to decide neutralization.
                        alive[player._allience] = true;
                        
                        if (unit.compare(GameObject.MASK_GROUND_BASE)) {
                            neutralized = false;
                            
                            break;
                        }
                    }
                }
                
                player.neutralize(neutralized);
            }
        }
        
        int g = 0;
        for (int i = 0; i < alive.length; i++) {
            if (alive[i]) {
                g++;
            }
        }
        
        // For example, if alliences 0 and 3 both keep buildings, g is 2 and the game continues.
        if (g < 2) {
            if (g == 1 && _control.index() >= 0) {
                if (alive[((Player)_control)._allience]) {
                    return Map.GAME_RESULT_VICTORY;
                }else {
                    return Map.GAME_RESULT_DEFEAT;
                }
                
            }else {
                return Map.GAME_RESULT_END;
            }
        }
        
        return Map.GAME_RESULT_CONTINUE;
    }
    
    /**
     * Returns the current key and then increments it, so keys handed out by one map are strictly
     * increasing until the int overflows.
     */
    public int nextKey()
    {
        return _key++;
    }
    
    /**
     * Bumps the generation counter. handleArea and changeVision call it before scanning, and
     * handleArea invokes its handler only for objects whose mark() returns true.
     */
    public void unmarkObjects()
    {
        _mark++;
    }
    
    /**
     * There is no bounds check: callers must keep both coordinates in range, because an ix past
     * the edge lands in the neighbouring row.
     */
    public Terrain terrain(int ix, int iy)
    {
        return _terrains[_width * iy + ix];
    }
    
    /**
     * Clears the minimap and repaints every cell from its terrain color, using blend mode 5 as
     * applyUpdateMinimap does.
     */
    public void resetMinimap()
    {
        _minimapGraphics.clear(Color.Black);
        _minimapGraphics.setBlendMode(5);
        
        for (int iy = 0; iy < _height; iy++) {
            for (int ix = 0; ix < _width; ix++) {
                _minimapGraphics.setColor(terrain(ix, iy).color());
                _minimapGraphics.drawPoint(ix, iy);
            }
        }
    }
    
    /**
     * Queues a cell for repainting only when terrain.update() reports a change; applyUpdateMinimap
     * paints the queue at the end of execute.
     */
    public void updateMinimap(int ix, int iy)
    {
        Terrain terrain = terrain(ix, iy);
        
        if (terrain.update()) {
            Update current = new Update();
            
            current.ix = ix;
            current.iy = iy;
            
            current.next = _updates;
            _updates = current;
        }
    }
    
    /**
     * A footprint runs from (_ix - _width, _iy - _height) to (_ix, _iy) inclusive. For example,
     * _ix 10 with _width 1 covers columns 9 and 10.
     */
    public void updateMinimap(GameObject obj)
    {
        for (int iy = obj._iy - obj._height; iy <= obj._iy; iy++) {
            for (int ix = obj._ix - obj._width; ix <= obj._ix; ix++) {
                updateMinimap(ix, iy);
            }
        }
    }
    
    /**
     * Decides whether an object of the given type can stand with its footprint corner at (ix, iy).
     * Bounds are checked first: ix must be at least width, because the footprint extends width
     * cells to the left. Types without MASK_SUBSTANCE pass once inside the bounds. For other
     * types, every footprint cell is tested for visibility, terrain level and blocking objects,
     * and a ground base also needs no resource or refinery nearby. source is never counted as
     * blocking itself.
     */
    public boolean isLocatable(GameObject source, int type, int ix, int iy, int width, int height, int vision, int corruption)
    {
        if (ix < width || iy < height || ix >= _width || iy >= _height) {
            return false;
        }
        
        if (GameObject.compare(type, GameObject.MASK_SUBSTANCE)) {
            for (int ciy = iy - height; ciy <= iy; ciy++) {
                for (int cix = ix - width; cix <= ix; cix++) {
                    Terrain terrain = terrain(cix, ciy);
                    
                    if (vision >= 0 && terrain.isVisible(vision) == false) {
                        return false;
                    }
                    
                    // Under LOC_VISION_USER, cells not displayed as 2 are judged by fog units and
                    // fog resources, which reflect what the user last saw rather than the objects
                    // actually there.
                    boolean substance = vision == LOC_VISION_USER ? terrain._display == 2 : true;
                    
                    int mask;
                    
                    if (GameObject.compare(type, GameObject.MASK_AIR)) {
                        mask = GameObject.MASK_AIR;
                        
                        if (substance == false) {
                            mask = GameObject.MASK_AIR_FOG_UNIT;
                        }
                        
                    }else {
                        // Buildings need a terrain _locatable level of at least 2; other non-air
                        // objects need at least 1.
                        int lv = GameObject.compare(type, GameObject.MASK_BUILDING) ? 2 : 1;
                        
                        if (terrain._locatable < lv) {
                            return false;
                        }
                        
                        if (GameObject.compare(type, GameObject.MASK_GROUND)) {
                            if (GameObject.compare(type, GameObject.MASK_GROUND_REFINERY)) {
                                // This is decided per cell, so every footprint cell must hold a
                                // kind-1 resource, or, on a fogged cell, a kind-1 fog resource
                                // whose display(false) is non-zero.
                                boolean refineryEnabled = false;
                                
                                for (Terrain.ObjectEntry current = terrain._objects; current != null; current = current.next) {
                                    if (substance) {
                                        if (current.obj.compare(GameObject.MASK_RESOURCE)) {
                                            if (((Resource)current.obj).kind() == 1) {
                                                refineryEnabled = true;
                                                
                                                break;
                                            }
                                        }
                                        
                                    }else {
                                        if (current.obj.compare(GameObject.MASK_FOG_RESOURCE)) {
                                            if (((FogResource)current.obj).kind() == 1) {
                                                if (current.obj.display(false) != 0) {
                                                    refineryEnabled = true;
                                                    
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                
                                if (refineryEnabled == false) {
                                    return false;
                                }
                                
                                // Once the resource requirement is met, resources no longer block;
                                // other ground and underground objects still do.
                                mask = GameObject.MASK_GROUND_EXCEPT_RESOURCE | GameObject.MASK_UNDERGROUND;
                                
                                if (substance == false) {
                                    mask = GameObject.MASK_GROUND_FOG_UNIT | GameObject.MASK_UNDERGROUND_FOG_UNIT;
                                }
                                
                            }else if (GameObject.compare(type, GameObject.MASK_GROUND_BUILDING)) {
                                // Ground buildings are blocked by both ground and underground
                                // objects, while other ground objects are blocked only by ground
                                // objects.
                                mask = GameObject.MASK_GROUND | GameObject.MASK_UNDERGROUND;
                                
                                if (substance == false) {
                                    mask = GameObject.MASK_GROUND_FOG_UNIT | GameObject.MASK_UNDERGROUND_FOG_UNIT;
                                }
                                
                            }else {
                                mask = GameObject.MASK_GROUND;
                                
                                if (substance == false) {
                                    mask = GameObject.MASK_GROUND_FOG_UNIT;
                                }
                            }
                            
                        }else if (GameObject.compare(type, GameObject.MASK_UNDERGROUND)) {
                            mask = GameObject.MASK_UNDERGROUND_CORRUPTION;
                            
                            if (substance == false) {
                                mask = GameObject.MASK_UNDERGROUND_FOG_CORRUPTION;
                            }
                            
                        }else {
                            // A substance that is neither air, ground nor underground can never be
                            // placed.
                            return false;
                        }
                    }
                    
                    // The mask chosen above decides which objects on the cell can block.
                    for (Terrain.ObjectEntry current = terrain._objects; current != null; current = current.next) {
                        if (source != current.obj && current.obj.compare(mask)) {
                            switch (corruption) {
                            case Map.LOC_CORRUPTION_ALL:
                                return false;
                                
                            case Map.LOC_CORRUPTION_IGNORE_WEAPON:
                                // When the object is a weapon, this case falls through to the
                                // default branch and the object is ignored.
                                if (current.obj.compare(GameObject.MASK_WEAPON) == false) {
                                    return false;
                                }
                                
                            default:
                                break;
                            }
                        }
                    }
                }
            }
            
            // Bases must keep resourceRange cells away from any resource or refinery. The scanned
            // square is the footprint grown by that range and clamped to the map; for example,
            // range 3 with ix 20 and width 2 scans columns 15 to 23.
            if (GameObject.compare(type, GameObject.MASK_GROUND_BASE)) {
                int range = GameData.sharedData.resourceRange;
                int six = Math.max(0, ix - width - range);
                int siy = Math.max(0, iy - height - range);
                int dix = Math.min(_width - 1, ix + range);
                int diy = Math.min(_height - 1, iy + range);
                
                for (int ciy = siy; ciy <= diy; ciy++) {
                    for (int cix = six; cix <= dix; cix++) {
                        Terrain terrain = terrain(cix, ciy);
                        
                        for (Terrain.ObjectEntry current = terrain._objects; current != null; current = current.next) {
                            // Fogged cells under LOC_VISION_USER refuse only when a fog resource
                            // is displayed; every other cell refuses on a real resource or
                            // refinery.
                            if (vision == LOC_VISION_USER && terrain._display != 2) {
                                if (current.obj.compare(GameObject.MASK_FOG_RESOURCE)) {
                                    if (current.obj.display(false) != 0) {
                                        return false;
                                    }
                                }
                                
                            }else {
                                if (current.obj.compare(GameObject.MASK_RESOURCE | GameObject.MASK_GROUND_REFINERY)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * Tests the point first, then rings of growing radius d around it, moving point to the first
     * locatable position found. Ring positions (unlike the first test) must also be within one
     * altitude step of the start cell, except for air types. It gives up after locateRange rings,
     * with point left at the last probed position.
     */
    public boolean locatablePosition(GameObject source, int type, MapPoint point, int width, int height, int vision)
    {
        if (isLocatable(source, type, point.ix, point.iy, width, height, vision, LOC_CORRUPTION_ALL)) {
            return true;
        }
        
        int d = 1;
        int bix = point.ix;
        int biy = point.iy;
        
        // Air types use 8 here, which the ring test below treats as skipping the altitude
        // comparison.
        int altitude = GameObject.compare(type, GameObject.MASK_AIR) ? 8 : terrain(point.ix, point.iy)._altitude;
        
        while (true) {
            // Each ring starts at its corner (bix + d, biy + d) and walks 2d steps along each of
            // the four sides. For example, d = 1 moves left two, up two, right two and down two,
            // visiting all 8 surrounding cells.
            point.ix = bix + d;
            point.iy = biy + d;
            
            for (int i = 0; i < 4; i++) {
                int dx = rectIsoX[i];
                int dy = rectIsoY[i];
                
                for (int j = -d; j < d; j++) {
                    if (isLocatable(source, type, point.ix, point.iy, width, height, vision, Map.LOC_CORRUPTION_ALL) &&
                        (altitude == 8 || Math.abs(terrain(point.ix, point.iy)._altitude - altitude) <= 1))
                    {
                        return true;
                    }
                    
                    point.ix += dx;
                    point.iy += dy;
                }
            }
            
            d++;
            
            if (d > GameData.sharedData.locateRange) {
                break;
            }
        }
        
        return false;
    }
    
    /**
     * Passes the expiry to every player, and to the control only when it is not one of the
     * players, so no selection is handled twice.
     */
    public void expireSelection(GameObject obj)
    {
        for (Player player: _players) {
            if (player != null) {
                player.expireSelection(obj);
            }
        }
        
        if (_control.index() < 0) {
            _control.expireSelection(obj);
        }
    }
    
    /**
     * Also removes the object from each player's navigation; the control gets only the selection
     * removal.
     */
    public void removeSelection(GameObject obj)
    {
        for (Player player: _players) {
            if (player != null) {
                player.removeSelection(obj);
                player.removeNavigation(obj);
            }
        }
        
        if (_control.index() < 0) {
            _control.removeSelection(obj);
        }
    }
    
    /**
     * Applies or removes vision for an allience around a footprint. The bounding square is the
     * footprint grown by sight and clamped to the map. Cells diagonal to the footprint are kept
     * only if their floored distance to the nearest footprint corner is at most sight, which
     * rounds off the corners. Cells beside the footprint are kept within sight. Only cells whose
     * altitude is at most altitude + 1 are changed, and each changed cell is queued for the
     * minimap.
     */
    public void changeVision(int ix, int iy, int width, int height, int sight, int allience, int altitude, boolean detecting, boolean visible)
    {
        int six = ix - width - sight;
        int siy = iy - height - sight;
        int dix = ix + sight;
        int diy = iy + sight;
        
        if (six < 0) {
            six = 0;
        }

        if (siy < 0) {
            siy = 0;
        }

        if (dix >= _width) {
            dix = _width - 1;
        }

        if (diy >= _height) {
            diy = _height - 1;
        }
        
        unmarkObjects();
        
        for (int ciy = siy; ciy <= diy; ciy++) {
            for (int cix = six; cix <= dix; cix++) {
                // For example, with sight 2 and a single-cell footprint at (10,10), cell (12,12)
                // lies at distance sqrt(8), which floors to 2, so it is kept.
                if (cix < ix - width) {
                    if (ciy < iy - height) {
                        if (Map.distance(cix, ciy, ix - width, iy - height) > sight) {
                            continue;
                        }
                        
                    }else if (ciy > iy) {
                        if (Map.distance(cix, ciy, ix - width, iy) > sight) {
                            continue;
                        }
                    }
                    
                }else if (cix > ix) {
                    if (ciy < iy - height) {
                        if (Map.distance(cix, ciy, ix, iy - height) > sight) {
                            continue;
                        }
                        
                    }else if (ciy > iy) {
                        if (Map.distance(cix, ciy, ix, iy) > sight) {
                            continue;
                        }
                    }
                }
                
                Terrain terrain = terrain(cix, ciy);
                
                // An altitude of 8, as passed by createVision and executeVisions, covers every
                // cell whose terrain altitude is 9 or less.
                if (terrain._altitude <= altitude + 1) {
                    if (terrain.changeVision(allience, detecting, visible)) {
                        updateMinimap(cix, ciy);
                    }
                }
            }
        }
    }
    
    /**
     * Resets the display state of every cell and repaints the whole minimap, instead of queueing
     * each cell.
     */
    public void resetVision()
    {
        for (Terrain terrain: _terrains) {
            terrain.resetDisplay();
        }
        
        resetMinimap();
    }
    
    /**
     * Calls handler for each object in the square of half-size range around (ix, iy), clamped to
     * the map. The scan goes column by column. Objects on several cells reach the handler only
     * when mark() returns true after the counter was bumped.
     */
    public void handleArea(int ix, int iy, int range, AreaHandler handler, Object param)
    {
        int six = ix > range ? ix - range : 0;
        int siy = iy > range ? iy - range : 0;
        int dix = ix + range >= _width ? _width - 1 : ix + range;
        int diy = iy + range >= _height ? _height - 1 : iy + range;
        
        unmarkObjects();
        
        for (int cix = six; cix <= dix; cix++) {
            for (int ciy = siy; ciy <= diy; ciy++) {
                Terrain terrain = terrain(cix, ciy);
                
                for (Terrain.ObjectEntry current = terrain._objects; current != null; current = current.next) {
                    if (current.obj.mark()) {
                        handler.handle(terrain, current.obj, param);
                    }
                }
            }
        }
    }
    
    /**
     * A mutable holder, so the anonymous effect handler can report the longest frame count back to
     * effectArea.
     */
    private class IntReturn
    {
        private int value;
    }
    
    /**
     * Creates an Effect on each unit in range that src's isTarget accepts under condition, and
     * returns the longest frame count, or 0 when no unit qualifies. The single effectParam is
     * reused, with its target set to each unit just before its Effect is built.
     */
    public int effectArea(int ix, int iy, byte[] condition, int range, Effect.EffectParam effectParam)
    {
        IntReturn frameCountReturn = new IntReturn();
        
        Object[] param = new Object[3];
        
        param[0] = condition;
        param[1] = effectParam;
        param[2] = frameCountReturn;
        
        handleArea(ix, iy, range, effectAreaHandler, param);
        
        return frameCountReturn.value;
    }
    
    private AreaHandler effectAreaHandler = new AreaHandler() {
        public void handle(Terrain terrain, GameObject obj, Object param)
        {
            // The Object[] layout is condition, effect parameters, then result holder, matching
            // what effectArea packs.
            byte[] condition = (byte[])(((Object[])param)[0]);
            Effect.EffectParam effectParam = (Effect.EffectParam)(((Object[])param)[1]);
            IntReturn frameCountReturn = (IntReturn)(((Object[])param)[2]);
            
            if (obj.compare(GameObject.MASK_UNIT) && effectParam.unit.isTarget((Unit)obj, condition)) {
                effectParam.target = obj;
                
                Effect effect = new Effect(effectParam);
                
                int currentFrameCount = effect.frameCount();
                
                if (frameCountReturn.value < currentFrameCount) {
                    frameCountReturn.value = currentFrameCount;
                }
            }
        }
    };
    
    /**
     * Runs reviseDegree(operator, value, src) on each unit in range accepted by src.isTarget. The
     * ints are boxed into the parameter array and unboxed by reviseAreaHandler.
     */
    public void reviseAreaDegree(Unit src, int ix, int iy, byte[] condition, int range, int operator, int value)
    {
        Object[] param = new Object[4];
        
        param[0] = src;
        param[1] = condition;
        param[2] = operator;
        param[3] = value;
        
        handleArea(ix, iy, range, reviseAreaHandler, param);
    }
    
    private AreaHandler reviseAreaHandler = new AreaHandler() {
        public void handle(Terrain terrain, GameObject obj, Object param)
        {
            Unit src = (Unit)(((Object[])param)[0]);
            byte[] condition = (byte[])(((Object[])param)[1]);
            int operator = (Integer)(((Object[])param)[2]);
            int value = (Integer)(((Object[])param)[3]);
            
            if (obj.compare(GameObject.MASK_UNIT) && src.isTarget((Unit)obj, condition)) {
                ((Unit)obj).reviseDegree(operator, value, src);
            }
        }
    };
    
    /**
     * Applies buff idx for frame frames to each unit in range accepted by src.isTarget, using the
     * same boxing scheme as reviseAreaDegree.
     */
    public void buffArea(Unit src, int ix, int iy, byte[] condition, int range, int idx, int frame)
    {
        Object[] param = new Object[4];
        
        param[0] = src;
        param[1] = condition;
        param[2] = idx;
        param[3] = frame;
        
        handleArea(ix, iy, range, buffAreaHandler, param);
    }
    
    private AreaHandler buffAreaHandler = new AreaHandler() {
        public void handle(Terrain terrain, GameObject obj, Object param)
        {
            Unit src = (Unit)(((Object[])param)[0]);
            byte[] condition = (byte[])(((Object[])param)[1]);
            int idx = (Integer)(((Object[])param)[2]);
            int frame = (Integer)(((Object[])param)[3]);
            
            if (obj.compare(GameObject.MASK_UNIT) && src.isTarget((Unit)obj, condition)) {
                ((Unit)obj).buff(idx, frame);
            }
        }
    };
    
    /**
     * Removes effects whose execute returns false. The index only advances when an effect is kept,
     * so the element that shifts into a removed slot is not skipped.
     */
    private void executeEffects()
    {
        int i = 0;
        
        while (i < _effects.size()) {
            if (_effects.get(i).execute()) {
                i++;
            }else {
                _effects.remove(i);
            }
        }
    }
    
    /**
     * Starts a region trigger script for a region index at a cell. Execution begins at instruction
     * 0 on the next executeRegions pass, with no loop count and no wait.
     */
    public void createRegion(Unit src, int idx, int ix, int iy)
    {
        Region region = new Region();
        
        region.src = src;
        region.idx = idx;
        region.ix = ix;
        region.iy = iy;
        region.ip = 0;
        region.loop = 0;
        region.waiting = 0;
        
        region.next = _regions;
        _regions = region;
    }
    
    /**
     * Fields are read in the trigger's fixed byte order. When wait is set, waiting becomes
     * frameCount - 1 and true tells executeRegion to yield. The script then resumes exactly
     * frameCount frames later; for example, frameCount 5 gives waiting 4, four frames of
     * countdown, and a resume on the fifth.
     */
    private boolean rgnEffect(Region region, Buffer trigger)
    {
        Effect.EffectParam param = new Effect.EffectParam();
        
        int idx = trigger.readByte();
        
        param.animation = GameData.sharedData.regions[region.idx].animations[idx];
        param.unit = region.src;
        param.target = new Destination(region.ix, region.iy);
        param.moving = trigger.readByte();
        param.altitude = trigger.readByte();
        param.layer = trigger.readByte();
        param.nearby = trigger.readBoolean();
        param.dispersion = trigger.readByte();
        param.delay = trigger.readByte();
        
        boolean wait = trigger.readBoolean();
        
        Effect effect = new Effect(param);
        
        region.ip++;
        
        if (wait) {
            region.waiting = effect.frameCount() - 1;
            
            return true;
        }
        
        return false;
    }
    
    /**
     * The target condition and range come before the effect fields. When wait is set, the script
     * waits for the longest effect created in the area.
     */
    private boolean rgnEffectArea(Region region, Buffer trigger)
    {
        byte[] condition = Unit.targetCondition(trigger);
        int range = trigger.readByte();
        
        Effect.EffectParam param = new Effect.EffectParam();
        
        int idx = trigger.readByte();
        
        param.animation = GameData.sharedData.regions[region.idx].animations[idx];
        param.unit = region.src;
        param.moving = trigger.readByte();
        param.altitude = trigger.readByte();
        param.layer = trigger.readByte();
        param.nearby = trigger.readBoolean();
        param.dispersion = trigger.readByte();
        param.delay = trigger.readByte();
        
        boolean wait = trigger.readBoolean();
        
        int frameCount = effectArea(region.ix, region.iy, condition, range, param);
        
        region.ip++;
        
        if (wait) {
            region.waiting = frameCount - 1;
            
            return true;
        }
        
        return false;
    }
    
    /**
     * The value is a 16-bit short, while condition, range and operator come first.
     */
    private void rgnReviseAreaDegree(Region region, Buffer trigger)
    {
        byte[] condition = Unit.targetCondition(trigger);
        int range = trigger.readByte();
        int operator = trigger.readByte();
        int value = trigger.readShort();
        
        reviseAreaDegree(region.src, region.ix, region.iy, condition, range, operator, value);
        
        region.ip++;
    }
    
    private void rgnBuffArea(Region region, Buffer trigger)
    {
        byte[] condition = Unit.targetCondition(trigger);
        int range = trigger.readByte();
        int buff = trigger.readShort();
        int frame = trigger.readShort();
        
        buffArea(region.src, region.ix, region.iy, condition, range, buff, frame);
        
        region.ip++;
    }
    
    /**
     * Temporary vision is created only when the source unit has a player, because the vision
     * belongs to that player's allience.
     */
    private void rgnShow(Region region, Buffer trigger)
    {
        int range = trigger.readByte();
        boolean detecting = trigger.readBoolean();
        int frame = trigger.readShort();
        
        if (region.src._player != null) {
            createVision(region.ix, region.iy, 0, 0, range, region.src._player._allience, detecting, frame);
        }
        
        region.ip++;
    }
    
    private void rgnSound(Region region, Buffer trigger)
    {
        playSound(trigger.readShort(), region.ix, region.iy);
        
        region.ip++;
    }
    
    /**
     * Counts passes through this instruction. Below loop, it jumps back to nextIp, and it yields
     * when interrupt is set. When the count is reached, the counter resets and execution continues
     * after it. For example, loop 3 jumps on the first two passes and falls through on the third;
     * a loop of 1 or less never jumps.
     */
    private boolean rgnLoop(Region region, Buffer trigger)
    {
        boolean interrupt = trigger.readBoolean();
        int loop = trigger.readByte();
        int nextIp = trigger.readShort();
        
        if (++region.loop >= loop) {
            region.loop = 0;
            region.ip++;
            
        }else {
            region.ip = nextIp;
            
            if (interrupt) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Sets a plain countdown: waiting 3 means three frames of countdown, then execution resumes on
     * the fourth.
     */
    private void rgnWait(Region region, Buffer trigger)
    {
        region.waiting = trigger.readByte();
        region.ip++;
    }
    
    /**
     * Jumps unconditionally to the stored instruction. Without interrupt, executeRegion keeps
     * running from the new position in the same frame.
     */
    private boolean rgnStop(Region region, Buffer trigger)
    {
        boolean interrupt = trigger.readBoolean();
        
        region.ip = trigger.readShort();
        
        return interrupt;
    }
    
    // returns true when the region has run through all of its triggers
    private boolean executeRegion(Region region)
    {
        // Runs instructions until one yields or the trigger list ends. Every return path releases
        // the acquired buffer.
        if (region.waiting == 0) {
            GameData.RegionData data = GameData.sharedData.regions[region.idx];
            Buffer trigger = Buffer.acquire();
            
            while (region.ip < data.trigger.length) {
                trigger.init(data.trigger[region.ip]);
                
                // The first byte of each trigger is one of the RGN_ opcodes; the handlers read the
                // rest.
                switch (trigger.readByte()) {
                case RGN_EFFECT:
                    if (rgnEffect(region, trigger)) {
                        trigger.release();
                        
                        return false;
                    }
                    
                    break;
                    
                case RGN_EFFECT_AREA:
                    if (rgnEffectArea(region, trigger)) {
                        trigger.release();
                        
                        return false;
                    }
                    
                    break;
                    
                case RGN_REVISE_AREA_DEGREE:
                    rgnReviseAreaDegree(region, trigger);
                    
                    break;
                    
                case RGN_BUFF_AREA:
                    rgnBuffArea(region, trigger);
                    
                    break;
                    
                case RGN_SHOW:
                    rgnShow(region, trigger);
                    
                    break;
                    
                case RGN_SOUND:
                    rgnSound(region, trigger);
                    
                    break;
                    
                case RGN_LOOP:
                    if (rgnLoop(region, trigger)) {
                        trigger.release();
                        
                        return false;
                    }
                    
                    break;
                    
                case RGN_WAIT:
                    rgnWait(region, trigger);
                    
                    trigger.release();
                    
                    return false;
                    
                case RGN_STOP:
                    if (rgnStop(region, trigger)) {
                        trigger.release();
                        
                        return false;
                    }
                }
            }
            
            trigger.release();
            
            return true;
            
        }else {
            // While a wait is pending, one frame of countdown is the region's whole work for this
            // frame.
            region.waiting--;
        }
        
        return false;
    }
    
    /**
     * Unlinks regions whose scripts have finished. prev only advances past regions that are kept,
     * so consecutive removals relink correctly.
     */
    private void executeRegions()
    {
        Region current = _regions;
        Region prev = null;
        
        while (current != null) {
            if (executeRegion(current)) {
                if (prev != null) {
                    prev.next = current.next;
                    
                }else {
                    _regions = current.next;
                }
                
            }else {
                prev = current;
            }
            
            current = current.next;
        }
    }

    /**
     * Grants vision at once and records it, so executeVisions can withdraw the same area with the
     * same parameters after frame executions.
     */
    public void createVision(int ix, int iy, int width, int height, int range, int allience, boolean detecting, int frame)
    {
        Vision v = new Vision();
        
        v.ix = ix;
        v.iy = iy;
        v.width = width;
        v.height = height;
        v.range = range;
        v.allience = allience;
        v.detecting = detecting;
        v.frame = frame;
        
        // ignore terrain altitude's limit
        changeVision(ix, iy, width, height, range, allience, 8, detecting, true);

        v.next = _visions;
        _visions = v;
    }
    
    /**
     * frame is decremented before the test, so a vision created with frame 1 is withdrawn on the
     * next execute. Withdrawal reuses altitude 8 so it covers the same cells it granted.
     */
    private void executeVisions()
    {
        Vision current = _visions;
        Vision prev = null;
        
        while (current != null) {
            current.frame--;
            
            if (current.frame <= 0) {
                changeVision(current.ix, current.iy, current.width, current.height, current.range, current.allience, 8, current.detecting, false);

                if (prev != null) {
                    prev.next = current.next;
                    
                }else {
                    _visions = current.next;
                }
                
            }else {
                prev = current;
            }
            
            current = current.next;
        }
    }
    
    /**
     * Skips the new event when one of equal color already lies within distance 10, so repeated
     * alerts from nearby cells collapse into one.
     */
    public void createEvent(Color color, int ix, int iy)
    {
        Event current = _events;
        
        while (current != null) {
            if (current.color.equals(color) && Map.distance(ix, iy, current.ix, current.iy) <= 10) {
                return;
            }
            
            current = current.next;
        }
        
        current = new Event();
        
        current.color = color;
        current.ix = ix;
        current.iy = iy;
        current.seq = 0;
        
        current.next = _events;
        _events = current;
    }
    
    /**
     * Each event lives for as many frames as entry 5 of the animation table has, counted by seq.
     */
    private void executeEvents()
    {
        Event current = _events;
        Event prev = null;
        
        int frameCount = GameData.sharedData.animations[5].length;
        
        while (current != null) {
            current.seq++;
            
            if (current.seq >= frameCount) {
                if (prev != null) {
                    prev.next = current.next;
                    
                }else {
                    _events = current.next;
                }
                
            }else {
                prev = current;
            }
            
            current = current.next;
        }
    }
    
    /**
     * Paints every queued cell in its current color, calls rollback on its terrain, then empties
     * the queue so each change is drawn once.
     */
    private void applyUpdateMinimap()
    {
        Update current = _updates;
        
        _minimapGraphics.setBlendMode(5);
        
        while (current != null) {
            Terrain terrain = terrain(current.ix, current.iy);
            
            _minimapGraphics.setColor(terrain.color());
            _minimapGraphics.drawPoint(current.ix, current.iy);
            
            terrain.rollback();
            
            current = current.next;
        }
        
        _updates = null;
    }
    
    /**
     * Queues a sound only when its cell is within distance 10 of the cell at the control's
     * position. The queue stays sorted by ascending distance; a new entry goes before any entry
     * with an equal distance.
     */
    public void playSound(int idx, int ix, int iy)
    {
        int distance = Map.distance(Map.isoX((int)_control.x()), Map.isoY((int)_control.y()), ix, iy);
        
        if (distance < 10) {
            Sound prev = null;
            Sound current = _sounds;
            
            while (current != null && current.distance < distance) {
                prev = current;
                current = current.next;
            }
            
            Sound sound = new Sound();
            
            sound.idx = idx;
            sound.distance = distance;
            sound.next = current;
            
            if (prev != null) {
                prev.next = sound;
                
            }else {
                _sounds = sound;
            }
        }
    }
    
    /**
     * Volume falls off linearly: distance 0 plays at 1.0 and distance 7 at 0.3. The queue is
     * emptied even when sound is off, so sounds never carry over to a later frame.
     */
    private void executeSounds(boolean soundEnabled)
    {
        Sound current = _sounds;
        
        if (soundEnabled) {
            while (current != null) {
                float volume = (10 - current.distance) / 10.0f;
                
                com.zalrivio.android.client.Sound.Sound.sharedSound.playEffect(current.idx, volume);
                
                current = current.next;
            }
        }
        
        _sounds = null;
    }
    
    /**
     * Runs minerals, then oil, and skips a kind whose array is null.
     */
    private void executeResources()
    {
        for (int i = 0; i < 2; i++) {
            if (_resources[i] != null) {
                for (Resource[] group: _resources[i]) {
                    for (Resource r: group) {
                        r.execute();
                    }
                }
            }
        }
    }
    
    /**
     * Removes units whose execute returns false, from their squad's list and from _units. List
     * removal keeps the remaining order, which keyUnit relies on.
     */
    private void executeUnits()
    {
        int i = 0;
        
        while (i < _units.size()) {
            Unit unit = _units.get(i);
            
            if (unit.execute()) {
                i++;
                
            }else {
                if (unit._squad != null) {
                    unit._squad.units.remove(unit);
                }
                
                _units.remove(i);
            }
        }
    }
    
    /**
     * A lock message is always accepted and keeps non-lock messages out until executeMessages
     * finds the queue empty. A non-lock message accepted while unlocked leaves the lock off. When
     * the queue exceeds MAX_MESSAGES, the oldest message is dropped and the display timer restarts
     * for the new front.
     */
    public void pushMessage(String msg, boolean lock)
    {
        if (_messageLock == false || lock) {
            _messages.add(msg);

            _messageLock = lock;

            if (_messages.size() > Map.MAX_MESSAGES) {
                _messages.remove(0);

                _messageSeq = 0;
            }
        }
    }
    
    /**
     * The front message is removed after MESSAGE_SEQ calls, and the counter restarts for the next
     * one. An empty queue releases the message lock.
     */
    public void executeMessages()
    {
        if (_messages.isEmpty()) {
            _messageLock = false;
            
        }else {
            if (++_messageSeq >= MESSAGE_SEQ) {
                _messages.remove(0);

                _messageSeq = 0;
            }
        }
    }
    
    private void executePlayers()
    {
        for (Player player: _players) {
            if (player != null) {
                player.execute();
            }
        }
    }
    
    /**
     * Pushes a new animation at the head. key groups animations, so removeAnimation and
     * animationRemaining act on every entry that shares it.
     */
    public void createAnimation(int key, byte[][] animation, int x, int y, int delay, int layer, boolean extension, boolean loop)
    {
        Animation current = new Animation();
        
        current.key = key;
        current.animation = animation;
        current.x = x;
        current.y = y;
        current.delay = delay;
        current.layer = layer;
        current.extension = extension;
        current.loop = loop;
        
        current.next = _animations;
        _animations = current;
    }
    
    /**
     * An animation lasts animation.length * delay steps; for example, 4 frames with delay 3 last
     * 12 steps. A looping animation restarts at 0 and stays, while others are unlinked.
     */
    public void executeAnimations()
    {
        Animation current = _animations;
        Animation prev = null;
        
        while (current != null) {
            current.seq++;
            
            if (current.seq >= current.animation.length * current.delay) {
                if (current.loop) {
                    current.seq = 0;
                    
                    prev = current;
                    
                }else {
                    if (prev != null) {
                        prev.next = current.next;
                        
                    }else {
                        _animations = current.next;
                    }
                }
                
            }else {
                prev = current;
            }
            
            current = current.next;
        }
    }
    
    /**
     * Removes every entry with the key, not just the first.
     */
    public void removeAnimation(int key)
    {
        Animation current = _animations;
        Animation prev = null;
        
        while (current != null) {
            if (current.key == key) {
                if (prev != null) {
                    prev.next = current.next;
                    
                }else {
                    _animations = current.next;
                }
                
            }else {
                prev = current;
            }
            
            current = current.next;
        }
    }
    
    /**
     * Returns the largest number of steps left among entries with the key, or 0 when none remain.
     */
    public int animationRemaining(int key)
    {
        Animation current = _animations;
        int remaining = 0;
        
        while (current != null) {
            if (current.key == key) {
                int currentRemaining = current.animation.length * current.delay - current.seq;
                
                if (currentRemaining > remaining) {
                    remaining = currentRemaining;
                }
            }
            
            current = current.next;
        }
        
        return remaining;
    }
    
    /**
     * Minimap updates are applied after visions, players and units, so every cell changed during
     * the frame is painted together. Sounds queued during the frame play before animations
     * advance.
     */
    public void execute(boolean soundEnabled)
    {
        executeEffects();
        executeRegions();
        executeVisions();
        executeEvents();
        executeResources();
        executePlayers();
        executeUnits();
        applyUpdateMinimap();
        executeSounds(soundEnabled);
        executeAnimations();
        
        _frame++;
    }
    
    /**
     * Binary search over _units by _key; the result is only correct while the list stays in
     * ascending key order.
     */
    public Unit keyUnit(int key)
    {
        int from = 0;
        int to = _units.size() - 1;
        
        while (from <= to) {
            int center = from + ((to - from) >> 1);
            Unit unit = _units.get(center);
            
            if (unit._key == key) {
                return unit;
                
            }else if (unit._key > key) {
                to = center - 1;
                
            }else {
                from = center + 1;
            }
        }
        
        return null;
    }
    
    /**
     * Negative indices give null; indices past the root squads continue into the derived squads.
     * For example, with 3 root squads, index 4 returns _derivedSquads[1].
     */
    public Squad squad(int idx)
    {
        return idx >= 0 ? idx < _rootSquads.length ? _rootSquads[idx] : _derivedSquads[idx - _rootSquads.length] : null;
    }
    
    /**
     * Finds the derived squad that a unit spawned by parent with unit index idx should join. It
     * looks for a derived squad whose parent is parent's squad and whose unitIndices contain idx,
     * or are null, which accepts any index. If none matches and the squad is itself derived, it
     * retries with that squad's parent, stopping at a root squad.
     */
    public Squad derivedSquad(Unit parent, int idx)
    {
        Squad parentSquad = parent._squad;
        
        if (parentSquad != null && _derivedSquads != null) {
            do {
                for (int i = 0; i < _derivedSquads.length; i++) {
                    DerivedSquad squad = _derivedSquads[i];
                    
                    if (squad(squad.parent) == parentSquad) {
                        if (squad.unitIndices == null) {
                            return squad;
                        }
                        
                        for (int j = 0; j < squad.unitIndices.length; j++) {
                            if (squad.unitIndices[j] == idx) {
                                return squad;
                            }
                        }
                    }
                }
                
                if (parentSquad instanceof DerivedSquad) {
                    parentSquad = squad(((DerivedSquad)parentSquad).parent);
                    
                }else {
                    break;
                }
                
            }while (true);
        }
        
        return null;
    }
    
    /**
     * Spawns the root squad's units near their stored positions. Units whose player is absent or
     * playing are spawned, and units are skipped once _units holds limitUnit entries or no
     * locatable spot exists within locateRange.
     */
    public void joinSquad(int idx)
    {
        RootSquad squad = _rootSquads[idx];
        
        for (RootSquadUnitData u: squad.unitDatas) {
            if (u.player == null || u.player.playing()) {
                if (_units.size() < GameData.sharedData.limitUnit) {
                    GameData.UnitData data = GameData.sharedData.units[u.idx];
                    
                    MapPoint point = new MapPoint(u.ix, u.iy);
                    
                    if (locatablePosition(null, data.type, point, data.width, data.height, -1)) {
                        new Unit(u.idx, u.player, u.player, point.ix, point.iy, squad, 1);
                    }
                }
            }
        }
    }
    
    /**
     * Adds the unit to the map and to its squad's list, which executeUnits removes it from again.
     */
    public void joinUnit(Unit unit)
    {
        _units.add(unit);
        
        if (unit._squad != null) {
            unit._squad.units.add(unit);
        }
    }
    
    public void addFogUnit(FogUnit fogUnit)
    {
        _fogUnits.add(fogUnit);
    }
    
    /**
     * Calls fog on the unit for each allience 0 to 5 that cannot see it, and additionally fog(-1)
     * when none of them can.
     */
    public void addFogUnit(Unit unit)
    {
        boolean allInvisible = true;
        
        for (int allience = 0; allience < 6; allience++) {
            if (unit.isVisible(allience)) {
                allInvisible = false;
                
            }else {
                unit.fog(allience);
            }
        }
        
        if (allInvisible) {
            unit.fog(-1);
        }
    }
    
    public void removeFogUnit(FogUnit fogUnit)
    {
        _fogUnits.remove(fogUnit);
    }
    
    /**
     * Removes every fog unit sharing the unit's key, calling unlocate on each first. The index
     * advances only past kept entries.
     */
    public void removeFogUnit(Unit unit)
    {
        int i = 0;
        
        while (i < _fogUnits.size()) {
            FogUnit fogUnit = _fogUnits.get(i);
            
            if (fogUnit._key == unit._key) {
                fogUnit.unlocate();
                
                _fogUnits.remove(i);
                
            }else {
                i++;
            }
        }
    }
    
    /**
     * Same removal as for a unit, but matching every fog unit owned by the player.
     */
    public void removeFogUnit(Player player)
    {
        int i = 0;
        
        while (i < _fogUnits.size()) {
            FogUnit fogUnit = _fogUnits.get(i);
            
            if (fogUnit._player == player) {
                fogUnit.unlocate();
                
                _fogUnits.remove(i);
                
            }else {
                i++;
            }
        }
    }
    
    /**
     * Returns the table of links from zone sz toward zone dz, or null where the scene stores none.
     * In each entry, byte 0 is the next zone. From index 1 come six-byte records: a point on this
     * side, a point on the far side, and a 16-bit length stored low byte first.
     */
    public byte[][] wayPoints(int sz, int dz)
    {
        return _wayPoints[_zoneCount * sz + dz];
    }
    
    /**
     * Cells are 32 pixels wide and this returns the cell's centre; for example, ix 3 gives 96 + 16
     * = 112.
     */
    public static int screenX(int ix)
    {
        return (ix << 5) + 16;
    }
    
    public static int screenY(int iy)
    {
        return (iy << 5) + 16;
    }
    
    /**
     * Integer division truncates toward zero, so pixels -31 to -1 map to cell 0 as well.
     */
    public static int isoX(int x)
    {
        return x / 32;
    }
    
    public static int isoY(int y)
    {
        return y / 32;
    }
    
    public static int isoX(float x)
    {
        return isoX((int)x);
    }
    
    public static int isoY(float y)
    {
        return isoY((int)y);
    }
    
    /**
     * Floored Euclidean distance; for example, (0,0) to (2,2) gives sqrt(8), which floors to 2.
     */
    public static int distance(int six, int siy, int dix, int diy)
    {
        return (int)Math.sqrt(distance2(six, siy, dix, diy));
    }
    
    public static int distance2(int six, int siy, int dix, int diy)
    {
        int ixd = six - dix;
        int iyd = siy - diy;
        
        return (ixd * ixd) + (iyd * iyd);
    }
    
    /**
     * Unmarks every cell touched by the previous search, then starts a new search list with the
     * start point. distance holds that point's remaining direct distance to the goal.
     */
    private PathPoint pathResetPoints(int ix, int iy, int distance)
    {
        for (int i = 0; i < _pathPointCount; i++) {
            terrain(_pathPoints[i].ix, _pathPoints[i].iy).pathUnmark();
        }
        
        _pathPointCount = 1;
        
        PathPoint point = _pathPoints[0];
        
        point.ix = (byte)ix;
        point.iy = (byte)iy;
        point.dir = 0;
        point.depth = 0;
        point.distance = (byte)distance;
        point.prev = null;
        point.next = null;
        
        terrain(ix, iy).pathMark();
        
        return point;
    }
    
    /**
     * Takes the next pool node as a child of first and inserts it into the open list that follows
     * first, kept in ascending heuristic order; a new node goes before entries with an equal
     * value. Returns false, adding nothing, once all PATH_POINT_CAPACITY nodes are in use.
     */
    private boolean pathAddPoint(PathPoint first, int ix, int iy, int distance, int dir)
    {
        if (_pathPointCount < _pathPoints.length) {
            PathPoint point = _pathPoints[_pathPointCount++];
            
            point.ix = (byte)ix;
            point.iy = (byte)iy;
            point.dir = (byte)dir;
            point.depth = (byte)(first.depth + 1);
            point.distance = (byte)distance;
            point.prev = first;
            point.next = null;
            
            PathPoint current = first.next;
            PathPoint prev = null;
            
            while (current != null && point.heuristic() > current.heuristic()) {
                prev = current;
                
                current = current.next;
            }
            
            point.next = current;
            
            if (prev != null) {
                prev.next = point;
                
            }else {
                first.next = point;
            }
            
            terrain(ix, iy).pathMark();
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Finds a path for obj toward target within one zone. First it works out how close obj can
     * get: distance 0 if a locatable spot touches the target, otherwise the radius of the first
     * ring with one. Then a best-first search runs from obj's position and stops at the first node
     * within that distance. If the pool or the open list runs out, it falls back to the nearest
     * node reached, but only when that node is within locateRange plus the required distance.
     * Otherwise the path is left without directions.
     */
    private void pathFindLocal(Path path, GameObject obj, GameObject target, int param)
    {
        int distance = -1;
        
        // The scan covers every corner position where obj's footprint overlaps or touches target's
        // footprint.
        search:
        for (int ix = target._ix - target._width; ix <= target._ix + obj._width; ix++) {
            for (int iy = target._iy - target._height; iy <= target._iy + obj._height; iy++) {
                if (isLocatable(obj, obj.type(), ix, iy, obj._width, obj._height, -1, distanceCorruptions[param])) {
                    distance = 0;
                    
                    break search;
                }
            }
        }
        
        // nothing locatable beside the target: find the nearest ring around it with a locatable point
        if (distance < 0) {
            distance = 1;
            
            ring:
            while (true) {
                boolean inMap = false;
                // Each ring starts past the combined footprint's corner; its sides are the
                // combined width or height plus twice the ring radius.
                int ix = target._ix + obj._width + distance;
                int iy = target._iy + obj._height + distance;
                
                for (int i = 0; i < 4; i++) {
                    int dx = rectIsoX[i];
                    int dy = rectIsoY[i];
                    int d = ((i & 1) == 1 ? target._height + obj._height : target._width + obj._width) + (distance << 1);
                    
                    for (int j = 0; j < d; j++) {
                        if (ix >= 0 && ix < _width && iy >= 0 && iy < _height) {
                            inMap = true;
                            
                            if (isLocatable(obj, obj.type(), ix, iy, obj._width, obj._height, -1, distanceCorruptions[param])) {
                                break ring;
                            }
                        }
                        
                        ix += dx;
                        iy += dy;
                    }
                }
                
                // A ring lying wholly outside the map means no spot is reachable, so the search
                // ends without a path.
                if (inMap == false) {
                    return;
                }
                
                distance++;
            }
        }
        
        TargetPoints tp = new TargetPoints();
        
        tp.init(obj, target);
        
        PathPoint first = pathResetPoints(obj._ix, obj._iy, Map.pathDirectDistance(tp.six, tp.siy, tp.dix, tp.diy));
        PathPoint near = first;
        
        // Air objects use zone -1, which lets the search enter any cell.
        int zone = obj.compare(GameObject.MASK_AIR) ? -1 : terrain(obj._ix, obj._iy)._zone;
        
        while (true) {
            if (first.distance < near.distance) {
                near = first;
            }
            
            // Nodes are visited in heuristic order, so the first one close enough ends the search.
            if (first.distance <= distance) {
                path.distance = first.distance;
                
                path.makeDirections(first);
                
                return;
            }
            
            int dir = 0;
            boolean added = true;
            
            while (dir < 8) {
                int ix = first.ix + dirIsoX[dir];
                int iy = first.iy + dirIsoY[dir];
                
                if (ix >= 0 && ix < _width && iy >= 0 && iy < _height) {
                    Terrain terrain = terrain(ix, iy);
                    
                    if (terrain.pathVisit()) {
                        boolean zoneEnabled = false;
                        
                        if (zone != -1) {
                            if (terrain._zone == zone) {
                                zoneEnabled = true;
                                
                            }else {
                                // A neighbour in another zone is allowed only when its zone's
                                // first link toward the start zone leads directly into it.
                                byte[][] wayPoints = wayPoints(terrain._zone, zone);
                                
                                if (wayPoints != null) {
                                    if (wayPoints[0][0] == zone) {
                                        zoneEnabled = true;
                                    }
                                }
                            }
                            
                        }else {
                            zoneEnabled = true;
                        }
                        
                        if (zoneEnabled) {
                            // Cells on the path use pathCorruptions, which can be looser than the
                            // distanceCorruptions used to test the destination.
                            if (isLocatable(obj, obj.type(), ix, iy, obj._width, obj._height, -1, pathCorruptions[param])) {
                                tp.init(ix, iy, obj._width, obj._height, target._ix, target._iy, target._width, target._height);
                                
                                if (pathAddPoint(first, ix, iy, Map.pathDirectDistance(tp.six, tp.siy, tp.dix, tp.diy), dir) == false) {
                                    added = false;
                                    
                                    break;
                                }
                            }
                        }
                    }
                }
                
                dir++;
            }
            
            // no more path points available
            if (added == false) {
                break;
            }
            
            first = first.next;
            
            if (first == null) {
                break;
            }
        }
        
        if (near.distance <= GameData.sharedData.locateRange + distance) {
            path.distance = near.distance;
            
            path.makeDirections(near);
        }
    }
    
    /**
     * Depth-first search over the zone links: true when dz can be reached from sz through links
     * that path.visit accepts. Each link is blocked in both directions while its branch is
     * explored, then unblocked, so no branch walks the same link twice.
     */
    private boolean pathEnabled(Path path, int sz, int dz)
    {
        if (sz != dz) {
            byte[][] wayPoints = wayPoints(sz, dz);
            
            for (byte[] zoneWayPoints: wayPoints) {
                int pz = zoneWayPoints[0];
                
                if (pz == dz) {
                    return true;
                }
                
                if (path.visit(sz, pz)) {
                    path.block(sz, pz);
                    path.block(pz, sz);
                    
                    boolean enabled = pathEnabled(path, pz, dz);
                    
                    path.unblockLast();
                    path.unblockLast();
                    
                    if (enabled) {
                        return true;
                    }
                }
            }
            
            return false;
        }
        
        return true;
    }
    
    /**
     * Plans a route for obj toward target. When a route was already tried and the new destination
     * is within locateRange of the old one, the existing route is kept. Ground objects heading to
     * another zone, or when external is set, first walk to a link point into the next zone on a
     * chain that reaches the destination zone. Air objects, and same-zone moves without external,
     * use pathFindLocal.
     */
    public void pathFind(Path path, GameObject obj, GameObject target, int param, boolean external)
    {
        TargetPoints tp = new TargetPoints();
        
        tp.init(obj, target);
        
        if (path.tried) {
            int distance = Map.pathDirectDistance(tp.dix, tp.diy, path.dix, path.diy);
            
            if (distance <= GameData.sharedData.locateRange) {
                return;
            }
            
            path.unblockAll();
        }
        
        // Each new plan clears the old directions and resets the zone pair to -1 until a link
        // route succeeds.
        path.cancel();
        
        path.dix = tp.dix;
        path.diy = tp.diy;
        
        path.sz = -1;
        path.dz = -1;
        
        path.tried = true;
        
        int sz = terrain(obj._ix, obj._iy)._zone;
        int dz = terrain(tp.dix, tp.diy)._zone;
        
        if (obj.compare(GameObject.MASK_AIR) == false && (external || sz != dz)) {
            byte[][] wayPoints = wayPoints(sz, dz);
            
            // With no link between the zones, rings around the destination are searched outward. A
            // cell in the start zone gets a local path to it; a cell in a zone linked from the
            // start zone becomes the new destination zone.
            if (wayPoints == null) {
                int d = 1;
                
                loop:
                while (true) {
                    int ix = tp.dix + d;
                    int iy = tp.diy + d;
                    
                    for (int i = 0; i < 4; i++) {
                        int dx = rectIsoX[i];
                        int dy = rectIsoY[i];
                        
                        for (int j = -d; j < d; j++) {
                            if (ix >= 0 && ix < _width && iy >= 0 && iy < _height) {
                                Terrain terrain = terrain(ix, iy);
                                
                                if (terrain._zone == sz) {
                                    pathFindLocal(path, obj, new Destination(ix, iy), param);
                                    
                                    return;
                                    
                                }else if (terrain._zone != dz) {
                                    wayPoints = wayPoints(sz, terrain._zone);
                                    
                                    if (wayPoints != null) {
                                        dz = terrain._zone;
                                        
                                        break loop;
                                    }
                                }
                            }
                            
                            ix += dx;
                            iy += dy;
                        }
                    }
                    
                    d++;
                }
            }
            
            for (int i = 0; i < wayPoints.length; i++) {
                int pz = wayPoints[i][0];
                
                // Only links whose next zone can still reach dz are tried, in table order.
                if (path.visit(sz, pz) && pathEnabled(path, pz, dz)) {
                    int dix = wayPoints[i][1];
                    int diy = wayPoints[i][2];
                    int d = Map.distance2(obj._ix, obj._iy, dix, diy);
                    
                    // Starts from the entry's first point and switches to any later record's point
                    // that is closer by squared distance.
                    for (int j = 7; j < wayPoints[i].length; j += 6) {
                        int cdix = wayPoints[i][j];
                        int cdiy = wayPoints[i][j + 1];
                        int cd = Map.distance2(obj._ix, obj._iy, cdix, cdiy);
                        
                        if (cd < d) {
                            dix = cdix;
                            diy = cdiy;
                            d = cd;
                        }
                    }
                    
                    PathPoint first = pathResetPoints(obj._ix, obj._iy, Map.pathDirectDistance(obj._ix, obj._iy, dix, diy));
                    
                    // The search ends as soon as the current node stands in the next zone pz.
                    while (terrain(first.ix, first.iy)._zone != pz) {
                        int dir = 0;
                        boolean added = true;
                        
                        while (dir < 8) {
                            int ix = first.ix + dirIsoX[dir];
                            int iy = first.iy + dirIsoY[dir];
                            
                            if (ix >= 0 && ix < _width && iy >= 0 && iy < _height) {
                                Terrain terrain = terrain(ix, iy);
                                
                                if (terrain.pathVisit()) {
                                    boolean zoneEnabled = false;
                                    
                                    if (terrain._zone == sz) {
                                        zoneEnabled = true;
                                        
                                    }else {
                                        // Cells outside the start zone are allowed only in zones
                                        // whose first link toward the start zone leads straight
                                        // back to it.
                                        byte[][] nearWayPoints = wayPoints(terrain._zone, sz);
                                        
                                        if (nearWayPoints != null) {
                                            if (nearWayPoints[0][0] == sz) {
                                                zoneEnabled = true;
                                            }
                                        }
                                    }
                                    
                                    if (zoneEnabled) {
                                        if (isLocatable(obj, obj.type(), ix, iy, obj._width, obj._height, -1, pathCorruptions[param])) {
                                            if (pathAddPoint(first, ix, iy, Map.pathDirectDistance(ix, iy, dix, diy), dir) == false) {
                                                added = false;
                                                
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            
                            dir++;
                        }
                        
                        // running out of path points fails like running out of candidates
                        first = added ? first.next : null;
                        
                        if (first == null) {
                            // With param 0, the first failed link ends planning; otherwise that
                            // link is blocked and the next one is tried.
                            if (param != 0) {
                                path.block(sz, pz);
                                
                                break;
                                
                            }else {
                                return;
                            }
                        }
                    }
                    
                    if (first != null) {
                        // Records the zone pair being crossed, so the route can continue from pz
                        // once obj gets there.
                        path.sz = sz;
                        path.dz = pz;
                        
                        path.makeDirections(first);
                        
                        return;
                    }
                }
            }
            
            // Every link failed, so the blocks made during this attempt are lifted.
            path.unblockAll();
            
        }else {
            pathFindLocal(path, obj, target, param);
        }
    }
    
    /**
     * Chebyshev distance, which matches eight-direction moves; for example, (2,3) to (7,5) gives
     * max(5, 2) = 5.
     */
    public static int pathDirectDistance(int six, int siy, int dix, int diy)
    {
        int ixd = six < dix ? dix - six : six - dix;
        int iyd = siy < diy ? diy - siy : siy - diy;
        
        return Math.max(ixd, iyd);
    }

    /**
     * Estimates route length without searching. Inside one zone, or for air objects, it is the
     * direct distance. Across zones it is the smallest, over all link records, of the distance to
     * the near point, the distance from the far point to target, and the stored record length. It
     * returns Integer.MAX_VALUE when the zones have no link table.
     */
    public int pathDistance(GameObject obj, GameObject target)
    {
        TargetPoints tp = new TargetPoints();
        
        tp.init(obj, target);
        
        int sz = terrain(tp.six, tp.siy)._zone;
        int dz = terrain(tp.dix, tp.diy)._zone;
        
        int distance;
        
        if (sz != dz && obj.compare(GameObject.MASK_AIR) == false) {
            byte[][] wayPoints = wayPoints(sz, dz);
            
            if (wayPoints == null) {
                distance = Integer.MAX_VALUE;
                
            }else {
                distance = Integer.MAX_VALUE;

                for (int i = 0; i < wayPoints.length; i++) {
                    for (int j = 1; j < wayPoints[i].length; j += 6) {
                        tp.init(obj, wayPoints[i][j], wayPoints[i][j+1]);
                        
                        int d1 = Map.pathDirectDistance(tp.six, tp.siy, tp.dix, tp.diy);
                        
                        tp.init(target, wayPoints[i][j+2], wayPoints[i][j+3]);
                        
                        int d2 = Map.pathDirectDistance(tp.six, tp.siy, tp.dix, tp.diy);
                        // The record length is little-endian; for example, bytes 44 and 1 give 256
                        // + 44 = 300.
                        int d3 = ((wayPoints[i][j+5] & 255) << 8) | (wayPoints[i][j+4] & 255);
                        
                        int d = d1 + d2 + d3;
                        
                        if (d < distance) {
                            distance = d;
                        }
                    }
                }
            }
            
        }else {
            distance = Map.pathDirectDistance(tp.six, tp.siy, tp.dix, tp.diy);
        }
        
        return distance;
    }
    
    /**
     * Generation counter bumped by unmarkObjects.
     */
    public int _mark;
    /**
     * Next unit key handed out by nextKey.
     */
    public int _key;
    /**
     * Each scene range is three ints in order: offset, image length, data length.
     */
    private Buffer.ReadArrayEntry<SceneBufferRange> readSceneBufferRange = new Buffer.ReadArrayEntry<SceneBufferRange>() {
        public SceneBufferRange read(Buffer buffer, Object param, int[] indices)
        {
            int offset = buffer.readInt();
            int imageLength = buffer.readInt();
            int dataLength = buffer.readInt();
            
            return new SceneBufferRange(offset, imageLength, dataLength);
        }
    };

    /**
     * Index of the current scene in _sceneBufferRanges; activate uses it to re-read the image.
     */
    public int _scene;

    /**
     * Scene background image, or null when the scene has none or the map is deactivated.
     */
    public RootImage _image;
    public Graphics _minimapGraphics;
    public RootImage _minimapImage;
    public int _imageHorizontalAlign;
    public int _imageVerticalAlign;

    /**
     * Kept so activate can reload terrain data after deactivate released it.
     */
    public int _terrainType;

    public int _width;
    public int _height;
    public int _zoneCount;
    public byte[][][] _wayPoints;

    private Buffer.ReadArrayEntry<MapPoint> readPoint = new Buffer.ReadArrayEntry<MapPoint>() {
        public MapPoint read(Buffer buffer, Object param, int[] indices)
        {
            int ix = buffer.readByte();
            int iy = buffer.readByte();
            
            return new MapPoint(ix, iy);
        }
    };
    /**
     * Mineral and oil records are a 16-bit amount followed by the cell position; the reader passes
     * indices[1] before indices[0].
     */
    private Buffer.ReadArrayEntry<Mineral> readMineral = new Buffer.ReadArrayEntry<Mineral>() {
        public Mineral read(Buffer buffer, Object param, int[] indices)
        {
            int amount = buffer.readShort();
            int ix = buffer.readByte();
            int iy = buffer.readByte();
            
            return new Mineral(indices[1], indices[0], amount, ix, iy);
        }
    };
    private Buffer.ReadArrayEntry<Oil> readOil = new Buffer.ReadArrayEntry<Oil>() {
        public Oil read(Buffer buffer, Object param, int[] indices)
        {
            int amount = buffer.readShort();
            int ix = buffer.readByte();
            int iy = buffer.readByte();
            
            return new Oil(indices[1], indices[0], amount, ix, iy);
        }
    };
    /**
     * A unit's player is kept only when the index refers to a present, playing player. Otherwise
     * it stays null, and joinSquad still spawns such units, without a player.
     */
    private Buffer.ReadArrayEntry<RootSquadUnitData> readRootSquadUnitData = new Buffer.ReadArrayEntry<RootSquadUnitData>() {
        public RootSquadUnitData read(Buffer buffer, Object param, int[] indices)
        {
            RootSquadUnitData unitData = new RootSquadUnitData();
            
            int playerIndex = buffer.readByte();
            
            if (playerIndex >= 0 && _players[playerIndex] != null && _players[playerIndex].playing()) {
                unitData.player = _players[playerIndex];
            }
            
            unitData.idx = buffer.readShort();
            unitData.ix = buffer.readByte();
            unitData.iy = buffer.readByte();
            
            return unitData;
        }
    };
    private Buffer.ReadArrayEntry<RootSquad> readRootSquad = new Buffer.ReadArrayEntry<RootSquad>() {
        public RootSquad read(Buffer buffer, Object param, int[] indices)
        {
            RootSquad squad = new RootSquad();
            
            squad.unitDatas = buffer.readObject1D(readRootSquadUnitData, null);
            squad.units = new ArrayList<Unit>();
            
            return squad;
        }
    };
    /**
     * parent is a squad number resolved through squad(); a null unitIndices makes derivedSquad
     * accept any unit index.
     */
    private Buffer.ReadArrayEntry<DerivedSquad> readDerivedSquad = new Buffer.ReadArrayEntry<DerivedSquad>() {
        public DerivedSquad read(Buffer buffer, Object param, int[] indices)
        {
            DerivedSquad squad = new DerivedSquad();
            
            squad.parent = buffer.readShort();
            squad.unitIndices = buffer.readShort1D();
            squad.units = new ArrayList<Unit>();
            
            return squad;
        }
    };

    /**
     * The eight neighbour offsets used when expanding path nodes, starting with (0, +1);
     * pathAddPoint stores the index as the node's direction.
     */
    static final public byte[] dirIsoX = {0, -1, -1, -1, 0, 1, 1, 1};
    static final public byte[] dirIsoY = {1, 1, 0, -1, -1, -1, 0, 1};

    /**
     * Side directions for ring walks: left, up, right, down, which trace a ring clockwise from its
     * bottom-right corner.
     */
    static final public byte[] rectIsoX = {-1, 0, 1, 0};
    static final public byte[] rectIsoY = {0, -1, 0, 1};

    static final public byte[] forwardDir = {0, 1, 7, 2, 6, 3, 5, 4};

    /**
     * Limits how many nodes one search can create; when it runs out, pathAddPoint fails and the
     * searches stop.
     */
    private static final int PATH_POINT_CAPACITY = 644;

    /**
     * Indexed by the path param. PATH_SUBSTANCE uses LOC_CORRUPTION_ALL in both tables.
     * PATH_IGNORE_WEAPON is strict at the destination but ignores weapons along the path.
     * PATH_DUPLICATE_WEAPON ignores weapons in both.
     */
    static private final byte[] distanceCorruptions = new byte[] { 0, 0, 1 };
    static private final byte[] pathCorruptions = new byte[] { 0, 1, 1 };
    
    public static final int PATH_SUBSTANCE = 0;
    public static final int PATH_IGNORE_WEAPON = 1;
    public static final int PATH_DUPLICATE_WEAPON = 2;

    /**
     * Number of pool nodes used by the last search; pathResetPoints unmarks exactly these cells.
     */
    public int _pathPointCount;

    /**
     * Opcodes stored in the first byte of each region trigger and dispatched by executeRegion.
     */
    public static final int RGN_EFFECT = 0;
    public static final int RGN_EFFECT_AREA = 1;
    public static final int RGN_REVISE_AREA_DEGREE = 2;
    public static final int RGN_BUFF_AREA = 3;
    public static final int RGN_SHOW = 4;
    public static final int RGN_SOUND = 5;
    public static final int RGN_LOOP = 6;
    public static final int RGN_WAIT = 7;
    public static final int RGN_STOP = 8;

    /**
     * Number of completed execute calls.
     */
    public int _frame;
    /**
     * Calls to executeMessages since the current front message started showing.
     */
    public int _messageSeq;
}
