/*
 * Drives the profile, emblem, picture, present and shop features end to end from the hub as Ann,
 * using OnlineSession's setup, waits and tap helpers. Bob's raw connection sets up the other side:
 * his picture, friendship and presents. The server grants cash, serves content and checks
 * balances. Shop flows share megaphone() and buyCash(), and emblem() builds the emblem content the
 * server sells.
 */
package com.zalrivio.android.client.Interface.Battlenet;

import android.app.Activity;
import android.app.AlertDialog;

import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Interface.Common.OnlinePictureLayer;
import com.zalrivio.android.client.Interface.Content.PictureCellLayer;
import com.zalrivio.android.client.Interface.Profile.ProfileLayer;
import com.zalrivio.android.client.Profile.EmblemSlot;
import com.zalrivio.android.client.Shop.CashProduct;
import com.zalrivio.android.client.Shop.ProductCategory;
import com.zalrivio.android.client.Shop.ProductItem;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.PictureBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile's and the shop's jobs, from the start to the hub as Ann, against the stand-in server; Bob is a second client. */
@RunWith(RobolectricTestRunner.class)
public class OnlineProfileShopTest extends OnlineSession {
	@Test
	public void anotherUsersProfileShowsTheirPictureFullScreen() throws Exception {
		// The int read from the 303 reply is sent back in the 802 request, so these ops must run
		// in this order, each waited for before the next.
		bob.send(302, 7, Files.readAllBytes(Paths.get("src/main/assets/datas/backgrounds/00.png")));
		bob.expect(302);
		bob.send(303, 7, (byte) 1, "en");
		int picture = bob.int32(303, 6);
		bob.send(802, picture);
		bob.expect(802);
		tab(1);
		tap(row("Bob"));
		tap(menuItem(0));	// profile
		ProfileLayer profile = (ProfileLayer) await("Bob's profile", l -> l instanceof ProfileLayer && l.tag() != null && l.state() == Layer.STATE_FOCUS);
		assertEquals("Bob", ((Account) profile.tag())._name);
		// Taken before the picture opens. Matching it after the picture closes shows that its
		// download listener did not stay registered.
		int listening = listeners(301);
		tap(profile.layers().get(0).layers().get(0));	// the picture
		tap(await("the picture, downloaded", l -> l instanceof OnlinePictureLayer && image((PictureBox) l) != null && l.state() == Layer.STATE_FOCUS));	// closes it
		// Waits until no OnlinePictureLayer remains anywhere in the view tree while the profile is
		// the matched layer.
		await("picture closed", l -> l == profile && find(h.view().layers(), p -> p instanceof OnlinePictureLayer) == null);
		assertEquals(listening, listeners(301));	// the closed picture takes no more downloads
		tap(profile.layers().get(0).layers().get(3));	// add friend
		assertTrue(dialog().contains("Bob"));
		assertEquals(1, bob.byte8(1001));	// asked
	}

	@Test
	public void emblemBoughtInTheMiniShopThenEquipped() throws Exception {
		// Priced 20. With 50 granted, the 30 checked at the end is the balance after one purchase.
		// The content id 0x500 is what the equip check later matches.
		server.addContent(5, 0x500, "", emblem(Files.readAllBytes(Paths.get("src/main/assets/datas/backgrounds/00.png"))), 20);
		server.grantCash("ann@example.com", 50);
		await("ProfileLayer");
		tap(await("emblems", l -> l.parent() instanceof ProfileLayer && Integer.valueOf(2).equals(l.tag()) && l.state() == Layer.STATE_FOCUS));
		Layer emblems = await("EmblemsLayer");
		tap(emblems.layers().get(0).layers().get(0));	// an empty slot: no emblem owned, so the mini shop
		Layer product = await("emblem product", l -> l.tag() instanceof ShopProduct && l.state() == Layer.STATE_FOCUS);
		buyInTheMiniShop(product);
		// A bought emblem shows under the EmblemsLayer's second child. Equipping it puts it under
		// the first child, which is where the next wait looks for it.
		Layer owned = await("owned emblem", l -> l.tag() instanceof EmblemSlot && l.parent() == emblems.layers().get(1) && l.state() == Layer.STATE_FOCUS);
		tap(owned);	// equip
		await("equipped emblem", l -> l.tag() instanceof EmblemSlot && ((EmblemSlot) l.tag())._contentId == 0x500 && l.parent() == emblems.layers().get(0));
		assertEquals(30, server.cash("ann@example.com"));
	}

	@Test
	public void ownPictureUploadedFromTheGalleryThenChosen() throws Exception {
		ProfileLayer profile = (ProfileLayer) await("ProfileLayer");
		tap(profile.layers().get(0).layers().get(0));	// the picture
		Layer select = await("SelectPictureLayer");
		tap(find(select.layers(), l -> Integer.valueOf(101).equals(l.tag())));	// the gallery
		// The idle lets the gallery request go out before h.result answers it with RESULT_OK and
		// no data.
		h.idle(300);
		h.result(Activity.RESULT_OK, null);	// the person picks a photo
		PictureCellLayer uploaded = (PictureCellLayer) await("uploaded picture", l -> l instanceof PictureCellLayer && ((PictureCellLayer) l).content() != null
				&& l.state() == Layer.STATE_FOCUS);
		tap(uploaded);
		tap(uploaded);	// the same one again chooses it
		// The profile's Account must now carry the uploaded content's id as its picture.
		await("new picture", l -> l == profile && ((Account) l.tag())._pictureId == uploaded.content()._contentId);
	}

	@Test
	public void productPresentedToAFriend() throws Exception {
		// Bob must be a friend first so that he can be picked at the next step.
		befriendBob();
		server.grantCash("ann@example.com", 100);
		tab(4);
		tap(megaphone());
		tap(button("ProductsLayer", 1));	// present
		tap(row("Bob"));
		tap(button("PresentLayer", 0));
		assertEquals("Give Megaphone x5 to Bob?", dialog());
		tap(button("DialogLayer", 0));
		// Bob's connection must receive op 1307 before the confirmation is checked.
		bob.expect(1307);
		assertEquals("Present sent.", dialog());
		// 100 granted minus the megaphone's 30 leaves 70, the same cost as in the hub's purchase.
		assertEquals(70, server.cash("ann@example.com"));
	}

	@Test
	public void presentReceivedShowsInTheInventory() throws Exception {
		int annId = befriendBob();
		server.grantCash("bob@example.com", 100);
		bob.send(1306, annId, 3);	// Megaphone x5
		assertEquals("You received a present.", dialog());
		h.tap(240, 160);
		await("BattlenetMenuLayer");
		tab(4);
		tap(await("InventoryButton"));
		Layer detail = await("detail", l -> l.tag() instanceof ProductItem && l instanceof Button && l.state() == Layer.STATE_FOCUS);
		ProductItem item = (ProductItem) detail.tag();
		// Joined into one string so a single assert checks name, count and the present flag
		// together.
		assertEquals("Megaphone 5 1", item._itemName + " " + item._count + " " + item._present);
		tap(detail);
		await("ShopItemLayer");
	}

	@Test
	public void presentsPendingAtEntryOpenTheInventory() throws Exception {
		int annId = befriendBob();
		server.grantCash("bob@example.com", 100);
		bob.send(1306, annId, 3);	// Megaphone x5
		dialog();
		h.tap(240, 160);
		await("BattlenetMenuLayer");
		// Leaving and logging back in with the saved login is what makes the pending present come
		// up at entry.
		h.tap(24, 24);	// leave the network
		tap(button("DialogLayer", 0));
		await("MenuLayer");
		h.idle(1000);
		h.tap(410, 50);	// online again, with the saved login
		await("LoginLayer");
		h.tap(361, 236);
		await("AccountsLayer");
		h.tap(166, 210);
		assertEquals("You have 1 present(s). Open the inventory?", dialog());
		tap(button("DialogLayer", 0));
		await("InventoryLayer");
		await("present", l -> l.tag() instanceof ProductItem && ((ProductItem) l.tag())._present == 1 && l.state() == Layer.STATE_FOCUS);
		// The inventory opens over the shop, which stays in the layer tree beneath it.
		await("the shop under it", l -> l.name().equals("ShopLayer"));
	}

	@Test
	public void cashBoughtInTheShopIsAnsweredUnpaid() throws Exception {
		tab(4);
		tap(await("Point tab", l -> l.tag() instanceof ProductCategory && ((ProductCategory) l.tag())._categoryType == 2 && l.state() == Layer.STATE_FOCUS));
		buyCash();
	}

	@Test
	public void noCashOpensTheMiniShopOfCash() throws Exception {
		tab(4);
		Layer megaphone = megaphone();
		tap(megaphone);
		tap(megaphone);
		tap(button("ShopProductLayer", 0));	// buy
		tap(button("NoCashLayer", 0));	// to the cash shop
		await("MiniShopLayer");
		buyCash();
	}

	/** The person picks 550 Cash and confirms the store's price; the billing stand-in never takes the money. */
	void buyCash() throws Exception {
		Layer cash = await("550 Cash", l -> l.tag() instanceof CashProduct && "550 Cash".equals(((CashProduct) l.tag())._productName) && l.state() == Layer.STATE_FOCUS);
		tap(cash);
		// A first tap highlights the product and a second confirms it, as in choose().
		tap(cash);
		h.idle(300);
		// The price prompt is an Android AlertDialog rather than a layer, so it is read through
		// Robolectric's shadow of the latest dialog.
		assertEquals("Buy 550 Cash for $4.99?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		h.dialog("positive");
		h.idle(1000);
		// After a second of idling the client's own cash is still 0, and no DialogLayer anywhere
		// in the tree shows a notice.
		assertEquals(0, Battlenet.userCash());	// unpaid: no cash added
		assertTrue(find(h.view().layers(), l -> l instanceof DialogLayer) == null);	// and no "added" notice
	}

	/**
	 * Opens the Items category and returns the focused product row without tapping it, so callers
	 * decide how many taps to make.
	 */
	Layer megaphone() throws Exception {
		tap(await("Items", l -> l.tag() instanceof ProductCategory && "Items".equals(((ProductCategory) l.tag())._name) && l.state() == Layer.STATE_FOCUS));
		Layer megaphone = await("product", l -> l.tag() instanceof ShopProduct && "Megaphone x5".equals(((ShopProduct) l.tag())._productName)
				&& l.state() == Layer.STATE_FOCUS);
		return megaphone;
	}

	/** An emblem file (Emblem's layout): the picture as its root image, no derived images, animations or colours. */
	static byte[] emblem(byte[] png) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);	// RGBA
		b.write(100);	// unscaled
		b.write(100);
		// Writes the length in 7-bit groups, highest first, with 0x80 set on every group but the
		// last and leading zero groups skipped. For 300 bytes, 300 >> 7 = 2 gives 0x82, then 300 &
		// 0x7f = 44.
		for (int shift = 28; shift > 0; shift -= 7) if (png.length >> shift != 0) b.write(0x80 | png.length >> shift & 0x7f);
		b.write(png.length & 0x7f);
		b.writeBytes(png);
		b.writeBytes(new byte[3]);
		return b.toByteArray();
	}

	/**
	 * Reads PictureBox's private img field by reflection, letting a wait hold off until the
	 * picture box has an image.
	 */
	static Object image(PictureBox box) {
		try {
			java.lang.reflect.Field f = PictureBox.class.getDeclaredField("img");
			f.setAccessible(true);
			return f.get(box);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
