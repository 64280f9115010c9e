// Stand-in for the game's online server (not the real one): sign-up, log-in, news, characters, content
// permission / download / upload, rewards (OP 200-204, 300-305, 400-404, 1402).
package com.zalrivio.android.stubs.server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Accounts {

	private static final int MAX_CHARS = 5, MAX_UPLOAD = 1 << 20;
	private static final long DAY = 24L * 3600 * 1000;

	private final Server server;
	private final Model model;

	Accounts(Server server) {
		this.server = server;
		this.model = server.model;
	}

	void handle(Session s, short op, Wire in) {
		Model.User u = s.user;
		switch (op) {
			case 200: {
				String email = in.str(), again = in.str(), password = in.str();
				int rtn;
				if (email == null || !email.matches("[^@\\s]+@[^@\\s]+") || !email.equalsIgnoreCase(again) || password == null) rtn = 2;
				else if (model.userByEmail(email) != null) rtn = 1;
				else {
					register(email, Model.md5(password));
					rtn = 0;
				}
				s.send(Wire.op(200).i8(rtn));
				break;
			}
			case 201: {
				String old = in.str(), password = in.str();
				int rtn = !Model.passwordMatches(u, old) ? 1 : password == null ? 2 : 0;
				if (rtn == 0) u.password = Model.md5(password);
				s.send(Wire.op(201).i8(rtn));
				break;
			}
			case 202:
				login(s, in);
				break;
			case 203: {
				int accountId = in.i32();
				String reason = in.str();
				int days = in.i8();
				Model.Char c = model.chars.get(accountId);
				boolean ok = u.admin && c != null && c.user != u && days > 0;
				if (ok) block(c.user, days, reason);
				s.send(Wire.op(203).i32(accountId).i8(ok ? 0 : 1));
				break;
			}
			case 204:
				s.send(Wire.op(204).str(String.join("|", model.news)));
				break;
			case 300: {
				int id = in.i32(), type = in.i8();
				Model.Content c = model.content(type, id);
				Model.Product p = c == null || model.owns(u, c) ? null : model.productFor(c);
				Wire w = Wire.op(300).i8(p == null ? 0 : 1).i32(id);
				if (p != null) p.write(w.len(1));
				s.send(w);
				break;
			}
			case 301:
				download(s, in.i8(), in.i32(), in.i8() == 1, in.str());
				break;
			case 302: {
				int key = in.i32();
				ByteArrayOutputStream b = s.uploads.computeIfAbsent(key, k -> new ByteArrayOutputStream());
				byte[] chunk = in.rest();
				boolean ok = b.size() + chunk.length <= MAX_UPLOAD;
				if (ok) b.write(chunk, 0, chunk.length);
				else s.uploads.remove(key);
				s.send(Wire.op(302).i8(ok ? 0 : 1).i32(key));
				break;
			}
			case 303: {
				int key = in.i32(), type = in.i8();
				String lang = in.str();
				ByteArrayOutputStream b = s.uploads.remove(key);
				if (b == null || type < Model.PICTURE || type > Model.CAMPAIGN) {
					s.send(Wire.op(303).i8(1).i32(key));
					break;
				}
				Model.Content c = model.addContent(type, model.nextContent++, lang, b.toByteArray(), 0);
				c.owner = u.id;
				s.send(Wire.op(303).i8(0).i32(key).i8(type).i32(c.id));
				break;
			}
			case 304: {
				int type = in.i8();
				List<Model.Content> list = uploaded(u, type);
				Wire w = Wire.op(304).i8(type == Model.REPLAY ? 1 : 0).i8(type);
				if (type != Model.REPLAY) {
					w.len(list.size());
					for (Model.Content c : list) c.writeInfo(w.i32(c.id));
				}
				s.send(w);
				break;
			}
			case 305: {
				int type = in.i8();
				for (int n = in.len(); n > 0; n--) {
					Model.Content c = model.content(type, in.i32());
					if (c != null && c.owner == u.id) model.contents.remove(Model.key(type, c.id));
				}
				s.send(Wire.op(305).i8(0).i8(type));
				break;
			}
			case 400: {
				Wire w = Wire.op(400).len(u.chars.size());
				for (Model.Char c : u.chars) model.writeAccount(w, c, c);
				s.send(w);
				break;
			}
			case 401: {
				Model.Char c = own(u, in.i32());
				if (c == null) {
					s.send(Wire.op(401).i8(1).i32(0));
					break;
				}
				server.hub.leaveChannel(s);
				server.games.leave(s);
				s.ch = c;
				c.conndt = Model.date(System.currentTimeMillis());
				s.send(Wire.op(401).i8(0).i32(c.id).str(c.name).i32(u.newPresents));
				break;
			}
			case 402: {
				String name = in.str();
				int rtn = name == null || model.badName(name) ? 4 : model.charByName(name) != null ? 1
						: u.chars.size() >= MAX_CHARS ? 2 : !u.chars.isEmpty() && !model.consume(u, 0, Model.CODE_CREATE) ? 3 : 0;
				if (rtn == 0) {
					Model.Char c = new Model.Char();
					c.id = model.nextChar++;
					c.user = u;
					c.name = name;
					u.chars.add(c);
					model.chars.put(c.id, c);
				}
				s.send(Wire.op(402).i8(rtn));
				break;
			}
			case 403: {
				Model.Char c = own(u, in.i32());
				String name = in.str();
				Model.Char other = name == null ? null : model.charByName(name);
				int rtn = c == null ? 2 : name == null || model.badName(name) ? 3 : other != null && other != c ? 1
						: !model.consume(u, 0, Model.CODE_RENAME) ? 2 : 0;
				if (rtn == 0) c.name = name;
				s.send(Wire.op(403).i8(rtn));
				break;
			}
			case 404: {
				Model.Char c = own(u, in.i32());
				boolean ok = c != null && u.chars.size() > 1 && c != s.ch;
				if (ok) {
					u.chars.remove(c);
					model.chars.remove(c.id);
					for (Model.Char o : model.chars.values()) o.relations.remove(c.id);
				}
				s.send(Wire.op(404).i8(ok ? 0 : 1));
				break;
			}
			case 1402: {
				List<Model.Reward> given = new ArrayList<>();
				for (int n = in.len(); n > 0; n--) {
					Model.Reward r = model.rewards.get(in.i32());
					if (r == null) continue;
					if (u.rewards.add(r.id())) model.grant(u, model.products.get(r.productId()), false);
					given.add(r);
				}
				Wire w = Wire.op(1402).i8(given.isEmpty() ? 1 : 0).i32(u.cash).len(given.size());
				for (Model.Reward r : given) w.i32(r.id()).str(r.name());
				s.send(w);
				break;
			}
			default:
				break;
		}
	}

	Model.User register(String email, String passwordHash) {
		Model.User u = new Model.User();
		u.id = model.nextUser++;
		u.email = email;
		u.password = passwordHash.toUpperCase(Locale.ROOT);
		model.users.put(u.id, u);
		return u;
	}

	void block(Model.User u, int days, String reason) {
		u.blockedUntil = System.currentTimeMillis() + days * DAY;
		u.blockReason = reason;
		if (u.session != null) server.kick(u.session);
	}

	/** OP 202: 0 in (with owned maps and campaigns), 1 blocked (reason, end date), 2 wrong e-mail or password. */
	private void login(Session s, Wire in) {
		String email = in.str(), hash = in.str(), platform = in.str();
		in.str();
		in.str();
		in.str();
		in.str();
		in.i16();
		String plain = in.str();	// campaign record files follow; they are not kept
		Model.User u = email == null ? null : model.userByEmail(email);
		Wire w = Wire.op(202);
		if (u == null || !Model.passwordMatches(u, hash) && !Model.passwordMatches(u, plain)) w.i8(2);
		else if (u.blockedUntil > System.currentTimeMillis()) w.i8(1).str(u.blockReason).str(Model.date(u.blockedUntil));
		else if (!"efStore".equals(platform)) w.i8(3);
		else {
			server.login(s, u);
			int min = 0, max = 0;
			List<Integer> maps = new ArrayList<>(), campaigns = new ArrayList<>();
			for (Model.Content c : model.contents.values()) {
				if (c.type == Model.MAP) {
					min = min == 0 ? c.id : Math.min(min, c.id);
					max = Math.max(max, c.id);
				}
				if (model.owns(u, c) && c.owner == 0 && c.type == Model.MAP) maps.add(c.id);
				if (model.owns(u, c) && c.owner == 0 && c.type == Model.CAMPAIGN) campaigns.add(c.id);
			}
			w.i8(0).i32(u.id).i32(u.cash).i32(0).i32(min).i32(max).len(maps.size());
			for (int id : maps) w.i32(id);
			w.len(campaigns.size());
			for (int id : campaigns) w.i32(id);
		}
		s.send(w);
	}

	/** OP 301: chunks of a content file (rtn 1 + bytes left, 0 last, 2 unknown or not owned). */
	private void download(Session s, int type, int id, boolean first, String lang) {
		Model.Content c = model.content(type, id);
		if (c == null && type == Model.THUMBNAIL) c = model.content(Model.PICTURE, id);	// uploads have no own thumbnail
		byte[] data = c == null || (type == Model.MAP || type == Model.CAMPAIGN) && !model.owns(s.user, c) ? null : c.data(lang);
		Wire w = Wire.op(301).i8(type).i32(id);
		long key = Model.key(type, id);
		if (data == null) {
			s.send(w.i8(2));
			return;
		}
		int offset = first ? 0 : s.downloads.getOrDefault(key, 0);
		int n = Math.min(Server.CHUNK, data.length - offset);
		if (offset + n >= data.length) {
			s.downloads.remove(key);
			w.i8(0);
		}
		else {
			s.downloads.put(key, offset + n);
			w.i8(1).i32(data.length - offset - n);
		}
		s.send(w.raw(data, offset, n));
	}

	private List<Model.Content> uploaded(Model.User u, int type) {
		List<Model.Content> list = new ArrayList<>();
		for (Model.Content c : model.contents.values()) if (c.owner == u.id && c.type == type) list.add(c);
		return list;
	}

	private static Model.Char own(Model.User u, int id) {
		for (Model.Char c : u.chars) if (c.id == id) return c;
		return null;
	}
}
