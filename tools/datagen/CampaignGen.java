import java.io.File;
import java.io.IOException;

/**
 * The bundled campaign in readable form: campaigns/en|de/00000001.xmf with two stages, each a
 * picture and a complete map (MapGen.map) for the person (slot 0, race 0) against the computer
 * (slot 1, race 1). Stage 1 is won by holding 200 minerals, stage 2 by destroying the enemy
 * buildings; both are lost when the person's buildings are gone. A won stage opens the next one.
 */
public class CampaignGen {

	static final int[][] SLOTS = {MapGen.slot(MapGen.OPEN, 0, 0, true, 0), MapGen.slot(MapGen.COMPUTER, 1, 1, true, 1)};
	static final int[][] STARTS = {{6, 6}, {17, 17}};

	/** Melee rules, and victory once player 0 holds 200 minerals. */
	static byte[][][] gatherScenario() {
		return new byte[][][] {new Script.Mst().meleeInit()
			.label("loop").meleeGame()
			.hasResource(0, 0, 200, "loop", false)
			.gameEnd(Script.Mst.VICTORY)
			.build()};
	}

	static byte[] campaign(String name, String objectives, String[][] stages, byte[][] maps, int[] colors) {
		Xmf x = new Xmf().i32(100).str(name).str(objectives).len(stages.length);
		Xmf data = new Xmf();
		for (int i = 0; i < stages.length; ++i) {
			byte[] picture = Xmf.png(96, 48, colors[i], stages[i][0], Xmf.RECT);
			x.str(stages[i][0]).str(stages[i][1]).i32(data.bytes().length).i32(picture.length).i32(maps[i].length);
			data.raw(picture).raw(maps[i]);
		}
		return x.raw(data.bytes()).bytes();
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args[0]);
		String[][] langs = {
			{"en", "Training", "Learn to gather and to fight.", "Gather", "Gather 200 minerals.", "Attack", "Destroy all enemy buildings."},
			{"de", "Ausbildung", "Lerne Sammeln und K\u00e4mpfen.", "Sammeln", "Sammle 200 Mineralien.", "Angriff", "Zerst\u00f6re alle feindlichen Geb\u00e4ude."}};
		for (String[] l : langs) {
			byte[][] maps = {
				MapGen.map(l[3], l[4], SLOTS, 24, STARTS, gatherScenario()),
				MapGen.map(l[5], l[6], SLOTS, 24, STARTS, MapGen.melee())};
			Xmf.save(root, "campaigns/" + l[0] + "/00000001.xmf",
				campaign(l[1], l[2], new String[][] {{l[3], l[4]}, {l[5], l[6]}}, maps, new int[] {0xff40a0e0, 0xffe06040}));
		}
	}
}
