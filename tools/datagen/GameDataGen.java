import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The game data in readable form: writes exdatas/game_en[000].xmf, exdatas/game_de[000].xmf
 * (GameData) and exdatas/terrain[000].xmf (TerrainData). Three races with the same six unit kinds:
 * a base that produces workers; a worker that moves, gathers minerals and oil, returns cargo,
 * boards a transport and builds (base, barracks, refinery on oil); barracks that produce soldiers
 * and transports and research the weapons upgrade; a soldier that moves and attacks; a transport
 * that carries four and unloads them. Units are drawn as plain squares (race colour by kind, an
 * inner square in the player's colour, outlined while under construction), so no object or
 * portrait files are needed.
 */
public class GameDataGen {

	/** Revision in the file name, the one datas/version.xmf gives. */
	static final int REVISION = MiscDataGen.REVISION;

	// ---- icons (datas/gameIcons_*.xmf holds them in this order): { label, 0xAARRGGBB }
	static final int ICON_MINERAL = 0, ICON_OIL = 1, ICON_MOVE = 2, ICON_STOP = 3, ICON_ATTACK = 4, ICON_GATHER = 5,
		ICON_RETURN = 6, ICON_BUILD = 7, ICON_BACK = 8, ICON_RALLY = 9, ICON_CANCEL = 10, ICON_BOARD = 11, ICON_UNLOAD = 12,
		ICON_UNITS = 13, ICON_UPGRADES = 31;
	static final Object[][] ICONS;

	// ---- races and unit kinds; unit index = race * KINDS + kind, upgrade index = race
	static final int RACES = 3;
	static final int BASE = 0, WORKER = 1, BARRACKS = 2, SOLDIER = 3, TRANSPORT = 4, REFINERY = 5, KINDS = 6;
	static final String[] KIND_LABELS = {"Base", "Wrk", "Brk", "Sol", "Trn", "Ref"};
	/** Body colour of each race (0xRRGGBB) and the brightness of each kind, in percent. */
	static final int[] RACE_COLORS = {0x6a7fa8, 0xb08850, 0x8a6aae};
	static final int[] KIND_SHADES = {80, 130, 100, 115, 65, 50};

	// ---- command slots. Mobile units: 0 move (a produced unit gets it towards the rally point), 1 stop,
	// 2 attack / gather / unload, 3 return cargo, 4 board, 6 build tab, 7 and 8 the hidden gathering loops.
	// Buildings: what they make in 0..2, rally point 3, cancel research 6, cancel production 7.
	// Slot 8 lies below the 320-pixel screen (buttons 40 apart), so nothing shown goes there.
	static final int SLOT_MOVE = 0, SLOT_ACT = 2, SLOT_BOARD = 4, SLOT_MINE = 7, SLOT_PUMP = 8, SLOT_RALLY = 3;

	// ---- game object types (GameObject) and masks used in conditions
	static final int GROUND_NORMAL_BUILDING = 12, GROUND_BASE = 13, GROUND_REFINERY = 14, GROUND_LIGHT_LIVING_WEAPON = 16,
		GROUND_HEAVY_MACHINE_WEAPON = 19;
	static final int MASK_TRANSPORT = 1 << GROUND_HEAVY_MACHINE_WEAPON;
	/** Building state bit of a completed unit (1 << 3), and of a worker at work (1 << 4). */
	static final int COMPLETE = 1 << 3, AT_WORK = 1 << 4;
	static final int ANIM_BODY = 0, ANIM_SITE = 1;

	static {
		List<Object[]> icons = new ArrayList<>();
		icons.add(new Object[] {"Min", 0xff40c8ff});
		icons.add(new Object[] {"Oil", 0xff303030});
		icons.add(new Object[] {"Move", 0xff8090a0});
		icons.add(new Object[] {"Stop", 0xff804040});
		icons.add(new Object[] {"Atk", 0xffe03020});
		icons.add(new Object[] {"Get", 0xffe0c020});
		icons.add(new Object[] {"Ret", 0xffe08020});
		icons.add(new Object[] {"Bld", 0xffa07040});
		icons.add(new Object[] {"Back", 0xff606060});
		icons.add(new Object[] {"Rly", 0xffc0c0c0});
		icons.add(new Object[] {"X", 0xff200000});
		icons.add(new Object[] {"In", 0xff4070e0});
		icons.add(new Object[] {"Out", 0xff9040c0});
		for (int r = 0; r < RACES; ++r)
			for (int k = 0; k < KINDS; ++k)
				icons.add(new Object[] {KIND_LABELS[k], 0xff000000 | bodyColor(r, k)});
		for (int r = 0; r < RACES; ++r)
			icons.add(new Object[] {"Wpn", 0xffe05050});
		ICONS = icons.toArray(new Object[0][]);
	}

	// ---- texts: { en, de }
	static final String[][] COMMAND_MESSAGES = {
		{"Not enough minerals.", "Nicht genug Mineralien."},
		{"Not enough oil.", "Nicht genug \u00d6l."},
		{"Not enough hit points.", "Nicht genug Trefferpunkte."},
		{"Not enough energy.", "Nicht genug Energie."},
		{"Not enough supply.", "Nicht genug Versorgung."},
		{"Cannot be placed here.", "Kann hier nicht platziert werden."},
		{"Too many units.", "Zu viele Einheiten."},
		{"Upgrade complete.", "Verbesserung fertig."},
		{"Invalid target.", "Ung\u00fcltiges Ziel."},
		{"Cannot be repaired.", "Kann nicht repariert werden."},
		{"Nothing to gather there.", "Dort gibt es nichts zu sammeln."},
	};
	static final String[][] KIND_NAMES = {{"Base", "Basis"}, {"Worker", "Arbeiter"}, {"Barracks", "Kaserne"},
		{"Soldier", "Soldat"}, {"Transport", "Transporter"}, {"Refinery", "Raffinerie"}};
	static final String[][] KIND_DESCRIPTIONS = {
		{"Produces workers and takes their cargo.", "Baut Arbeiter und nimmt ihre Ladung an."},
		{"Gathers minerals and oil, builds.", "Sammelt Mineralien und \u00d6l, baut."},
		{"Trains soldiers and transports, researches weapons.", "Bildet Soldaten und Transporter aus, erforscht Waffen."},
		{"Fights. Damage %ability:7:16%.", "K\u00e4mpft. Schaden %ability:7:16%."},
		{"Carries up to four units.", "Tr\u00e4gt bis zu vier Einheiten."},
		{"Built on oil; workers pump oil from it.", "Steht auf \u00d6l; Arbeiter pumpen dort \u00d6l."},
	};

	static String[] t(String en, String de) {
		return new String[] {en, de};
	}

	// ---- the data model, written in GameData's read order
	static class Command {
		String[] name, description;
		int type, value;
		byte[][] trigger, action;

		Command(String[] name, String[] description, int type, int value, Script<?> trigger, Script<?> action) {
			this.name = name;
			this.description = description;
			this.type = type;
			this.value = value;
			this.trigger = trigger.build();
			this.action = action != null ? action.build() : null;
		}
	}

	static class Tab {
		byte[][] screen;
		Command[] commands = new Command[9];
	}

	static class Unit {
		String[] name, description;
		int icon, type, order, size, population, supply, mineral, oil, progress, color;
		int[] abilities = new int[13];
		byte[][][] abilityScripts = new byte[13][][];
		byte[][][] status = new byte[3][][];
		List<Tab> tabs = new ArrayList<>();
	}

	static final int CMD_DIRECT = 0, CMD_TARGET = 1, CMD_UNIT = 2, CMD_UPGRADE = 3, CMD_BUILD = 4;
	static final int HP = 0, MAX_HP = 2, DEFENSE = 4, SIGHT = 5, DAMAGE = 7, RANGE = 9, DELAY = 10, MOVE = 11, CAPACITY = 12;

	static int unit(int race, int kind) {
		return race * KINDS + kind;
	}

	static int bodyColor(int race, int kind) {
		int c = RACE_COLORS[race], s = KIND_SHADES[kind], rgb = 0;
		for (int shift = 0; shift < 24; shift += 8)
			rgb |= Math.min(255, ((c >> shift) & 0xff) * s / 100) << shift;
		return rgb;
	}

	// ---- commands
	static Command move() {
		return new Command(t("Move", "Bewegen"), t("Walks to the place or unit.", "Geht zum Ort oder zur Einheit."), CMD_TARGET, ICON_MOVE,
			new Script.Cmd().ret(Script.Cmd.CONTINUE),
			new Script.Act().motion(0, ANIM_BODY, 1, Script.Act.LOOP).label("go").move(0, "go"));
	}

	static Command stop() {
		return new Command(t("Stop", "Halt"), t("Stops what the unit does.", "Bricht ab, was die Einheit tut."), CMD_DIRECT, ICON_STOP,
			new Script.Cmd().ret(Script.Cmd.CONTINUE),
			new Script.Act().motion(0, ANIM_BODY, 1, Script.Act.LOOP));
	}

	static Command attack() {
		return new Command(t("Attack", "Angriff"), t("Attacks the unit, or everything on the way there.", "Greift die Einheit an, oder alles auf dem Weg."),
			CMD_TARGET, ICON_ATTACK,
			new Script.Cmd().hostile().ret(Script.Cmd.CONTINUE),
			new Script.Act().motion(0, ANIM_BODY, 1, Script.Act.LOOP)
				.label("watch").watch("chase", "walk", "end")
				.attack()
				.stop(Script.Act.INTERRUPT, "watch")
				.label("chase").move(0, "watch")
				.stop(Script.Act.INTERRUPT, "watch")
				.label("walk").move(0, "watch"));
	}

	/** Fights back and chases enemies in sight (the soldier's idle script). */
	static Script<?> guard() {
		return new Script.Act().motion(0, ANIM_BODY, 1, Script.Act.LOOP)
			.label("watch").watch("chase", "end", "end")
			.attack()
			.stop(Script.Act.INTERRUPT, "watch")
			.label("chase").move(0, "watch")
			.stop(Script.Act.INTERRUPT, "watch");
	}

	static Command gather() {
		return new Command(t("Gather", "Sammeln"), t("Gathers minerals, or oil from an own refinery.", "Sammelt Mineralien, oder \u00d6l aus einer eigenen Raffinerie."),
			CMD_TARGET, ICON_GATHER,
			new Script.Cmd().isTargeting("dry")
				.gatherReady("oil", "bad")
				.command(SLOT_MINE)
				.label("oil").command(SLOT_PUMP)
				.label("bad").message(10).ret(Script.Cmd.UNABLED)
				.label("dry").ret(Script.Cmd.CONTINUE),
			null);
	}

	/** Hidden command holding the gathering loop of one resource kind (chained from Gather). */
	static Command gatherLoop(int kind, int amount) {
		String[] name = kind == 0 ? t("Mine", "Abbauen") : t("Pump", "Pumpen");
		return new Command(name, name, CMD_DIRECT, kind == 0 ? ICON_MINERAL : ICON_OIL,
			new Script.Cmd().ret(Script.Cmd.HIDDEN),
			new Script.Act().motion(0, ANIM_BODY, 1, Script.Act.LOOP)
				.label("loop").hasCargo("back", "find")
				.label("back").findBase("end")
				.label("toBase").move(1, "toBase")
				.returnCargo("toBase", "end")
				.label("find").findResource(kind, "end")
				.label("toResource").move(1, "toResource")
				.occupy("toResource", "end")
				.await(16)
				.gather(amount)
				.stop(Script.Act.INTERRUPT, "loop"));
	}

	static Command returnCargo() {
		return new Command(t("Return", "Abliefern"), t("Brings the cargo to the nearest base.", "Bringt die Ladung zur n\u00e4chsten Basis."), CMD_DIRECT, ICON_RETURN,
			new Script.Cmd().ret(Script.Cmd.CONTINUE),
			new Script.Act().motion(0, ANIM_BODY, 1, Script.Act.LOOP)
				.hasCargo("back", "end")
				.label("back").findBase("end")
				.label("toBase").move(1, "toBase")
				.returnCargo("toBase", "end"));
	}

	static Command board() {
		return new Command(t("Board", "Einsteigen"), t("Gets into an own transport.", "Steigt in einen eigenen Transporter."), CMD_TARGET, ICON_BOARD,
			new Script.Cmd().isTargeting("dry")
				.isTarget(Script.condition(MASK_TRANSPORT, 5), "bad")
				.ret(Script.Cmd.CONTINUE)
				.label("bad").message(8).ret(Script.Cmd.UNABLED)
				.label("dry").ret(Script.Cmd.CONTINUE),
			new Script.Act().motion(0, ANIM_BODY, 1, Script.Act.LOOP)
				.label("go").move(1, "go")
				.sendCall("end")
				.stop(Script.Act.INTERRUPT, "go"));
	}

	static Command unload() {
		return new Command(t("Unload", "Ausladen"), t("Drives there and unloads everyone.", "F\u00e4hrt hin und l\u00e4dt alle aus."), CMD_TARGET, ICON_UNLOAD,
			new Script.Cmd().isTransporting("hide").ret(Script.Cmd.CONTINUE)
				.label("hide").ret(Script.Cmd.EMPTY),
			new Script.Act().motion(0, ANIM_BODY, 1, Script.Act.LOOP)
				.label("go").move(0, "go")
				.unload(true));
	}

	static Command buildMenu(int tab, boolean open) {
		return new Command(open ? t("Build", "Bauen") : t("Back", "Zur\u00fcck"),
			open ? t("Shows the buildings.", "Zeigt die Geb\u00e4ude.") : t("Back to the commands.", "Zur\u00fcck zu den Befehlen."),
			CMD_DIRECT, open ? ICON_BUILD : ICON_BACK,
			new Script.Cmd().tab(tab).ret(Script.Cmd.CONTINUE), null);
	}

	static Command build(int race, int kind) {
		int u = unit(race, kind);
		return new Command(KIND_NAMES[kind], KIND_DESCRIPTIONS[kind], CMD_BUILD, u,
			new Script.Cmd().buildReady(u, "busy", "fail")
				.tab(0)
				.ret(Script.Cmd.STOP)
				.label("busy").ret(Script.Cmd.RETRY)
				.label("fail").ret(Script.Cmd.UNABLED),
			new Script.Act().motion(0, ANIM_BODY, 1, Script.Act.LOOP)
				.label("go").move(1, "go")
				.startBuild(u, 1, "end")
				.label("work").isBuilding(AT_WORK, "end")
				.await(5)
				.stop(Script.Act.YIELD, "work"));
	}

	static Command produce(int race, int kind) {
		int u = unit(race, kind);
		return new Command(KIND_NAMES[kind], KIND_DESCRIPTIONS[kind], CMD_UNIT, u,
			new Script.Cmd().isBuilding(COMPLETE, "hide")
				.produce(u, "busy", "fail")
				.ret(Script.Cmd.STOP)
				.label("busy").ret(Script.Cmd.RETRY)
				.label("fail").ret(Script.Cmd.UNABLED)
				.label("hide").ret(Script.Cmd.EMPTY),
			null);
	}

	static Command rally() {
		return new Command(t("Rally", "Sammelpunkt"), t("New units go there.", "Neue Einheiten gehen dorthin."), CMD_TARGET, ICON_RALLY,
			new Script.Cmd().isBuilding(COMPLETE, "hide").rallyPoint().ret(Script.Cmd.CONTINUE)
				.label("hide").ret(Script.Cmd.EMPTY),
			null);
	}

	static Command cancelProduce() {
		return new Command(t("Cancel", "Abbrechen"), t("Cancels the last unit in the queue.", "Bricht die letzte Einheit der Reihe ab."), CMD_DIRECT, ICON_CANCEL,
			new Script.Cmd().cancelProduce("busy", "hide")
				.ret(Script.Cmd.STOP)
				.label("busy").ret(Script.Cmd.RETRY)
				.label("hide").ret(Script.Cmd.EMPTY),
			null);
	}

	static Command upgrade(int race) {
		return new Command(t("Weapons", "Waffen"), t("Soldiers deal 3 more damage.", "Soldaten machen 3 Schaden mehr."), CMD_UPGRADE, race,
			new Script.Cmd().isBuilding(COMPLETE, "hide")
				.upgrade(race, "poor", "hide")
				.ret(Script.Cmd.STOP)
				.label("poor").ret(Script.Cmd.UNABLED)
				.label("hide").ret(Script.Cmd.EMPTY),
			null);
	}

	static Command cancelUpgrade() {
		return new Command(t("Cancel research", "Forschung abbrechen"), t("Cancels the research.", "Bricht die Forschung ab."), CMD_DIRECT, ICON_CANCEL,
			new Script.Cmd().cancelUpgrade("hide").ret(Script.Cmd.STOP)
				.label("hide").ret(Script.Cmd.EMPTY),
			null);
	}

	// ---- screen commands (a tap on the map with the unit selected). One that ends in EMPTY leaves
	// the tap to the selection: a tap on an own unit (other than a transport to board) selects it.
	static Script<?> workerScreen(boolean inBuildTab) {
		Script.Cmd s = new Script.Cmd();
		if (inBuildTab) s.tab(0);
		return s.isTarget(Script.condition(MASK_TRANSPORT, 5), "gather")
			.command(SLOT_BOARD)
			.label("gather").gatherReady("oil", "own")
			.command(SLOT_MINE)
			.label("oil").command(SLOT_PUMP)
			.label("own").isTarget(Script.condition(0, 5), "move")
			.ret(Script.Cmd.EMPTY)
			.label("move").command(SLOT_MOVE);
	}

	/** A building's or a transport's screen command: the order of slot, or the selection of an own unit. */
	static Script<?> orderScreen(int slot) {
		return new Script.Cmd().isTarget(Script.condition(0, 5), "order")
			.ret(Script.Cmd.EMPTY)
			.label("order").command(slot);
	}

	static Script<?> soldierScreen() {
		return new Script.Cmd().isTarget(Script.condition(0, 0), "own")
			.command(SLOT_ACT)
			.label("own").isTarget(Script.condition(MASK_TRANSPORT, 5), "select")
			.command(SLOT_BOARD)
			.label("select").isTarget(Script.condition(0, 5), "move")
			.ret(Script.Cmd.EMPTY)
			.label("move").command(SLOT_MOVE);
	}

	// ---- units
	static Unit newUnit(int race, int kind, int type, int order, int size, int population, int supply, int mineral, int oil, int progress) {
		Unit u = new Unit();
		u.name = KIND_NAMES[kind];
		u.description = KIND_DESCRIPTIONS[kind];
		u.icon = ICON_UNITS + unit(race, kind);
		u.type = type;
		u.order = order;
		u.size = size;
		u.population = population;
		u.supply = supply;
		u.mineral = mineral;
		u.oil = oil;
		u.progress = progress;
		u.color = bodyColor(race, kind);
		return u;
	}

	static Tab tab(Script<?> screen, Command... slots) {
		Tab t = new Tab();
		t.screen = screen != null ? screen.build() : null;
		for (int i = 0; i < slots.length; ++i) t.commands[i] = slots[i];
		return t;
	}

	static byte[][] idle(int ticks) {
		return new Script.Act().motion(0, ANIM_BODY, 1, Script.Act.LOOP).await(ticks).build();
	}

	static Unit building(int race, int kind, int type, int order, int supply, int mineral, int progress, int hp) {
		Unit u = newUnit(race, kind, type, order, 2, 0, supply, mineral, 0, progress);
		u.abilities[HP] = u.abilities[MAX_HP] = hp;
		u.abilities[DEFENSE] = 1;
		u.abilities[SIGHT] = 7;
		u.status[1] = new Script.Act().motion(0, ANIM_SITE, 1, Script.Act.LOOP).await(20).build();
		u.status[2] = idle(20);
		return u;
	}

	static Unit mobile(int race, int kind, int type, int order, int population, int mineral, int oil, int progress, int hp, int speed) {
		Unit u = newUnit(race, kind, type, order, 1, population, 0, mineral, oil, progress);
		u.abilities[HP] = u.abilities[MAX_HP] = hp;
		u.abilities[SIGHT] = 7;
		u.abilities[MOVE] = speed;
		u.status[1] = u.status[2] = idle(10);
		return u;
	}

	static List<Unit> race(int r) {
		List<Unit> units = new ArrayList<>();

		Unit base = building(r, BASE, GROUND_BASE, 2, 12, 300, 400, 500);
		base.tabs.add(tab(orderScreen(SLOT_RALLY),
			produce(r, WORKER), null, null, rally(), null, null, null, cancelProduce()));
		units.add(base);

		Unit worker = mobile(r, WORKER, GROUND_LIGHT_LIVING_WEAPON, 3, 1, 50, 0, 60, 40, 6);
		worker.tabs.add(tab(workerScreen(false),
			move(), stop(), gather(), returnCargo(), board(), null, buildMenu(1, true), gatherLoop(0, 8), gatherLoop(1, 4)));
		worker.tabs.add(tab(workerScreen(true),
			build(r, BASE), build(r, BARRACKS), build(r, REFINERY), null, null, null, null, buildMenu(0, false)));
		units.add(worker);

		Unit barracks = building(r, BARRACKS, GROUND_NORMAL_BUILDING, 1, 6, 150, 240, 400);
		barracks.tabs.add(tab(orderScreen(SLOT_RALLY),
			produce(r, SOLDIER), produce(r, TRANSPORT), upgrade(r), rally(), null, null, cancelUpgrade(), cancelProduce()));
		units.add(barracks);

		Unit soldier = mobile(r, SOLDIER, GROUND_LIGHT_LIVING_WEAPON, 5, 1, 50, 25, 80, 60, 6);
		soldier.abilityScripts[DAMAGE] = new Script.Abt().set(6).addUpgrade(r, 3).build();
		soldier.abilities[RANGE] = 3;
		soldier.abilities[DELAY] = 15;
		soldier.status[1] = soldier.status[2] = guard().build();
		soldier.tabs.add(tab(soldierScreen(), move(), stop(), attack(), null, board()));
		units.add(soldier);

		Unit transport = mobile(r, TRANSPORT, GROUND_HEAVY_MACHINE_WEAPON, 4, 2, 100, 50, 120, 120, 5);
		transport.abilities[DEFENSE] = 1;
		transport.abilities[CAPACITY] = 4;
		transport.tabs.add(tab(orderScreen(SLOT_MOVE), move(), stop(), unload()));
		units.add(transport);

		Unit refinery = building(r, REFINERY, GROUND_REFINERY, 0, 0, 75, 160, 300);
		refinery.tabs.add(tab(null));
		units.add(refinery);

		return units;
	}

	// ---- art: animation records (Graphics.drawAnimation)
	static void record(Xmf f, int action, Xmf payload) {
		byte[] p = payload.bytes();
		f.i8(action).i8(p.length).raw(p);
	}

	static void color(Xmf f, int rgba) {
		record(f, 0, new Xmf().i32(rgba));
	}

	static void rect(Xmf f, int half, boolean fill) {
		record(f, 31, new Xmf().i16(-half).i16(-half).i16(2 * half).i16(2 * half).bool(fill));
	}

	/** Body square in the unit colour, an inner square in the player's colour, black outlines; hollow for a site. */
	static byte[] unitFrame(int rgb, int half, boolean site) {
		Xmf f = new Xmf();
		color(f, rgb << 8 | 0xff);
		rect(f, half, !site);
		color(f, 0x000000ff);
		rect(f, half, false);
		record(f, 40, new Xmf().i8(255));	// EXTERN_FILTER: the player's colour
		rect(f, half / 2, true);
		color(f, 0x000000ff);
		rect(f, half / 2, false);
		return f.bytes();
	}

	static byte[] plainFrame(int rgba, int half) {
		Xmf f = new Xmf();
		color(f, rgba);
		rect(f, half, true);
		color(f, 0x000000ff);
		rect(f, half, false);
		return f.bytes();
	}

	// ---- file writers
	static void writeUnit(Xmf x, Unit u, int lang) {
		int half = u.size == 2 ? 30 : u.type == GROUND_HEAVY_MACHINE_WEAPON ? 14 : 11;
		x.str(u.name[lang]).str(u.description[lang]).i16(u.icon).i16(-1).i16(-1).i8(u.type)
			.i8(u.order).i8(u.size - 1).i8(u.size - 1).i8(u.population).i8(u.supply)
			.i16(u.mineral).i16(u.oil).i16(u.progress)
			.i16(2 * half + 4).i16(half + 2).i16(half)
			.i32(u.color << 8 | 0xff);
		x.byte2D(u.size == 2 ? new byte[][] {plainFrame(0xffffffff, 32)} : null);
		byte[][][][] animations = new byte[u.size == 2 ? 2 : 1][][][];
		animations[ANIM_BODY] = new byte[][][] {{unitFrame(u.color, half, false)}};
		if (u.size == 2) animations[ANIM_SITE] = new byte[][][] {{unitFrame(u.color, half, true)}};
		x.byte4D(animations);
		for (int i = 0; i < 13; ++i) {
			byte[][] script = u.abilityScripts[i];
			if (script == null && u.abilities[i] != 0) script = new Script.Abt().set(u.abilities[i]).build();
			x.byte2D(script);
		}
		x.byte2D(null);	// frame trigger
		x.byte3D(u.status);
		x.len(u.tabs.size());
		for (Tab t : u.tabs) {
			x.byte2D(t.screen).byte2D(t.screen);
			int count = 0;
			for (Command c : t.commands) if (c != null) ++count;
			x.len(count);
			for (int slot = 0; slot < 9; ++slot) {
				Command c = t.commands[slot];
				if (c == null) continue;
				x.i8(slot).str(c.name[lang]).str(c.description[lang]).i8(c.type).i16(c.value).byte2D(c.trigger).byte2D(c.action);
			}
		}
	}

	static byte[] gameFile(int lang) {
		// limits (supply, units), locate range 2 (how far a unit is set down, and how near a walk
		// that had to sidestep counts as arrived), resource range 3
		Xmf x = new Xmf().i16(200).i16(200).i8(2).i8(3)
			.i32(0x30ff30ff).i32(0xff3030ff).i32(0xffff60ff);
		// resources: mineral (1x1) and oil (2x2); one level, one shape, one frame
		x.str(t("Minerals", "Mineralien")[lang]).i16(ICON_MINERAL).i16(-1).i8(0).i8(0).i16(24).i16(12).i16(10).i32(0x40c8ffff)
			.len(1).i16(0).byte3D(new byte[][][] {{plainFrame(0x40c8ffff, 10)}});
		x.str(t("Oil", "\u00d6l")[lang]).i16(ICON_OIL).i16(-1).i8(1).i8(1).i16(60).i16(30).i16(28).i32(0x303030ff)
			.len(1).i16(0).byte3D(new byte[][][] {{plainFrame(0x303030ff, 28)}});
		List<String> messages = new ArrayList<>();
		for (String[] m : COMMAND_MESSAGES) messages.add(m[lang]);
		x.strs(messages);
		// melee settings per race: 100 minerals; a base, four workers and a soldier
		x.len(RACES);
		for (int r = 0; r < RACES; ++r) {
			int w = unit(r, WORKER);
			x.i16(100).i16(0).short1D(unit(r, BASE), w, w, w, w, unit(r, SOLDIER));
		}
		x.len(RACES * KINDS);
		for (int r = 0; r < RACES; ++r)
			for (Unit u : race(r)) writeUnit(x, u, lang);
		// upgrades: one "Weapons" level per race
		x.len(RACES);
		for (int r = 0; r < RACES; ++r)
			x.len(1).str(t("Weapons", "Waffen")[lang]).i16(ICON_UPGRADES + r).i16(100).i16(100).i16(200);
		x.len(0);	// buffs
		x.len(0);	// regions
		x.len(0);	// extended animations
		return x.bytes();
	}

	/** One tile (0, grass) in a 32x32 atlas, one pattern frame that no terrain uses. */
	static byte[] terrainFile() {
		return new Xmf().root(0, Xmf.png(32, 32, 0xff808080, null, Xmf.RECT))
			.len(1).i16(0).i16(0).i16(32).i16(32)
			.root(0, Xmf.png(32, 32, 0xff3a7a30, null, Xmf.FRAME))
			.bytes();
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args[0]);
		Xmf.save(root, String.format("exdatas/game_en[%03d].xmf", REVISION), gameFile(0));
		Xmf.save(root, String.format("exdatas/game_de[%03d].xmf", REVISION), gameFile(1));
		Xmf.save(root, "exdatas/terrain[000].xmf", terrainFile());
	}
}
