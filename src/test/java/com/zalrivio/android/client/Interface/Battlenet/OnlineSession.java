package com.zalrivio.android.client.Interface.Battlenet;

import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.License;
import com.zalrivio.android.client.Room.RoomSummary;
import com.zalrivio.android.client.User.User;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.stubs.server.RawClient;
import com.zalrivio.android.stubs.server.Server;

import org.junit.After;
import org.junit.Before;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The online jobs' common path: the stand-in server (test mode's port), the start to the hub as Ann, Bob as a second client, and how a person finds and taps things there. */
public abstract class OnlineSession {
	public final Server server = new Server(9431);
	public Host h;
	public RawClient bob;

	/** From the start to the hub as Ann, with Bob online in the channel. */
	@Before
	public void start() throws Exception {
		Host.newProcess();
		server.start();
		bob = new RawClient(server, "bob@example.com", "secret2", "Bob");
		bob.send(501);
		server.addUser("ann@example.com", "secret1");
		h = Host.started();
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

	public Layer await(String name) throws Exception {
		return await(name, l -> l.name().equals(name) && l.state() == Layer.STATE_FOCUS);
	}

	/** Lets the program run until such a layer shows (the server answers in real time). */
	public Layer await(String what, Predicate<Layer> p) throws Exception {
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

	public static Layer find(Iterable<Layer> layers, Predicate<Layer> p) {
		for (Layer l : layers) {
			if (p.test(l)) return l;
			Layer found = find(l.layers(), p);
			if (found != null) return found;
		}
		return null;
	}

	public void tap(Layer l) {
		Point c = Point.make(l.width() / 2, l.height() / 2);
		l.convertToViewSpace(c);
		h.tap(c.x, c.y);
	}

	/** A tab of the hub's bottom bar: 0 profile, 1 channel, 2 board, 3 ranking, 4 shop. */
	public void tab(int i) {
		h.tap(52 + 75.2f * i + 37, 303);
	}

	public Layer row(String name) throws Exception {
		return await(name, l -> l.tag() instanceof User && name.equals(((User) l.tag())._name) && l.state() == Layer.STATE_FOCUS);
	}

	public Layer menuItem(int item) throws Exception {
		return await("menu item " + item, l -> l.parent() instanceof Layer && ((Layer) l.parent()).name().equals("UserMenuLayer")
				&& Integer.valueOf(item).equals(l.tag()));
	}

	public String dialog() throws Exception {
		return Host.message((DialogLayer) await("DialogLayer", l -> l instanceof DialogLayer && l.state() == Layer.STATE_FOCUS));
	}

	public static String text(TextBox box) throws Exception {
		java.lang.reflect.Field f = TextBox.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(box);
	}

	/** How many layers still take replies of this op (the client holds them weakly, so a closed one counts until collected). */
	@SuppressWarnings("unchecked")
	public static int listeners(int op) throws Exception {
		java.lang.reflect.Field shared = Battlenet.class.getDeclaredField("sharedBattlenet"), observers = Battlenet.class.getDeclaredField("_observers");
		shared.setAccessible(true);
		observers.setAccessible(true);
		java.util.List<java.lang.ref.WeakReference<?>> refs = ((java.util.Map<Short, java.util.List<java.lang.ref.WeakReference<?>>>) observers.get(shared.get(null))).get((short) op);
		int n = 0;
		if (refs != null)
			for (java.lang.ref.WeakReference<?> r : refs)
				if (r.get() != null) n++;
		return n;
	}

	/** Bob asks Ann to be friends, she accepts; Ann's character id. */
	public int befriendBob() throws Exception {
		tab(1);
		row("Bob");
		int annId = bob.int32(505);
		bob.send(1001, annId, "Ann");
		Layer allow = await("AllowFriendLayer");
		tap(find(allow.layers(), l -> Integer.valueOf(0).equals(l.tag())));
		assertTrue(dialog().contains("Bob"));
		h.tap(240, 160);
		await("BattlenetMenuLayer");
		return annId;
	}

	/** Bob's free room on map 0x42, entered by quick start from the rooms list. */
	public void enterBobsRoom() throws Exception {
		choose(1);
		await("RoomsLayer");
		bob.send(701, 0x42, "Bob's room", false, "en");
		assertEquals(0, bob.byte8(701));
		tap(await("refresh", l -> l.x() == 381 && l.state() == Layer.STATE_FOCUS));
		await("room row", l -> l.tag() instanceof RoomSummary && l.state() == Layer.STATE_FOCUS);
		h.tap(240, 24);	// quick start
		await("RoomLayer");
	}

	/** In the mini shop: the product, purchase, confirm; the result closed. */
	public void buyInTheMiniShop(Layer product) throws Exception {
		tap(product);
		tap(button("MiniShopLayer", 0));	// purchase
		tap(button("PurchaseLayer", 0));
		assertEquals("Purchase done.", dialog());
		h.tap(240, 160);
	}

	/** The hub's start button, then ladder (0) or free (1), chosen as a person does: highlight, then confirm. */
	public void choose(int game) throws Exception {
		server.addContent(3, 0x42, "en", Files.readAllBytes(Paths.get("src/main/assets/maps/en/00000042.xmf")), 0);
		h.tap(240, 24);
		Layer choice = await("game choice", l -> Integer.valueOf(game).equals(l.tag()) && l.width() == 234 && l.state() == Layer.STATE_FOCUS);
		tap(choice);
		tap(choice);
	}

	public Layer button(String dialog, int tag) throws Exception {
		return await(dialog + " button " + tag, l -> l.parent() instanceof Layer && ((Layer) l.parent()).name().equals(dialog)
				&& Integer.valueOf(tag).equals(l.tag()) && l.state() == Layer.STATE_FOCUS);
	}
}
