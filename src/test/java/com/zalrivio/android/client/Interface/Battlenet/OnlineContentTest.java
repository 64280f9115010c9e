package com.zalrivio.android.client.Interface.Battlenet;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.MapContent;
import com.zalrivio.android.client.Shop.ProductCategory;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Online content from the hub: permission, download and preview of maps, campaigns and pictures; the web forum. */
@RunWith(RobolectricTestRunner.class)
public class OnlineContentTest extends OnlineSession {
	static final int MAP_ID = 0x77;

	byte[] asset(String path) throws Exception {
		return Files.readAllBytes(Paths.get("src/main/assets/" + path));
	}

	/** In a room the map button previews the room's map: its objectives, no download button (it is local), close. */
	@Test
	public void roomMapIsPreviewed() throws Exception {
		enterBobsRoom();
		h.tap(455, 24);	// the map
		Layer preview = await("ContentPreviewLayer");
		assertEquals(MapContent.create(0x42).description(), text((TextBox) preview.layers().get(0).layers().get(0)));
		assertNull(find(preview.layers(), l -> Integer.valueOf(0).equals(l.tag())));
		tap(button("ContentPreviewLayer", 2));	// close
		await("RoomLayer");
	}

	/** Bob invites Ann to a room on a map sold in the shop: accepting asks her to buy the map
	 * first; bought (and downloaded), the next invitation lets her in. */
	@Test
	public void paidMapAsksToBuyItFirst() throws Exception {
		tab(1);
		row("Bob");
		int annId = bob.int32(505);
		server.addContent(Content.MAP, MAP_ID, "en", asset("maps/en/00000042.xmf"), 0);
		bob.send(701, MAP_ID, "Bob's room", false, "en");
		assertEquals(0, bob.byte8(701));
		server.addContent(Content.MAP, MAP_ID, "en", asset("maps/en/00000042.xmf"), 20);	// now sold
		bob.send(707, annId, "Ann");
		tap(button("RoomInvitedLayer", 0));
		await("MiniShopLayer");
		Layer product = await("the map's product", l -> l.tag() instanceof ShopProduct && ((ShopProduct) l.tag())._contentId == MAP_ID);
		server.grantCash("ann@example.com", 20);
		buyInTheMiniShop(product);
		await("bought map downloaded", l -> Content.isLocal(MAP_ID, Content.THUMBNAIL));
		bob.send(707, annId, "Ann");	// invited again
		tap(button("RoomInvitedLayer", 0));
		await("RoomLayer");
	}

	/** A campaign bought in the shop is downloaded with its picture and thumbnail; this one takes two chunks. */
	@Test
	public void campaignBoughtInTheShopIsDownloaded() throws Exception {
		byte[] campaign = Arrays.copyOf(asset("campaigns/en/00000001.xmf"), 30000);
		server.addContent(Content.CAMPAIGN, MAP_ID, "en", campaign, 15);
		server.grantCash("ann@example.com", 15);
		tab(4);
		tap(await("Maps", l -> l.tag() instanceof ProductCategory && "Maps".equals(((ProductCategory) l.tag())._name) && l.state() == Layer.STATE_FOCUS));
		Layer product = await("product", l -> l.tag() instanceof ShopProduct && ((ShopProduct) l.tag())._contentId == MAP_ID && l.state() == Layer.STATE_FOCUS);
		tap(product);
		tap(product);
		tap(button("ShopProductLayer", 0));	// buy
		tap(button("PurchaseLayer", 0));
		dialog();	// done; the download runs under it
		await("downloaded", l -> Content.isLocal(MAP_ID, Content.THUMBNAIL));
		assertArrayEquals(campaign, Files.readAllBytes(Paths.get(Content.path(MAP_ID, Content.CAMPAIGN))));
		assertTrue(Content.isLocal(MAP_ID, Content.PICTURE));
	}

	/** Bob's picture and emblem: the channel's user list fetches the picture's thumbnail (the server makes it from the
	 * picture) and the emblem, and draws them. */
	@Test
	public void userListFetchesThumbnailAndEmblem() throws Exception {
		bob.send(302, 7, Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
		assertEquals(0, bob.byte8(302));
		bob.send(303, 7, (byte) Content.PICTURE, "en");
		int picture = bob.int32(303, 6);
		bob.send(802, picture);
		assertEquals(0, bob.byte8(802));
		server.addContent(Content.EMBLEM, 0x501, "", emblem(Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"))), 20);
		server.grantCash("bob@example.com", 20);
		bob.send(1400, (byte) 20);	// the emblems on sale
		bob.send(1305, bob.int32(1400, 3));
		assertEquals(0, bob.byte8(1305));
		bob.send(1400, (byte) 20);	// now his
		bob.send(803, (byte) 1, (byte) 0, bob.int32(1400, 3));	// worn in slot 0
		assertEquals(0, bob.byte8(803));
		tab(1);
		row("Bob");
		await("thumbnail and emblem", l -> Content.isLocal(picture, Content.THUMBNAIL) && Content.isLocal(0x501, Content.EMBLEM)
				&& Content.emblem(0x501) != null);
	}

	/** An emblem file as Emblem reads it: a picture, one cell of it, the still and touched animations drawing it, two colours. */
	static byte[] emblem(byte[] png) {
		ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0).put((byte) 100).put((byte) 100).put((byte) png.length).put(png);	// shorter than 128: a one-byte length
		b.put((byte) 1).putShort((short) 0).putShort((short) 0).putShort((short) 48).putShort((short) 48).put((byte) 100).put((byte) 100);
		byte[] frame = { 20, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0 };	// image 0 at 0,0
		b.put((byte) 2);
		for (int i = 0; i < 2; i++) b.put((byte) 1).put((byte) frame.length).put(frame);
		b.put((byte) 2).putInt(0xFFFFFFFF).putInt(0xFFFF00FF);
		return Arrays.copyOf(b.array(), b.position());
	}

	/** The Board tab shows the web forum; its close button goes back to the hub. */
	@Test
	public void boardTabShowsTheWebForum() throws Exception {
		tab(2);
		await("ForumLayer");
		assertEquals(List.of("http://localhost/forum"), Host.webPages(h.view().getRootView()));
		h.tap(24, 24);	// close
		await("BattlenetMenuLayer");
		assertEquals(List.of(), Host.webPages(h.view().getRootView()));
	}
}
