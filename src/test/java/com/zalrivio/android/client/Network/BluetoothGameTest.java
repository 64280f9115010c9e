package com.zalrivio.android.client.Network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.RoomSummary;
import com.zalrivio.android.host.Host;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.types.Point;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Custom games over Bluetooth, each run as a person does it from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {

	@Before
	public void freshProcess() throws Exception {
		Host.newProcess();
	}

	@After
	public void closeBluetooth() {
		Bluetooth.close();
	}

	/** First start: consent, the push notice, then Custom game from the main menu. */
	static Host customGame() {
		Host h = Host.started();
		h.tap(413, 140);
		h.idle(1500);
		assertNotNull(h.view().findLayer("EnterCustomGameLayer"));
		return h;
	}

	/** Custom game with Bluetooth already on: the name, OK, the room list. */
	static Host rooms(String name) {
		Host h = customGame();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		h.type(name);
		h.idle(1500);
		assertNotNull(h.view().findLayer("RoomsLayer"));
		return h;
	}

	/** Alice creates room "Den", on the create list's map of that row when it is not the first; the device is made discoverable; the lobby. */
	static Layer den(Host h, int map) {
		h.tap(455, 24);	// create
		h.idle(1000);
		h.type("Den");
		if (map > 0) tap(h, h.view().findLayer("CreateRoomLayer").findLayer("ListBox").layers().get(map));
		h.tap(265, 293);
		h.idle(1000);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(h.game).peekNextStartedActivityForResult().intent.getAction());
		h.step("result ok");
		h.idle(3000);
		return h.view().findLayer("RoomLayer");
	}

	static void tap(Host h, Layer layer) {
		Point p = new Point().init(layer.width() / 2, layer.height() / 2);
		layer.convertToViewSpace(p);
		h.tap(p.x, p.y);
	}

	static String dialog(Host h) {
		Layer dialog = h.view().findLayer("DialogLayer");
		return dialog == null ? null : Host.message((DialogLayer) dialog);
	}

	static String text(TextBox box) throws Exception {
		Field text = TextBox.class.getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(box);
	}

	static Intent nextRequest(Host h) {
		return shadowOf(h.game).getNextStartedActivityForResult().intent;
	}


	/**
	 * The second device, hosting room "Bob" on map 65: found by discovery, answers over RFCOMM with
	 * Bluetooth's framing (RTS!, packet index, length) and opcodes.
	 */
	static class Peer {
		final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		BluetoothSocket socket;
		int sent;
		final Buffer in = new Buffer(30720);

		Peer(Host h) throws Exception {
			shadowOf(device).setName("Genesis:Bob:65");
			// the RFCOMM socket the program will open to this device, a fresh one (Robolectric keeps one for all)
			ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("0BE37144-D704-5B3B-A94E-EBA6BF5D8FE8"));
			ReflectionHelpers.setField(socket, "mDevice", device);
			h.game.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			h.idle(1000);
		}

		/** The second device joining the room this device hosts: it connects to the room's listening socket. */
		Peer() {
			Object listen = ReflectionHelpers.getField(Bluetooth.sharedBluetooth._gameServer, "serverListenThread");
			socket = shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(listen, "serverSocket")).deviceConnected(device);
		}

		void send(Buffer payload) throws Exception {
			Buffer frame = new Buffer(payload.length() + 10);
			frame.write(new byte[] {'R', 'T', 'S', '!'}, 0, 4);
			frame.writeInt(sent++);
			frame.writeShort((short) payload.length());
			frame.write(payload.data(), 0, payload.length());
			shadowOf(socket).getInputStreamFeeder().write(frame.data(), 0, frame.length());
			shadowOf(socket).getInputStreamFeeder().flush();
			// the program's reading thread takes it in real time
			for (int i = 0; i < 200 && socket.getInputStream().available() > 0; i++) Thread.sleep(10);
			Thread.sleep(100);
		}

		/** The opcodes the program sent since the last call; the newest payload of each opcode stays in last. */
		final java.util.Map<Integer, Buffer> last = new java.util.HashMap<>();
		List<Integer> received() throws Exception {
			List<Integer> ops = new ArrayList<>();
			int n = shadowOf(socket).getOutputStreamSink().available();
			byte[] b = new byte[n];
			shadowOf(socket).getOutputStreamSink().read(b, 0, n);
			in.write(b, 0, n);
			while (in.remaining() >= 10) {
				in.mark();
				in.skip(8);
				int len = in.readShort();
				if (in.remaining() < len) {
					in.rewind();
					break;
				}
				byte[] p = new byte[len];
				in.read(p);
				Buffer packet = new Buffer(p);
				ops.add((int) packet.readShort());
				last.put(ops.get(ops.size() - 1), packet);
			}
			in.shrink();
			return ops;
		}

		/** Time passes with the host's pings each second, as its GameServer sends them; returns what the program sent. */
		List<Integer> idle(Host h, int ms) throws Exception {
			List<Integer> ops = new ArrayList<>();
			for (int t = 0; t < ms; t += 1000) {
				send(packet(1));
				h.idle(Math.min(1000, ms - t));
				ops.addAll(received());
			}
			return ops;
		}

		/** The room status as the host's GameServer answers ENTER_ROOM: Bob in slot 0, the joiner in slot 1. */
		void acceptEnter(String name, int version) throws Exception {
			Room room = Room.create(65);
			Buffer b = new Buffer(1024);
			b.writeShort((short) 702);
			b.writeByte((byte) 0);
			b.writeInt(65);
			b.writeShort((short) version);
			b.writeShort((short) VersionData.sharedData().revision);
			b.writeBoolean(true);
			b.writeString("Bob");
			b.writeInt(7);
			b.writeByte((byte) 0);
			b.writeByte((byte) 1);
			b.writeLength(room._slots.length);
			for (int i = 0; i < room._slots.length; i++) {
				b.writeByte((byte) (i < 2 ? 2 : 0));
				if (i < 2) {
					b.writeString(i == 0 ? "Bob" : name);
					b.writeString(i == 0 ? device.getAddress() : BluetoothAdapter.getDefaultAdapter().getAddress());
				}
				b.writeByte((byte) (i < 2 ? 0 : room._slots[i]._control));
				b.writeByte((byte) -1);
			}
			send(b);
		}
	}

	static Buffer packet(int op) {
		Buffer b = new Buffer(256);
		b.writeShort((short) op);
		return b;
	}

	@Test
	public void nameRefusedWithColonOrEmptyThenSavedAndBluetoothAskedOn() {
		Host h = customGame();
		h.type("a:b");
		assertEquals(BaseData.sharedData.messages[8], dialog(h));
		h.view().findLayer("DialogLayer").removeFromParent(false);
		tap(h, h.view().findLayer("TextField"));
		h.type("  ");
		assertNull(shadowOf(h.game).peekNextStartedActivityForResult());
		assertNotNull(h.view().findLayer("EnterCustomGameLayer"));
		tap(h, h.view().findLayer("TextField"));
		h.type("Alice");
		assertEquals("Alice", Option.sharedOption.peerName);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextRequest(h).getAction());
		assertNotNull(h.view().findLayer("EnterCustomGameLayer"));
	}

	@Test
	public void withoutAdapterToastAndBackToMenu() {
		Host h = customGame();
		h.step("nobluetooth");
		h.type("Alice");
		h.idle(1500);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertNotNull(h.view().findLayer("MenuLayer"));
		assertNull(h.view().findLayer("EnterCustomGameLayer"));
	}

	@Test
	public void hostRoomPlayAgainstComputerThenBackToRoomsAndClose() throws Exception {
		Host h = rooms("Alice");
		Layer lobby = den(h, 0);
		Room room = (Room) lobby.tag();
		assertEquals("Genesis:Den:65", BluetoothAdapter.getDefaultAdapter().getName());
		assertEquals("Alice", room._slots[0]._user.name());
		assertEquals(1, room._slots[1]._control);	// the computer's slot
		// race of the computer: its race button, then the first race of the picker
		Layer slots = lobby.findLayer("ScrollPane");
		tap(h, slots.layers().get(3).layers().get(0));
		h.idle(500);
		Layer picker = h.view().layers().get(h.view().layers().size() - 1);
		int race = picker.layers().get(1).tagAsInt();
		tap(h, picker.layers().get(1));
		h.idle(500);
		assertEquals(race, room._slots[1]._race);
		// close the first observer slot
		tap(h, slots.layers().get(5).findLayer("ToggleLayer"));
		h.idle(500);
		assertEquals(3, room._slots[2]._control);
		// room chat
		h.type("hello");
		assertTrue(text((TextBox) lobby.findLayer("TextBox")).contains("hello"));
		// map preview
		h.tap(455, 24);
		h.idle(1000);
		assertNotNull(h.view().findLayer("ContentPreviewLayer"));
		h.back();
		h.view().findLayer("PopupCoverLayer").removeFromParent(false);
		h.idle(500);
		// Ready: countdown, loading, the game
		h.tap(240, 24);
		h.idle(5000);
		assertNotNull(h.view().findLayer("GameStartLayer"));
		h.idle(8000);
		assertNotNull(h.view().findLayer("GameLayer"));
		h.idle(5000);
		assertTrue(Map._sharedMap._frame > 40);
		// the in-game menu: Exit, confirm
		h.tap(96, 12);
		h.idle(500);
		h.tap(100, 125);
		h.idle(500);
		Layer confirm = h.view().findLayer("DialogLayer");
		tap(h, confirm.layers().get(0));
		h.idle(1000);
		assertNotNull(h.view().findLayer("GameResultLayer"));
		h.tap(24, 24);
		h.idle(1500);
		assertNotNull(h.view().findLayer("RoomsLayer"));
		assertTrue(Bluetooth.isConnected());
		h.tap(24, 24);
		h.idle(1500);
		assertNotNull(h.view().findLayer("MenuLayer"));
		assertFalse(Bluetooth.isConnected());
	}

	@Test
	public void hostRoomASecondDeviceJoinsAndPlaysInLockStep() throws Exception {
		Host h = rooms("Alice");
		Room room = (Room) den(h, 1).tag();	// Three Way: two open slots
		// Bob's device connects and enters; the host seats him in the open slot
		Peer bob = new Peer();
		Buffer enter = packet(702);
		enter.writeString("Bob");
		bob.send(enter);
		assertTrue(bob.idle(h, 1000).contains(702));
		assertEquals(0, bob.last.get(702).readByte());
		assertEquals("Bob", room._slots[1]._user.name());
		// Bob is ready, then Alice: the countdown, both load, the game
		bob.send(packet(714));
		h.tap(240, 24);
		List<Integer> ops = bob.idle(h, 5000);
		bob.send(packet(2000));
		ops.addAll(bob.idle(h, 8000));
		assertTrue(ops.contains(715) && ops.contains(2000));
		assertNotNull(h.view().findLayer("GameLayer"));
		for (int i = 0; i < 20; i++) {
			bob.send(packet(2001));	// Bob's empty command, as a peer sends them
			h.idle(200);
			ops.addAll(bob.received());
		}
		// the host's game ran on exactly the steps its server sent Bob
		assertTrue(Map._sharedMap._frame > 40);
		int serverFrame = ReflectionHelpers.getField(h.view().findLayer("GameLayer"), "_serverFrame");
		assertEquals(4 * Collections.frequency(ops, 2001), serverFrame);
		// the in-game menu: Exit, confirm; Bob hears that Alice left
		h.tap(96, 12);
		h.idle(500);
		h.tap(100, 125);
		h.idle(500);
		tap(h, h.view().findLayer("DialogLayer").layers().get(0));
		h.idle(1000);
		assertNotNull(h.view().findLayer("GameResultLayer"));
		assertTrue(bob.received().contains(705));
	}

	@Test
	public void joinerLeavesTheHostedLobbyAndHerSlotIsFreed() throws Exception {
		Host h = rooms("Alice");
		Room room = (Room) den(h, 1).tag();
		Peer bob = new Peer();
		Buffer enter = packet(702);
		enter.writeString("Bob");
		bob.send(enter);
		assertTrue(bob.idle(h, 1000).contains(702));
		bob.send(packet(703));
		assertTrue(bob.idle(h, 1000).contains(703));
		assertNull(room._slots[1]._user);
		assertNotNull(h.view().findLayer("RoomLayer"));
	}

	/** The lobby's row of a slot. */
	static Layer row(Layer lobby, Object slot) {
		for (Layer l : lobby.findLayer("ScrollPane").layers()) if (l.tag() == slot) return l;
		return null;
	}

	/** A row's first button: the race of a taken slot, the switch of a free one. */
	static Layer button(Layer row) {
		for (Layer l : row.layers()) if (l.getClass() == com.zalrivio.android.igame.layer.Button.class) return l;
		return null;
	}

	/** Alice finds Bob's room in the list and enters it; Bob's device accepts her. */
	static Peer joined(Host h, int version) throws Exception {
		Peer bob = new Peer(h);
		h.tap(404, 24);	// refresh: discovery again
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		Layer row = h.view().findLayer("RoomsLayer").findLayer("ListBox").layers().get(0);
		assertEquals("Bob", ((RoomSummary) row.tag())._host._name);
		tap(h, row);
		h.idle(500);
		tap(h, row.layers().get(0));	// Enter
		for (int i = 0; i < 200 && !bob.socket.isConnected(); i++) Thread.sleep(10);
		Thread.sleep(200);	// the program's connecting thread goes on in real time
		List<Integer> ops = bob.idle(h, 1000);
		assertTrue(ops.contains(702));
		assertEquals("Alice", bob.last.get(702).readString());
		bob.acceptEnter("Alice", version);
		bob.idle(h, 1000);
		return bob;
	}

	@Test
	public void joinPeersRoomChatPlayInLockStepUntilPeerLeaves() throws Exception {
		Host h = rooms("Alice");
		Peer bob = joined(h, VersionData.sharedData().version);
		Layer lobby = h.view().findLayer("RoomLayer");
		Room room = (Room) lobby.tag();
		assertEquals("Bob", room._slots[0]._user.name());
		assertEquals(1, room._playerIndex);
		// Bob says hello
		Buffer chat = packet(713);
		chat.writeByte((byte) 0);
		chat.writeBoolean(false);
		chat.writeString("Bob");
		chat.writeString("hi Alice");
		bob.send(chat);
		h.idle(500);
		assertTrue(text((TextBox) lobby.findLayer("TextBox")).contains("hi Alice"));
		// Alice picks her race; the host agrees
		tap(h, button(row(lobby, room._slots[1])));
		h.idle(500);
		Layer picker = h.view().layers().get(h.view().layers().size() - 1);
		int race = picker.layers().get(1).tagAsInt();
		tap(h, picker.layers().get(1));
		h.idle(500);
		bob.received();
		Buffer asked = bob.last.get(709);
		assertEquals(1, asked.readByte());
		assertEquals(race, asked.readByte());
		Buffer agreed = packet(709);
		agreed.write(new byte[] {0, 1, (byte) race}, 0, 3);
		bob.send(agreed);
		h.idle(500);
		assertEquals(race, room._slots[1]._race);
		// Alice moves to the free slot 2; the host agrees
		tap(h, button(row(lobby, room._slots[2])));
		h.idle(500);
		bob.received();
		assertEquals(2, bob.last.get(711).readByte());
		Buffer moved = packet(711);
		moved.write(new byte[] {0, 1, 2}, 0, 3);
		bob.send(moved);
		h.idle(500);
		assertEquals(2, room._playerIndex);
		assertEquals("Alice", room._slots[2]._user.name());
		// the game: the host starts it, both load, then the host's lock-step steps come in
		bob.send(packet(715));
		assertTrue(bob.idle(h, 8000).contains(2000));
		bob.send(packet(2000));
		h.idle(500);
		assertNotNull(h.view().findLayer("GameLayer"));
		for (int i = 0; i < 20; i++) {
			bob.send(packet(2001));
			h.idle(200);
			bob.received();
		}
		assertTrue(Map._sharedMap._frame > 40);
		// Bob's device drops the link: the game says so, and OK ends it
		shadowOf(bob.socket).getInputStreamFeeder().close();
		Thread.sleep(200);
		h.idle(1000);
		Layer ended = h.view().findLayer("WaitingResultLayer");
		assertEquals(BaseData.sharedData.messages[37], Host.message((DialogLayer) ended));
		h.idle(500);
		tap(h, ended);
		h.idle(1000);
		assertNotNull(h.view().findLayer("GameResultLayer"));
	}

	@Test
	public void hostKicksJoinerBackToRoomListWhereSheEntersARoomAgain() throws Exception {
		Host h = rooms("Alice");
		Peer bob = joined(h, VersionData.sharedData().version);
		Buffer kick = packet(710);
		kick.write(new byte[] {0, 1, 0}, 0, 3);
		bob.send(kick);
		h.idle(1000);
		assertNull(h.view().findLayer("RoomLayer"));
		assertNotNull(h.view().findLayer("RoomsLayer"));
		assertEquals(MenuData.sharedData.messages[213], dialog(h));
		tap(h, h.view().findLayer("DialogLayer"));
		h.idle(1000);
		h.game.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));	// the new search ends: the list
		h.idle(1000);
		joined(h, VersionData.sharedData().version);
		assertNotNull(h.view().findLayer("RoomLayer"));
	}

	@Test
	public void peerOfAnotherVersionRefusedThenSheEntersARoom() throws Exception {
		Host h = rooms("Alice");
		joined(h, VersionData.sharedData().version + 1);
		assertNull(h.view().findLayer("RoomLayer"));
		assertEquals(MenuData.sharedData.messages[191], dialog(h));
		tap(h, h.view().findLayer("DialogLayer"));
		h.idle(500);
		assertNull(h.view().findLayer("CancelableWaitingLayer"));
		h.game.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));	// the new search ends: the list
		h.idle(1000);
		joined(h, VersionData.sharedData().version);
		assertNotNull(h.view().findLayer("RoomLayer"));
	}

	@Test
	public void silentPeerInLobbyTimesOutToMenu() throws Exception {
		Host h = rooms("Alice");
		joined(h, VersionData.sharedData().version);
		assertNotNull(h.view().findLayer("RoomLayer"));
		h.idle(6000);
		Layer closed = h.view().findLayer("CloseLayer");
		assertEquals(BaseData.sharedData.messages[0], Host.message((DialogLayer) closed));
		tap(h, closed);
		h.idle(1000);
		assertNotNull(h.view().findLayer("MenuLayer"));
		assertFalse(Bluetooth.isConnected());
	}
}
