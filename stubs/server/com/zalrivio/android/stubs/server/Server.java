// Stand-in for the game's online server (the real one is not rebuilt). It speaks the client's protocol
// (Network/Battlenet.java: "RTS!", int32 packet index per direction, int16 payload length, int16 opcode)
// on 127.0.0.1 only, keeps all state in memory, and plays both roles: the center (OP 100 lists the game
// servers, one unless set otherwise, each of them itself) and that game server. Billing is not rebuilt: a
// cash purchase (OP 1304) is answered unpaid; grantCash is for tests only.
package com.zalrivio.android.stubs.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Usage: {@code java com.zalrivio.android.stubs.server.Server [port] [--content DIR] [--patch DIR] [--servers NAME,NAME]}.
 * DIR for --content is laid out like the client's files dir (maps/en/0000002A.xmf, pictures/..., ...);
 * DIR for --patch holds the files of a newer data version (datas/version.xmf gives that version).
 */
public final class Server {

	public static final int DEFAULT_PORT = 9430;
	public static final String HOST = "127.0.0.1";
	static final int CHUNK = 16 * 1024;
	private static final long GRACE_MILLIS = 30000, PING_MILLIS = 20000;
	private static final String[] DIRS = { "thumbnails", "pictures", "replays", "maps", "campaigns", "emblems" };

	final Model model = new Model();
	final Accounts accounts = new Accounts(this);
	final Hub hub = new Hub(this);
	final Games games = new Games(this);
	final Map<Integer, Session> sessions = new HashMap<>();
	private final Set<Session.Link> links = new HashSet<>();
	private int port;
	private String[] servers = { "Stand-in server" };
	private int nextSession = 1000000;
	private long lastPing;
	private ServerSocket listener;
	private ScheduledExecutorService timer;

	public Server(int port) {
		this.port = port;
	}

	public Server() {
		this(DEFAULT_PORT);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--content")) server.loadContent(new File(args[++i]));
			else if (args[i].equals("--patch")) server.loadPatch(new File(args[++i]));
			else if (args[i].equals("--servers")) server.setServers(args[++i].split(","));
			else server.port = Integer.parseInt(args[i]);
		}
		System.out.println("Stand-in online server listening on " + HOST + ":" + server.start());
		Thread.currentThread().join();
	}

	/** Starts listening (port 0 picks a free one) and returns the port. */
	public synchronized int start() throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		port = listener.getLocalPort();
		ServerSocket l = listener;
		Thread acceptor = new Thread(() -> acceptLoop(l), "server-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "server-timer");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
		return port;
	}

	public void stop() {
		ServerSocket l;
		synchronized (this) {
			l = listener;
			listener = null;
			if (timer != null) timer.shutdownNow();
			for (Session.Link link : new ArrayList<>(links)) link.close();
		}
		try {
			if (l != null) l.close();
		}
		catch (IOException ignored) {
		}
	}

	public synchronized int port() {
		return port;
	}

	// ---------------------------------------------------------------- host / test API

	/** Creates a login user, as sign-up would. */
	public synchronized void addUser(String email, String password) {
		accounts.register(email, Model.md5(password));
	}

	/** For tests only: puts cash on an account (billing is not rebuilt). */
	public synchronized boolean grantCash(String email, int amount) {
		Model.User u = model.userByEmail(email);
		if (u == null) return false;
		u.cash += amount;
		if (u.session != null) u.session.send(Wire.op(206).i32(u.cash).i32(0));
		return true;
	}

	public synchronized int cash(String email) {
		Model.User u = model.userByEmail(email);
		return u == null ? -1 : u.cash;
	}

	/** Blocks the account for the given days; a logged-in session is closed. */
	public synchronized void blockUser(String email, int days, String reason) {
		Model.User u = model.userByEmail(email);
		if (u != null) accounts.block(u, days, reason);
	}

	public synchronized void setAdmin(String email, boolean admin) {
		Model.User u = model.userByEmail(email);
		if (u != null) u.admin = admin;
	}

	/** Adds a content file; price 0 makes it free for everyone, a priced one is sold in the shop. A map, campaign or
	 * emblem without a picture of its own gets the placeholder (clients fetch one with it, and its thumbnail). */
	public synchronized void addContent(int type, int id, String lang, byte[] data, int price) {
		model.addContent(type, id, lang, data, price);
		if (type >= Model.MAP && model.content(Model.PICTURE, id) == null) model.addContent(Model.PICTURE, id, "", Model.placeholder(), 0);
	}

	/** Offers clients older than version these files (path = source = destination). */
	public synchronized void setPatch(int version, String binaryUrl, Map<String, byte[]> files) {
		model.patchVersion = version;
		model.binaryUrl = binaryUrl;
		model.patchFiles.clear();
		model.patchFiles.putAll(files);
	}

	/** A non-null reason makes OP 100 refuse every client. */
	public synchronized void setRefusal(String reason) {
		model.refusal = reason;
	}

	/** The names of the game servers OP 100 lists, each of them this server; more than one lets the person choose. */
	public synchronized void setServers(String... names) {
		servers = names;
	}

	/** A lasting channel, as the operator sets one up; a non-null password (4 characters at most) locks it. */
	public synchronized void addChannel(String name, String password) {
		model.addChannel(name, password, false);
	}

	public synchronized void addNews(String news) {
		model.news.add(news);
	}

	/** OP 1201 to everyone online. */
	public synchronized void adminMessage(String message) {
		for (Session s : sessions.values()) if (s.user != null) s.send(Wire.op(1201).str(message));
	}

	/** Drops every link without a goodbye (a reset), as a network loss would (the sessions wait for OP 0). */
	public synchronized void dropLinks() {
		for (Session.Link link : new ArrayList<>(links)) {
			try {
				link.socket.setSoLinger(true, 0);
			}
			catch (IOException ignored) {
			}
			link.close();
		}
	}

	public void loadContent(File dir) throws IOException {
		Pattern name = Pattern.compile("([0-9A-Fa-f]{8})\\.(png|xmf|jpg)");
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Path rel = dir.toPath().relativize(p);
				int type = List.of(DIRS).indexOf(rel.getName(0).toString());
				Matcher m = name.matcher(p.getFileName().toString());
				if (type < 0 || !m.matches()) continue;
				String lang = rel.getNameCount() > 2 ? rel.getName(1).toString() : "";
				addContent(type, (int) Long.parseLong(m.group(1), 16), lang, Files.readAllBytes(p), 0);
			}
		}
	}

	public void loadPatch(File dir) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<>();
		try (Stream<Path> walk = Files.walk(dir.toPath())) {
			for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator)
				files.put(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
		}
		byte[] version = files.get("datas/version.xmf");
		setPatch(version == null ? 0 : new Wire(version).i16(), null, files);
	}

	// ---------------------------------------------------------------- links and sessions

	private void acceptLoop(ServerSocket l) {
		while (true) {
			Socket socket;
			try {
				socket = l.accept();
				socket.setTcpNoDelay(true);
			}
			catch (IOException e) {
				return;
			}
			Session.Link link = new Session.Link(socket);
			synchronized (this) {
				links.add(link);
			}
			Thread reader = new Thread(() -> readLoop(link), "server-reader");
			reader.setDaemon(true);
			reader.start();
		}
	}

	private void readLoop(Session.Link link) {
		try {
			InputStream raw = link.socket.getInputStream();
			DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
			byte[] head = new byte[10];
			while (true) {
				in.readFully(head);
				Wire h = new Wire(head);
				if (h.i8() != 'R' || h.i8() != 'T' || h.i8() != 'S' || h.i8() != '!') break;
				int index = h.i32();
				byte[] payload = new byte[h.i16() & 0xffff];
				in.readFully(payload);
				synchronized (this) {
					if (!receive(link, index, payload)) break;
				}
			}
		}
		catch (IOException ignored) {
		}
		synchronized (this) {
			links.remove(link);
			Session s = link.session;
			if (s != null && s.link == link) {
				s.link = null;
				s.droppedAt = System.currentTimeMillis();
			}
		}
		link.close();
	}

	/** False closes the link. */
	private boolean receive(Session.Link link, int index, byte[] payload) {
		if (index != link.recvIndex || payload.length < 2) return false;
		Wire in = new Wire(payload);
		short op = in.i16();
		try {
			if (op == 0) return reconnect(link, in);	// the client numbers its next packet 0 again
			link.recvIndex++;
			Session s = link.session;
			if (s == null) {
				s = new Session(nextSession++);
				s.link = link;
				link.session = s;
				sessions.put(s.id, s);
			}
			if (op == 2) {
				logout(s);
				return false;
			}
			dispatch(s, op, in);
			return true;
		}
		catch (RuntimeException e) {
			System.err.println("stand-in server: bad packet " + op + ": " + e);
			return false;
		}
	}

	private boolean reconnect(Session.Link link, Wire in) {
		int userId = in.i32(), clientNext = in.i32();
		String password = in.str();
		Session s = sessions.get(userId);
		if (s == null || (s.user == null ? password != null : !Model.passwordMatches(s.user, password))) {
			link.queue.offer(Session.frame(clientNext, Wire.op(2).i8(0).bytes()));
			return true;
		}
		if (s.link != null && s.link != link) {
			s.link.session = null;
			s.link.close();
		}
		link.session = s;
		s.resume(link, clientNext);
		games.heard(s);
		return true;
	}

	private void dispatch(Session s, short op, Wire in) {
		if (s.user == null && op != 1 && op != 100 && op != 101 && op != 200 && op != 202 && op != 204) return;
		if (s.ch == null && (op >= 500 && op < 1300 || op >= 2000)) return;
		switch (op) {
			case 1:
				break;
			case 100:
				connect(s, in);
				break;
			case 101:
				patch(s, in);
				break;
			default:
				if (op < 500 || op == 1402) accounts.handle(s, op, in);
				else if (op >= 600 && op < 800 || op >= 2000) games.handle(s, op, in);
				else hub.handle(s, op, in);
		}
	}

	/** OP 100: refusal (2), a patch for older versions (1), or the server list, each entry this server (0). */
	private void connect(Session s, Wire in) {
		in.str();
		String platform = in.str();
		int version = in.i16();
		Wire w = Wire.op(100);
		if (model.refusal != null || !"efStore".equals(platform)) {
			w.i8(2).i32(s.id).str(model.refusal);
		}
		else if (version < model.patchVersion) {
			int total = 0;
			for (byte[] b : model.patchFiles.values()) total += b.length;
			w.i8(1).i32(s.id).str(null).i16(model.patchVersion).str(model.binaryUrl).i32(total).len(model.patchFiles.size());
			for (String path : model.patchFiles.keySet()) w.str(path).str(path);
		}
		else {
			int online = 0;
			for (Session o : sessions.values()) if (o.user != null) online++;
			w.i8(0).i32(s.id).str(null).len(servers.length);
			for (String name : servers) w.str(name).str(HOST).i32(port).i32(online).i8(Math.min(100, online));
		}
		s.send(w);
	}

	/** OP 101: the named patch file in chunks (rtn 1 more, 0 last, 2 unknown file). */
	private void patch(Session s, Wire in) {
		String file = in.str();
		boolean first = in.i8() == 1;
		byte[] data = model.patchFiles.get(file);
		Wire w = Wire.op(101).str(file);
		if (data == null) {
			s.send(w.i8(2));
			return;
		}
		int offset = first ? 0 : s.patches.getOrDefault(file, 0);
		int n = Math.min(CHUNK, data.length - offset);
		boolean last = offset + n >= data.length;
		if (last) s.patches.remove(file);
		else s.patches.put(file, offset + n);
		s.send(w.i8(last ? 0 : 1).raw(data, offset, n));
	}

	/** Binds the session to the user; another session of the same user is closed (OP 2, reason 3). */
	void login(Session s, Model.User u) {
		if (u.session != null && u.session != s) kick(u.session);
		if (s.user != null && s.user != u) {
			hub.leaveChannel(s);
			games.leave(s);
			s.user.session = null;
			s.ch = null;
		}
		sessions.remove(s.id);
		s.id = u.id;
		sessions.put(s.id, s);
		s.user = u;
		u.session = s;
	}

	void kick(Session s) {
		s.send(Wire.op(2).i8(3));
		logout(s);
	}

	void logout(Session s) {
		hub.leaveChannel(s);
		games.leave(s);
		sessions.remove(s.id);
		if (s.user != null && s.user.session == s) s.user.session = null;
		if (s.link != null) s.link.close();
		s.link = null;
	}

	private synchronized void tick() {
		long now = System.currentTimeMillis();
		try {
			games.tick(now);
			boolean ping = now - lastPing > PING_MILLIS;
			if (ping) lastPing = now;
			for (Session s : new ArrayList<>(sessions.values())) {
				if (s.link == null && now - s.droppedAt > GRACE_MILLIS) logout(s);
				else if (ping && s.link != null) s.send(Wire.op(1));
			}
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
