package com.zalrivio.android.client.Interface.Battlenet;

import com.zalrivio.android.client.Content.MapContent;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.Slot;
import com.zalrivio.android.igame.layer.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.IntPredicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The online game in lock-step and the ladder, from the start as Ann against the stand-in; Bob plays the peer's side. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest extends OnlineSession {
	/** A free room of Bob's, joined by quick start; both ready, the countdown, the game with Bob keeping step. */
	private void freeGame() throws Exception {
		enterBobsRoom();
		bob.expect(704);
		bob.send(714);
		h.tap(240, 24);	// ready
		bob.expect(715);
		await("GameStartLayer");
		bob.send(2000);
		bob.play();
		await("GameLayer");
	}

	/** The program and the server run side by side for ms of real time. */
	private void run(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) h.idle(50);
	}

	private void frame(IntPredicate p) throws Exception {
		await("GameLayer at such a frame", l -> l.name().equals("GameLayer") && p.test(Map._sharedMap._frame));
	}

	/** The in-game menu (top left) and its item n: online 0 pause or resume, 1 chat, 4 exit. */
	private void menu(int n) throws Exception {
		run(400);	// the menu button and the menu slide in (in real time)
		h.tap(96, 12);
		run(400);
		h.tap(100, 45 + 20 * n);
		h.idle(200);
	}

	private boolean shown(String text) {
		for (String m : Map._sharedMap._messages) if (m.contains(text)) return true;
		return false;
	}

	@Test
	public void freeGameInLockStepToItsResultAndBackToTheHub() throws Exception {
		freeGame();
		frame(f -> f > 40);	// the steps the server relays move the game on
		menu(4);	// exit, confirmed
		tap(button("DialogLayer", 0));
		assertEquals(1, bob.byte8(705));	// Ann's slot left
		await("GameResultLayer");
		h.tap(24, 24);
		await("BattlenetMenuLayer");
	}

	@Test
	public void aLaggingPeerHoldsTheGameWithTheWaitingLayerUntilItCatchesUp() throws Exception {
		freeGame();
		frame(f -> f > 8);
		bob.playing = false;
		run(5000);	// the server waits 5 s for a silent player
		await("GameWaitingLayer");
		int held = Map._sharedMap._frame;
		run(1000);
		assertEquals(held, Map._sharedMap._frame);
		bob.play();
		frame(f -> f > held + 8);
		assertNull(h.view().findLayer("GameWaitingLayer"));
	}

	@Test
	public void pauseStopsTheStepsForBothUntilResumed() throws Exception {
		freeGame();
		frame(f -> f > 8);
		menu(0);	// pause
		assertEquals(0, bob.byte8(2005));
		h.idle(500);
		int held = Map._sharedMap._frame;
		run(1000);
		assertEquals(held, Map._sharedMap._frame);
		assertTrue(shown("Ann paused the game"));
		menu(0);	// the menu now offers resume
		assertArrayEquals(new String[] { "Ann" }, bob.texts(2006, 0, 1));
		frame(f -> f > held + 8);
		assertTrue(shown("Ann resumed the game"));
	}

	@Test
	public void inGameChatGoesBothWays() throws Exception {
		freeGame();
		menu(1);	// chat
		await("GameChatLayer");
		h.type("gg");
		assertArrayEquals(new String[] { "Ann", "gg" }, bob.texts(713, 2, 2));
		bob.send(713, "wp", false);
		await("Bob's line", l -> shown("Bob") && shown("wp"));
	}

	private Layer ladderMap() throws Exception {
		return await("ladder map", l -> l.tag() instanceof MapContent && l.state() == Layer.STATE_FOCUS);
	}

	/** A ladder choice: its button, then a choice in the row that opens over it (both slide in, in real time). */
	private void pick(float x, float y, float choice) throws Exception {
		run(400);
		h.tap(x, y);
		run(400);
		h.tap(choice, y);
	}

	@Test
	public void ladderRaceModeAndExcludedMapsThenReadyAndCancel() throws Exception {
		choose(0);
		await("LadderLayer");
		ladderMap();
		pick(70, 134, 208);	// race: the picker's third choice
		assertEquals(1, Option.sharedOption.ladderRace);
		pick(70, 224, 70);	// mode: the picker's first choice is the next mode, 2 on 2
		assertEquals(1, Option.sharedOption.ladderMode);
		run(600);
		assertNull(find(h.view().layers(), l -> l.tag() instanceof MapContent && l.parent() != null));	// no map takes four
		pick(70, 224, 139);	// back to 1 on 1
		tap(ladderMap());	// the only map cannot be left out
		assertTrue(dialog().contains("at most 0 maps"));
		h.tap(240, 160);
		BattlenetMenuLayer hub = (BattlenetMenuLayer) await("BattlenetMenuLayer");
		h.tap(240, 24);	// ready
		dialog();	// searching
		h.tap(240, 160);
		assertTrue(hub.ladderProcessing());
		h.idle(3000);
		h.tap(240, 24);	// cancel
		run(1000);
		assertFalse(hub.ladderProcessing());
	}

	@Test
	public void ladderMatchIsPlayedToItsResult() throws Exception {
		bob.send(601, "en", (byte) 0, (byte) 2, (byte) 0);	// Bob waits for a 1 on 1
		assertEquals(0, bob.byte8(601));
		choose(0);
		await("LadderLayer");
		ladderMap();
		run(400);	// the choice overlay slides out
		h.tap(240, 24);	// ready
		bob.expect(603);
		bob.send(603);
		Room room = (Room) await("GameStartLayer").tag();
		int players = 0;
		for (Slot slot : room._slots) if (slot.playing()) players++;
		assertEquals(2, players);	// the computer's slot is closed
		bob.send(2000);
		bob.play();
		frame(f -> f > 8);
		bob.playing = false;
		bob.send(703);	// Bob leaves: Ann's side alone
		tap(button("DialogLayer", 0));	// victory
		await("LadderResultLayer");
		await("GameResultLayer", l -> l.name().equals("GameResultLayer"));
	}
}
