/*
 * Drives the client's online entry screens end to end under Robolectric: each test starts a local
 * stub server and a fresh Host process, taps and types at fixed screen points, and waits for named
 * layers to take the focus before checking the outcome. The helpers chain: online() reaches the
 * login screen, login() fills its form, and enter() seeds the user and goes on to the character
 * list. await() polls for a screen, and dialog() reads and dismisses a message box. stop() closes
 * the link and expires the shared license, so no session carries into the next test.
 */
package com.zalrivio.android.client.Interface.Connect;

import com.zalrivio.android.client.Connect.ServerInfo;
import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Data.RewardData;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.License;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.layer.Flicker;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.stubs.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The online entry jobs, from the main menu Online to the online hub, against the stand-in server on the
 * port BaseData's data names. The server answers in real time, so each step waits until its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineEntryTest {
	/**
	 * The account most tests seed with addUser; the sign-up tests type other addresses.
	 */
	private static final String EMAIL = "bob@example.org", PASSWORD = "pass1";
	private Server server;
	private Host h;

	@Before
	public void start() throws Exception {
		// The server starts before Host.started(), so it is already listening when the program
		// first tries to connect.
		server = new Server();	// 127.0.0.1:9430, where BaseData's data points the client
		server.start();
		Host.newProcess();	// a fresh install in a new process
		h = Host.started();
	}

	@After
	public void stop() {
		// The link is closed and the program idles briefly before the license is expired and the
		// server stopped.
		Battlenet.close();
		h.idle(100);
		License.sharedLicense().expire();
		server.stop();
	}

	/** Lets the program run until a layer of that name has the focus. */
	private Layer await(String name) throws Exception {
		// Up to 300 rounds of 50 ms idle and 10 ms real sleep; the real sleep gives the server's
		// replies time to arrive. A layer that exists but lacks the focus, for example one under a
		// dialog, does not count.
		for (int i = 0; i < 300; i++) {
			h.idle(50);
			Layer layer = h.view().findLayer(name);
			if (layer != null && layer.state() == Layer.STATE_FOCUS) return layer;
			Thread.sleep(10);
		}
		// On timeout the failure message lists the whole layer tree, showing which screen was up
		// instead; fail throws, so the return is never reached.
		StringBuilder b = new StringBuilder(name + " not shown:\n");
		for (Layer layer : h.view().layers()) Host.tree(layer, 0, b);
		fail(b.toString());
		return null;
	}

	/** Main menu Online; the first time, the campaign question is answered "online". */
	private void online() throws Exception {
		h.idle(2000);
		h.tap(410, 50);
		h.idle(2000);
		if (h.view().findLayer("DialogLayer") != null) h.tap(270, 185);
		await("LoginLayer");
	}

	private void login(String email, String password) throws Exception {
		// After the tap on the form, the two type calls fill the email and then the password, in
		// that order.
		h.tap(361, 120);
		h.type(email);
		h.type(password);
	}

	private void enter() throws Exception {
		server.addUser(EMAIL, PASSWORD);
		online();
		login(EMAIL, PASSWORD);
		await("AccountsLayer");
	}

	/** The text of the dialog on top, which it then closes (a tap, or its button tag). */
	private String dialog(String name, int tag) throws Exception {
		// The cast fails if the named layer is not a DialogLayer; _msg is private, so it is read
		// by reflection.
		DialogLayer dialog = (DialogLayer) await(name);
		Field msg = DialogLayer.class.getDeclaredField("_msg");
		msg.setAccessible(true);
		String text = (String) msg.get(dialog);
		Layer button = dialog;
		// With no child carrying the tag, button stays the dialog itself and its centre is tapped;
		// if several children match, the last one wins.
		for (Layer b : dialog.layers()) if (b.tagAsInt() == tag) button = b;
		// Child positions are relative to the dialog, so its origin is added: a button at (10,20)
		// sized 100x40 in a dialog at (50,80) is tapped at (110,120).
		float x = button.x() + button.width() / 2, y = button.y() + button.height() / 2;
		if (button != dialog) {
			x += dialog.x();
			y += dialog.y();
		}
		h.tap(x, y);
		h.idle(500);
		return text;
	}

	/**
	 * Expected dialog texts come from the loaded menu data, so the assertions follow whatever
	 * language it holds.
	 */
	private static String menuText(int index) {
		return MenuData.sharedData.messages[index];
	}

	@Test
	public void connectAsksForTheCampaignOnceAndTheOnlyServerConnectsByItself() throws Exception {
		h.idle(2000);
		h.tap(410, 50);
		h.idle(2000);
		// This is checked right after a fixed 2 s idle, the first time Online is tapped.
		assertNotNull("the campaign question", h.view().findLayer("DialogLayer"));
		h.tap(270, 185);
		await("LoginLayer");
		assertTrue(Option.sharedOption.campaignChecked);
		h.tap(24, 24);
		await("MenuLayer");
		h.idle(2000);
		// Online again: the stored campaignChecked answer means no question appears, and the login
		// screen follows directly.
		h.tap(410, 50);
		h.idle(300);
		assertNull("asked once", h.view().findLayer("DialogLayer"));
		await("LoginLayer");
	}

	@Test
	public void withSeveralServersThePersonChoosesOneAndLogsInThere() throws Exception {
		// With two servers the client shows ServersLayer instead of connecting by itself.
		server.setServers("North", "South");
		server.addUser(EMAIL, PASSWORD);
		h.idle(2000);
		h.tap(410, 50);
		h.idle(2000);
		h.tap(270, 185);
		await("ServersLayer");
		// This waits for the list itself to take the focus, not only its screen.
		ListBox servers = (ListBox) await("ListBox");	// the server list, once it has slid in
		h.tap(240, 120);	// the second server: a first tap picks it, a second connects
		assertEquals("South", ((ServerInfo) servers.selectedItem().tag())._name);
		h.tap(240, 120);
		await("LoginLayer");
		login(EMAIL, PASSWORD);
		await("AccountsLayer");
	}

	@Test
	public void aForcedPatchIsDownloadedMovedIntoPlaceAndReloaded() throws Exception {
		byte[] version = { (byte) 0xE7, 0x03, 0, 0 };	// version 999
		server.setPatch(999, null, Map.of("datas/version.xmf", version));
		h.idle(2000);
		h.tap(410, 50);
		h.idle(2000);
		h.tap(270, 185);
		Layer patch = await("PatchLayer");
		h.tap(patch.x() + 80, patch.y() + 140);	// start
		// A tag of -1 matches no button here, so the notice itself is tapped.
		assertEquals(menuText(188), dialog("DialogLayer", -1));
		await("MenuLayer");
		assertTrue(new File(h.game.getFilesDir(), "datas/version.xmf").isFile());
		assertEquals(999, VersionData.sharedData().version);
		// After the patch the program is back at the menu with the link closed.
		assertFalse(Battlenet.isConnected());
	}

	@Test
	public void aRefusalClosesTheLinkAndLeadsBackToTheMenu() throws Exception {
		server.setRefusal("Maintenance");
		h.idle(2000);
		h.tap(410, 50);
		h.idle(2000);
		h.tap(270, 185);
		assertEquals("Maintenance", dialog("DialogLayer", -1));
		// A refusal shows the server's text first, then a CloseLayer with the first BaseData
		// message.
		assertEquals(BaseData.sharedData.messages[0], dialog("CloseLayer", -1));
		await("MenuLayer");
		assertFalse(Battlenet.isConnected());
	}

	@Test
	public void aDroppedLinkIsReconnected() throws Exception {
		enter();
		// Once the links drop, ConnectLayer must appear; the loop then waits up to 100 rounds for
		// it to go, and no CloseLayer means the client did not give up.
		server.dropLinks();
		await("ConnectLayer");
		for (int i = 0; i < 100 && h.view().findLayer("ConnectLayer") != null; i++) {
			h.idle(100);
			Thread.sleep(20);
		}
		assertNull(h.view().findLayer("CloseLayer"));
		h.tap(240, 210);	// free create, sent over the new link
		await("AccountInputLayer");
	}

	@Test
	public void logInKeepsTheAutoLoginRefusesAWrongPasswordAndShowsTheNews() throws Exception {
		server.addNews("Season two|Server up");
		server.addUser(EMAIL, PASSWORD);
		online();
		// TextBox keeps its text private, so the news is read by reflection.
		Field text = TextBox.class.getDeclaredField("text");
		text.setAccessible(true);
		LoginLayer layer = (LoginLayer) h.view().findLayer("LoginLayer");
		assertTrue(((String) text.get(layer._newsBox)).contains("Server up"));
		login(EMAIL, "wrong");
		assertEquals(menuText(165), dialog("DialogLayer", -1));
		login(EMAIL, PASSWORD);
		await("AccountsLayer");
		// A successful login writes info.xmf; after Back and Online the email is filled in and the
		// tap at (361,236) logs in with the stored login.
		assertTrue(new File(h.game.getFilesDir(), "info.xmf").isFile());
		h.tap(24, 24);
		online();
		layer = (LoginLayer) h.view().findLayer("LoginLayer");
		assertEquals(EMAIL, layer._emailTextField.text());
		h.tap(361, 236);
		await("AccountsLayer");
	}

	@Test
	public void aBlockedAccountIsToldItsEndDate() throws Exception {
		server.addUser(EMAIL, PASSWORD);
		// The message must hold the reason and a date in yyyy-mm-dd form; (?s) lets the dots match
		// across line breaks.
		server.blockUser(EMAIL, 3, "cheating");
		online();
		login(EMAIL, PASSWORD);
		String text = dialog("CloseLayer", -1);
		assertTrue(text, text.contains("cheating") && text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d.*"));
		await("MenuLayer");
	}

	@Test
	public void signUpThenChangeThePassword() throws Exception {
		online();
		h.tap(313, 287);
		await("SignUpLayer");
		h.tap(240, 100);
		// The email twice, then the password twice.
		for (String s : new String[] { "new@example.org", "new@example.org", "first1", "first1" }) h.type(s);
		await("LoginLayer");
		h.tap(361, 236);	// the new login is filled in
		await("AccountsLayer");
		h.tap(240, 210);
		await("AccountInputLayer");
		h.tap(240, 83);
		h.type("Newbie");
		// This waits for the new character's card before its menu is opened.
		cards(1);
		h.tap(308, 210);	// the card's menu: change password
		h.idle(500);
		h.tap(352, 114);
		await("SignUpLayer");
		h.tap(240, 100);
		for (String s : new String[] { "first1", "second2", "second2" }) h.type(s);
		await("AccountsLayer");
		h.tap(24, 24);
		online();
		h.tap(361, 236);	// the stored login now holds the new password
		await("AccountsLayer");
		// The shared license now holds the changed password.
		assertEquals("second2", License.sharedLicense().password);
	}

	@Test
	public void signUpRefusesABadEmailAndAShortPassword() throws Exception {
		online();
		h.tap(313, 287);
		await("SignUpLayer");
		h.tap(240, 100);
		for (String s : new String[] { "new.example.org", "new.example.org", "first1", "first1" }) h.type(s);
		// Button tag 0 closes each refusal, and the sign-up screen stays open for another try.
		assertEquals(menuText(233), dialog("DialogLayer", 0));
		h.tap(240, 100);
		for (String s : new String[] { "new@example.org", "new@example.org", "abc", "abc" }) h.type(s);
		assertEquals(menuText(231), dialog("DialogLayer", 0));
		assertNotNull(h.view().findLayer("SignUpLayer"));
	}

	/** Lets the replies of the requests just sent arrive. */
	private void settle() throws Exception {
		// Idle, real sleep, then idle again, so replies sent by the server thread in between are
		// handled.
		h.idle(300);
		Thread.sleep(100);
		h.idle(500);
	}

	/** A character's name typed into the input popup. */
	private void name(String name) throws Exception {
		await("AccountInputLayer");
		h.tap(240, 83);
		h.type(name);
		settle();
	}

	private int process() {
		AccountInputLayer input = (AccountInputLayer) h.view().findLayer("AccountInputLayer");
		// -1 when the popup has closed; otherwise _process holds how the last name was judged.
		return input == null ? -1 : input._process;
	}

	/** Waits until the characters' cards number n; the selected one. */
	private Account cards(int n) throws Exception {
		Flicker cards = ((AccountsLayer) await("AccountsLayer"))._flicker;
		// This polls up to 100 rounds, then asserts the exact count and settles before reading the
		// selected card's tag.
		for (int i = 0; i < 100 && cards.items().size() != n; i++) {
			h.idle(50);
			Thread.sleep(10);
		}
		assertEquals(n, cards.items().size());
		settle();
		return (Account) cards.selectedItem().tag();
	}

	@Test
	public void charactersAreCreatedRenamedDeletedAndOneLogsIn() throws Exception {
		enter();
		h.tap(240, 210);	// the first one is free
		name("Hero");
		cards(1);
		h.tap(455, 24);	// another needs an item
		assertEquals(menuText(249), dialog("DialogLayer", -1));
		server.grantCash(EMAIL, 150);	// billing is not rebuilt; the shop sells the slot and the ticket
		// The purchases are requested directly with the granted cash.
		Battlenet.requestPurchaseProduct(1);
		Battlenet.requestPurchaseProduct(2);
		settle();
		h.tap(455, 24);
		dialog("DialogLayer", 0);	// use the item
		name("Hero");
		// Each rejected name leaves the popup open, so the next name() types into it again.
		assertEquals(AccountInputLayer.ACCOUNT_INPUT_PROCESS_NAME_EXISTS, process());
		name("admin1");
		assertEquals(AccountInputLayer.ACCOUNT_INPUT_PROCESS_BLOCK_CURSE, process());
		name("Villain");
		cards(2);
		h.tap(308, 210);	// the card's menu: rename
		h.idle(500);
		h.tap(352, 140);
		dialog("DialogLayer", 0);
		name("Knight");
		h.idle(1000);
		assertEquals("Knight", cards(2)._name);
		h.tap(344, 210);	// delete
		dialog("DialogLayer", 0);
		cards(1);
		h.tap(166, 210);	// log in with it
		await("BattlenetMenuLayer");
	}

	@Test
	public void aQualifiedRewardIsClaimedOnEntryAndKeptInTheRewardFile() throws Exception {
		// Saving the qualified reward before login makes the claim happen on entry.
		RewardData.sharedReward.qualified(1);
		RewardData.sharedReward.save();
		server.addUser(EMAIL, PASSWORD);
		online();
		login(EMAIL, PASSWORD);
		// The expected text is message 40 formatted with the reward's name, plus a trailing
		// newline.
		assertEquals(String.format(BaseData.sharedData.messages[40], "Campaign reward 1") + "\n", dialog("DialogLayer", -1));
		// A new RewardData built through its private constructor reads the file back, proving the
		// completion was saved and not only held in memory.
		Constructor<RewardData> read = RewardData.class.getDeclaredConstructor();
		read.setAccessible(true);
		assertEquals(java.util.List.of(1), read.newInstance().completedRewards());
	}

	@Test
	public void missingContentIsDownloadedBeforeTheCharactersAndLogOutLeavesForTheMenu() throws Exception {
		// Two contents are registered under the same id; login must pass through DownloadsLayer
		// before the character list.
		byte[] map = { 1, 0, 0, 0, 2, 'M', 0 };
		server.addContent(3, 0x2A, "", map, 0);
		server.addContent(1, 0x2A, "", new byte[] { 1, 2, 3 }, 0);
		server.addUser(EMAIL, PASSWORD);
		online();
		login(EMAIL, PASSWORD);
		await("DownloadsLayer");
		await("AccountsLayer");
		assertNotNull(Content.path(0x2A, 3));
		// Back from the character list returns to the menu and closes the link.
		h.tap(24, 24);
		await("MenuLayer");
		assertFalse(Battlenet.isConnected());
	}
}
