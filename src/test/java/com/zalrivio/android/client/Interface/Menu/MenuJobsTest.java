/*
 * Drives the program through Host as a user would, and checks which named layers are on screen,
 * what dialogs say, and the shared singletons such as Option.sharedOption and BaseData.sharedData.
 * Each test begins with Host.newProcess. start, consented and restart build the usual starting
 * points, and restart lets a test check what survives a close and a new process. answer and
 * message read and tap the on-screen DialogLayer. The last three tests check the option file, the
 * migration rules and the migrators the menu flows rely on.
 */
package com.zalrivio.android.client.Interface.Menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Migrator.DataMigrator;
import com.zalrivio.android.client.Migrator.Migrator;
import com.zalrivio.android.client.RTS.ConsentActivity;
import com.zalrivio.android.client.RTS.RTSApplication;
import com.zalrivio.android.client.RTS.ZalrivioPolicyActivity;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.layer.Layer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the jobs of the menus, each run as a person does it from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	/**
	 * Runs before every test. optionFileRoundTripAndUnreadableFiles also calls it directly so that
	 * Option.sharedOption is read back from the option file.
	 */
	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	static Host start() {
		Host h = new Host();
		// Sends the host's printed output to a null stream, so nothing is printed during the
		// tests.
		h.out = new PrintStream(OutputStream.nullOutputStream());
		return h.start();
	}

	/** First start: tick the three boxes, OK, then wait out the push registration popup. */
	static Host consented() {
		Host h = start();
		h.consent();
		// Waiting 6000 ms gets past the push registration popup; the next two asserts confirm it
		// is gone and the menu is up.
		h.idle(6000);
		assertNotNull(h.view().findLayer("MenuLayer"));
		assertNull(h.view().findLayer("RegisterC2DMLayer"));
		return h;
	}

	/** The program is closed (its activity goes through pause and destroy), then started again in a new process. */
	static Host restart(Host h) throws Exception {
		// The activity goes through pause, stop and destroy before the new process starts. The
		// 3000 ms idle after it covers the logo and publisher screens, which take 1500 ms each in
		// launchShowsLogoPublisherThenMenuWithBanner.
		h.controller.pause().stop().destroy();
		Host.newProcess();
		Host next = start();
		next.idle(3000);
		return next;
	}

	/**
	 * Returns true only if the step throws a RuntimeException that Host.programExit accepts; any
	 * other runtime exception is rethrown, and a normal return gives false.
	 */
	static boolean ends(Host h, Runnable step) {
		try {
			step.run();
		} catch (RuntimeException e) {
			if (Host.programExit(e)) return true;
			throw e;
		}
		return false;
	}

	/** Taps button n of the message box on screen. */
	static void answer(Host h, int n) {
		Layer dialog = h.view().findLayer("DialogLayer");
		Layer button = dialog.layers().get(n);
		// Button positions are relative to the dialog, so the tap aims at its centre in view
		// space: a dialog at (100, 80) with a 80x30 button at (20, 60) is tapped at (160, 155).
		h.tap(dialog.x() + button.x() + button.width() / 2, dialog.y() + button.y() + button.height() / 2);
		h.idle(500);
	}

	static String message(Host h) {
		Layer dialog = h.view().findLayer("DialogLayer");
		// Returns null when no message box is shown, which migrationNoticeShownOnce uses to check
		// that the notice does not come back.
		return dialog == null ? null : Host.message((DialogLayer) dialog);
	}

	static int page(Host h) {
		return h.view().findLayer("WebView").tagAsInt();
	}

	static void menuButton(Host h, int n) {
		// Menu buttons sit in a column at x 413, 45 pixels apart from y 50: n=0 taps y 50, n=2
		// taps y 140 (custom game) and n=4 taps y 230 (exit).
		h.tap(413, 50 + 45 * n);
		h.idle(2000);
	}

	@Test
	public void launchShowsLogoPublisherThenMenuWithBanner() {
		Host h = start();
		assertNotNull(h.view().findLayer("LogoLayer"));
		h.idle(1500);
		assertNotNull(h.view().findLayer("PublisherLayer"));
		h.idle(1500);
		assertNotNull(h.view().findLayer("BackgroundLayer"));
		Layer menu = h.view().findLayer("MenuLayer");
		assertNotNull(menu.findLayer("Advertisement"));
		// On a first start the consent screen is still on top even while the menu runs behind it.
		assertTrue(h.top() instanceof ConsentActivity);
	}

	@Test
	public void consentAskedUntilAllTickedAndNotAgain() throws Exception {
		Host h = start();
		h.idle(3000);
		h.click("id_eula_text");
		Activity policy = h.top();
		assertTrue(policy instanceof ZalrivioPolicyActivity);
		assertEquals(ConsentActivity.LIVE_EULA, policy.getIntent().getStringExtra("WEB_URL"));
		h.click("custom_webbrowser_closebtn");
		// OK right after closing the policy page shows a dialog and keeps consent on top; only
		// after the dialog's positive button does a second OK get past it.
		h.click("bottomButtonOK");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(h.top() instanceof ConsentActivity);
		h.dialog("positive");
		h.click("bottomButtonOK");
		assertFalse(h.top() instanceof ConsentActivity);
		// The agreement is stored as "agree" in preferences "AGREE_v1", which is why consent is
		// not shown after restart.
		assertTrue(h.game.getSharedPreferences("AGREE_v1", 0).getBoolean("agree", false));
		h = restart(h);
		assertFalse(h.top() instanceof ConsentActivity);
		assertNotNull(h.view().findLayer("MenuLayer"));
	}

	@Test
	public void consentRefusedByBackEndsProgram() {
		Host h = start();
		h.idle(3000);
		// With only one box ticked, the back key ends the program.
		h.click("agreeCheckButton0");
		assertTrue(ends(h, h::back));
	}

	@Test
	public void optionsAreKeptAndReadBackOnNextStart() throws Exception {
		Host h = consented();
		h.tap(437, 305);
		h.idle(1500);
		// The two drags and two taps set the values checked after restart: music 75, sensitivity
		// 100, vibration off, German.
		h.drag(250, 77, 330, 77);
		h.drag(250, 147, 370, 147);
		h.tap(287, 182);
		h.tap(232, 252);
		// The texts are already German here, before leaving options.
		assertEquals("Optionen", BaseData.sharedData.messages[24]);
		assertEquals("Noch keine Wiederholungen gespeichert.", MenuData.sharedData.messages[211]);
		h.tap(24, 24);
		h.idle(1500);
		assertNotNull(h.view().findLayer("MenuLayer"));
		h = restart(h);
		Option o = Option.sharedOption;
		assertEquals(75, o.bgmVolume);
		assertEquals(100, o.touchSensitivity);
		assertFalse(o.vibrationEnabled);
		assertEquals("de", o.getSupportLanguage());
		assertEquals("Optionen", BaseData.sharedData.messages[24]);
	}

	@Test
	public void optionsResetAndClearCacheWithItsSize() throws Exception {
		Host h = consented();
		h.tap(437, 305);
		h.idle(1500);
		h.tap(287, 182);
		// The reset button turns vibration back on.
		h.tap(55, 298);
		assertTrue(Option.sharedOption.vibrationEnabled);
		File replay = new File(FileSupport.fileResourcePath("replays/en/old.xmf"));
		// A 2048-byte replay file makes the cleared size 2048 / 1024 = 2.0 KB. Button 1 of the
		// question keeps the file; button 0 deletes it.
		Files.write(replay.toPath(), new byte[2048]);
		h.tap(430, 298);
		h.idle(500);
		assertEquals("Clear the cache?", message(h));
		answer(h, 1);
		assertTrue(replay.exists());
		h.tap(430, 298);
		h.idle(500);
		answer(h, 0);
		assertFalse(replay.exists());
		assertEquals("2.0 KB cleared.", message(h));
	}

	@Test
	public void aboutPagesAndBack() {
		Host h = consented();
		h.tap(437, 305);
		h.idle(1500);
		h.tap(450, 71);
		h.idle(1000);
		h.tap(365, 165);
		h.idle(1000);
		assertNotNull(h.view().findLayer("AboutCoverLayer"));
		// The about cover opens at page 1 and next goes to page 2. Each back closes one level:
		// first the cover, then about, leaving options.
		assertEquals(1, page(h));
		h.tap(455, 24);
		assertEquals(2, page(h));
		h.tap(24, 24);
		h.idle(1000);
		assertNull(h.view().findLayer("AboutCoverLayer"));
		assertNotNull(h.view().findLayer("AboutLayer"));
		h.tap(24, 24);
		h.idle(1000);
		assertNotNull(h.view().findLayer("OptionsLayer"));
	}

	@Test
	public void helpPagesPrevNextHome() {
		Host h = consented();
		h.tap(367, 305);
		h.idle(1000);
		assertEquals(0, page(h));
		h.tap(455, 24);
		assertEquals(1, page(h));
		h.tap(455, 24);
		// Next on the last help page stays at page 1.
		assertEquals(1, page(h));
		h.tap(75, 24);
		assertEquals(0, page(h));
		h.tap(24, 24);
		h.idle(1500);
		assertNull(h.view().findLayer("HelpLayer"));
		assertNotNull(h.view().findLayer("MenuLayer"));
	}

	@Test
	public void settingsTurnTestModeOnAndOff() {
		Host h = consented();
		h.menu(1);
		// Typing "rts-tester" turns test mode on and moves the server port to 9431; any other
		// word, here "guess", turns it off and restores 9430.
		h.type("rts-tester");
		assertEquals("Test mode enabled.", ShadowToast.getTextOfLatestToast());
		assertTrue(Option.sharedOption.testEnabled);
		assertEquals(9431, BaseData.sharedData.serverPort);
		h.menu(1);
		h.type("guess");
		assertFalse(Option.sharedOption.testEnabled);
		assertEquals(9430, BaseData.sharedData.serverPort);
	}

	@Test
	public void exitAsksNoStaysYesEnds() {
		Host h = consented();
		menuButton(h, 4);
		assertEquals("Quit the game?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		h.dialog("negative");
		assertNotNull(h.view().findLayer("MenuLayer"));
		// The back key asks the same quit question again; its positive button ends the program.
		h.back();
		assertTrue(ends(h, () -> h.dialog("positive")));
	}

	@Test
	public void menuButtonsLeadWhereTheCodeSends() {
		Host h = consented();
		menuButton(h, 3);
		// With no replays saved, the replay button only shows a notice, which the centre tap
		// dismisses.
		assertEquals("No replays saved yet.", message(h));
		h.tap(240, 160);
		h.idle(500);
		String[] urls = BaseData.sharedData.urls;
		for (int i = 0; i < 3; i++) {
			// The three icons sit 40 pixels apart from x 27. The third opens urls[3], not urls[2],
			// as the index table shows.
			h.tap(27 + 40 * i, 295);
			Intent browser = shadowOf(h.game).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(urls[new int[] {0, 1, 3}[i]], browser.getDataString());
		}
		menuButton(h, 1);
		assertNotNull(h.view().findLayer("CampaignLayer"));
		h.tap(24, 24);
		h.idle(1500);
		menuButton(h, 2);
		assertNotNull(h.view().findLayer("EnterCustomGameLayer"));
	}

	@Test
	public void onlineFirstOffersTheCampaign() {
		Host h = consented();
		menuButton(h, 0);
		assertEquals(MenuData.sharedData.messages[273], message(h));
		// Button 0 of the campaign offer sets campaignChecked and opens the campaign.
		answer(h, 0);
		h.idle(1000);
		assertTrue(Option.sharedOption.campaignChecked);
		assertNotNull(h.view().findLayer("CampaignLayer"));
	}

	@Test
	public void migrationNoticeShownOnce() {
		Host h = consented();
		// The shipped bundle is version 110, whose migrator cleans nothing; a newer bundle's migrator runs
		// here as VersionData runs it at the first start after the upgrade, over the content the old one left.
		Migrator migrator = DataMigrator.getMigrator(111, -1, 110);
		migrator.execute();
		VersionData.sharedData().migrationMessage = migrator.message();
		h.tap(437, 305);
		h.idle(1500);
		h.tap(24, 24);
		h.idle(1500);
		// The notice appears on the first return to the menu, here after a round trip through
		// options.
		assertEquals("For versions compatibility, some of the data has been cleanup or deleted.", message(h));
		h.tap(240, 160);
		h.idle(500);
		h.tap(367, 305);
		h.idle(1000);
		h.tap(24, 24);
		h.idle(1500);
		assertNotNull(h.view().findLayer("MenuLayer"));
		// After dismissing it and a round trip through help, the menu shows no message, so the
		// notice is shown only once.
		assertNull(message(h));
	}

	// ---- the rules these jobs rest on

	@Test
	public void optionFileRoundTripAndUnreadableFiles() throws Exception {
		start();
		Option o = Option.sharedOption;
		o.setBGMVolume(11);
		o.setEffectVolume(22);
		o.setTouchSensitivity(99);
		o.setVibrationEnabled(false);
		o.ladderExcludedMaps[1].add(7);
		o.peerName = "Ann";
		o.setPushNotiEnbled(true);
		o.setPushAuthToken("tok");
		o.setGameServer("10.0.0.2", 9000);
		o.lastServerNewsId = 5;
		o.campaignChecked = true;
		o.setSupportLanguage("de");
		o.setMigrated(110);
		newProcess();
		Option r = Option.sharedOption;
		// The c2dmStatus of 2 comes from setPushNotiEnbled(true), so the push flag is stored as
		// that status.
		assertEquals("11 22 99 false [7] Ann 2 tok 110 10.0.0.2 9000 5 true de",
				r.bgmVolume + " " + r.effectVolume + " " + r.touchSensitivity + " " + r.vibrationEnabled + " "
				+ r.ladderExcludedMaps[1] + " " + r.peerName + " " + r.c2dmStatus + " " + r.pushAuthToken + " " + r.migrated + " "
				+ r.gameServerHost + " " + r.gameServerPort + " " + r.lastServerNewsId + " " + r.campaignChecked + " " + r.getSupportLanguage());
		File file = new File(app().getFilesDir(), "option.xmf");
		byte[] saved = Files.readAllBytes(file.toPath());
		// A file cut to half its length cannot be read, so the options fall back to music 50 and
		// language "en".
		Files.write(file.toPath(), Arrays.copyOf(saved, saved.length / 2));
		newProcess();
		assertEquals(50, Option.sharedOption.bgmVolume);
		assertEquals("en", Option.sharedOption.getSupportLanguage());
		saved[9] ^= 1;	// the stream's first int: another file VERSION
		Files.write(file.toPath(), saved);
		newProcess();
		// With the changed version the saved values are not used, and c2dmStatus falls back to -1.
		assertEquals(-1, Option.sharedOption.c2dmStatus);
	}

	@Test
	public void migrationRunsOncePerBundledVersion() throws Exception {
		Host h = start();
		h.idle(3000);
		assertEquals(110, Option.sharedOption.migrated);
		File patch = new File(FileSupport.fileResourcePath("datas/version.xmf"));
		// This patch file is read as version 100 on the next start and kept, because migrated
		// already equals 110.
		Files.write(patch.toPath(), new byte[] {100, 0, 1, 0});
		h = restart(h);
		assertTrue(patch.exists());
		assertEquals(100, VersionData.sharedData().version);
		// Lowering migrated below the bundled 110 makes the next start migrate: the patch goes,
		// and both migrated and the version become 110.
		Option.sharedOption.setMigrated(109);	// as the older program left it
		h = restart(h);
		assertFalse(patch.exists());
		assertEquals(110, Option.sharedOption.migrated);
		assertEquals(110, VersionData.sharedData().version);
	}

	@Test
	public void migratorsForOtherBundlesCleanLanguageContentAndSaves() throws Exception {
		start();
		assertNull(messageOf(DataMigrator.getMigrator(110, -1, 0)));
		for (int bundle : new int[] {109, 111}) {
			// The 109 migrator cleans under the files directory and the 111 migrator under the
			// resource path. Each deletes both the English map and save slot 0 and returns a
			// message.
			String root = bundle == 109 ? app().getFilesDir() + "/" : FileSupport.fileResourcePath("");
			File map = new File(root + "maps/en/00000001.xmf");
			File save = new File(root + "save[0].xmf");
			map.getParentFile().mkdirs();
			Files.write(map.toPath(), new byte[4]);
			Files.write(save.toPath(), new byte[4]);
			assertNotNull(messageOf(DataMigrator.getMigrator(bundle, -1, 110)));
			assertFalse(map.exists());
			assertFalse(save.exists());
		}
	}

	static String messageOf(Migrator migrator) {
		// message() is read only after execute(), as in migrationNoticeShownOnce.
		migrator.execute();
		return migrator.message();
	}

	static RTSApplication app() {
		return RTSApplication.sharedApplication();
	}
}
