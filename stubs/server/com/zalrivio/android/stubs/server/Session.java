// Stand-in for the game's online server (not the real one): one client's session. It outlives its TCP
// link for a while, so that a client which reconnects (OP 0) gets the packets it missed.
package com.zalrivio.android.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

final class Session {

	/** One TCP connection; its own writer thread keeps a slow reader from blocking the server. */
	static final class Link {
		final Socket socket;
		final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
		Session session;
		int recvIndex;

		Link(Socket socket) {
			this.socket = socket;
			Thread writer = new Thread(this::writeLoop, "server-writer");
			writer.setDaemon(true);
			writer.start();
		}

		private void writeLoop() {
			try {
				OutputStream out = socket.getOutputStream();
				while (true) {
					byte[] frame = queue.take();
					if (frame.length == 0) break;
					out.write(frame);
					out.flush();
				}
			}
			catch (IOException | InterruptedException ignored) {
			}
			try {
				socket.close();
			}
			catch (IOException ignored) {
			}
		}

		/** The writer sends what is queued (a last OP 2 among it), then closes the socket. */
		void close() {
			queue.offer(new byte[0]);
		}
	}

	private static final int LOG_SIZE = 1024;

	int id;	// center session id until login, then the user id
	Link link;
	long droppedAt;
	int sendIndex;
	private final ArrayDeque<Object[]> log = new ArrayDeque<>();

	Model.User user;
	Model.Char ch;
	Model.Channel channel;
	Games.Room room;
	Games.Ladder ladder;
	final Map<Integer, ByteArrayOutputStream> uploads = new HashMap<>();
	final Map<Long, Integer> downloads = new HashMap<>();
	final Map<String, Integer> patches = new HashMap<>();

	Session(int id) {
		this.id = id;
	}

	/** Frames the payload with the next packet index; kept for a resend after a reconnect. */
	void send(Wire payload) {
		sendRaw(payload.bytes());
	}

	private void sendRaw(byte[] p) {
		int index = sendIndex++;
		log.addLast(new Object[] { index, p });
		if (log.size() > LOG_SIZE) log.removeFirst();
		if (link != null) link.queue.offer(frame(index, p));
	}

	/** After OP 0: numbering restarts at what the client expects and the missed packets follow. */
	void resume(Link l, int clientNext) {
		link = l;
		droppedAt = 0;
		sendIndex = clientNext;
		Object[][] missed = log.stream().filter(e -> (Integer) e[0] >= clientNext).toArray(Object[][]::new);
		log.clear();
		send(Wire.op(0));
		for (Object[] e : missed) sendRaw((byte[]) e[1]);
	}

	static byte[] frame(int index, byte[] payload) {
		Wire w = new Wire().i8('R').i8('T').i8('S').i8('!').i32(index).i16(payload.length);
		return w.raw(payload).bytes();
	}
}
