package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.layer.Layer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zalrivio.android.client.Interface.Game.SaveAndReplayTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Playing a saved replay, in a process of its own: a game left from an earlier test of the same
 * process still runs in the engine's statics.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayPlayTest {

	@Before
	public void newProcess() throws Exception {
		new SaveAndReplayTest().newProcess();
	}

	@After
	public void closeBluetooth() {
		Bluetooth.close();
	}

	@Test
	public void replayPlaysWithPauseSpeedFocusAndSeekToTheSameEndAndResult() throws Exception {
		Host h = customGameEnded();
		saveReplayAndList(h, "Den game");
		h.tap(440, 93);	// play, yes
		assertEquals(MenuData.sharedData.messages[53], message(h));
		answer(h, 0);
		h.idle(1000);
		Layer game = layer(h, "GameLayer");
		assertNotNull(game);
		assertTrue(map()._control.index() < 0);	// watched as an observer
		h.tap(383, 12);	// the view button: the replay controls
		Layer controls = (Layer) field(game, "_replayLayer");
		assertTrue(game.layers().contains(controls));
		h.tap(240, 49);	// pause
		int frame = map()._frame;
		h.idle(1000);
		assertEquals(frame, map()._frame);
		h.tap(240, 49);
		h.tap(320, 49);	// faster twice, slower once
		h.tap(320, 49);
		h.tap(280, 49);
		assertEquals(2, field(game, "_replaying"));
		h.tap(360, 49);	// observer focus: the first player
		h.idle(500);
		Layer row = layer(h, "ObserverMenuLayer").findLayer("ListBox").layers().get(1);
		h.tap(325, 140);
		assertEquals(row.tag(), map()._control.focusPlayer());
		int end = (Integer) field(game, "_serverFrame");
		h.tap(310, 82);	// seek forward to three quarters, then back to a quarter
		assertEquals(end * 3 / 4, map()._frame, end / 10);
		h.tap(170, 82);
		assertEquals(end / 4, map()._frame, end / 10);
		for (int i = 0; i < 120 && message(h) == null; i++) h.idle(250);
		assertEquals(GameData.sharedData.messages[32], message(h));
		assertEquals(endFrame, map()._frame);
		assertEquals(endUnits, units());	// the same game again, to its last frame
		answer(h, 0);
		h.idle(1000);
		Layer result = layer(h, "GameResultLayer");
		assertEquals(1, result.layers().size());	// Back only: a replay is not saved again
	}
}
