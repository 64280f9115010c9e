import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes datas/gameIcons_en.xmf / _de.xmf (the icon sheet: RootImage + Derived[], one icon per entry
 * of GameDataGen.ICONS, in that order) and
 * datas/gameInterface_en.xmf / _de.xmf (the in-game HUD: RootImage, 73 images in IMAGE_* order,
 * 6 animations, 39 messages), read by GameData.loadInterface().
 */
public class GameInterfaceGen {

	static final int NORMAL = MenuDataGen.NORMAL, PRESSED = MenuDataGen.PRESSED, DISABLED = MenuDataGen.DISABLED,
			SELECTED = MenuDataGen.SELECTED, FRAME = MenuDataGen.FRAME, ICON = MenuDataGen.ICON;
	static final int MINERAL = 0xff40c8ff, OIL = 0xff303030, SUPPLY = 0xff30a050;

	/** German words for the icon labels of GameDataGen.ICONS (the game data decides which icons exist). */
	static final String[][] ICON_DE = {
		{"Oil", "Öl"}, {"Move", "Gehen"}, {"Stop", "Halt"}, {"Atk", "Angr"}, {"Get", "Holen"}, {"Ret", "Abg."}, {"Bld", "Bau"},
		{"Back", "Zur."}, {"Rly", "Samm"}, {"In", "Ein"}, {"Out", "Aus"}, {"Base", "Basis"}, {"Wrk", "Arb"}, {"Brk", "Kas"},
		{"Sol", "Sold"}, {"Trn", "Trp"}, {"Ref", "Raff"}, {"Wpn", "Waff"},
	};

	static String german(String en) {
		for (String[] w : ICON_DE) if (w[0].equals(en)) return w[1];
		return en;
	}

	public static void main(String[] args) throws Exception {
		File root = new File(args[0]);
		for (String lang : new String[] {"en", "de"}) {
			boolean de = lang.equals("de");
			Xmf.Sheet icons = new Xmf.Sheet(256);
			for (Object[] i : GameDataGen.ICONS) icons.add(28, 26, (Integer) i[1], de ? german((String) i[0]) : (String) i[0]);
			new Xmf().sheet(icons).save(root, "datas/gameIcons_" + lang + ".xmf");

			Xmf x = new Xmf().sheet(images(de));
			x.byte3D(animations());
			List<String> msgs = new ArrayList<>();
			for (String[] m : MESSAGES) msgs.add(de ? m[1] : m[0]);
			if (msgs.size() != 39) throw new IllegalStateException("game messages: " + msgs.size());
			x.strs(msgs);
			x.save(root, "datas/gameInterface_" + lang + ".xmf");
		}
	}

	static Xmf.Sheet images(boolean de) {
		Xmf.Sheet s = new Xmf.Sheet(256);
		s.add(152, 100, 0xc0202830, null);		// 0 control box (bottom left, under tab and minimap)
		s.add(56, 90, NORMAL, "Tab");			// 1 tab button (held for the alternate tap)
		s.add(56, 90, PRESSED, "Tab");			// 2 tab button, held
		s.add(41, 37, FRAME, null, Xmf.FRAME);		// 3 icon button
		s.add(41, 37, PRESSED, null, Xmf.FRAME);	// 4 icon button, pressed
		s.add(56, 37, 0xff485868, null, Xmf.FRAME);	// 5 command button
		s.add(56, 37, PRESSED, null, Xmf.FRAME);	// 6 command button, pressed
		s.add(56, 37, DISABLED, null, Xmf.FRAME);	// 7 command button, disabled
		s.add(56, 37, SELECTED, null, Xmf.FRAME);	// 8 working button
		s.add(90, 10, 0xff202020, null);		// 9 selection bar back
		s.add(82, 6, 0xffffffff, null);			// 10 selection bar fill (tinted by the caller)
		s.add(160, 10, 0xff202020, null);		// 11 progress back
		s.add(12, 12, MINERAL, null);			// 12 status: mineral
		s.add(12, 12, OIL, null);			// 13 status: oil
		s.add(12, 12, SUPPLY, null);			// 14 status: supply
		s.add(64, 22, 0xa0000000, null);		// 15 status back
		s.add(5, 4, SELECTED, null);			// 16 hp gauge cell
		s.add(32, 16, SELECTED, null, Xmf.OVAL);	// 17 selection mark
		for (int i = 0; i < 11; ++i) s.add(16, 16, 0xffd02020, null, Xmf.OVAL);	// 18..28 target pieces
		s.add(32, 12, 0x60000000, null, Xmf.OVAL);	// 29 shadow
		s.add(32, 32, 0x8040c040, null);		// 30 build placement
		s.add(8, 8, 0xffffffff, null);			// 31 minimap event, on
		s.add(8, 8, 0xffff4040, null);			// 32 minimap event, off
		s.add(6, 9, 0xffffffff, "-");			// 33 command number sign
		for (int d = 0; d <= 9; ++d) s.add(6, 9, 0xff202020, "" + d);	// 34..43 command digits
		s.add(50, 22, NORMAL, "Menu");			// 44 menu button
		s.add(50, 22, PRESSED, "Menu");			// 45
		s.add(50, 22, NORMAL, de ? "Ansicht" : "View");	// 46 view button
		s.add(50, 22, PRESSED, de ? "Ansicht" : "View");	// 47
		for (int d = 0; d <= 9; ++d) s.add(12, 14, 0xff202020, "" + d);	// 48..57 selection digits
		s.add(38, 27, NORMAL, null);			// 58 replay button
		s.add(38, 27, PRESSED, null);			// 59 replay button, pressed
		s.add(36, 16, 0xff202020, "Pause");		// 60 pause
		s.add(36, 16, 0xff202020, "Play");		// 61 play (while paused)
		s.add(36, 16, 0xff202020, ">>");		// 62 faster
		s.add(36, 16, 0xff202020, "<<");		// 63 slower
		s.add(36, 16, 0xff202020, de ? "Zus." : "Obs");	// 64 observer
		for (int i = 0; i < 8; ++i) s.add(8, 8, 0xff9090a0, null);	// 65..72 dialog corners and edges
		if (s.size() != 73) throw new IllegalStateException("game images: " + s.size());
		return s;
	}

	static byte[][][] animations() {
		byte[][][] a = new byte[6][][];
		// 0 selected command: a pulsing frame over the command button
		a[0] = new byte[][] {
			new Xmf.Frame().color(0xffff40ff).rect(-28, -18, 56, 37, false).bytes(),
			new Xmf.Frame().color(0xffffffff).rect(-27, -17, 54, 35, false).bytes()};
		// 1 move target: a green ring shrinking
		a[1] = new byte[6][];
		for (int i = 0; i < 6; ++i) {
			int r = 14 - 2 * i;
			a[1][i] = new Xmf.Frame().color(0x40ff40ff).arc(-r, -r / 2, 2 * r, r, 0, 360, false).bytes();
		}
		// 2 target object marker (tinted by the caller, scaled to the sprite)
		a[2] = new byte[][] {new Xmf.Frame().arc(-16, -16, 32, 32, 0, 360, false).bytes()};
		// 3 destination (friendly), 4 destination (hostile)
		a[3] = new byte[][] {new Xmf.Frame().color(0x40ff40ff).rect(-3, -3, 6, 6, true).bytes()};
		a[4] = new byte[][] {new Xmf.Frame().color(0xff4040ff).rect(-3, -3, 6, 6, true).bytes()};
		// 5 minimap event: blinks for 40 frames (its length is the event's lifetime)
		a[5] = new byte[40][];
		for (int i = 0; i < 40; ++i) a[5][i] = new Xmf.Frame().image(0, (i / 5) % 2 == 0 ? 31 : 32, -4, -4).bytes();
		return a;
	}

	static final String[][] MESSAGES = {
		{"Pause", "Pause"},	// 0..8 menu items
		{"Resume", "Weiter"},
		{"Chat", "Chat"},
		{"Save", "Speichern"},
		{"Load", "Laden"},
		{"Mission", "Mission"},
		{"Options", "Optionen"},
		{"Leave game", "Spiel verlassen"},
		{"Exit", "Beenden"},
		{"All", "Alle"},	// 9 chat target
		{"Allies", "Verbündete"},	// 10
		{"Waiting for players:", "Warte auf Spieler:"},	// 11 (names follow on own lines)
		{"%d seconds left", "Noch %d Sekunden"},	// 12 (seconds)
		{"%s paused the game.", "%s hat das Spiel angehalten."},	// 13 (name)
		{"The game cannot be paused now.", "Das Spiel kann jetzt nicht angehalten werden."},	// 14
		{"%s resumed the game.", "%s hat das Spiel fortgesetzt."},	// 15 (name)
		{"%s has been neutralized.", "%s wurde neutralisiert."},	// 16 (name)
		{"%s is back in the game.", "%s ist wieder im Spiel."},	// 17 (name)
		{"Leave the game?", "Spiel verlassen?"},	// 18
		{"Victory!", "Sieg!"},	// 19..25 end by result 1..7
		{"Victory!", "Sieg!"},
		{"Victory!", "Sieg!"},
		{"Victory!", "Sieg!"},
		{"Defeat.", "Niederlage."},
		{"Draw.", "Unentschieden."},
		{"The game is over.", "Das Spiel ist vorbei."},
		{"Victory! Keep playing?", "Sieg! Weiterspielen?"},	// 26..32 end, may continue (surrender)
		{"Victory! Keep playing?", "Sieg! Weiterspielen?"},
		{"Victory! Keep playing?", "Sieg! Weiterspielen?"},
		{"Victory! Keep playing?", "Sieg! Weiterspielen?"},
		{"Defeat. Keep watching?", "Niederlage. Weiter zusehen?"},
		{"Draw. Keep playing?", "Unentschieden. Weiterspielen?"},
		{"The game is over. Keep watching?", "Das Spiel ist vorbei. Weiter zusehen?"},
		{"Game saved.", "Spiel gespeichert."},	// 33
		{"Save the game here?", "Spiel hier speichern?"},	// 34
		{"Load this game?", "Dieses Spiel laden?"},	// 35
		{"Stop seeking?", "Suchlauf abbrechen?"},	// 36
		{"%s\n\nObjectives:\n%s\n\n%s", "%s\n\nZiele:\n%s\n\n%s"},	// 37 (name, objectives, mission)
		{"The connection is slow.", "Die Verbindung ist langsam."},	// 38
	};
}
