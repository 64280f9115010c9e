/*
 * Drives the hub's online features end to end from the hub as Ann. The UI is worked through h with
 * taps and typing, while Bob's connection sends and reads raw ops, and await polls the view until
 * the expected layer is focused. Tabs are picked by index through tab(), and rows and menu items
 * are found by their tags. Results are checked in the UI, in Bob's replies and in the server's
 * cash balance.
 */
package com.zalrivio.android.client.Interface.Battlenet;

import com.zalrivio.android.client.Interface.Profile.ProfileLayer;
import com.zalrivio.android.client.Profile.Achievement;
import com.zalrivio.android.client.Shop.ProductCategory;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The online hub's jobs, from the start to the hub as Ann, against the stand-in server; Bob is a second client. */
@RunWith(RobolectricTestRunner.class)
public class OnlineHubTest extends OnlineSession {
	@Test
	public void channelChatAndWhisper() throws Exception {
		// tab(1) taps x = 52 + 75.2 + 37 = 164.2 at y 303. Waiting for Bob's row makes sure he is
		// listed before his connection is read for Ann's id.
		tab(1);
		row("Bob");
		int annId = bob.int32(505);
		h.tap(200, 272);
		h.type("hello all");
		assertEquals("Ann: hello all", bob.text(511, 1));
		bob.send(511, "hi Ann");
		bob.send(1200, annId, "psst");
		TextBox chat = (TextBox) await("ChannelLayer").layers().get(2);
		// text() throws a checked exception, which a Predicate cannot, so it is rethrown
		// unchecked. The wait ends only once both Bob's channel line and his whisper are in the
		// box.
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
		// The request dialog's child tagged 0 is the one tapped to accept.
		tap(find(allow.layers(), l -> Integer.valueOf(0).equals(l.tag())));
		assertEquals(0, bob.byte8(1001));	// accepted
		assertTrue(dialog().contains("Bob"));
		// Dismisses the result dialog, the same point befriendBob taps for this.
		h.tap(240, 160);
		tap(row("Bob"));
		tap(menuItem(7));	// delete friend
		assertTrue(dialog().contains("Bob"));
	}

	@Test
	public void rankingsRowOpensTheUserMenu() throws Exception {
		tab(3);
		// The ranking row is matched by its Account tag, not by its text, and only once it is
		// focused.
		Layer bobRow = await("Bob's ranking", l -> l.tag() instanceof Account && "Bob".equals(((Account) l.tag())._name) && l.state() == Layer.STATE_FOCUS);
		tap(bobRow);
		tap(menuItem(0));	// profile
		assertEquals("Bob", ((Account) await("ProfileLayer").tag())._name);
	}

	@Test
	public void profileShowsAchievementsToObtainAndEmblems() throws Exception {
		await("ProfileLayer");
		tap(await("to obtain", l -> l.parent() instanceof ProfileLayer && Integer.valueOf(1).equals(l.tag()) && l.state() == Layer.STATE_FOCUS));
		await("achievement", l -> l.tag() instanceof Achievement && "First victory".equals(((Achievement) l.tag())._name) && l.state() == Layer.STATE_FOCUS);
		tap(await("emblems", l -> l.parent() instanceof ProfileLayer && Integer.valueOf(2).equals(l.tag()) && l.state() == Layer.STATE_FOCUS));
		await("EmblemsLayer");
		// The profile tab tapped again, and its reset confirmed: the old page no longer takes replies.
		Layer old = await("ProfileLayer");
		// Counted before the reset. An equal count at the end means the new page's listener for
		// this op took the old page's place rather than adding one.
		int listening = listeners(801);
		tab(0);
		tap(button("DialogLayer", 0));
		await("the new page", l -> l instanceof ProfileLayer && l != old && l.state() == Layer.STATE_FOCUS && old.state() == Layer.STATE_REMOVED);
		assertEquals(listening, listeners(801));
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
		// Cash is granted only after the refusal, so the same product goes first down the no-cash
		// path and then through purchase. With 100 granted and 70 left on the server, the purchase
		// took 30.
		server.grantCash("ann@example.com", 100);
		h.idle(500);
		tap(megaphone);
		tap(button("ShopProductLayer", 0));
		tap(button("PurchaseLayer", 0));
		// Waits for the result dialog so that the server has settled the purchase before its
		// balance is read.
		dialog();
		assertEquals(70, server.cash("ann@example.com"));
	}
}
