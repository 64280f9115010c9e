package com.zalrivio.android.stubs.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second person online in the tests: a bare client of the stand-in server through the client's protocol. */
public final class RawClient implements AutoCloseable {
	private final Socket socket;
	private final OutputStream out;
	private final LinkedBlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
	private int sendIndex;
	/** The character this person plays. */
	public int charId;

	/** Connects, logs in (the server must know the e-mail), makes a character and enters the hub with it. */
	public RawClient(Server server, String email, String password, String name) throws IOException {
		server.addUser(email, password);
		socket = new Socket(Server.HOST, server.port());
		out = socket.getOutputStream();
		Thread reader = new Thread(this::read, "raw-client");
		reader.setDaemon(true);
		reader.start();
		send(Wire.op(202).str(email).str(Model.md5(password)).str("efStore").str(null).str(null).str(null).str(null).i16(0).str(password));
		await(202);
		send(Wire.op(402).str(name));
		await(402);
		send(Wire.op(400));
		Wire accounts = await(400);
		accounts.len();
		charId = accounts.i32();
		send(Wire.op(401).i32(charId).str("efStore"));
		await(401);
	}

	private void read() {
		try {
			DataInputStream data = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[10];
			while (true) {
				data.readFully(head);
				byte[] payload = new byte[(head[8] & 0xff) | (head[9] & 0xff) << 8];
				data.readFully(payload);
				in.offer(payload);
			}
		} catch (IOException ignored) {
		}
	}

	public void send(int op, Object... fields) throws IOException {
		Wire w = Wire.op(op);
		for (Object f : fields) {
			if (f instanceof Integer) w.i32((Integer) f);
			else if (f instanceof Byte) w.i8((Byte) f);
			else if (f instanceof Boolean) w.bool((Boolean) f);
			else if (f instanceof byte[]) w.raw((byte[]) f);
			else w.str((String) f);
		}
		send(w);
	}

	private synchronized void send(Wire w) throws IOException {
		byte[] p = w.bytes();
		out.write(Session.frame(sendIndex++, p));
		out.flush();
	}

	/** The next packet with that opcode (others are skipped); a reader positioned after the opcode. */
	Wire await(int op) {
		try {
			for (int i = 0; i < 200; i++) {	// 20 s (the sandbox's clock stands still)
				byte[] p = in.poll(100, TimeUnit.MILLISECONDS);
				if (p == null) continue;
				Wire w = new Wire(p);
				if (w.i16() == op) return w;
				if (p[0] == 1 && p[1] == 0) send(Wire.op(1));
			}
		} catch (InterruptedException | IOException e) {
			throw new IllegalStateException(e);
		}
		throw new AssertionError("no packet " + op);
	}

	public void expect(int op) {
		await(op);
	}

	/** The first int of the next packet with that opcode. */
	public int int32(int op) {
		return await(op).i32();
	}

	/** The int after skip bytes of the next packet with that opcode. */
	public int int32(int op, int skip) {
		Wire w = await(op);
		for (int i = 0; i < skip; i++) w.i8();
		return w.i32();
	}

	/** The first byte of the next packet with that opcode. */
	public int byte8(int op) {
		return await(op).i8();
	}

	/** The next string field of the next packet with that opcode, after skipping skip bytes. */
	public String text(int op, int skip) {
		Wire w = await(op);
		for (int i = 0; i < skip; i++) w.i8();
		return w.str();
	}

	/** The next packet with that opcode: its string fields after skipping skip bytes. */
	public String[] texts(int op, int skip, int count) {
		Wire w = await(op);
		for (int i = 0; i < skip; i++) w.i8();
		String[] t = new String[count];
		for (int i = 0; i < count; i++) t[i] = w.str();
		return t;
	}

	/** The peer's side of the lock-step, as a client's game loop does: an empty command each 200 ms while playing. */
	public volatile boolean playing;

	public void play() {
		playing = true;
		Thread peer = new Thread(() -> {
			try {
				while (playing) {
					send(2001);
					Thread.sleep(200);
				}
			} catch (IOException | InterruptedException ignored) {
			}
		}, "raw-client-peer");
		peer.setDaemon(true);
		peer.start();
	}

	@Override
	public void close() throws IOException {
		playing = false;
		socket.close();
	}
}
