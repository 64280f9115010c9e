import java.io.File;
import java.io.IOException;

/**
 * The bundled maps in readable form: maps/en|de/00000041.xmf, a duel of a person against the
 * computer, and 00000042.xmf, two people and the computer. Open grass of one zone; beside every
 * start point a row of six minerals and one oil field (2x2), placed outside the resource range that
 * keeps a base away. The scenario is a plain melee: give out the starting units, then end the game
 * once fewer than two alliances own a building.
 */
public class MapGen {

	static final int OPEN = 0, COMPUTER = 1;
	static final int RANDOM = -1;
	static final int GRASS = 0x3a7a30ff;
	static final int MINERALS = 1000, OIL = 2000;

	/** A slot: control, race, alliance, start point fixed, colour. */
	static int[] slot(int control, int race, int alliance, boolean fixed, int color) {
		return new int[] {control, race, alliance, fixed ? 1 : 0, color};
	}

	static byte[][][] melee() {
		return new byte[][][] {new Script.Mst().meleeInit()
			.label("loop").meleeGame()
			.jump("loop", false)
			.build()};
	}

	/** Map file: header (fits the 512 bytes Room reads), then one scene. */
	static byte[] map(String name, String objectives, int[][] slots, int size, int[][] starts, byte[][][] scenario) {
		byte[] scene = scene(size, starts, scenario);
		Xmf x = new Xmf().i32(100).str(name).str(objectives).len(slots.length);
		for (int[] s : slots) x.i8(s[0]).i8(s[1]).i8(s[2]).bool(s[3] != 0).i8(s[4]);
		x.len(0);	// variables
		x.len(1).i32(0).i32(0).i32(scene.length);
		if (x.bytes().length > 512) throw new IllegalStateException("map header too long: " + name);
		return x.raw(scene).bytes();
	}

	static byte[] scene(int size, int[][] starts, byte[][][] scenario) {
		Xmf terrain = new Xmf();
		for (int i = 0; i < size * size; ++i)
			terrain.i8(0).i16(0).i8(0).i8(2).i32(GRASS).i8(0);	// no pattern, tile 0, altitude 0, buildable, zone 0
		byte[] tiles = terrain.bytes();

		Xmf x = new Xmf().i8(0).i8(0).len(starts.length);
		for (int[] s : starts) x.i8(s[0]).i8(s[1]);
		x.i8(0).i8(size).i8(size).len(tiles.length).raw(tiles);
		x.i8(1).len(0);	// one zone, no way points
		// minerals: one group of six per start point, in a column on the side facing the map edge
		x.len(starts.length);
		for (int[] s : starts) {
			int mx = s[0] < size / 2 ? s[0] - 6 : s[0] + 5;
			x.len(6);
			for (int dy = -2; dy <= 3; ++dy) x.i16(MINERALS).i8(mx).i8(s[1] + dy);
		}
		// oil: one 2x2 field per start point (anchor is the lower right tile)
		x.len(starts.length);
		for (int[] s : starts) x.len(1).i16(OIL).i8(s[0]).i8(s[1] < size / 2 ? s[1] - 5 : s[1] + 6);
		x.len(0);	// root squads
		x.len(0);	// derived squads
		return x.byte3D(scenario).bytes();
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args[0]);
		String[][] langs = {
			{"en", "Duel", "Three Way", "Destroy all enemy buildings."},
			{"de", "Duell", "Dreikampf", "Zerst\u00f6re alle feindlichen Geb\u00e4ude."}};
		for (String[] l : langs) {
			Xmf.save(root, "maps/" + l[0] + "/00000041.xmf", map(l[1], l[3],
				new int[][] {slot(OPEN, RANDOM, 0, false, RANDOM), slot(COMPUTER, RANDOM, 1, false, RANDOM)},
				32, new int[][] {{7, 7}, {24, 24}}, melee()));
			Xmf.save(root, "maps/" + l[0] + "/00000042.xmf", map(l[2], l[3],
				new int[][] {slot(OPEN, RANDOM, 0, false, RANDOM), slot(OPEN, RANDOM, 1, false, RANDOM), slot(COMPUTER, RANDOM, 2, false, RANDOM)},
				32, new int[][] {{7, 7}, {24, 7}, {16, 24}}, melee()));
		}
	}
}
