package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.layer.Layer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.zalrivio.android.client.Interface.Game.SaveAndReplayTest.layer;
import static com.zalrivio.android.client.Interface.Game.SaveAndReplayTest.answer;
import static com.zalrivio.android.client.Interface.Game.SaveAndReplayTest.loadFromTheStageScreen;
import static com.zalrivio.android.client.Interface.Game.SaveAndReplayTest.map;
import static com.zalrivio.android.client.Interface.Game.SaveAndReplayTest.menuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The campaign and the game as a person plays it offline, each job from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class CampaignAndGameTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	static Host running;

	@After
	public void close() {
		// The program is closed, so its game loop does not run on into the next test's game.
		if (running != null) {
			running.controller.pause();
			running.idle(200);
		}
		Map.destroy();
		running = null;
	}

	/** From the start: consent, the push notice, then the campaign button of the main menu. */
	static Host campaigns() {
		Host h = running = Host.started();
		h.tap(413, 95);
		h.idle(2000);
		assertNotNull(h.view().findLayer("CampaignLayer"));
		return h;
	}

	/** The first stage from the start: pick the campaign, tap through the briefing. */
	static Host inGame() {
		Host h = campaigns();
		h.tap(240, 150);
		h.idle(1000);
		assertNotNull(h.view().findLayer("CampaignIntermissionLayer"));
		h.tap(240, 160);
		h.idle(1500);
		assertNotNull(h.view().findLayer("GameLayer"));
		return h;
	}

	/** The campaign's stages, with the record the game keeps once the first stage is won with two stars. */
	static Host stages() throws Exception {
		Host h = campaigns();
		File record = file("campaigns/records/en/00000001.xmf");
		record.getParentFile().mkdirs();
		Files.write(record.toPath(), new byte[] {1, 0, 0, 0, 1, 2});
		h.tap(240, 150);
		h.idle(1000);
		return h;
	}

	/** The second stage, a melee (the first is won at 200 minerals), opened by its record. */
	static Host attackStage() throws Exception {
		Host h = stages();
		h.tap(357, 162);
		h.tap(120, 302);
		h.idle(1000);
		h.tap(240, 160);
		h.idle(1500);
		return h;
	}

	static String message(Host h) {
		Layer dialog = layer(h, "DialogLayer");
		return dialog == null ? null : Host.message((DialogLayer) dialog);
	}

	static Player me() {
		return (Player) map()._control;
	}

	static float zoom(Host h) throws Exception {
		Field zoom = GameLayer.class.getDeclaredField("_zoom");
		zoom.setAccessible(true);
		return zoom.getFloat(layer(h, "GameLayer"));
	}

	/** Where the person sees a map point (world pixels) on the screen. */
	static float[] screen(Host h, float wx, float wy) throws Exception {
		float z = zoom(h);
		return new float[] {(wx - me().x()) * z + 240, (wy - me().y()) * z + 160};
	}

	static void tapAt(Host h, GameObject o) throws Exception {
		float[] p = screen(h, o.x(), o.y());
		h.tap(p[0], p[1]);
	}

	static void tapTile(Host h, int ix, int iy) throws Exception {
		float[] p = screen(h, ix * 32 + 16, iy * 32 + 16);
		h.tap(p[0], p[1]);
	}

	/** The command button in slot n at the right edge. */
	static void command(Host h, int n) {
		h.tap(450, 20 + 40 * n);
	}

	static List<Unit> units(Player p, String name) {
		List<Unit> found = new ArrayList<>();
		for (Unit u : map()._units) {
			if (u._player == p && GameData.sharedData.units[u._index].name.equals(name)) found.add(u);
		}
		return found;
	}

	static List<Object> selection() {
		return map()._control.selection();
	}

	static File file(String path) {
		return new File(FileSupport.fileResourcePath(path));
	}

	// ---- the jobs

	@Test
	public void campaignListBrowsesAndDeletesOnlyWhatCanBeDeleted() throws Exception {
		Host h = campaigns();
		// A second campaign, as a download leaves it in the content folder (another id and name).
		byte[] bundled = h.game.getAssets().open("campaigns/en/00000001.xmf").readAllBytes();
		String s = new String(bundled, "ISO-8859-1").replace("T\0r\0a\0i\0n\0i\0n\0g\0", "P\0r\0a\0c\0t\0i\0c\0e\0");
		File downloaded = file("campaigns/en/00000002.xmf");
		downloaded.getParentFile().mkdirs();
		Files.write(downloaded.toPath(), s.getBytes("ISO-8859-1"));
		h.tap(24, 24);
		h.idle(1500);
		h.tap(413, 95);
		h.idle(2000);
		// the bundled one cannot be deleted
		h.tap(103, 266);
		h.idle(500);
		assertEquals(MenuData.sharedData.messages[111], message(h));
		answer(h, 0);
		// the next card: the downloaded one, deleted after the question
		h.tap(60, 160);
		h.idle(1000);
		h.tap(103, 266);
		h.idle(500);
		assertEquals(MenuData.sharedData.messages[71], message(h));
		answer(h, 0);
		h.idle(1000);
		assertFalse(downloaded.exists());
		// back on the bundled one: picked, it opens the briefing of its first stage
		h.tap(240, 150);
		h.idle(1000);
		assertNotNull(layer(h, "CampaignIntermissionLayer"));
	}

	@Test
	public void inGameMenuPausesShowsMissionOptionsAndExitsToResult() throws Exception {
		Host h = inGame();
		menuItem(h, 0);
		int frame = map()._frame;
		h.idle(2000);
		assertEquals(frame, map()._frame);
		menuItem(h, 0);
		h.idle(1000);
		assertTrue(map()._frame > frame);
		menuItem(h, 3);
		assertTrue(message(h).contains("Gather 200 minerals."));
		answer(h, 0);
		h.tap(10, 200);
		h.idle(500);
		menuItem(h, 4);
		assertNotNull(layer(h, "GameOptionsLayer"));
		h.idle(1000);
		h.tap(287, 214);	// vibration off
		assertFalse(Option.sharedOption.vibrationEnabled);
		h.tap(240, 260);
		h.idle(1000);
		assertNull(layer(h, "GameOptionsLayer"));
		menuItem(h, 5);
		assertEquals(GameData.sharedData.messages[18], message(h));
		answer(h, 1);
		assertNull(message(h));
		h.tap(100, 145);	// the menu stays open under the question: Exit again, and yes
		h.idle(500);
		answer(h, 0);
		h.idle(1000);
		assertNotNull(layer(h, "GameResultLayer"));
		assertNull(layer(h, "GameLayer"));
	}

	/** Waits (up to s seconds of game time) until the condition holds. */
	static boolean await(Host h, int s, java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < s * 4; i++) {
			if (condition.getAsBoolean()) return true;
			h.idle(250);
		}
		return condition.getAsBoolean();
	}

	static void tab(Host h) {
		h.hold(30, 271);
	}

	/** The camera to a map point, by the minimap at the bottom left. */
	static void minimap(Host h, float wx, float wy) {
		int size = map()._width * 32;
		h.tap(66 + wx * 83 / size, 235 + wy * 83 / size);
	}

	@Test
	public void stageSelectShowsOpenedStagesStartsOneAndLoadsASave() throws Exception {
		Host h = stages();
		Layer stages = layer(h, "CampaignStageLayer");
		assertEquals(2, stages.findLayer("ListBox").layers().size());
		h.tap(357, 162);	// the second stage, then Start
		h.tap(120, 302);
		h.idle(1000);
		h.tap(240, 160);
		h.idle(1500);
		assertEquals("Attack", map()._name);
		menuItem(h, 1);	// Save, in the first slot
		assertNotNull(layer(h, "GameBrowseLayer"));
		h.tap(240, 101);
		h.tap(200, 263);
		h.idle(1000);
		assertTrue(new File(h.game.getFilesDir(), "save[0].xmf").exists());
		loadFromTheStageScreen(h);
		h.idle(3000);
		assertNotNull(layer(h, "GameLayer"));
		assertEquals("Attack", map()._name);
	}

	@Test
	public void stageWonByItsScenarioScoresAndNextKeepsTheRecord() throws Exception {
		Host h = inGame();
		Unit worker = units(me(), "Worker").get(0);
		float[] p = screen(h, worker.x(), worker.y());
		assertEquals(0, selection().size());
		h.hold(p[0], p[1]);	// a long press: every worker on the screen
		h.idle(800);
		h.release();
		assertEquals(4, selection().size());
		tapTile(h, 0, 6);	// on the minerals: they gather
		assertTrue(await(h, 90, () -> message(h) != null));
		assertEquals(GameData.sharedData.messages[19], message(h));
		h.idle(1000);
		answer(h, 0);
		h.idle(1500);
		GameResultLayer result = (GameResultLayer) layer(h, "GameResultLayer");
		assertTrue(result._players[0].score(Player.SCORE_RESOURCE) > 0);
		h.tap(455, 24);	// Next
		h.idle(1500);
		byte[] record = Files.readAllBytes(file("campaigns/records/en/00000001.xmf").toPath());
		assertEquals(1, record[4]);
		assertNotNull(layer(h, "CampaignIntermissionLayer"));
		h.tap(240, 160);
		h.idle(1500);
		assertEquals("Attack", map()._name);
		menuItem(h, 5);
		answer(h, 0);
		h.idle(1000);
		h.tap(24, 24);	// Back
		h.idle(2000);
		assertNotNull(layer(h, "MenuLayer"));
	}

	@Test
	public void cameraScrollsZoomsAndFollowsTheMinimap() throws Exception {
		Host h = inGame();
		float x = me().x();
		h.drag(300, 160, 200, 160);
		assertTrue(me().x() > x);
		float z = zoom(h);
		h.pinch(240, 160, 60, 120);
		assertTrue(zoom(h) > z);
		minimap(h, 600, 600);
		assertEquals(600, me().x(), 20);
		assertEquals(600, me().y(), 20);
	}

	@Test
	public void selectsByTapLongPressTabAndBox() throws Exception {
		Host h = inGame();
		List<Unit> workers = units(me(), "Worker");
		tapAt(h, workers.get(0));
		assertEquals(1, selection().size());
		assertNotNull(layer(h, "GameLayer").layers().stream().filter(l -> l.x() == 162 && l.y() == 258).findAny().orElse(null));
		tapAt(h, workers.get(1));	// a tap on another own unit selects it, no order
		assertEquals(List.of(workers.get(1)), selection());
		tab(h);	// TAB + tap adds
		tapAt(h, workers.get(0));
		h.release();
		assertEquals(2, selection().size());
		tab(h);	// TAB alone clears
		h.release();
		assertEquals(0, selection().size());
		tab(h);	// TAB held: a drag draws a box
		float[] a = screen(h, 150, 150), b = screen(h, 260, 260);
		h.drag(a[0], a[1], b[0], b[1]);
		h.release();
		int n = selection().size();
		assertTrue(n >= 4);
		// the selection panel shows one icon per unit
		assertEquals(n, layer(h, "GameLayer").layers().stream().filter(l -> l.x() >= 162 && l.width() == 43).count());
		// a control group: TAB held and the first group slot stores it; later the slot selects it again
		tab(h);
		h.tap(22, 20);
		h.release();
		tab(h);
		h.release();
		assertEquals(0, selection().size());
		h.tap(22, 20);
		assertEquals(n, selection().size());
		// each child layer is listed once, however often the game passes over its layers
		List<Layer> children = layer(h, "GameLayer").layers();
		assertEquals(new java.util.HashSet<>(children).size(), children.size());
	}

	@Test
	public void ordersMoveGatherReturnAttackAndQueue() throws Exception {
		Host h = inGame();
		Unit worker = units(me(), "Worker").get(0);
		tapAt(h, worker);
		command(h, 0);	// Move
		tapTile(h, 10, 10);
		assertTrue(await(h, 20, () -> worker._ix == 10 && worker._iy == 10));
		command(h, 2);	// Gather
		tapTile(h, 0, 6);
		int minerals = me().resource(0);
		assertTrue(await(h, 40, () -> me().resource(0) > minerals));
		command(h, 0);	// Move away, then Return cargo
		tapTile(h, 3, 3);
		h.idle(3000);
		command(h, 3);
		h.idle(3000);
		tab(h);	// TAB alone: nothing selected
		h.release();
		Unit soldier = units(me(), "Soldier").get(0);
		tapAt(h, soldier);
		tab(h);	// two moves queued with TAB
		command(h, 0);
		tapTile(h, 9, 9);
		tapTile(h, 12, 9);
		h.release();
		assertTrue(await(h, 20, () -> soldier._ix == 9 && soldier._iy == 9));
		assertTrue(await(h, 20, () -> soldier._ix == 12 && soldier._iy == 9));
		// Attack: the enemy soldier; it fights back by its own script
		Unit enemy = units(map()._players[1], "Soldier").get(0);
		minimap(h, enemy.x() - 100, enemy.y() - 100);
		command(h, 2);
		tapAt(h, enemy);
		int hp = enemy._hp;
		assertTrue(await(h, 40, () -> enemy._hp < hp && soldier._hp < 60));
	}

	@Test
	public void buildsWhereItCanProducesAndCancels() throws Exception {
		Host h = attackStage();
		me().reviseResource(0, 900);	// as if gathered
		me().reviseResource(1, 900);
		Unit worker = units(me(), "Worker").get(0);
		tapAt(h, worker);
		command(h, 6);	// the build tab, Barracks
		command(h, 1);
		h.idle(500);
		float[] base = screen(h, 6 * 32, 6 * 32);	// not on the base
		h.tap(base[0], base[1]);
		h.tap(base[0], base[1]);
		assertTrue(map()._messages.contains(GameData.sharedData.commandMessages[5]));
		float[] free = screen(h, 9 * 32, 4 * 32);
		h.tap(free[0], free[1]);
		h.tap(free[0], free[1]);
		assertTrue(await(h, 30, () -> !units(me(), "Barracks").isEmpty()));
		Unit barracks = units(me(), "Barracks").get(0);
		assertEquals(9, barracks._ix);
		assertTrue(await(h, 40, () -> barracks._hp == 400));	// done
		// produce a worker at the base, and cancel it (a tap on an own unit selects it)
		tapAt(h, units(me(), "Base").get(0));
		int minerals = me().resource(0);
		command(h, 0);
		h.idle(300);
		assertEquals(minerals - 50, me().resource(0));
		command(h, 7);
		h.idle(300);
		assertEquals(minerals, me().resource(0));
		// research at the barracks, and cancel it; then a transport, counted in the supply
		tapAt(h, barracks);
		int oil = me().resource(1);
		command(h, 2);
		h.idle(300);
		assertEquals(oil - 100, me().resource(1));
		command(h, 6);
		h.idle(300);
		assertEquals(oil, me().resource(1));
		int population = me()._population;
		command(h, 1);
		assertTrue(await(h, 30, () -> !units(me(), "Transport").isEmpty()));
		assertEquals(population + 2, me()._population);
		// a worker boards the transport by a tap on it; the transport's Unload sets it down there
		Unit transport = units(me(), "Transport").get(0);
		tapAt(h, worker);
		tapAt(h, transport);
		assertTrue(await(h, 30, () -> !worker._located));
		tapAt(h, transport);
		command(h, 2);
		tapTile(h, 11, 7);
		assertTrue(await(h, 30, () -> worker._located && worker._ix >= 10));
		// a queue of soldier, transport, soldier: each unit takes its own supply when its turn comes
		int soldiers = units(me(), "Soldier").size();
		population = me()._population;
		tapAt(h, barracks);
		command(h, 0);
		command(h, 1);
		command(h, 0);
		assertTrue(await(h, 90, () -> units(me(), "Soldier").size() == soldiers + 2));
		assertEquals(population + 4, me()._population);
	}

	@Test
	public void meleeEndsWhenTheEnemyLosesItsLastBuilding() throws Exception {
		Host h = attackStage();
		Unit base = units(map()._players[1], "Base").get(0);
		base._hp = 1;	// as if nearly destroyed
		tapAt(h, units(me(), "Soldier").get(0));
		minimap(h, base.x(), base.y());
		command(h, 2);	// Attack the base in the fog: the soldier walks there and fights on the way
		tapAt(h, base);
		assertTrue(await(h, 60, () -> message(h) != null));
		assertEquals(GameData.sharedData.messages[26], message(h));	// the victory, once the base is gone
		h.idle(1000);
		answer(h, 0);
		h.idle(1500);
		assertNotNull(layer(h, "GameResultLayer"));
	}
}
