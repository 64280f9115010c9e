package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Content.ReplayContent;
import com.zalrivio.android.client.Content.ReplayContentPlayer;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Content.ReplayCellLayer;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.layer.Layer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Saved games and replays, each job from the program's start as a person does it. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndReplayTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	@After
	public void closeBluetooth() {
		Bluetooth.close();
	}

	static Layer layer(Host h, String name) {
		return h.view().findLayer(name);
	}

	/** The message box on screen, of whichever kind. */
	static DialogLayer dialog(List<Layer> layers) {
		for (Layer l : layers) {
			DialogLayer d = l instanceof DialogLayer ? (DialogLayer) l : dialog(l.layers());
			if (d != null) return d;
		}
		return null;
	}

	static String message(Host h) {
		DialogLayer dialog = dialog(h.view().layers());
		return dialog == null ? null : Host.message(dialog);
	}

	/** Taps button n of the message box on screen, or the notice itself. */
	static void answer(Host h, int n) {
		h.idle(500);	// it has come up
		Layer dialog = dialog(h.view().layers());
		if (dialog.layers().isEmpty()) {
			h.tap(dialog.x() + dialog.width() / 2, dialog.y() + dialog.height() / 2);
		} else {
			Layer button = dialog.layers().get(n);
			h.tap(dialog.x() + button.x() + button.width() / 2, dialog.y() + button.y() + button.height() / 2);
		}
		h.idle(500);
	}

	/** The in-game menu (top left) and its item n. */
	static void menuItem(Host h, int n) {
		h.tap(96, 12);
		h.idle(500);
		h.tap(100, 45 + 20 * n);
		h.idle(500);
	}

	static Map map() {
		return Map._sharedMap;
	}

	/** From the game: Exit (yes), back to the main menu, the campaign, Load, the first slot. */
	static void loadFromTheStageScreen(Host h) {
		menuItem(h, 5);
		answer(h, 0);
		h.idle(1000);
		h.tap(24, 24);
		h.idle(2000);
		h.tap(413, 95);
		h.idle(2000);
		h.tap(240, 150);
		h.idle(1000);
		h.tap(455, 24);	// Load, the first slot
		h.idle(500);
		h.tap(240, 101);
		h.tap(200, 263);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Where every unit stands: what a person sees of the game's state. */
	static List<String> units() {
		List<String> all = new ArrayList<>();
		for (Unit u : map()._units) all.add(u._index + "@" + u.x() + "," + u.y() + " hp " + u._hp);
		return all;
	}

	// ---- the jobs

	@Test
	public void savesInASlotAsksBeforeOverwritingAndLoadsBackToTheSavedFrame() throws Exception {
		Host h = CampaignAndGameTest.stages();
		h.tap(120, 302);	// Start, the first stage
		h.idle(1000);
		h.tap(240, 160);
		h.idle(1500);
		// the base trains a worker; Pause, and Save into the first slot
		Unit base = map()._units.get(0);
		float z = (Float) field(layer(h, "GameLayer"), "_zoom");
		h.tap((base.x() - map()._control.x()) * z + 240, (base.y() - map()._control.y()) * z + 160);
		h.tap(450, 20);
		h.idle(1000);
		menuItem(h, 0);
		int frame = map()._frame;
		List<String> saved = units();
		menuItem(h, 1);
		h.tap(240, 101);
		h.tap(200, 263);
		assertEquals(GameData.sharedData.messages[33], message(h));
		answer(h, 0);	// the notice
		File slot = new File(h.game.getFilesDir(), "save[0].xmf");
		assertEquals(map()._name, new Buffer(slot.getPath()).readString());
		// the same slot again: it asks first
		h.tap(240, 101);
		h.tap(200, 263);
		assertEquals(GameData.sharedData.messages[34], message(h));
		answer(h, 0);
		assertEquals(GameData.sharedData.messages[33], message(h));
		answer(h, 0);
		h.tap(280, 263);	// close the slots
		h.idle(500);
		// Resume: the worker comes out; then Load the slot, and yes
		menuItem(h, 0);
		h.idle(3000);
		assertTrue(map()._frame > frame + 40);
		assertFalse(saved.equals(units()));
		menuItem(h, 0);	// Pause again: a load from the paused game still runs to the saved frame
		menuItem(h, 2);
		h.tap(240, 101);
		h.tap(200, 263);
		assertEquals(GameData.sharedData.messages[35], message(h));
		answer(h, 0);
		// the same game again, re-run to the saved frame and going on from there
		assertTrue(map()._frame > frame && map()._frame < frame + 20);
		assertEquals(saved, units());
		for (int i = 0; i < 40 && units().size() == saved.size(); i++) h.idle(250);
		assertEquals(saved.size() + 1, units().size());	// the recorded order runs again: the new worker
		loadFromTheStageScreen(h);
		h.idle(500);
		assertNotNull(layer(h, "GameLayer"));
		assertTrue(map()._frame >= frame && map()._frame < frame + 20);
	}

	/** Where the custom game ended: every unit, and the frame. */
	static List<String> endUnits;
	static int endFrame;

	/**
	 * A custom game against the computer from the main menu (Bluetooth asked on, a room, Ready),
	 * left after a while from the in-game menu: its result screen.
	 */
	static Host customGameEnded() {
		Host h = Host.started();
		h.tap(413, 140);
		h.idle(1500);
		h.type("Alice");
		h.step("result ok");
		h.type("Alice");
		h.idle(1500);
		h.tap(455, 24);	// a room
		h.idle(1000);
		h.type("Den");
		h.tap(265, 293);
		h.idle(1000);
		h.step("result ok");
		h.idle(3000);
		h.tap(240, 24);	// Ready
		h.idle(13000);
		assertNotNull(layer(h, "GameLayer"));
		h.idle(5000);
		menuItem(h, 0);	// Pause: where the game stands; then Exit, yes
		h.idle(1000);
		endUnits = units();
		endFrame = map()._frame;
		menuItem(h, 4);
		answer(h, 0);
		h.idle(1000);
		assertNotNull(layer(h, "GameResultLayer"));
		return h;
	}

	/** Saves the replay under a name, then Back twice and Replays in the main menu. */
	static File saveReplayAndList(Host h, String name) {
		h.tap(455, 24);
		h.idle(1000);
		h.type(name);
		assertEquals(MenuData.sharedData.messages[215], message(h));
		answer(h, 0);
		File[] saved = new File(FileSupport.fileResourcePath("replays/en")).listFiles();
		assertEquals(1, saved.length);
		h.tap(24, 24);
		h.idle(1500);
		h.tap(24, 24);
		h.idle(2000);
		h.tap(413, 185);
		h.idle(2000);
		assertNotNull(layer(h, "ReplaysLayer"));
		return saved[0];
	}

	@Test
	public void replaySavedUnderACheckedNameListedAndDeletedAfterAsking() throws Exception {
		Host h = customGameEnded();
		h.tap(455, 24);
		h.idle(1000);
		h.type("   ");	// a blank name saves nothing and keeps the question
		assertNotNull(layer(h, "SaveReplayLayer"));
		assertFalse(new File(FileSupport.fileResourcePath("replays/en")).exists()
				&& new File(FileSupport.fileResourcePath("replays/en")).list().length > 0);
		h.tap(270, 105);	// its close button
		h.idle(500);
		assertNull(layer(h, "SaveReplayLayer"));
		File replay = saveReplayAndList(h, "Den game");
		// the list: map, players and length of the one replay
		ReplayCellLayer cell = (ReplayCellLayer) layer(h, "ReplayCellLayer");
		ReplayContent content = (ReplayContent) cell.content();
		assertEquals("Den game", content._name);
		assertNotNull(content._mapContent._name);
		List<String> names = new ArrayList<>();
		for (ReplayContentPlayer p : content._players) if (p != null) names.add(p._name);
		assertEquals(List.of("Alice", BaseData.sharedData.messages[7]), names);
		assertEquals(endFrame, content._frame);
		// delete: No keeps it, Yes removes the file and its row
		h.tap(404, 93);
		assertEquals(MenuData.sharedData.messages[71], message(h));
		answer(h, 1);
		assertTrue(replay.exists());
		h.tap(404, 93);
		answer(h, 0);
		h.idle(500);
		assertFalse(replay.exists());
		assertNull(layer(h, "ReplayCellLayer"));
	}

	// ---- the rules they rest on

	@Test
	public void replayOfAnotherGameDataRevisionIsRefused() throws Exception {
		Host h = Host.started();
		// a replay recorded with game data this program does not hold (revision 999), on map 65
		Buffer b = new Buffer(256);
		b.writeString("Old game");
		b.writeString("2020-01-01 10:00:00");
		b.writeShort((short) 999);
		b.writeInt(65);
		b.writeByte((byte) -1);
		b.writeLength(1);
		b.writeBoolean(true);
		b.writeString("Bob");
		b.write(new byte[] {0, 0, 0, 0}, 0, 4);	// not an agent, race, alliance, start not fixed
		b.writeInt(0xff0000ff);
		b.writeByte((byte) -1);
		b.writeInt(7);
		b.writeInt(200);
		File replay = new File(FileSupport.fileResourcePath("replays/en/20200101100000.xmf"));
		replay.getParentFile().mkdirs();
		assertTrue(b.writeFile(replay.getPath()));
		h.tap(413, 185);
		h.idle(2000);
		h.tap(440, 93);
		answer(h, 0);
		assertEquals(MenuData.sharedData.messages[208], message(h));
		assertNull(layer(h, "GameLayer"));
		assertNotNull(layer(h, "ReplaysLayer"));
	}
}
