package com.zalrivio.android.client.Interface.Battlenet;

import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Profile.ProfileLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Profile.Achievement;
import com.zalrivio.android.client.Network.License;
import com.zalrivio.android.client.Room.RoomSummary;
import com.zalrivio.android.client.Shop.ProductCategory;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.client.User.User;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.stubs.server.RawClient;
import com.zalrivio.android.stubs.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The online hub's jobs, from the start to the hub as Ann, against the stand-in server (test mode's port); Bob is a second client. */
@RunWith(RobolectricTestRunner.class)
public class OnlineHubTest {
	private final Server server = new Server(9431);
	private Host h;
	private RawClient bob;

	@Before
	public void start() throws Exception {
		Host.newProcess();
		server.start();
		bob = new RawClient(server, "bob@example.com", "secret2", "Bob");
		bob.send(501);
		server.addUser("ann@example.com", "secret1");
		h = new Host();
		h.out = new PrintStream(OutputStream.nullOutputStream());
		h.start();
		h.consent();
		h.idle(6000);
		h.menu(1);	// the tester's settings: test mode, whose server is the stand-in's port
		h.type("rts-tester");
		h.tap(410, 50);
		h.idle(3000);
		if (h.view().findLayer("PopupCoverLayer") != null) h.tap(270, 185);
		await("LoginLayer");
		h.tap(361, 120);
		h.type("ann@example.com");
		h.type("secret1");
		await("CreateLayer");
		h.tap(240, 210);
		await("AccountInputLayer");
		h.tap(240, 83);
		h.type("Ann");
		h.idle(1500);
		await("AccountsLayer");
		h.tap(166, 210);
		await("BattlenetMenuLayer");
	}

	@After
	public void stop() throws Exception {
		Battlenet.close();
		h.idle(200);
		License.sharedLicense().expire();
		bob.close();
		server.stop();
	}

	private Layer await(String name) throws Exception {
		return await(name, l -> l.name().equals(name) && l.state() == Layer.STATE_FOCUS);
	}

	/** Lets the program run until such a layer shows (the server answers in real time). */
	private Layer await(String what, Predicate<Layer> p) throws Exception {
		for (int i = 0; i < 400; i++) {
			h.idle(50);
			Layer found = find(h.view().layers(), p);
			if (found != null) return found;
			Thread.sleep(10);
		}
		StringBuilder b = new StringBuilder();
		for (Layer l : h.view().layers()) Host.tree(l, 0, b);
		fail(what + " not shown:\n" + b);
		return null;
	}

	private static Layer find(Iterable<Layer> layers, Predicate<Layer> p) {
		for (Layer l : layers) {
			if (p.test(l)) return l;
			Layer found = find(l.layers(), p);
			if (found != null) return found;
		}
		return null;
	}

	private void tap(Layer l) {
		Point c = Point.make(l.width() / 2, l.height() / 2);
		l.convertToViewSpace(c);
		h.tap(c.x, c.y);
	}

	/** A tab of the hub's bottom bar: 0 profile, 1 channel, 2 board, 3 ranking, 4 shop. */
	private void tab(int i) {
		h.tap(52 + 75.2f * i + 37, 303);
	}

	private Layer row(String name) throws Exception {
		return await(name, l -> l.tag() instanceof User && name.equals(((User) l.tag())._name) && l.state() == Layer.STATE_FOCUS);
	}

	private Layer menuItem(int item) throws Exception {
		return await("menu item " + item, l -> l.parent() instanceof Layer && ((Layer) l.parent()).name().equals("UserMenuLayer")
				&& Integer.valueOf(item).equals(l.tag()));
	}

	private String dialog() throws Exception {
		return Host.message((DialogLayer) await("DialogLayer", l -> l instanceof DialogLayer && l.state() == Layer.STATE_FOCUS));
	}

	private static String text(TextBox box) throws Exception {
		java.lang.reflect.Field f = TextBox.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(box);
	}

	@Test
	public void channelChatAndWhisper() throws Exception {
		tab(1);
		row("Bob");
		int annId = bob.int32(505);
		h.tap(200, 272);
		h.type("hello all");
		assertEquals("Ann: hello all", bob.text(511, 1));
		bob.send(511, "hi Ann");
		bob.send(1200, annId, "psst");
		TextBox chat = (TextBox) await("ChannelLayer").layers().get(2);
		await("chat", l -> {
			try {
				return text(chat).contains("Bob: hi Ann") && text(chat).contains("psst");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void friendRequestAcceptedThenDeletedFromTheUserMenu() throws Exception {
		tab(1);
		row("Bob");
		int annId = bob.int32(505);
		bob.send(1001, annId, "Ann");
		assertEquals(0, bob.byte8(1001));	// sent
		Layer allow = await("AllowFriendLayer");
		tap(find(allow.layers(), l -> Integer.valueOf(0).equals(l.tag())));
		assertEquals(0, bob.byte8(1001));	// accepted
		assertTrue(dialog().contains("Bob"));
		h.tap(240, 160);
		tap(row("Bob"));
		tap(menuItem(7));	// delete friend
		assertTrue(dialog().contains("Bob"));
	}

	@Test
	public void rankingsRowOpensTheUserMenu() throws Exception {
		tab(3);
		Layer bobRow = await("Bob's ranking", l -> l.tag() instanceof Account && "Bob".equals(((Account) l.tag())._name) && l.state() == Layer.STATE_FOCUS);
		tap(bobRow);
		tap(menuItem(0));	// profile
		assertEquals("Bob", ((Account) await("ProfileLayer").tag())._name);
	}

	@Test
	public void ladderMatchStartsTheGame() throws Exception {
		choose(0);
		await("LadderLayer");
		h.idle(1500);
		h.tap(240, 24);	// ready
		assertTrue(dialog().length() > 0);	// searching
		h.tap(240, 160);
		bob.send(601, "en", (byte) 0, (byte) 2, (byte) 0);
		bob.expect(603);
		bob.send(603);
		await("GameStartLayer");
	}

	@Test
	public void freeRoomQuickStartReadyAndTheOnlineGameStarts() throws Exception {
		choose(1);
		await("RoomsLayer");
		bob.send(701, 0x42, "Bob's room", false, "en");
		assertEquals(0, bob.byte8(701));
		tap(await("refresh", l -> l.x() == 381 && l.state() == Layer.STATE_FOCUS));
		await("room row", l -> l.tag() instanceof RoomSummary && l.state() == Layer.STATE_FOCUS);
		h.tap(240, 24);	// quick start
		await("RoomLayer");
		bob.expect(704);
		bob.send(714);
		h.tap(240, 24);	// ready
		bob.expect(715);
		await("GameStartLayer");
		bob.send(2000);
		await("GameLayer");
	}

	@Test
	public void profileShowsAchievementsToObtainAndEmblems() throws Exception {
		await("ProfileLayer");
		tap(await("to obtain", l -> l.parent() instanceof ProfileLayer && Integer.valueOf(1).equals(l.tag()) && l.state() == Layer.STATE_FOCUS));
		await("achievement", l -> l.tag() instanceof Achievement && "First victory".equals(((Achievement) l.tag())._name) && l.state() == Layer.STATE_FOCUS);
		tap(await("emblems", l -> l.parent() instanceof ProfileLayer && Integer.valueOf(2).equals(l.tag()) && l.state() == Layer.STATE_FOCUS));
		await("EmblemsLayer");
	}

	/** The hub's start button, then ladder (0) or free (1), chosen as a person does: highlight, then confirm. */
	private void choose(int game) throws Exception {
		server.addContent(3, 0x42, "en", Files.readAllBytes(Paths.get("src/main/assets/maps/en/00000042.xmf")), 0);
		h.tap(240, 24);
		Layer choice = await("game choice", l -> Integer.valueOf(game).equals(l.tag()) && l.width() == 234 && l.state() == Layer.STATE_FOCUS);
		tap(choice);
		tap(choice);
	}

	@Test
	public void shopBuysOnlyWithEnoughCash() throws Exception {
		tab(4);
		tap(await("Items", l -> l.tag() instanceof ProductCategory && "Items".equals(((ProductCategory) l.tag())._name) && l.state() == Layer.STATE_FOCUS));
		Layer megaphone = await("product", l -> l.tag() instanceof ShopProduct && "Megaphone x5".equals(((ShopProduct) l.tag())._productName)
				&& l.state() == Layer.STATE_FOCUS);
		tap(megaphone);
		tap(megaphone);
		tap(button("ShopProductLayer", 0));	// buy
		tap(button("NoCashLayer", 1));	// no cash: not now
		server.grantCash("ann@example.com", 100);
		h.idle(500);
		tap(megaphone);
		tap(button("ShopProductLayer", 0));
		tap(button("PurchaseLayer", 0));
		dialog();
		assertEquals(70, server.cash("ann@example.com"));
	}

	private Layer button(String dialog, int tag) throws Exception {
		return await(dialog + " button " + tag, l -> l.parent() instanceof Layer && ((Layer) l.parent()).name().equals(dialog)
				&& Integer.valueOf(tag).equals(l.tag()) && l.state() == Layer.STATE_FOCUS);
	}
}
