// Stand-in for the game's online server (not the real one): free rooms, the ladder queue and the
// lock-step game relay (OP 600-606, 700-716, 2000-2007). Every 4 frames of 50 ms (plus any latency a
// client reports) the commands gathered from the players go out to all of them as one OP 2001 step.
package com.zalrivio.android.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Games {

	static final int LOBBY = 0, STARTING = 1, PLAYING = 2;
	private static final long LAG_MILLIS = 5000, DROP_MILLIS = 30000;
	private static final int FRAMES_PER_STEP = 4, MAX_PAUSES = 3, WIN_POINTS = 10, LADDER_POINTS = 20;

	static final class Slot {
		Session user;
		int control, race, alliance, pauses, result;
		boolean raceEnabled, controlEnabled, ready, started;
		long heard;

		/** As the client's Slot.playing(). */
		boolean playing() {
			return alliance >= 0 && (user != null || control != 0 && control != 3);
		}
	}

	static final class Room {
		int id, seed, host, state, seq, latency;
		String name;
		boolean open, ladder, paused, waiting;
		Model.Content map;
		Slot[] slots;
		Wire commands = new Wire();
	}

	static final class Ladder {
		Session session;
		int race, count;
		final List<Integer> excluded = new ArrayList<>();
		List<Ladder> match;
		Model.Content map;
		boolean acked;
	}

	private final Server server;
	private final Model model;
	private final Map<Integer, Room> rooms = new LinkedHashMap<>();
	private final List<Ladder> queue = new ArrayList<>();
	private final Random random = new Random();

	Games(Server server) {
		this.server = server;
		this.model = server.model;
	}

	void handle(Session s, short op, Wire in) {
		Room r = s.room;
		int me = r == null ? -1 : indexOf(r, s);
		Slot mine = me < 0 ? null : r.slots[me];
		switch (op) {
			case 600: {
				int count = in.i8();
				List<Model.Content> maps = ladderMaps(count);
				Wire w = Wire.op(600).i8(count).i8(Math.max(0, Math.min(3, maps.size() - 1))).len(maps.size());
				for (Model.Content m : maps) w.i32(m.id);
				s.send(w);
				break;
			}
			case 601: {
				in.str();
				Ladder l = new Ladder();
				l.session = s;
				l.race = in.i8();
				l.count = in.i8();
				for (int n = in.len(); n > 0; n--) l.excluded.add(in.i32());
				boolean ok = s.ladder == null && r == null && l.count >= 2;
				if (ok) {
					s.ladder = l;
					queue.add(l);
				}
				s.send(Wire.op(601).i8(ok ? 0 : 2));
				if (ok) match(l.count);
				break;
			}
			case 602:
				cancelLadder(s);
				s.send(Wire.op(602));
				break;
			case 603: {
				Ladder l = s.ladder;
				if (l == null || l.match == null) break;
				l.acked = true;
				boolean all = true;
				for (Ladder o : l.match) all &= o.acked;
				if (all) startLadder(l.match);
				break;
			}
			case 700: {
				List<Room> list = new ArrayList<>();
				for (Room o : rooms.values()) if (o.open && !o.ladder && o.state == LOBBY) list.add(o);
				Wire w = Wire.op(700).len(list.size());
				for (Room o : list) {
					Model.Char host = o.slots[o.host].user.ch;
					w.i32(o.id).str(o.name).str(host.name).i8(host.level()).i32(model.rank(host)).i32(host.variation).i32(o.map.id);
					o.map.writeInfo(w);
				}
				s.send(w);
				break;
			}
			case 701: {
				int mapId = in.i32();
				String name = in.str();
				boolean hidden = in.bool();
				Model.Content map = model.content(Model.MAP, mapId);
				int rtn = r != null || s.ladder != null || map == null || firstFree(map) < 0 ? 2 : !model.owns(s.user, map) ? 3 : 0;
				Wire w = Wire.op(701).i8(rtn).i32(mapId);
				if (rtn == 0) {
					Room room = newRoom(map, name, !hidden);
					room.host = firstFree(map);
					enter(s, room, room.host);
					status(w, room, s);
				}
				s.send(w);
				break;
			}
			case 702: {
				Room room = rooms.get(in.i32());
				int idx = room == null ? -1 : firstFree(room);
				// 3 (map missing) and 4 (version) are the client's own findings; a full or started room is 2
				int rtn = room == null || r != null || s.ladder != null || !model.owns(s.user, room.map) || room.state != LOBBY || idx < 0 ? 2 : 0;
				Wire w = Wire.op(702).i8(rtn);
				if (rtn == 0) {
					enter(s, room, idx);
					status(w.i32(room.map.id), room, s);
				}
				s.send(w);
				break;
			}
			case 703:
				leave(s);
				s.send(Wire.op(703));
				break;
			case 707: {
				int id = in.i32();
				String name = in.str();
				Session t = server.hub.online(id);
				// as the client's messages: 0 invited, 1 in a room, 2 offline, 4 playing, 5 failed
				int rtn = r == null ? 5 : t == null ? 2 : t.room != null ? (t.room.state == LOBBY ? 1 : 4) : t.ladder != null ? 4 : 0;
				if (rtn == 0) t.send(Wire.op(708).i32(s.ch.id).str(s.ch.name).i32(r.id).i32(r.map.id).i32(r.map.version).str(r.map.name));
				s.send(Wire.op(707).i8(rtn).i32(id).str(name));
				break;
			}
			case 709: {
				int idx = in.i8(), race = in.i8();
				Slot sl = r == null || idx < 0 || idx >= r.slots.length ? null : r.slots[idx];
				boolean ok = sl != null && r.state == LOBBY && sl.raceEnabled && race >= -1 && race <= 2
						&& (sl.user == s || sl.user == null && sl.control == 1 && me == r.host);
				if (ok) sl.race = race;
				send(ok ? r : null, s, Wire.op(709).i8(ok ? 0 : 1).i8(idx).i8(race));
				break;
			}
			case 710: {
				int idx = in.i8(), control = in.i8();
				Slot sl = r == null || idx < 0 || idx >= r.slots.length ? null : r.slots[idx];
				boolean ok = sl != null && r.state == LOBBY && me == r.host && idx != me && sl.controlEnabled && control >= 0 && control <= 3;
				send(ok ? r : null, s, Wire.op(710).i8(ok ? 0 : 1).i8(idx).i8(control));
				if (ok) {
					if (sl.user != null) sl.user.room = null;	// the kicked player learns it from the 710 above
					sl.user = null;
					sl.ready = false;
					sl.control = control;
				}
				break;
			}
			case 711: {
				int idx = in.i8();
				Slot to = r == null || idx < 0 || idx >= r.slots.length ? null : r.slots[idx];
				boolean ok = to != null && r.state == LOBBY && idx != me && to.controlEnabled && to.control == 0 && to.user == null;
				if (ok) {
					to.user = s;
					to.ready = mine.ready;
					if (to.raceEnabled) to.race = mine.race;
					mine.user = null;
					mine.ready = false;
					if (r.host == me) r.host = idx;
				}
				send(ok ? r : null, s, Wire.op(711).i8(ok ? 0 : 1).i8(ok ? me : -1).i8(idx));
				break;
			}
			case 712: {
				boolean open = in.bool();
				boolean ok = r != null && me == r.host;
				if (ok) r.open = open;
				send(ok ? r : null, s, Wire.op(712).i8(ok ? 0 : 1).bool(open));
				break;
			}
			case 713: {
				String text = in.str();
				boolean team = in.bool();
				if (r == null || text == null) break;
				Wire w = Wire.op(713).i8(me).bool(team).str(s.ch.name).str(text);
				for (Slot sl : r.slots) if (sl.user != null && (!team || sl.alliance == mine.alliance)) sl.user.send(w);
				break;
			}
			case 714: {
				if (r == null || r.state != LOBBY) break;
				mine.ready = !mine.ready;
				send(r, s, Wire.op(714).i8(me).bool(mine.ready));
				int sides = 0;
				boolean all = true;
				for (Slot sl : r.slots) {
					if (sl.playing()) sides++;
					if (sl.user != null) all &= sl.ready;
				}
				if (all && sides >= 2) {
					r.state = STARTING;
					for (Slot sl : r.slots) sl.ready = false;
					send(r, s, Wire.op(715));
				}
				break;
			}
			case 2000:
				if (mine != null) {
					mine.started = true;
					maybeStart(r);
				}
				break;
			case 2001:
				if (r != null && r.state == PLAYING) r.commands.raw(in.rest());
				heard(s);
				break;
			case 2002:
				if (r != null) r.latency = Math.max(r.latency, in.i8());
				heard(s);
				s.send(Wire.op(2002));
				break;
			case 2005:
				if (r == null || r.state != PLAYING) break;
				if (r.paused || mine.pauses >= MAX_PAUSES) s.send(Wire.op(2005).i8(1));
				else {
					r.paused = true;
					mine.pauses++;
					send(r, s, Wire.op(2005).i8(0).str(s.ch.name));
				}
				break;
			case 2006:
				if (r == null || !r.paused) break;
				r.paused = false;
				for (Slot sl : r.slots) sl.heard = System.currentTimeMillis();
				send(r, s, Wire.op(2006).str(s.ch.name));
				break;
			case 2007: {
				int result = in.i8();
				if (mine != null && r.state == PLAYING && mine.result == 0 && result > 0) mine.result = result;	// counted when the player leaves
				break;
			}
			default:
				break;
		}
	}

	/** Leaves the ladder queue and the room (others get 705, and 706 when the host left). */
	void leave(Session s) {
		cancelLadder(s);
		Room r = s.room;
		if (r == null) return;
		int idx = indexOf(r, s);
		s.room = null;
		if (idx < 0) return;
		Slot sl = r.slots[idx];
		if (r.state == PLAYING) record(s, sl.result == 0 ? 5 : sl.result, r.ladder);	// leaving without a result loses
		sl.user = null;
		sl.ready = sl.started = false;
		boolean empty = true;
		for (Slot o : r.slots) {
			if (o.user == null) continue;
			empty = false;
			o.user.send(Wire.op(705).i8(idx).str(s.ch.name));
		}
		if (empty) {
			rooms.remove(r.id);
			return;
		}
		if (r.host == idx) {
			for (int i = 0; i < r.slots.length; i++) if (r.slots[i].user != null) {
				r.host = i;
				break;
			}
			send(r, null, Wire.op(706).i8(r.host));
		}
		maybeStart(r);
	}

	void heard(Session s) {
		Room r = s.room;
		int idx = r == null ? -1 : indexOf(r, s);
		if (idx >= 0) r.slots[idx].heard = System.currentTimeMillis();
	}

	/** Every 50 ms: one frame of each game; a step goes out each 4 frames, unless paused or waiting for a lagging player. */
	void tick(long now) {
		for (Room r : new ArrayList<>(rooms.values())) {
			if (r.state != PLAYING || r.paused) continue;
			List<String> lagging = new ArrayList<>();
			long worst = 0;
			for (Slot sl : r.slots) {
				if (sl.user == null || now - sl.heard < LAG_MILLIS) continue;
				if (now - sl.heard > DROP_MILLIS) leave(sl.user);
				else {
					lagging.add(sl.user.ch.name);
					worst = Math.max(worst, now - sl.heard);
				}
			}
			if (!rooms.containsKey(r.id)) continue;
			if (!lagging.isEmpty()) {
				if (!r.waiting) {
					r.waiting = true;
					Wire w = Wire.op(2003).len(lagging.size());
					for (String name : lagging) w.str(name);
					w.i32((int) ((DROP_MILLIS - worst) / 50));
					for (Slot sl : r.slots) if (sl.user != null && now - sl.heard < LAG_MILLIS) sl.user.send(w);
				}
				continue;
			}
			if (r.waiting) {
				r.waiting = false;
				send(r, null, Wire.op(2004));
			}
			if (++r.seq >= FRAMES_PER_STEP + r.latency) {
				send(r, null, Wire.op(2001).raw(r.commands.bytes()));
				r.commands = new Wire();
				r.seq = r.latency = 0;
			}
		}
	}

	private void maybeStart(Room r) {
		if (r.state != STARTING) return;
		for (Slot sl : r.slots) if (sl.user != null && !sl.started) return;
		r.state = PLAYING;
		r.seq = 0;
		for (Slot sl : r.slots) sl.heard = System.currentTimeMillis();
		send(r, null, Wire.op(2000));
	}

	/** Win, defeat or draw, as the player leaves the game: points, achievements (806) and, for the ladder, 606. */
	private void record(Session s, int result, boolean ladder) {
		Model.Char c = s.ch;
		int points = ladder ? LADDER_POINTS : WIN_POINTS;
		int delta = result <= 4 ? points : result == 5 ? -Math.min(points, c.point) : 0;
		if (result <= 4) c.win++;
		else if (result == 5) c.lose++;
		c.point += delta;
		c.variation = delta;
		List<Model.Achievement> obtained = new ArrayList<>();
		for (Model.Achievement a : model.achievements) {
			if (!c.achievements.contains(a.id()) && c.win >= a.wins() && c.win + c.lose >= a.games()) {
				c.achievements.add(a.id());
				c.fresh.add(a.id());
				obtained.add(a);
			}
		}
		if (!obtained.isEmpty()) {
			Wire w = Wire.op(806).len(obtained.size());
			for (Model.Achievement a : obtained) server.hub.achievement(w, c, a);
			s.send(w);
		}
		if (ladder && result <= 5) s.send(Wire.op(606).bool(result <= 4).i32(delta));
	}

	private void match(int count) {
		List<Ladder> group = new ArrayList<>();
		for (Ladder l : queue) if (l.match == null && l.count == count && group.size() < count) group.add(l);
		if (group.size() < count) return;
		List<Model.Content> maps = ladderMaps(count);
		for (Ladder l : group) maps.removeIf(m -> l.excluded.contains(m.id));
		Model.Content pick = maps.isEmpty() ? null : maps.get(random.nextInt(maps.size()));
		for (Ladder l : group) {
			if (pick == null) {
				cancelLadder(l.session);
				l.session.send(Wire.op(604));
			}
			else {
				l.match = group;
				l.map = pick;
				l.session.send(Wire.op(603));
			}
		}
	}

	private void startLadder(List<Ladder> match) {
		Model.Content map = match.get(0).map;
		Room r = newRoom(map, "Ladder", false);
		r.ladder = true;
		r.state = STARTING;
		for (Ladder l : match) {
			queue.remove(l);
			l.session.ladder = null;
			int idx = firstFree(r);
			enter(l.session, r, idx);
			if (r.slots[idx].raceEnabled) r.slots[idx].race = l.race;
		}
		for (Slot sl : r.slots) if (sl.user == null) sl.control = 3;	// the matched players alone: other slots close
		r.host = indexOf(r, match.get(0).session);
		for (Ladder l : match) {
			Wire w = Wire.op(605).i32(map.id);
			status(w, r, l.session);
			l.session.send(w);
		}
	}

	private void cancelLadder(Session s) {
		Ladder l = s.ladder;
		if (l == null) return;
		s.ladder = null;
		queue.remove(l);
		if (l.match == null) return;
		for (Ladder o : l.match) {	// a cancelled match fails for the others
			if (o == l || o.session.ladder != o) continue;
			queue.remove(o);
			o.session.ladder = null;
			o.session.send(Wire.op(604));
		}
	}

	/** Free catalog maps with room for the players. */
	private List<Model.Content> ladderMaps(int count) {
		List<Model.Content> list = new ArrayList<>();
		for (Model.Content c : model.contents.values())
			if (c.type == Model.MAP && c.price == 0 && c.owner == 0 && c.humanSlots() >= count) list.add(c);
		return list;
	}

	private Room newRoom(Model.Content map, String name, boolean open) {
		Room r = new Room();
		r.id = model.nextRoom++;
		r.name = name;
		r.open = open;
		r.map = map;
		r.seed = random.nextInt();
		r.slots = new Slot[Math.max(6, map.slots.length)];
		for (int i = 0; i < r.slots.length; i++) {
			int[] d = i < map.slots.length ? map.slots[i] : new int[] { 0, 0, -1 };	// a seat beyond the map's, no team: the client pads rooms to six (Slot(index))
			Slot sl = r.slots[i] = new Slot();
			sl.control = d[0];
			sl.race = d[1];
			sl.alliance = d[2];
			sl.controlEnabled = d[0] == 0;
			sl.raceEnabled = d[1] < 0;
		}
		rooms.put(r.id, r);
		return r;
	}

	/** Seats the player; the others get 704 and put the newcomer in the same first free slot. */
	private void enter(Session s, Room r, int idx) {
		server.hub.leaveChannel(s);
		for (Slot sl : r.slots) {
			if (sl.user == null) continue;
			Wire w = Wire.op(704);
			model.writeUser(w, sl.user.ch, s.ch);
			sl.user.send(w);
		}
		r.slots[idx].user = s;
		r.slots[idx].ready = false;
		s.room = r;
	}

	/** The room status Room.setStatus reads, seen from the viewer's slot. */
	private void status(Wire w, Room r, Session viewer) {
		w.bool(r.open).str(r.name).i32(r.seed).i8(r.host).i8(indexOf(r, viewer)).len(r.slots.length);
		for (Slot sl : r.slots) {
			if (sl.user != null) model.writeUser(w.i8(1), viewer.ch, sl.user.ch);
			else w.i8(0);
			w.i8(sl.control).i8(sl.race);
		}
	}

	/** To everyone in the room, or only to the sender when room is null. */
	private static void send(Room r, Session sender, Wire w) {
		if (r == null) sender.send(w);
		else for (Slot sl : r.slots) if (sl.user != null) sl.user.send(w);
	}

	private static int indexOf(Room r, Session s) {
		for (int i = 0; i < r.slots.length; i++) if (r.slots[i].user == s) return i;
		return -1;
	}

	private static int firstFree(Room r) {
		for (int i = 0; i < r.slots.length; i++) if (r.slots[i].control == 0 && r.slots[i].user == null) return i;
		return -1;
	}

	private static int firstFree(Model.Content map) {
		for (int i = 0; i < map.slots.length; i++) if (map.slots[i][0] == 0) return i;
		return -1;
	}
}
