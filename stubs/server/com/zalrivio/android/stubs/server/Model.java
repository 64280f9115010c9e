// Stand-in for the game's online server (not the real one): the in-memory state it keeps (login users,
// characters, content, shop, channels, news, rewards, achievements, boards, patch) and the record
// layouts the client reads for them.
package com.zalrivio.android.stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class Model {

	// content types, as the client numbers them
	static final int THUMBNAIL = 0, PICTURE = 1, REPLAY = 2, MAP = 3, CAMPAIGN = 4, EMBLEM = 5;
	// item codes (1400 cutting codes)
	static final int CODE_CREATE = 0, CODE_RENAME = 1, CODE_MEGAPHONE = 10, CODE_EMBLEM = 20, CODE_CHANNEL = 13;
	// relations and user locations (client User/Relation)
	static final int NONE = 0, FRIEND_RECEIVE = 1, FRIEND_REQUEST = 2, FRIEND = 3, MINE = 4;

	static final class User {
		int id;
		String email;
		String password;	// upper-case MD5 hex, as License.generateMd5 makes it
		long blockedUntil;
		String blockReason;
		boolean admin;
		int cash;
		final List<Char> chars = new ArrayList<>();
		final Set<Long> owned = new HashSet<>();
		final List<Item> items = new ArrayList<>();
		final Set<Integer> rewards = new HashSet<>();
		long channelUntil;
		int newPresents;
		Session session;
	}

	static final class Char {
		int id;
		User user;
		String name;
		int picture;
		int win, lose, point = 1000, variation;
		final Set<Integer> achievements = new HashSet<>();
		final Set<Integer> fresh = new HashSet<>();
		final int[] emblems = new int[5];	// equipped item ids
		final Map<Integer, Integer> relations = new HashMap<>();
		String conndt;

		int level() {
			return Math.min(99, 1 + (win + lose) / 5);
		}
	}

	static final class Item {
		int id, contentId, contentType = -1, code = -1, count = 1;
		String name, desc;
		boolean present;

		Item copy() {
			Item i = new Item();
			i.contentId = contentId;
			i.contentType = contentType;
			i.code = code;
			i.count = count;
			i.name = name;
			i.desc = desc;
			return i;
		}

		void write(Wire w) {
			w.i32(id).str(name).str(desc).i32(contentId).i8(contentType).i8(code).i32(count).i8(present ? 1 : 0);
		}
	}

	static final class Product {
		int id, categoryId, contentId, cash, purchases;
		String name;
		final List<Item> items = new ArrayList<>();

		void write(Wire w) {
			w.i32(id).str(name).i32(contentId).i32(cash).i32(purchases).len(items.size());
			for (Item i : items) i.write(w);
		}
	}

	static final class Content {
		int id, type, price, owner;
		final Map<String, byte[]> data = new HashMap<>();
		// header of maps / campaigns
		int version, stage;
		String name, objectives;
		int[][] slots = new int[0][];	// per slot: control, race, alliance, fixed, colour

		byte[] data(String lang) {
			byte[] b = lang == null ? null : data.get(lang.toLowerCase(Locale.ROOT));
			if (b == null) b = data.get("");
			if (b == null && !data.isEmpty()) b = data.get("en") != null ? data.get("en") : data.values().iterator().next();
			return b;
		}

		/** Reads the header that MapContent / CampaignContent read from the file. */
		void parseHeader() {
			byte[] b = data(null);
			if (b == null || (type != MAP && type != CAMPAIGN)) return;
			try {
				Wire r = new Wire(b);
				version = r.i32();
				name = r.str();
				objectives = r.str();
				if (type == MAP) {
					slots = new int[r.i8()][];
					for (int i = 0; i < slots.length; i++) slots[i] = new int[] { r.i8(), r.i8(), r.i8(), r.i8(), r.i8() };
				}
				else {
					stage = r.len();
				}
			}
			catch (RuntimeException e) {
				name = "?";
			}
		}

		int humanSlots() {
			int n = 0;
			for (int[] s : slots) if (s[0] == 0) n++;
			return n;
		}

		/** The fields readUploadedContent reads after the id. */
		void writeInfo(Wire w) {
			if (type == MAP) w.i32(version).str(name).str(objectives).i8(humanSlots());
			else if (type == CAMPAIGN) w.i32(version).str(name).str(objectives).len(stage);
		}
	}

	static final class Channel {
		int id, owner, max = 50;
		String name, password;
		boolean custom;
		final List<Session> users = new ArrayList<>();
		final Set<Integer> blocked = new HashSet<>();
	}

	record Category(int id, String name) {
	}

	record CashProduct(int id, String identifier, String name, String price, int amount) {
	}

	record Reward(int id, String name, int productId) {
	}

	/** Obtained at wins victories and games games played. */
	record Achievement(int id, String name, String desc, int point, int wins, int games, int productId) {
	}

	final Map<Integer, User> users = new HashMap<>();
	final Map<Integer, Char> chars = new LinkedHashMap<>();
	final Map<Long, Content> contents = new LinkedHashMap<>();
	final List<Channel> channels = new ArrayList<>();
	final Map<Integer, Product> products = new LinkedHashMap<>();
	final List<Category> categories = new ArrayList<>();
	final List<CashProduct> cashProducts = new ArrayList<>();
	final Map<Integer, Reward> rewards = new HashMap<>();
	final List<Achievement> achievements = new ArrayList<>();
	final List<String> news = new ArrayList<>();
	final List<String> badWords = new ArrayList<>();
	int nextUser = 1, nextChar = 1, nextChannel = 1, nextItem = 1, nextProduct = 1, nextContent = 0x100000, nextRoom = 1;
	// patch offered to older clients (OP 100 rtn 1); files keep their path as destination
	int patchVersion;
	String binaryUrl;
	final Map<String, byte[]> patchFiles = new LinkedHashMap<>();
	String refusal;

	Model() {
		for (int i = 1; i <= 3; i++) addChannel("Channel " + i, null, false);
		categories.add(new Category(1, "Items"));
		categories.add(new Category(2, "Maps"));
		categories.add(new Category(3, "Emblems"));
		product(1, "Character slot", 100, item("Character slot", "Lets you create one more character.", CODE_CREATE, 1));
		product(1, "Rename ticket", 50, item("Rename ticket", "Renames one of your characters.", CODE_RENAME, 1));
		product(1, "Megaphone x5", 30, item("Megaphone", "Sends a message to every channel.", CODE_MEGAPHONE, 5));
		product(1, "Channel ticket", 80, item("Channel ticket", "Lets you create channels for 30 days.", CODE_CHANNEL, 1));
		for (Product p : products.values()) p.contentId = addContent(PICTURE, nextContent++, "", placeholder(), 0).id;	// the shop shows each one's picture
		cashProducts.add(new CashProduct(1, "cash.100", "100 Cash", "0.99", 100));
		cashProducts.add(new CashProduct(2, "cash.550", "550 Cash", "4.99", 550));
		cashProducts.add(new CashProduct(3, "cash.1200", "1200 Cash", "9.99", 1200));
		news.add("Welcome to the online service.");
		badWords.add("admin");
		badWords.add("notice");
		badWords.add("fuck");
		achievements.add(new Achievement(1, "First victory", "Win a game.", 10, 1, 0, 0));
		achievements.add(new Achievement(2, "Ten battles", "Play ten games.", 20, 0, 10, 0));
		achievements.add(new Achievement(3, "Ten victories", "Win ten games.", 50, 10, 0, 0));
		for (int i = 1; i <= 3; i++) rewards.put(i, new Reward(i, "Campaign reward " + i, 3));	// each gives a megaphone pack
	}

	Channel addChannel(String name, String password, boolean custom) {
		Channel c = new Channel();
		c.id = nextChannel++;
		c.name = name;
		c.password = password;
		c.custom = custom;
		channels.add(c);
		return c;
	}

	static Item item(String name, String desc, int code, int count) {
		Item i = new Item();
		i.name = name;
		i.desc = desc;
		i.code = code;
		i.count = count;
		return i;
	}

	Product product(int categoryId, String name, int cash, Item item) {
		Product p = new Product();
		p.id = nextProduct++;
		p.categoryId = categoryId;
		p.name = name;
		p.cash = cash;
		p.contentId = item.contentType == MAP || item.contentType == CAMPAIGN || item.contentType == EMBLEM ? item.contentId : 0;
		item.id = p.id * 10;
		p.items.add(item);
		products.put(p.id, p);
		return p;
	}

	static long key(int type, int id) {
		return ((long) type << 32) | (id & 0xffffffffL);
	}

	Content content(int type, int id) {
		return contents.get(key(type, id));
	}

	/** Adds content; a priced map, campaign or emblem gets a shop product that grants it. */
	Content addContent(int type, int id, String lang, byte[] data, int price) {
		Content c = contents.get(key(type, id));
		if (c == null) {
			c = new Content();
			c.id = id;
			c.type = type;
			contents.put(key(type, id), c);
		}
		c.data.put(lang == null ? "" : lang.toLowerCase(Locale.ROOT), data);
		c.price = price;
		c.parseHeader();
		if ((price > 0 || type == EMBLEM) && (type == MAP || type == CAMPAIGN || type == EMBLEM) && productFor(c) == null) {
			Item i = item(type == EMBLEM ? "Emblem" : c.name, type == EMBLEM ? "An emblem for your profile." : c.objectives,
					type == EMBLEM ? CODE_EMBLEM : -1, 1);
			i.contentId = id;
			i.contentType = type;
			product(type == EMBLEM ? 3 : 2, i.name, price, i);
		}
		return c;
	}

	Product productFor(Content c) {
		for (Product p : products.values())
			for (Item i : p.items)
				if (i.contentId == c.id && i.contentType == c.type) return p;
		return null;
	}

	User userByEmail(String email) {
		for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	Char charByName(String name) {
		for (Char c : chars.values()) if (c.name.equalsIgnoreCase(name)) return c;
		return null;
	}

	boolean badName(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		for (String w : badWords) if (n.contains(w)) return true;
		return n.length() > 16;
	}

	/** Free content, content bought and content uploaded by the user. */
	boolean owns(User u, Content c) {
		return c.price == 0 && c.type != EMBLEM || u.owned.contains(key(c.type, c.id)) || c.owner == u.id;
	}

	/** Characters ordered by point, best first: the ranking table. */
	List<Char> ranking() {
		List<Char> list = new ArrayList<>(chars.values());
		list.sort((a, b) -> b.point != a.point ? b.point - a.point : a.id - b.id);
		return list;
	}

	int rank(Char c) {
		return ranking().indexOf(c) + 1;
	}

	int relation(Char viewer, Char other) {
		if (viewer == other) return MINE;
		return viewer == null ? NONE : viewer.relations.getOrDefault(other.id, NONE);
	}

	/** client User/Account: Account record. */
	void writeAccount(Wire w, Char viewer, Char c) {
		w.i32(c.id).i32(c.picture).str(c.name).i8(c.level()).i32(rank(c)).i32(c.win).i32(c.lose).i32(c.point)
				.i32(c.variation).i32(achievementPoints(c)).i8(relation(viewer, c)).str(c.conndt);
	}

	/** client User/User: User record. */
	void writeUser(Wire w, Char viewer, Char c) {
		List<Integer> emblems = new ArrayList<>();
		for (int itemId : c.emblems) {
			Item i = itemId == 0 ? null : item(c.user, itemId);
			if (i != null) emblems.add(i.contentId);
		}
		w.i32(c.id).i32(c.picture).len(emblems.size());
		for (int e : emblems) w.i32(e);
		w.str(c.name).i8(c.level()).i32(rank(c)).i8(relation(viewer, c)).i8(location(c));
	}

	static int location(Char c) {
		Session s = c.user.session;
		if (s == null || s.ch != c) return 0;
		return s.room != null ? 2 : 1;
	}

	int achievementPoints(Char c) {
		int n = 0;
		for (Achievement a : achievements) if (c.achievements.contains(a.id())) n += a.point();
		return n;
	}

	static Item item(User u, int itemId) {
		for (Item i : u.items) if (i.id == itemId) return i;
		return null;
	}

	List<Item> items(User u, int code) {
		List<Item> list = new ArrayList<>();
		for (Item i : u.items) if (i.code == code && i.count > 0) list.add(i);
		return list;
	}

	/** Takes one use of the item (by id, or the first with the code when id is 0); false when there is none. */
	boolean consume(User u, int itemId, int code) {
		for (Item i : u.items) {
			if (i.code == code && i.count > 0 && (itemId == 0 || i.id == itemId)) {
				if (--i.count == 0) u.items.remove(i);
				return true;
			}
		}
		return false;
	}

	List<Product> productsFor(int code) {
		List<Product> list = new ArrayList<>();
		for (Product p : products.values())
			for (Item i : p.items)
				if (i.code == code) {
					list.add(p);
					break;
				}
		return list;
	}

	/** Puts a product's items into the user's inventory (content items are owned instead). */
	void grant(User u, Product p, boolean present) {
		for (Item t : p.items) {
			if (t.contentType == MAP || t.contentType == CAMPAIGN || t.contentType == REPLAY) {
				u.owned.add(key(t.contentType, t.contentId));
				continue;
			}
			Item i = t.copy();
			i.id = nextItem++;
			i.present = present;
			u.items.add(i);
		}
	}

	/** A plain grey picture for the shop's items (their art is not rebuilt). */
	static byte[] placeholder() {
		try {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, 0x808080);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02X", x));
			return b.toString();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The client sends either the stored hash or the plain password (see LoginLayer / License). */
	static boolean passwordMatches(User u, String given) {
		return given != null && (given.equalsIgnoreCase(u.password) || md5(given).equalsIgnoreCase(u.password));
	}

	static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(millis));
	}
}
