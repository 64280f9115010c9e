package com.zalrivio.android.client.Interface.Battlenet;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Interface.Common.ToggleLayer;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.RoomSummary;
import com.zalrivio.android.client.Room.Slot;
import com.zalrivio.android.client.User.User;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Free rooms online: the list, create, enter (with a download), invitations and the lobby, as Ann against the stand-in; Bob is a second client. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRoomsTest extends OnlineSession {
	/** The catalog has the map before Ann logs in, so the login's content range (the create list's filter) holds it. */
	@Before
	@Override
	public void start() throws Exception {
		server.addContent(3, 0x42, "en", Files.readAllBytes(Paths.get("src/main/assets/maps/en/00000042.xmf")), 0);
		super.start();
	}

	/** A room's control on the lobby's slot list, found by its slot and size. */
	Layer control(int slot, float width, Predicate<Layer> p) throws Exception {
		return await("slot " + slot + " control", l -> l.tag() instanceof Slot && ((Slot) l.tag())._index == slot && l.width() == width
				&& l.state() == Layer.STATE_FOCUS && p.test(l));
	}

	/** Map 0x43 (a copy of 0x42) with its picture and thumbnail, on the server only. */
	void addMapAnnLacks() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/assets/datas/backgrounds/01.png"));
		server.addContent(3, 0x43, "en", Files.readAllBytes(Paths.get("src/main/assets/maps/en/00000042.xmf")), 0);
		server.addContent(1, 0x43, "", png, 0);
		server.addContent(0, 0x43, "", png, 0);
	}

	/** The listed room's enter button, after choosing free games. */
	Layer enterListed() throws Exception {
		tap(await("room row", l -> l.tag() instanceof RoomSummary && l.state() == Layer.STATE_FOCUS));	// rolls down
		return await("enter", l -> l.tag() instanceof RoomSummary && l.width() == 82 && l.state() == Layer.STATE_FOCUS);
	}

	String chat(Layer roomLayer) throws Exception {
		return text((TextBox) roomLayer.layers().get(4));
	}

	@Test
	public void listedRoomEnteredAfterItsMapIsDownloaded() throws Exception {
		addMapAnnLacks();
		bob.send(701, 0x43, "Bob's room", false, "en");
		assertEquals(0, bob.byte8(701));
		choose(1);
		tap(enterListed());
		await("DownloadsLayer");
		Room room = (Room) await("RoomLayer").tag();
		assertTrue(Content.isLocal(0x43, 3));
		assertEquals(0x43, room._mapContent._contentId);
		assertEquals("Bob", room._slots[0]._user.name());
		bob.expect(704);
	}

	@Test
	public void hiddenRoomCreatedAndAFriendInvitedIn() throws Exception {
		int annId = befriendBob();
		h.idle(500);
		choose(1);
		await("RoomsLayer");
		tap(await("create", l -> l.x() == 432 && l.state() == Layer.STATE_FOCUS));
		await("CreateRoomLayer");
		h.tap(240, 35);
		h.type("Ann's game");
		h.tap(170, 293);	// hidden
		h.tap(265, 293);	// create
		Layer roomLayer = await("RoomLayer");
		assertEquals("Ann's game", ((Room) roomLayer.tag())._name);
		bob.send(700);
		assertEquals(0, bob.byte8(700));	// not listed
		tap(control(1, 28, l -> l.x() > 100));	// invite on the empty slot
		tap(await("friend", l -> l.tag() instanceof User && "Bob".equals(((User) l.tag())._name) && l.state() == Layer.STATE_FOCUS));
		bob.send(701, 0x42, "Bob's room", false, "en");	// meanwhile in his own room
		assertEquals(0, bob.byte8(701));
		h.tap(210, 255);	// invite
		assertEquals("Bob is already in a room.", dialog());
		h.tap(240, 160);
		bob.send(703);
		bob.expect(703);
		h.idle(500);
		h.tap(210, 255);
		assertEquals("Bob was invited to the room.", dialog());
		assertEquals(annId, bob.int32(708));
		bob.send(702, 1);	// the stand-in numbers rooms from 1
		assertEquals(0, bob.byte8(702));
		await("Bob seated", l -> l == roomLayer && ((Room) l.tag())._slots[1]._user != null);
	}

	@Test
	public void invitedByBobAnnGetsTheMapEntersAndHostsWhenHeLeaves() throws Exception {
		tab(1);
		row("Bob");
		int annId = bob.int32(505);
		addMapAnnLacks();
		bob.send(701, 0x43, "Bob's room", true, "en");
		assertEquals(0, bob.byte8(701));
		bob.send(707, annId, "Ann");
		assertEquals(0, bob.byte8(707));
		tap(find(await("RoomInvitedLayer").layers(), l -> Integer.valueOf(0).equals(l.tag())));
		await("DownloadsLayer");
		Room room = (Room) await("RoomLayer").tag();
		assertEquals("Bob's room", room._name);
		assertEquals(1, room._playerIndex);
		bob.expect(704);
		bob.send(703);	// Bob leaves: Ann hosts
		await("host", l -> l.name().equals("RoomLayer") && room.host() && room._slots[0]._user == null);
		h.tap(24, 24);	// back to the hub's free rooms
		await("RoomsLayer");
	}

	@Test
	public void lobbyChatRaceSlotsAndReadyAgainstTheComputer() throws Exception {
		choose(1);
		await("RoomsLayer");
		h.idle(500);
		h.tap(240, 24);	// quick start: no rooms, so create
		await("CreateRoomLayer");
		h.tap(265, 293);
		Layer roomLayer = await("RoomLayer");
		Room room = (Room) roomLayer.tag();
		bob.send(702, 1);
		assertEquals(0, bob.byte8(702));
		await("Bob seated", l -> l == roomLayer && room._slots[1]._user != null);
		h.tap(90, 305);
		h.type("gl hf");
		assertEquals("Ann", bob.text(713, 2));
		bob.send(713, "you too", false);
		await("chat", l -> {
			try {
				return l == roomLayer && chat(l).contains("gl hf") && chat(l).contains("you too");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		tap(control(0, 32, l -> true));	// own race
		tap(await("race 1", l -> Integer.valueOf(1).equals(l.tag()) && l.parent() instanceof Layer && ((Layer) l.parent()).tag() instanceof Slot
				&& l.state() == Layer.STATE_FOCUS));
		await("race changed", l -> l == roomLayer && room._slots[0]._race == 1);
		tap(control(1, 40, l -> true));	// kick Bob
		assertEquals(0, bob.byte8(710));
		await("Bob out", l -> l == roomLayer && room._slots[1]._user == null);
		tap(control(3, 28, l -> l.x() < 10));	// move to a seat beyond the map's (no team)
		await("seat 3", l -> l == roomLayer && room._playerIndex == 3 && room._hostIndex == 3);
		tap(control(1, 28, l -> l.x() < 10));	// and on to slot 1
		await("moved", l -> l == roomLayer && room._playerIndex == 1 && room._hostIndex == 1);
		Layer toggle = await("slot 0 toggle", l -> l instanceof ToggleLayer && l.tag() == room._slots[0] && l.state() == Layer.STATE_FOCUS);
		tap(toggle);	// close slot 0
		await("closed", l -> l == roomLayer && room._slots[0]._control == 3);
		h.tap(240, 24);	// ready: Ann and the computer
		await("GameStartLayer");
	}

	@Test
	public void roomThatStartedMeanwhileIsRefusedWithAMessage() throws Exception {
		server.addContent(3, 0x41, "en", Files.readAllBytes(Paths.get("src/main/assets/maps/en/00000041.xmf")), 0);
		bob.send(701, 0x41, "Duel", false, "en");	// Bob against the computer
		assertEquals(0, bob.byte8(701));
		choose(1);
		Layer enter = enterListed();
		bob.send(714);
		bob.expect(715);
		tap(enter);
		assertEquals("Could not enter the room.", dialog());
	}

	@Test
	public void paidMapIsOfferedInTheShopBeforeEntering() throws Exception {
		bob.send(701, 0x42, "Bob's room", false, "en");
		assertEquals(0, bob.byte8(701));
		choose(1);
		server.addContent(3, 0x42, "en", Files.readAllBytes(Paths.get("src/main/assets/maps/en/00000042.xmf")), 30);	// now sold
		tap(enterListed());
		await("MiniShopLayer");
	}
}
