// Stand-in for the game's online server (not the real one): the hub once a character is chosen —
// channels, other users, friends, whispers, profile, achievements, emblems, boards, rankings, shop and
// items (OP 500-512, 800-807, 901, 1000-1002, 1100, 1200, 1300-1308, 1400, 1401).
package com.zalrivio.android.stubs.server;

import java.util.ArrayList;
import java.util.List;

final class Hub {

	private static final int PAGE = 10;
	private static final long DAY = 24L * 3600 * 1000;

	private final Server server;
	private final Model model;

	Hub(Server server) {
		this.server = server;
		this.model = server.model;
	}

	void handle(Session s, short op, Wire in) {
		Model.User u = s.user;
		Model.Char me = s.ch;
		switch (op) {
			case 500: {
				Wire w = Wire.op(500).len(model.channels.size());
				for (Model.Channel c : model.channels) w.i32(c.id).str(c.name).str(c.password).i16(c.users.size()).i16(c.max);
				s.send(w);
				break;
			}
			case 501: {
				if (s.channel == null && s.room == null) {
					for (Model.Channel c : model.channels) {
						if (!c.custom && c.users.size() < c.max && !c.blocked.contains(me.id)) {
							join(s, c);
							break;
						}
					}
				}
				Model.Channel c = s.channel;
				Wire w = Wire.op(501).i32(c == null ? 0 : c.id).str(c == null ? null : c.name);
				List<Model.Char> list = new ArrayList<>();
				if (c != null) for (Session o : c.users) list.add(o.ch);
				users(w, me, list);
				s.send(w);
				break;
			}
			case 502:
				leaveChannel(s);
				break;
			case 503: {
				String name = in.str(), password = in.str();
				if (name != null && !model.badName(name) && u.channelUntil > System.currentTimeMillis()) {
					Model.Channel c = model.addChannel(name, password == null ? null : password.substring(0, Math.min(4, password.length())), true);
					c.owner = me.id;
					join(s, c);
				}
				s.send(Wire.op(503));
				break;
			}
			case 504: {
				Model.Channel c = channel(in.i32());
				int rtn = c == null || c.blocked.contains(me.id) ? 3 : c.users.size() >= c.max && c != s.channel ? 2 : 0;
				if (rtn == 0) join(s, c);
				s.send(Wire.op(504).i8(rtn));
				break;
			}
			case 507: {
				int id = in.i32();
				String name = in.str();
				Session t = online(id);
				// as the client's messages: 0 invited, 1 already in the channel, 2 offline, 4 failed
				int rtn = s.channel == null ? 4 : t == null ? 2 : t.channel == s.channel ? 1 : 0;
				if (rtn == 0) t.send(Wire.op(508).i32(me.id).str(me.name).i32(s.channel.id).str(s.channel.name));
				s.send(Wire.op(507).i8(rtn).i32(id).str(name));
				break;
			}
			case 509: {
				int id = in.i32();
				String name = in.str();
				Model.Channel c = s.channel;
				Session t = online(id);
				// as the client's messages: 0 removed, 1 not in the channel, 2 not allowed, 3 not removable, 4 offline
				int rtn = c == null || !(u.admin || c.owner == me.id) ? 2 : t == null ? 4 : t.channel != c ? 1 : t == s ? 3 : 0;
				if (rtn == 0) {
					c.blocked.add(id);
					leaveChannel(t);
					t.send(Wire.op(5010));
				}
				s.send(Wire.op(509).i8(rtn).i32(id).str(name));
				break;
			}
			case 511: {
				String text = in.str();
				if (s.channel != null && text != null)
					for (Session o : s.channel.users) o.send(Wire.op(511).i8(0).str(me.name + ": " + text));
				break;
			}
			case 512: {
				int itemId = in.i32();
				String text = in.str();
				boolean ok = text != null && model.consume(u, itemId, Model.CODE_MEGAPHONE);
				if (ok) for (Session o : server.sessions.values())
					if (o.ch != null) o.send(Wire.op(511).i8(1).str("[" + me.name + "] " + text));
				s.send(Wire.op(512).i8(ok ? 0 : 1).str(null));
				break;
			}
			case 800: {
				Model.Char c = model.chars.get(in.i32());
				if (c == null) break;
				Session t = online(c.id);
				int status = t == null ? 1 : t.room != null ? 3 : t.channel != null && t.channel == s.channel ? 0 : 2;
				s.send(Wire.op(800).i32(c.id).i8(status).i8(model.relation(me, c)).bool(u.admin));
				break;
			}
			case 801: {
				Model.Char c = model.chars.get(in.i32());
				Wire w = Wire.op(801).i8(c == null ? 1 : 0);
				if (c != null) model.writeAccount(w, me, c);
				s.send(w);
				break;
			}
			case 802: {
				int id = in.i32();
				Model.Content c = model.content(Model.PICTURE, id);
				boolean ok = id >= 0 && id < 20 || c != null && c.owner == u.id;
				if (ok) {
					me.picture = id;
					profileChanged(me);
				}
				s.send(Wire.op(802).i8(ok ? 0 : 1));
				break;
			}
			case 803: {
				int[] emblems = new int[5];
				boolean ok = true;
				for (int n = in.len(); n > 0; n--) {
					int slot = in.i8(), itemId = in.i32();
					Model.Item i = Model.item(u, itemId);
					if (slot < 0 || slot >= 5 || itemId != 0 && (i == null || i.code != Model.CODE_EMBLEM)) ok = false;
					else emblems[slot] = itemId;
				}
				if (ok) {
					System.arraycopy(emblems, 0, me.emblems, 0, 5);
					profileChanged(me);
				}
				s.send(Wire.op(803).i8(ok ? 0 : 1));
				break;
			}
			case 805: {
				Model.Char c = model.chars.get(in.i32());
				boolean obtained = in.bool();
				List<Model.Achievement> list = new ArrayList<>();
				if (c != null) for (Model.Achievement a : model.achievements) if (c.achievements.contains(a.id()) == obtained) list.add(a);
				Wire w = Wire.op(805).i32(c == null ? 0 : c.id).bool(obtained).len(list.size());
				for (Model.Achievement a : list) achievement(w, c, a);
				if (c == me && obtained) me.fresh.clear();
				s.send(w);
				break;
			}
			case 807: {
				Model.Char c = model.chars.get(in.i32());
				List<Model.Item> owned = c == null ? new ArrayList<>() : model.items(c.user, Model.CODE_EMBLEM);
				Wire w = Wire.op(807).i32(c == null ? 0 : c.id).len(owned.size());
				for (Model.Item i : owned) w.i32(slotOf(c, i.id)).i32(i.id).i32(i.contentId);
				List<Integer> equipped = new ArrayList<>();
				for (int slot = 0; c != null && slot < 5; slot++) if (c.emblems[slot] != 0 && Model.item(c.user, c.emblems[slot]) != null) equipped.add(slot);
				w.len(equipped.size());
				for (int slot : equipped) w.i32(slot).i32(c.emblems[slot]).i32(Model.item(c.user, c.emblems[slot]).contentId);
				s.send(w);
				break;
			}
			case 901: {
				int board = in.i32(), accountId = in.i32(), page = Math.max(0, in.i32());
				// nothing posts articles (only the native boards would), so every board is empty
				s.send(Wire.op(901).i32(board).i32(page).i32(0).i32(accountId).bool(true).len(0));
				break;
			}
			case 1000: {
				int relation = in.i8();
				List<Model.Char> list = new ArrayList<>();
				for (int id : me.relations.keySet()) {
					Model.Char c = model.chars.get(id);
					if (c != null && (relation == 0 || me.relations.get(id) == relation)) list.add(c);
				}
				Wire w = Wire.op(1000).i8(relation);
				users(w, me, list);
				s.send(w);
				break;
			}
			case 1001: {
				Model.Char c = model.chars.get(in.i32());
				in.str();
				int rtn = c == null || c == me || model.relation(me, c) == Model.FRIEND || model.relation(me, c) == Model.FRIEND_REQUEST ? 2 : 0;
				if (rtn == 0) {
					boolean accept = model.relation(me, c) == Model.FRIEND_RECEIVE;
					me.relations.put(c.id, accept ? Model.FRIEND : Model.FRIEND_REQUEST);
					c.relations.put(me.id, accept ? Model.FRIEND : Model.FRIEND_RECEIVE);
					Session t = online(c.id);
					if (t != null) t.send(Wire.op(1001).i8(accept ? 0 : 1).i32(me.id).str(me.name));
				}
				s.send(Wire.op(1001).i8(rtn).i32(c == null ? 0 : c.id).str(c == null ? null : c.name));
				break;
			}
			case 1002: {
				Model.Char c = model.chars.get(in.i32());
				String name = in.str();
				boolean ok = c != null && me.relations.remove(c.id) != null;
				if (ok) c.relations.remove(me.id);
				s.send(Wire.op(1002).i8(ok ? 0 : 1).i32(c == null ? 0 : c.id).str(c == null ? name : c.name));
				break;
			}
			case 1100: {
				int type = in.i8(), page = in.i32();
				List<Model.Char> list = model.ranking();
				if (type == 2) list.sort((a, b) -> Integer.compare(rate(b), rate(a)));
				int pages = Math.max(1, (list.size() + PAGE - 1) / PAGE);
				if (page < 0) page = Math.max(0, list.indexOf(me)) / PAGE;
				page = Math.min(page, pages - 1);
				List<Model.Char> part = page(list, page);
				Wire w = Wire.op(1100).i8(type).i32(page).i32(pages).len(part.size());
				for (Model.Char c : part) model.writeAccount(w, me, c);
				s.send(w);
				break;
			}
			case 1200: {
				int id = in.i32();
				String text = in.str();
				Session t = online(id);
				if (t == null || text == null) {
					s.send(Wire.op(1200).i32(0));
					break;
				}
				t.send(Wire.op(1200).i32(me.id).bool(false).str(me.name).str(text));
				s.send(Wire.op(1200).i32(t.ch.id).bool(true).str(t.ch.name).str(text));
				break;
			}
			case 1300: {
				Wire w = Wire.op(1300).len(model.categories.size());
				for (Model.Category c : model.categories) w.i32(c.id()).str(c.name());
				s.send(w);
				break;
			}
			case 1302: {
				Wire w = Wire.op(1302).len(model.cashProducts.size());
				for (Model.CashProduct c : model.cashProducts) w.i32(c.id()).str(c.identifier()).str(c.name()).str(c.price()).i8(1);	// dollars
				s.send(w);
				break;
			}
			case 1303: {
				int category = in.i32(), type = in.i8(), page = Math.max(0, in.i32());
				List<Model.Product> list = new ArrayList<>();
				for (Model.Product p : model.products.values()) if (type == 1 || p.categoryId == category) list.add(p);
				if (type == 1) list.sort((a, b) -> b.purchases - a.purchases);
				int pages = Math.max(1, (list.size() + PAGE - 1) / PAGE);
				List<Model.Product> part = page(list, page);
				Wire w = Wire.op(1303).i32(category).i8(type).i32(page).i32(pages).i32(page).len(part.size());
				for (Model.Product p : part) p.write(w);
				s.send(w);
				break;
			}
			case 1304:
				s.send(Wire.op(1304).i8(1));	// billing is not rebuilt: never paid
				break;
			case 1305: {
				Model.Product p = model.products.get(in.i32());
				int rtn = p == null ? 2 : ownsAll(u, p) ? 4 : u.cash < p.cash ? 1 : 0;
				Wire w = Wire.op(1305).i8(rtn);
				if (rtn == 0) {
					u.cash -= p.cash;
					p.purchases++;
					model.grant(u, p, false);
					List<Model.Item> contents = new ArrayList<>();
					for (Model.Item i : p.items) if (i.contentType >= Model.REPLAY && i.contentId != 0) contents.add(i);
					w.i32(u.cash).len(contents.size());
					for (Model.Item i : contents) w.i32(i.contentId).i8(i.contentType);
				}
				s.send(w);
				break;
			}
			case 1306: {
				Model.Char c = model.chars.get(in.i32());
				Model.Product p = model.products.get(in.i32());
				int rtn = c == null || p == null || c.user == u ? 2 : u.cash < p.cash ? 1 : 0;
				Wire w = Wire.op(1306).i8(rtn);
				if (rtn == 0) {
					u.cash -= p.cash;
					p.purchases++;
					model.grant(c.user, p, true);
					c.user.newPresents++;
					if (c.user.session != null) c.user.session.send(Wire.op(1307));
					w.i32(u.cash);
				}
				s.send(w);
				break;
			}
			case 1308: {
				int page = Math.max(0, in.i32());
				List<Model.Item> list = new ArrayList<>(u.items);
				int pages = Math.max(1, (list.size() + PAGE - 1) / PAGE);
				List<Model.Item> part = page(list, page);
				Wire w = Wire.op(1308).i32(pages).i32(page).len(part.size());
				for (Model.Item i : part) i.write(w);
				u.newPresents = 0;
				s.send(w);
				break;
			}
			case 1400: {
				int code = in.i8();
				Wire w = Wire.op(1400).i8(code);
				if (code == Model.CODE_CREATE && u.chars.isEmpty()) w.i8(0);
				else if (!offer(w, model.items(u, code), model.productsFor(code))) w.i8(3);
				s.send(w);
				break;
			}
			case 1401: {
				int itemId = in.i32();
				long now = System.currentTimeMillis();
				if (itemId != 0 && model.consume(u, itemId, Model.CODE_CHANNEL)) u.channelUntil = Math.max(now, u.channelUntil) + 30 * DAY;
				Wire w = Wire.op(1401);
				if (u.channelUntil > now) w.i8(0).str(Model.date(u.channelUntil));
				else if (!offer(w, model.items(u, Model.CODE_CHANNEL), model.productsFor(Model.CODE_CHANNEL))) w.i8(3).str("Channels cannot be created.");
				s.send(w);
				break;
			}
			default:
				break;
		}
	}

	/** Joins a channel (leaving the current one); the others get 505. */
	void join(Session s, Model.Channel c) {
		if (s.channel == c) return;
		leaveChannel(s);
		for (Session o : c.users) {
			Wire w = Wire.op(505);
			model.writeUser(w, o.ch, s.ch);
			o.send(w);
		}
		c.users.add(s);
		s.channel = c;
	}

	/** Leaves the current channel; the others get 506, an emptied custom channel goes away. */
	void leaveChannel(Session s) {
		Model.Channel c = s.channel;
		if (c == null) return;
		c.users.remove(s);
		s.channel = null;
		for (Session o : c.users) o.send(Wire.op(506).i32(s.ch.id));
		if (c.custom && c.users.isEmpty()) model.channels.remove(c);
	}

	/** OP 804 to the channel mates and online friends of a character whose profile changed. */
	void profileChanged(Model.Char c) {
		Session s = online(c.id);
		for (Session o : server.sessions.values()) {
			if (o.ch == null || o.ch == c || (s == null || o.channel != s.channel) && !o.ch.relations.containsKey(c.id)) continue;
			Wire w = Wire.op(804);
			model.writeUser(w, o.ch, c);
			o.send(w);
		}
	}

	/** The session playing the character, or null when it is offline. */
	Session online(int charId) {
		Model.Char c = model.chars.get(charId);
		Session t = c == null ? null : c.user.session;
		return t != null && t.ch == c ? t : null;
	}

	private Model.Channel channel(int id) {
		for (Model.Channel c : model.channels) if (c.id == id) return c;
		return null;
	}

	private void users(Wire w, Model.Char viewer, List<Model.Char> chars) {
		w.len(chars.size());
		for (Model.Char c : chars) model.writeUser(w, viewer, c);
	}

	void achievement(Wire w, Model.Char c, Model.Achievement a) {
		Model.Product p = model.products.get(a.productId());
		w.i32(a.id()).str(a.name()).str(a.desc()).i16(a.point()).bool(c != null && c.fresh.contains(a.id()))
				.str(p == null ? null : p.name).i32(p == null ? 0 : p.contentId);
	}

	private static int slotOf(Model.Char c, int itemId) {
		for (int i = 0; i < 5; i++) if (c.emblems[i] == itemId) return i;
		return -1;
	}

	private static int rate(Model.Char c) {
		return c.win + c.lose == 0 ? 0 : c.win * 1000 / (c.win + c.lose);
	}

	private boolean ownsAll(Model.User u, Model.Product p) {
		for (Model.Item i : p.items)
			if (i.contentType != Model.MAP && i.contentType != Model.CAMPAIGN || !u.owned.contains(Model.key(i.contentType, i.contentId))) return false;
		return true;
	}

	/** The items the user holds that serve (1), else the products that give one (2); false when there is neither. */
	private static boolean offer(Wire w, List<Model.Item> items, List<Model.Product> products) {
		if (!items.isEmpty()) {
			w.i8(1).len(items.size());
			for (Model.Item i : items) i.write(w);
		}
		else if (!products.isEmpty()) {
			w.i8(2).len(products.size());
			for (Model.Product p : products) p.write(w);
		}
		else return false;
		return true;
	}

	private static <T> List<T> page(List<T> list, int page) {
		int from = Math.min(list.size(), page * PAGE);
		return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE)));
	}
}
