/*
 * Tests channel features end to end: each test drives the UI with taps and typing on h, then
 * checks both the screen and what the second client bob receives, read by message number such as
 * bob.int32(505) or bob.text(511, 1). The server fixture seeds state before the UI acts (a locked
 * channel, cash, admin rights, an admin notice), and bob.send lets the other side act. await
 * returns the layer matching a name or predicate, so each tap waits for its target to exist and be
 * focused. The private helpers locate controls by tag, position, width and focus state; field
 * reads private layer state by reflection.
 */
package com.zalrivio.android.client.Interface.Battlenet;

import com.zalrivio.android.client.Channel.Channel;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Channel.ChannelsLayer;
import com.zalrivio.android.client.Interface.Channel.UserListLayer;
import com.zalrivio.android.client.Interface.Common.SlidingTextBox;
import com.zalrivio.android.client.Network.MessageTarget;
import com.zalrivio.android.client.Shop.ProductItem;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.User.User;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.ScrollPane;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.layer.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The channel jobs and acts on another user, from the start to the hub as Ann, against the stand-in server; Bob is a second client. */
@RunWith(RobolectricTestRunner.class)
public class OnlineChannelsTest extends OnlineSession {
	@Test
	public void channelListJoinsALockedChannelWithItsPassword() throws Exception {
		// The second argument is the channel password; the test types a wrong one first, then this
		// one.
		server.addChannel("Club", "1234");
		tab(1);
		row("Bob");
		// The id in bob's message 505 is kept to compare with message 506, which reports the same
		// user leaving bob's channel.
		int annId = bob.int32(505);
		Layer club = channels("Club");
		tap(club);
		tap(club);
		await("InputTextLayer");
		h.type("0000");
		assertEquals("Wrong password.", dialog());
		// The tap at (240, 160) dismisses the dialog, as in the other tests; the await also waits
		// for PopupCoverLayer to go so the next tap reaches the list.
		h.tap(240, 160);
		await("dialog closed", l -> l instanceof ChannelsLayer && h.view().findLayer("PopupCoverLayer") == null);
		tap(club);
		await("InputTextLayer");
		h.type("1234");
		assertEquals(annId, bob.int32(506));	// Ann left Bob's channel
		// The channel row's parent is the ListBox, and its selected item's tag tells which channel
		// the client now stands in.
		ListBox list = (ListBox) channels("Club").parent();
		assertEquals("Club", ((Channel) list.selectedItem().tag())._name);	// the channel Ann is in
	}

	@Test
	public void creatingAChannelBuysTheTicketThenUsesIt() throws Exception {
		// Cash is granted first so the ticket purchase in the mini shop can succeed.
		server.grantCash("ann@example.com", 100);
		tab(1);
		row("Bob");
		int annId = bob.int32(505);
		channels("Channel 1");
		tap(createButton());	// no permission, no ticket: the shop
		buy("Channel ticket");
		tap(createButton());	// a ticket: the inventory
		// Matching only the focused Select button tagged with a ProductItem waits until the
		// inventory is ready to take the tap.
		tap(await("Select", l -> l instanceof Button && l.tag() instanceof ProductItem && l.state() == Layer.STATE_FOCUS));
		h.idle(500);
		tap(find(await("ChannelsLayer").layers(), l -> l instanceof TextField));
		h.type("Ann's place");
		// With a ticket used and a name typed, this tap on create makes the channel, which moves
		// the client out of bob's channel.
		tap(createButton());
		assertEquals(annId, bob.int32(506));
		h.idle(500);
		ListBox list = (ListBox) channels("Ann's place").parent();
		assertEquals("Ann's place", ((Channel) list.selectedItem().tag())._name);
	}

	@Test
	public void megaphoneBoughtThenShoutedToEveryone() throws Exception {
		server.grantCash("ann@example.com", 100);
		tab(1);
		row("Bob");
		megaphoneTarget();	// no megaphone: the shop
		buy("Megaphone x5");
		megaphoneTarget();	// one: the inventory picker
		tap(await("Select", l -> l instanceof Button && l.tag() instanceof ProductItem && l.state() == Layer.STATE_FOCUS));
		h.tap(200, 272);
		h.type("big news");
		// Message 511 carries channel text to bob; the whisper test below reads the same number
		// for a plain line.
		assertEquals("[Ann] big news", bob.text(511, 1));
		// Child 2 of ChannelLayer is taken as the chat box here and child 1 as the ticker below,
		// so these tests depend on that child order.
		TextBox chat = (TextBox) await("ChannelLayer").layers().get(2);
		await("megaphone in the chat", l -> ((String) field(chat, "text")).contains("[Ann] big news"));
	}

	@Test
	public void noticeTickerRunsTheAdminNoticeOnceAMegaphoneStartsIt() throws Exception {
		tab(1);
		row("Bob");
		server.adminMessage("Maintenance at noon");
		assertEquals("Maintenance at noon", dialog());
		h.tap(240, 160);
		// Bob buys the megaphone with his own cash through message 1305, then shouts with message
		// 512.
		server.grantCash("bob@example.com", 30);
		bob.send(1305, 3);	// Megaphone x5
		bob.expect(1305);
		bob.send(512, 0, "Sale today");
		// A 0 first byte in a reply is read as success throughout these tests.
		assertEquals(0, bob.byte8(512));
		SlidingTextBox ticker = (SlidingTextBox) await("ChannelLayer").layers().get(1);
		await("notice on the ticker", l -> "Maintenance at noon".equals(field(ticker, "_text")));
		h.idle(10000);	// it slides by at 20 pixels a second
		await("megaphone on the ticker", l -> "[Bob] Sale today".equals(field(ticker, "_text")));
	}

	@Test
	public void userMenuMessageWhispersToThatUser() throws Exception {
		tab(1);
		tap(row("Bob"));
		tap(menuItem(1));	// message
		h.tap(200, 272);
		h.type("just you");
		// Field 5 of the whisper message 1200 that bob receives is the sender's name.
		assertEquals("Ann", bob.text(1200, 5));
		TextBox chat = (TextBox) await("ChannelLayer").layers().get(2);
		await("whisper in the chat", l -> ((String) field(chat, "text")).contains("just you"));
		// Bob deleted from the message targets: the next message goes to the channel
		Layer targets = await("message target", l -> l instanceof Button && l.width() == 81);
		tap(targets);
		tap(await("delete Bob", l -> l.tag() instanceof MessageTarget && l.width() == 20 && l.state() == Layer.STATE_FOCUS));
		tap(targets);
		h.tap(200, 272);
		h.type("to all");
		// With bob removed from the targets, the line reaches bob as channel text prefixed by the
		// sender's name.
		assertEquals("Ann: to all", bob.text(511, 1));
	}

	@Test
	public void userMenuInvitesAFriendFromAnotherChannel() throws Exception {
		befriendBob();
		// Bob moves to channel 2 so the two clients are in different channels before the
		// invitation.
		bob.send(504, 2);
		assertEquals(0, bob.byte8(504));
		h.idle(500);
		// The friends tab is the button tagged 1 with width 55.
		tap(await("friends tab", l -> l instanceof Button && Integer.valueOf(1).equals(l.tag()) && l.width() == 55));
		tap(row("Bob"));
		tap(menuItem(2));	// invite to channel
		bob.expect(508);
		assertEquals("Bob was invited to the channel.", dialog());
	}

	@Test
	public void channelInvitationAcceptedMovesToThatChannel() throws Exception {
		tab(1);
		row("Bob");
		int annId = bob.int32(505);
		bob.send(504, 2);
		assertEquals(0, bob.byte8(504));
		// Message 507 from bob invites the client by its id; the dialog then names bob.
		bob.send(507, annId, "Ann");
		assertEquals(0, bob.byte8(507));
		assertTrue(dialog().contains("Bob"));
		tap(button("ChannelInvitedLayer", 0));	// yes
		assertEquals(annId, bob.int32(505));	// Ann entered Bob's channel
	}

	@Test
	public void adminRemovesAUserFromTheChannel() throws Exception {
		// Admin rights give the user menu the removal and block items used below.
		server.setAdmin("ann@example.com", true);
		tab(1);
		tap(row("Bob"));
		tap(menuItem(3));	// block from channel
		bob.expect(5010);
		assertEquals("Bob was removed from the channel.", dialog());
	}

	@Test
	public void adminBlocksAnAccount() throws Exception {
		server.setAdmin("ann@example.com", true);
		tab(1);
		tap(row("Bob"));
		tap(menuItem(8));	// block
		await("BlockLayer");
		h.type("spam");
		tap(button("BlockLayer", 0));
		assertEquals("Blocked.", dialog());
		await("Bob put out", l -> l instanceof UserListLayer && find(l.layers(), r -> r.tag() instanceof User && "Bob".equals(((User) r.tag())._name)) == null);
	}

	@Test
	public void blockedByAnAdminTheClientIsPutOut() throws Exception {
		server.setAdmin("bob@example.com", true);
		tab(1);
		row("Bob");
		// Bob, now admin, blocks the client through message 203 with its id, a reason and a flag
		// byte.
		bob.send(203, bob.int32(505), "spam", (byte) 1);
		// The close dialog must show the tenth entry of the shared messages table.
		assertEquals(BaseData.sharedData.messages[9], Host.message((DialogLayer) await("CloseLayer")));
	}

	/** The channel button, then that channel's row in the list. */
	private Layer channels(String name) throws Exception {
		// The channel button is the focused Button at x 432.
		tap(await("channel button", l -> l instanceof Button && l.x() == 432 && l.state() == Layer.STATE_FOCUS));
		return await(name, l -> l.tag() instanceof Channel && name.equals(((Channel) l.tag())._name) && l.state() == Layer.STATE_FOCUS);
	}

	private Layer createButton() throws Exception {
		// The create button is the one whose grandparent is the ChannelsLayer.
		return await("create", l -> l instanceof Button && l.parent() instanceof Layer && ((Layer) l.parent()).parent() instanceof ChannelsLayer
				&& l.state() == Layer.STATE_FOCUS);
	}

	/** The chat's target picker, then its megaphone row. */
	private void megaphoneTarget() throws Exception {
		h.tap(41, 275);
		// The megaphone row is the focused row tagged 1 inside a ScrollPane.
		tap(await("megaphone row", l -> Integer.valueOf(1).equals(l.tag()) && l.parent() instanceof ScrollPane && l.state() == Layer.STATE_FOCUS));
	}

	/** In the mini shop: pick the product, buy it, close the result. */
	private void buy(String product) throws Exception {
		buyInTheMiniShop(await(product, l -> l.tag() instanceof ShopProduct && product.equals(((ShopProduct) l.tag())._productName) && l.state() == Layer.STATE_FOCUS));
		h.idle(500);
	}

	/**
	 * getDeclaredField searches only the object's own class, so a field declared in a superclass
	 * ends as IllegalStateException wrapping NoSuchFieldException.
	 */
	private static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
