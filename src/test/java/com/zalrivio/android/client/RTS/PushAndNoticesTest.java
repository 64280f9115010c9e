package com.zalrivio.android.client.RTS;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.stubs.server.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration and messages, ad banners and the network notices, from the first start as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public class PushAndNoticesTest {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private Host h;

	/** A first start: consent given; the push question (shown while the consent form was up) waits for Google. */
	@Before
	public void start() throws Exception {
		Host.newProcess();
		h = new Host();
		h.out = new PrintStream(OutputStream.nullOutputStream());
		h.start();
		h.consent();
	}

	/** The service intent the program started (from its own thread), or null. */
	private Intent service() throws InterruptedException {
		for (int i = 0; i < 200 && shadowOf(h.game).peekNextStartedService() == null; i++) Thread.sleep(5);
		return shadowOf(h.game).getNextStartedService();
	}

	private boolean shown(String name) {
		Layer layer = h.view().findLayer(name);
		return layer != null && layer.state() >= Layer.STATE_ATTACH;
	}

	private int ads() {
		return Host.adBanners(h.game.getWindow().getDecorView());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) h.game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Main menu Options, then the push toggle: on (x 232) or off (x 287). */
	private void pushToggle(int x) {
		if (!shown("OptionsLayer")) {
			h.tap(437, 305);
			h.idle(1000);
		}
		h.tap(x, 217);
	}

	@Test
	public void firstStartRegistersAndOptionsUnregister() throws Exception {
		assertTrue(shown("RegisterC2DMLayer"));
		Intent register = service();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("sender@push.example", register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));
		h.broadcast(REGISTRATION, "registration_id=TOKEN-1");
		h.idle(500);
		assertFalse(shown("RegisterC2DMLayer"));
		assertEquals(2, Option.sharedOption.c2dmStatus);
		assertEquals("TOKEN-1", Option.sharedOption.pushAuthToken);
		h.idle(3000);
		pushToggle(287);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", service().getAction());
		h.broadcast(REGISTRATION, "unregistered=true");
		assertEquals(1, Option.sharedOption.c2dmStatus);
		assertEquals("", Option.sharedOption.pushAuthToken);
		// Kept for the next start.
		Constructor<Option> saved = Option.class.getDeclaredConstructor();
		saved.setAccessible(true);
		assertEquals(1, saved.newInstance().c2dmStatus);
	}

	/** Each answer the registration code tells apart, the missing account's settings offer, and the 5 s time-out. */
	@Test
	public void registrationErrorsAccountOfferAndTimeout() throws Exception {
		service();
		h.broadcast(REGISTRATION, "error=SERVICE_NOT_AVAILABLE");
		assertEquals(-1, Option.sharedOption.c2dmStatus);
		h.idle(3000);
		pushToggle(232);
		service();
		h.broadcast(REGISTRATION, "error=TOO_MANY_REGISTRATIONS");
		assertEquals(-1, Option.sharedOption.c2dmStatus);
		h.idle(500);
		// A failed sign-in offers the account settings; "no" keeps push off.
		pushToggle(232);
		service();
		h.broadcast(REGISTRATION, "error=AUTHENTICATION_FAILED");
		assertEquals(0, Option.sharedOption.c2dmStatus);
		assertTrue(shown("DialogLayer"));
		h.tap(270, 185);
		assertEquals(1, Option.sharedOption.c2dmStatus);
		h.idle(500);
		// A missing account: "yes" opens the sync settings; back from them, the program asks Google again.
		pushToggle(232);
		service();
		h.broadcast(REGISTRATION, "error=ACCOUNT_MISSING");
		h.tap(210, 185);
		assertEquals("android.settings.SYNC_SETTINGS", shadowOf(h.game).peekNextStartedActivity().getAction());
		h.result(Activity.RESULT_OK, null);
		h.idle(300);
		assertTrue(shown("RegisterC2DMLayer"));
		assertEquals("com.google.android.c2dm.intent.REGISTER", service().getAction());
		// Google never answers: the question closes after 5 s and a late answer changes nothing.
		h.idle(5500);
		assertFalse(shown("RegisterC2DMLayer"));
		h.broadcast(REGISTRATION, "registration_id=LATE");
		assertEquals(0, Option.sharedOption.c2dmStatus);
		assertEquals("", Option.sharedOption.pushAuthToken);
	}

	@Test
	public void pushMessageShowsToastAndNotificationUntilTheGameResumes() throws Exception {
		// Not registered yet: a message is not shown.
		h.broadcast(RECEIVE, "msg=Early");
		assertTrue(notifications().isEmpty());
		h.broadcast(REGISTRATION, "registration_id=TOKEN-1");
		h.broadcast(RECEIVE, "msg=Hello", "url=http://news.example/1");
		String text = String.format(BaseData.sharedData.messages[56], h.game.getString(R.string.app_name), "Hello");
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		assertEquals(1, notifications().size());
		h.notification();
		Intent opened = shadowOf(h.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://news.example/1", opened.getDataString());
		h.broadcast(RECEIVE, "msg=Play");
		h.notification();
		assertEquals(RTSGameActivity.class.getName(), shadowOf(h.game).getNextStartedActivity().getComponent().getClassName());
		h.step("away");
		assertTrue(notifications().isEmpty());
		// the screen is kept lit only while the game is in front
		h.controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		h.controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void adBannersShowAndCloseWithTheirButton() {
		h.idle(6000);
		assertEquals("main menu", 1, ads());
		h.tap(474, 305);
		h.idle(500);
		assertEquals(0, ads());
		h.tap(437, 305);
		h.idle(1000);
		assertEquals("options", 1, ads());
		h.tap(6, 25);
		h.idle(500);
		assertEquals(0, ads());
		h.tap(24, 24);
		h.idle(1500);
		h.tap(413, 95);
		h.idle(4500);
		assertTrue(shown("CampaignLayer"));
		assertEquals("campaign", 1, ads());
		h.tap(6, 25);
		h.idle(500);
		assertEquals(0, ads());
		// The first campaign's briefing, then its game.
		h.tap(240, 170);
		h.idle(3000);
		h.tap(240, 160);
		h.idle(5000);
		assertTrue(shown("GameLayer"));
		assertEquals("game", 1, ads());
		h.tap(474, 25);
		h.idle(500);
		assertEquals(0, ads());
	}

	@Test
	public void networkNoticesNoBluetoothAndAirplaneModeOnline() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		h.idle(6000);
		h.tap(413, 140);
		h.idle(1500);
		h.type("Alice");
		assertEquals(BaseData.sharedData.messages[55], ShadowToast.getTextOfLatestToast());
		assertTrue(shown("MenuLayer"));
		h.idle(1500);
		Server server = online();
		try {
			h.network("airplane");
			h.idle(1500);
			assertEquals(BaseData.sharedData.messages[52], ShadowToast.getTextOfLatestToast());
			assertTrue(shown("CloseLayer"));
		} finally {
			Battlenet.close();
			h.idle(100);
			server.stop();
		}
	}

	/** Airplane mode off again before a network is back: the notice tells the state at the time it is shown. */
	@Test
	public void airplaneModeOffBeforeTheNoticeTellsOffline() throws Exception {
		h.idle(6000);
		Server server = online();
		try {
			h.network("airplane");
			h.network("offline");
			h.idle(1500);
			assertEquals(BaseData.sharedData.messages[51], ShadowToast.getTextOfLatestToast());
		} finally {
			Battlenet.close();
			h.idle(100);
			server.stop();
		}
	}

	/** Main menu Online, against the stand-in server on a free port of this machine, up to the login screen. */
	private Server online() throws Exception {
		Server server = new Server(0);
		BaseData.sharedData.serverPort = server.start();
		h.tap(410, 50);
		h.idle(3000);
		if (shown("DialogLayer")) h.tap(270, 185);
		for (int i = 0; i < 300 && !shown("LoginLayer"); i++) {
			h.idle(50);
			Thread.sleep(5);
		}
		assertTrue(shown("LoginLayer"));
		return server;
	}
}
