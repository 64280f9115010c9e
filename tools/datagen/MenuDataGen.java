/*
 * Generates the menu data file in two languages. It builds an image sheet of coloured placeholder
 * rectangles and ovals, many labelled with a word, and appends animations that point at sheet
 * images by index, the localized message table, two tips, and help and about pages as data URLs.
 * write drives each language: images fills the sheet in a fixed index order and checks the final
 * count, animations builds frame lists from literal image indices, and MESSAGES supplies paired
 * English and German strings. Positions are the contract, so an insertion shifts every later
 * index; the size checks catch this except inside the padded animation block.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes exdatas/menu_en.xmf and exdatas/menu_de.xmf, read by client/Data/MenuData.java: the menu
 * sheet with its 277 images (IMAGE_* order), 13 animations (ANIMATION_*), 288 messages
 * (MESSAGE_*), the game-start tips and the help and about pages.
 */
public class MenuDataGen {

	// state colours shared by all placeholders (0xAARRGGBB)
	static final int NORMAL = 0xff2f5f9f, PRESSED = 0xffe0a020, DISABLED = 0xff808080, SELECTED = 0xff2f9f4f;
	// light backgrounds for buttons that get a black word drawn over them
	static final int TEXT_NORMAL = 0xffc8d8f0, TEXT_PRESSED = 0xfff0d070;
	/**
	 * FRAME fills borders and outlined frames, ICON fills icon placeholders, and WORD is the dark
	 * fill behind label images such as the navigation and main-menu words. GameInterfaceGen takes
	 * NORMAL, PRESSED, DISABLED, SELECTED, FRAME and ICON from here, so changing one also
	 * recolours the in-game placeholders.
	 */
	static final int FRAME = 0xff404858, ICON = 0xff6a4fa0, WORD = 0xff203040;

	/**
	 * args[0] is the output root directory; running without an argument throws
	 * ArrayIndexOutOfBoundsException before anything is written.
	 */
	public static void main(String[] args) throws Exception {
		File root = new File(args[0]);
		// English is written first, so an exception while building the German file leaves
		// menu_en.xmf already saved.
		write(root, "en");
		write(root, "de");
	}

	/**
	 * Produces one complete language file; the de flag picks the second column of every localized
	 * pair and the German literals below.
	 */
	static void write(File root, String lang) throws Exception {
		boolean de = lang.equals("de");
		Xmf.Sheet s = new Xmf.Sheet(512);
		// images fills s in place and returns a nested array holding a0, the index where the
		// animation pieces begin (149).
		int[][] anim = images(s, de);
		// The sections go into x in a fixed sequence: sheet, animations, messages, tips, help
		// pages, about pages; moving one changes where every later section starts in the file.
		Xmf x = new Xmf().sheet(s);
		x.byte3D(animations(anim));
		List<String> msgs = new ArrayList<>();
		// Column 0 holds English, column 1 German.
		for (String[] m : MESSAGES) msgs.add(de ? m[1] : m[0]);
		// The guard runs before anything is saved, so a table that gains or loses a row stops
		// generation rather than writing a file with shifted message indices; 288 covers indices
		// 0..287.
		if (msgs.size() != 288) throw new IllegalStateException("messages: " + msgs.size());
		x.strs(msgs);
		// The two game-start tips are written as a second string list after the messages.
		x.strs(de ? "Tipp: Arbeiter sammeln Mineralien und Öl." : "Tip: workers gather minerals and oil.",
				de ? "Tipp: Gebäude bilden neue Einheiten aus." : "Tip: buildings train new units.");
		// help pages: name, url
		x.len(2);
		// Each help entry is a display name followed by its page URL; the len(2) written just
		// before must equal the number of entries written here.
		x.str(de ? "Steuerung" : "Controls").str(page(de ? "Hilfe 1: Steuerung" : "Help 1: controls"));
		x.str(de ? "Spielziel" : "Goal").str(page(de ? "Hilfe 2: Spielziel" : "Help 2: goal of the game"));
		// about pages: name, url (one per about row, messages 285..287)
		x.len(3);
		// Writes three about entries whose names are messages 285, 286 and 287 in the current
		// language, and the same text becomes the page body, e.g. 'Privacy policy' yields
		// data:text/html;charset=utf-8,Privacy%20policy.
		for (int i = 0; i < 3; ++i) {
			String name = de ? MESSAGES[285 + i][1] : MESSAGES[285 + i][0];
			x.str(name).str(page(name));
		}
		// Saved only after every section is built, so an exception above leaves no file for this
		// language.
		x.save(root, "exdatas/menu_" + lang + ".xmf");
	}

	/**
	 * Wraps text as an inline HTML data URL. Only spaces are replaced, with %20, and every other
	 * character, such as a colon or an umlaut, is kept as given: 'Help 1: controls' becomes
	 * data:text/html;charset=utf-8,Help%201:%20controls.
	 */
	static String page(String text) {
		return "data:text/html;charset=utf-8," + text.replace(" ", "%20");
	}

	// ---- images: returns the indices the animations use

	static void pair(Xmf.Sheet s, int w, int h, String label) {
		// Adds two images of equal size and label, normal then pressed, so within a pair the
		// pressed image always sits at the normal index plus one.
		s.add(w, h, NORMAL, label);
		s.add(w, h, PRESSED, label);
	}

	/**
	 * Appends exactly 277 images to s in the fixed IMAGE_* order, with the trailing comments as
	 * the index map. Only labels differ for German; sizes and colours are identical, so both
	 * language files share one index layout.
	 */
	static int[][] images(Xmf.Sheet s, boolean de) {
		// 0..23 IMAGE_MAIN_BUTTON_*: icon buttons in 47x47 frames, normal then pressed
		String[] main = de
				? new String[] {"Zurück", "Ende", "Kanal", "Neu laden", "Items", "Neu", "Weiter", "Karte", "Schreiben", "Laden", "Erstellen", "Speichern"}
				: new String[] {"Back", "Exit", "Channel", "Refresh", "Items", "New", "Next", "Map", "Write", "Load", "Create", "Save"};
		// Twelve labels through pair give indices 0..23, all 44x44: 'Back' at 0 and 1, 'Exit' at 2
		// and 3, and so on.
		for (String m : main) pair(s, 44, 44, m);
		// 24..33 IMAGE_BUTTON_*: backgrounds with a word drawn over them, normal then pressed
		for (int[] wh : new int[][] {{100, 30}, {120, 28}, {86, 30}, {80, 30}}) {
			// Each of the four sizes yields a light normal and a light pressed background with no
			// label, which fills 24..31.
			s.add(wh[0], wh[1], TEXT_NORMAL, null);
			s.add(wh[0], wh[1], TEXT_PRESSED, null);
		}
		// The ladder choice pair lands at 32 and 33 because the loop above added eight images
		// after 23.
		s.add(60, 44, NORMAL, null);			// 32 ladder choice, race/mode image on top
		s.add(60, 44, PRESSED, null);			// 33
		// Edit and delete sub buttons at 34 and 35; delete uses a red fill.
		s.add(30, 30, NORMAL, de ? "Ändern" : "Edit");	// 34 SUB_BUTTON_0
		s.add(30, 30, 0xffb03030, de ? "Lösch." : "Del");	// 35 SUB_BUTTON_1
		// The outlined check box at 36 takes the check mark at 37 drawn over it, and 38 is the box
		// when not chosen.
		s.add(16, 16, 0xffffffff, null, Xmf.FRAME);	// 36 check box
		s.add(10, 10, SELECTED, null);			// 37 check mark (over 36)
		s.add(16, 16, DISABLED, null, Xmf.FRAME);	// 38 check box, not chosen
		s.add(160, 16, FRAME, null);			// 39 simple border
		// The current tab is three slices, left, middle and right, 6, 8 and 6 pixels wide; the
		// grey set at 43..45 repeats the same widths.
		s.add(6, 24, 0xffe8e8e8, null);		// 40..42 tab, current (black word over)
		s.add(8, 24, 0xffe8e8e8, null);
		s.add(6, 24, 0xffe8e8e8, null);
		s.add(6, 24, 0xff505050, null);		// 43..45 tab, other (grey word over)
		s.add(8, 24, 0xff505050, null);
		s.add(6, 24, 0xff505050, null);
		s.add(16, 16, FRAME, null);			// 46 navigation bar (stretched)
		s.add(80, 24, TEXT_PRESSED, null);		// 47 navigation, current tab (black word over)
		String[] nav = de ? new String[] {"Profil", "Kanal", "Rangliste", "Spiele", "Shop"} : new String[] {"Profile", "Channel", "Ranking", "Games", "Shop"};
		// Ten navigation words come from five labels because i % 5 repeats them: 48..52 use the
		// WORD colour and 53..57 the SELECTED colour, e.g. 'Ranking' appears at 50 and again at
		// 55.
		for (int i = 0; i < 10; ++i) s.add(60, 16, i < 5 ? WORD : SELECTED, nav[i % 5]);	// 48..57 navigation words
		s.add(72, 72, FRAME, null, Xmf.FRAME);		// 58 thumbnail border
		s.add(12, 12, ICON, null);			// 59 user icon (channel list)
		String[] races = de ? new String[] {"Zufall", "Volk 1", "Volk 2", "Volk 3"} : new String[] {"Random", "Race 1", "Race 2", "Race 3"};
		// These colours are reused for the race icons at 208..211 and the result races at
		// 255..257, so a race keeps one colour across the menu.
		int[] raceColours = {0xff707070, 0xff6a7fa8, 0xffb08850, 0xff8a6aae};	// random, then the race colours of GameDataGen
		// 60 is random and 61..63 are the three races.
		for (int i = 0; i < 4; ++i) s.add(44, 30, raceColours[i], races[i]);	// 60..63 race
		// i + 1 numbers the labels from 1, so Mode 1..3 land at 64..66.
		for (int i = 0; i < 3; ++i) s.add(44, 30, ICON, (de ? "Modus " : "Mode ") + (i + 1));	// 64..66 ladder mode
		// Rotate toggle: off, normal and pressed, at 67 and 68; on, normal and pressed, at 69 and
		// 70. The off state rests in DISABLED and the on state in SELECTED.
		s.add(40, 20, DISABLED, de ? "Dreh aus" : "Rot off");	// 67 rotate off
		s.add(40, 20, PRESSED, de ? "Dreh aus" : "Rot off");	// 68
		s.add(40, 20, SELECTED, de ? "Dreh an" : "Rot on");	// 69 rotate on
		s.add(40, 20, PRESSED, de ? "Dreh an" : "Rot on");	// 70
		s.add(10, 10, DISABLED, null, Xmf.OVAL);	// 71 user offline
		s.add(10, 10, SELECTED, null, Xmf.OVAL);	// 72 user online
		s.add(200, 10, FRAME, null);			// 73 progress bar back
		s.add(200, 10, SELECTED, null);			// 74 progress bar fill
		// Shop item border at 75, with the selected variant at 76.
		s.add(127, 120, FRAME, null, Xmf.FRAME);	// 75 shop item border
		s.add(127, 120, PRESSED, null, Xmf.FRAME);	// 76 shop item border, selected
		// Gold, silver and bronze rank borders in that order at 77..79.
		s.add(60, 20, 0xffd0b040, null);		// 77..79 rank field borders (gold, silver, bronze)
		s.add(60, 20, 0xffb0b0b0, null);
		s.add(60, 20, 0xffb07040, null);
		s.add(6, 16, 0xff303030, ".");			// 80 large dot
		// d runs 0..9, so digit d sits at 81 + d, e.g. '7' at 88.
		for (int d = 0; d <= 9; ++d) s.add(10, 16, 0xff303030, "" + d);	// 81..90 large digits
		s.add(12, 16, 0xff303030, "P");			// 91 large point sign
		// Euro, dollar, cent, pound and yen signs in that order at 92..96.
		for (String c : new String[] {"\u20AC", "$", "\u00A2", "\u00A3", "\u00A5"}) s.add(12, 16, 0xff303030, c);	// 92..96 currencies
		s.add(40, 16, SELECTED, de ? "GRATIS" : "FREE");	// 97
		s.add(130, 38, NORMAL, null);			// 98 main menu entry
		s.add(130, 38, PRESSED, null);			// 99 main menu entry, selected
		String[] menu = de ? new String[] {"Online", "Kampagne", "Eigenes Spiel", "Wiederholungen", "Beenden"}
				: new String[] {"Online", "Campaign", "Custom Game", "Replays", "Exit"};
		// One word image per main menu entry, in menu order, at 100..104.
		for (String m : menu) s.add(96, 20, WORD, m);	// 100..104 main menu words
		// pair puts Help at 105/106 and Options at 107/108.
		pair(s, 60, 46, de ? "Hilfe" : "Help");	// 105/106
		pair(s, 60, 46, de ? "Optionen" : "Options");	// 107/108
		s.add(34, 16, ICON, "Team");			// 109
		s.add(34, 16, DISABLED, de ? "Zusch." : "Obs");	// 110 observer
		// t runs 1..6, giving T1 at 111 through T6 at 116.
		for (int t = 1; t <= 6; ++t) s.add(20, 16, ICON, "T" + t);	// 111..116
		s.add(64, 64, DISABLED, "?");			// 117 unknown picture
		// The star at 118 is an oval; the achievement-on mark at 127 is a square of the same
		// colour.
		s.add(14, 14, 0xffe0c020, null, Xmf.OVAL);	// 118 achievement star
		s.add(20, 20, DISABLED, null);			// 119 not chosen
		s.add(20, 20, SELECTED, null);			// 120 chosen
		// Attachment counts 1..5, with count n at index 120 + n.
		for (int n = 1; n <= 5; ++n) s.add(12, 12, 0xffc03030, "" + n);	// 121..125 attachment counts
		s.add(20, 12, ICON, "...");			// 126 more info
		s.add(14, 14, 0xffe0c020, null);		// 127 achievement on
		s.add(200, 80, FRAME, null, Xmf.FRAME);	// 128 game select border
		s.add(200, 80, PRESSED, null, Xmf.FRAME);	// 129 game select border, chosen
		s.add(120, 24, NORMAL, de ? "Rangspiel" : "Ladder");	// 130
		s.add(120, 24, PRESSED, de ? "Rangspiel" : "Ladder");	// 131
		s.add(120, 24, NORMAL, de ? "Freies Spiel" : "Free game");	// 132
		s.add(120, 24, PRESSED, de ? "Freies Spiel" : "Free game");	// 133
		// Both label arrays hold five entries; if one grew, the indices after 138 would shift in
		// that language only, and the final count check would stop generation.
		for (String a : de ? new String[] {"Bild", "Wdh.", "Karte", "Kamp.", "Anh."} : new String[] {"Pic", "Rep", "Map", "Camp", "Att"})
			s.add(24, 20, ICON, a);		// 134..138 attachment icons
		s.add(33, 33, NORMAL, de ? "Ändern" : "Edit");	// 139 article menu
		s.add(33, 33, 0xffb03030, de ? "Lösch." : "Del");	// 140
		s.add(33, 33, SELECTED, de ? "Start" : "Play");	// 141
		s.add(33, 33, SELECTED, de ? "Neu" : "Add");	// 142
		s.add(33, 33, NORMAL, de ? "Antw." : "Reply");	// 143
		s.add(24, 12, 0xffd02020, de ? "NEU" : "NEW");	// 144
		s.add(6, 24, 0xfff0f0f0, null);		// 145..147 text view frame
		s.add(8, 24, 0xfff0f0f0, null);
		s.add(6, 24, 0xfff0f0f0, null);
		// 148 is the last image before the animation block, so a0 becomes 149.
		s.add(60, 20, SELECTED, de ? "GESCHAFFT" : "CLEAR");	// 148 stage cleared
		// 149..204 IMAGE_ANIMATIONS_*: pieces the animations draw
		int a0 = s.size();
		// animations() names these pieces by literal index, so moving any of them means updating
		// the matching img calls.
		s.add(24, 24, 0xffffffff, "<");		// 149 flicker arrow left
		s.add(24, 24, 0xffffffff, ">");		// 150 flicker arrow right
		s.add(24, 24, 0xffa0a0a0, "<");		// 151 dim arrow
		s.add(90, 20, WORD, "Start");			// 152 start word (campaign stage)
		// Nine start-button status labels, where starts[i] pairs with startColours[i], e.g. status
		// 7 'Go!' is SELECTED at 160.
		String[] starts = de
				? new String[] {"...", "Start", "Bereit?", "Bereit", "Suche...", "Suche", "Abbruch", "Los!", "Wählen"}
				: new String[] {"...", "Start", "Ready?", "Ready", "Searching", "Search", "Cancel", "Go!", "Choose"};
		int[] startColours = {DISABLED, NORMAL, PRESSED, SELECTED, PRESSED, NORMAL, 0xffb03030, SELECTED, NORMAL};
		for (int i = 0; i < 9; ++i) s.add(76, 40, startColours[i], starts[i]);	// 153..161 start button per status
		// d counts down, so '3' is at 162, '2' at 163 and '1' at 164, matching the frame order of
		// the countdown animation.
		for (int d = 3; d >= 1; --d) s.add(76, 40, SELECTED, "" + d);	// 162..164 countdown 3,2,1
		s.add(76, 40, ICON, de ? "Im Spiel" : "Playing");	// 165
		s.add(16, 16, 0xffe02020, "!", Xmf.OVAL);	// 166 alert
		s.add(24, 24, 0xffa0a0a0, ">");		// 167 dim arrow right
		while (s.size() < 205) s.add(8, 8, DISABLED, null);	// 168..204 spare pieces
		s.add(40, 16, SELECTED, de ? "Bereit" : "Ready");	// 205 slot ready
		s.add(20, 20, 0xffb03030, "X");		// 206 slot exit
		s.add(20, 20, PRESSED, "X");			// 207
		// Race icon labels: 208 shows '?' for random, and 209..211 show 1..3.
		for (int i = 0; i < 4; ++i) s.add(20, 20, raceColours[i], i == 0 ? "?" : "" + i);	// 208..211 race icons
		// Levels 1..15 at 212..226, level l at 211 + l; the small set follows at 227..241, level l
		// at 226 + l.
		for (int l = 1; l <= 15; ++l) s.add(28, 16, 0xff806020, "Lv" + l);	// 212..226 levels
		for (int l = 1; l <= 15; ++l) s.add(16, 12, 0xff806020, "" + l);	// 227..241 small levels
		s.add(40, 30, NORMAL, null);			// 242 slot race button (race icon on top)
		s.add(40, 30, PRESSED, null);			// 243
		s.add(44, 20, NORMAL, de ? "Einladen" : "Invite");	// 244
		s.add(44, 20, NORMAL, de ? "Tauschen" : "Swap");	// 245
		s.add(191, 123, 0xff203a60, "RTS");		// 246 title logo
		// i < 3 labels the first three 'Link' and the last two 'Link 1' and 'Link 2', at 247..251.
		for (int i = 0; i < 5; ++i) s.add(34, 34, ICON, i < 3 ? "Link" : "Link " + (i - 2));	// 247..251 links (250, 251 used)
		s.add(20, 20, ICON, de ? "Nutz." : "Use");	// 252 usufruct icon
		s.add(80, 80, 0xffe0c020, de ? "Punkte" : "Points");	// 253 point icon
		s.add(120, 30, SELECTED, de ? "MISSION ERFÜLLT" : "MISSION CLEAR");	// 254
		// i starts at 1 to skip the random colour, so races 1..3 land at 255..257.
		for (int i = 1; i < 4; ++i) s.add(20, 20, raceColours[i], "" + i);	// 255..257 result race
		s.add(160, 24, WORD, de ? "Ranglistenergebnis" : "Ladder result");	// 258
		s.add(12, 12, SELECTED, "+");			// 259 points up
		s.add(12, 12, 0xffc03030, "-");		// 260 points down
		s.add(12, 12, DISABLED, "=");			// 261 points same
		s.add(200, 24, WORD, de ? "Erfolge erhalten" : "Achievements");	// 262
		for (int i = 0; i < 8; ++i) s.add(8, 8, 0xff9090a0, null);	// 263..270 dialog corners and edges
		s.add(32, 32, ICON, null, Xmf.OVAL);		// 271 default emblem
		s.add(32, 32, PRESSED, null, Xmf.OVAL);	// 272 default emblem, touched
		for (int i = 0; i < 3; ++i) s.add(60, 20, ICON, (de ? "Tafel " : "Board ") + (i + 1));	// 273..275
		s.add(34, 34, ICON, "Link 3");			// 276
		// 277 images means indices 0..276; a count change anywhere above stops generation here,
		// before the file is built.
		if (s.size() != 277) throw new IllegalStateException("menu images: " + s.size());
		// Returns a0 (149) as the single entry of a one-by-one array.
		return new int[][] {{a0}};
	}

	// ---- animations (group 0 = the images above; each frame one image, centred)

	static byte[] img(int index, int w, int h) {
		// Builds a one-image frame from group 0, centred on the origin by offsetting half the
		// size: 76x40 draws at -38, -20. w and h must match the image's real size or it sits off
		// centre; for an odd size the half rounds toward zero.
		return new Xmf.Frame().image(0, index, -w / 2, -h / 2).bytes();
	}

	/**
	 * Holds each given frame for n consecutive entries, giving n * frames.length entries; i / n
	 * picks the source frame, so repeat(5, A, B) yields A five times then B five times. Entries
	 * share the given arrays rather than copying them, and n of 0 gives an empty animation.
	 */
	static byte[][] repeat(int n, byte[]... frames) {
		byte[][] out = new byte[n * frames.length][];
		for (int i = 0; i < out.length; ++i) out[i] = frames[i / n];
		return out;
	}

	/**
	 * Builds the 13 animations, each frame showing one sheet image centred at the origin; every
	 * index used here must agree with the layout built by images.
	 */
	static byte[][][] animations(int[][] a) {
		byte[][][] anims = new byte[13][][];
		// none draws the dim arrow 151 at -12, -12, the same frame img(151, 24, 24) gives, as the
		// off half of the left arrow blink.
		byte[] none = new Xmf.Frame().image(0, 151, -12, -12).bytes();
		// 0, 1 flicker arrows (same frame count): blink
		anims[0] = repeat(5, img(149, 24, 24), none);
		anims[1] = repeat(5, img(150, 24, 24), img(167, 24, 24));
		// 2..10 start button, one per status; the countdown (9) shows 3, 2, 1
		for (int st = 0; st < 9; ++st) anims[2 + st] = repeat(10, img(153 + st, 76, 40));
		// Replaces the status-7 entry the loop just set with 3, 2, 1 and finally the 'Go!' image
		// 160, each held 10 frames for 40 in all; it must come after the loop or the loop would
		// overwrite it.
		anims[9] = repeat(10, img(162, 76, 40), img(163, 76, 40), img(164, 76, 40), img(160, 76, 40));
		// The loop fills only 2..10, so index 11 is set here to the 'Playing' image 165 held for
		// 10 frames.
		anims[11] = repeat(10, img(165, 76, 40));
		// The alert blinks with 5 frames of image 166 followed by 5 zero-length frames, which all
		// share one empty array.
		anims[12] = repeat(5, img(166, 16, 16), new byte[0]);
		return anims;
	}

	// ---- messages, MESSAGE_* order: {en, de}

	static final String[][] MESSAGES = {
		{"OK", "OK"},	// 0 BUTTON_CONFIRM
		{"Open", "Öffnen"},
		{"Submit", "Senden"},
		{"Select", "Wählen"},
		{"Details", "Details"},
		{"Won %d / Lost %d", "Siege %d / Niederlagen %d"},	// 5 RECORD (win, lose)
		{"Rank %d", "Rang %d"},	// 6 RANK (rank)
		{"Achievements: %d", "Erfolge: %d"},	// 7 (achievements)
		{"Ranking: %d", "Platz: %d"},	// 8 (rank)
		{"Level 1", "Stufe 1"}, {"Level 2", "Stufe 2"}, {"Level 3", "Stufe 3"}, {"Level 4", "Stufe 4"}, {"Level 5", "Stufe 5"},
		{"Level 6", "Stufe 6"}, {"Level 7", "Stufe 7"}, {"Level 8", "Stufe 8"}, {"Level 9", "Stufe 9"}, {"Level 10", "Stufe 10"},
		{"Level 11", "Stufe 11"}, {"Level 12", "Stufe 12"}, {"Level 13", "Stufe 13"}, {"Level 14", "Stufe 14"}, {"Level 15", "Stufe 15"},	// 9..23
		{"Users", "Benutzer"},	// 24 USER_LIST_0
		{"Friends", "Freunde"},
		{"Profile", "Profil"},	// 26 PROFILE_TAB_0
		{"Achievements", "Erfolge"},
		{"Emblems", "Embleme"},
		{"Friends", "Freunde"},
		{"Friend list", "Freundesliste"},	// 30 FRIEND_MENU_0
		{"Requests", "Anfragen"},
		{"Add friend", "Freund hinzufügen"},
		{"Total", "Gesamt"},	// 33 RANKING_TAB_0
		{"Weekly", "Woche"},
		{"Friends", "Freunde"},
		{"Rank", "Rang"},	// 36 RANKING_COLUMN_0
		{"Level", "Stufe"},
		{"Name", "Name"},
		{"Wins", "Siege"},
		{"Points", "Punkte"},
		{"Change", "Änderung"},
		{"Reply", "Antworten"},	// 42
		{"Select", "Auswählen"},
		{"Ladder: play a ranked game against a matched opponent.", "Rangspiel: Spiel gegen einen passenden Gegner."},	// 44
		{"Free game: create or join a room.", "Freies Spiel: Raum erstellen oder beitreten."},	// 45
		{"Ladder request failed.", "Rangspiel-Anfrage fehlgeschlagen."},	// 46
		{"Create room", "Raum erstellen"},	// 47
		{"Enter", "Betreten"},	// 48
		{"Invite", "Einladen"},	// 49
		{"Purchase", "Kaufen"},	// 50
		{"Download", "Herunterladen"},
		{"Play", "Spielen"},
		{"Play this replay?", "Diese Wiederholung abspielen?"},	// 53
		{"Link", "Link"},	// 54
		{"My articles", "Meine Beiträge"},
		{"Our articles", "Unsere Beiträge"},
		{"All articles", "Alle Beiträge"},
		{"Recent", "Neu"},	// 58
		{"Popular", "Beliebt"},
		{"Points", "Punkte"},	// 60
		{"Buy", "Kaufen"},
		{"Gift", "Schenken"},
		{"Buy", "Kaufen"},
		{"Gift", "Schenken"},
		{"Charge", "Aufladen"},	// 65
		{"No item selected.", "Kein Artikel gewählt."},
		{"Delete", "Löschen"},
		{"Player name", "Spielername"},	// 68 INPUT_ACCOUNT_NAME
		{"Scrap this article?", "Diesen Beitrag merken?"},
		{"Article scrapped.", "Beitrag gemerkt."},
		{"Delete this?", "Wirklich löschen?"},	// 71
		{"Deleted.", "Gelöscht."},
		{"Password", "Passwort"},	// 73
		{"Select channel", "Kanal wählen"},
		{"Create channel", "Kanal erstellen"},
		{"Channel name", "Kanalname"},
		{"You are already in this channel.", "Du bist schon in diesem Kanal."},
		{"Wrong password.", "Falsches Passwort."},	// 78
		{"Yes", "Ja"},
		{"No", "Nein"},
		{"Create an account for %s?", "Konto für %s erstellen?"},	// 81 (email)
		{"New account", "Neues Konto"},
		{"Account name is empty.", "Kontoname ist leer."},	// 83
		{"Account name is already used.", "Kontoname ist schon vergeben."},
		{"Account could not be created.", "Konto konnte nicht erstellt werden."},
		{"Change password", "Passwort ändern"},	// 86
		{"Change account", "Konto wechseln"},
		{"Delete account %s?", "Konto %s löschen?"},	// 88 (name)
		{"This article no longer exists.", "Dieser Beitrag existiert nicht mehr."},
		{"Log in automatically", "Automatisch anmelden"},	// 90
		{"%s was removed from the channel.", "%s wurde aus dem Kanal entfernt."},	// 91..96 BLOCK_CHANNEL_rtn (name)
		{"%s is not in the channel.", "%s ist nicht im Kanal."},
		{"You may not remove %s.", "Du darfst %s nicht entfernen."},
		{"%s could not be removed.", "%s konnte nicht entfernt werden."},
		{"%s is offline.", "%s ist offline."},
		{"Removing %s failed.", "Entfernen von %s fehlgeschlagen."},
		{"%s invites you to channel %s. Join?", "%s lädt dich in den Kanal %s ein. Beitreten?"},	// 97 (name, channel)
		{"You were removed from the channel.", "Du wurdest aus dem Kanal entfernt."},	// 98
		{"%2$s  v%3$d.%4$d.%5$d  (stage %1$d)", "%2$s  v%3$d.%4$d.%5$d  (Abschnitt %1$d)"},	// 99 CAMPAIGN_NAME (stage, name, v, v, v)
		{"Emblem could not be changed.", "Emblem konnte nicht geändert werden."},	// 100
		{"Picture could not be changed.", "Bild konnte nicht geändert werden."},
		{"Race could not be changed.", "Volk konnte nicht geändert werden."},
		{"Slot could not be changed.", "Platz konnte nicht geändert werden."},
		{"Slots could not be switched.", "Plätze konnten nicht getauscht werden."},
		{"Channel permission ends: %s", "Kanalrecht endet: %s"},	// 105 (date text)
		{"Access restricted: %s (until %s)", "Zugang gesperrt: %s (bis %s)"},	// 106 (reason, date)
		{"Room could not be created.", "Raum konnte nicht erstellt werden."},	// 107
		{"This is your own profile.", "Das ist dein eigenes Profil."},
		{"Delete this?", "Wirklich löschen?"},	// 109
		{"Article could not be deleted.", "Beitrag konnte nicht gelöscht werden."},
		{"Campaign could not be deleted.", "Kampagne konnte nicht gelöscht werden."},
		{"Map could not be deleted.", "Karte konnte nicht gelöscht werden."},
		{"Remove %d attached item(s)?", "%d Anhänge entfernen?"},	// 113 (count)
		{"Content could not be deleted.", "Inhalt konnte nicht gelöscht werden."},
		{"Download files", "Dateien herunterladen"},	// 115
		{"Downloading file %d of %d...", "Lade Datei %d von %d..."},	// 116 (current, total)
		{"Please turn on Bluetooth.", "Bitte Bluetooth einschalten."},	// 117
		{"Could not enter the room.", "Raum konnte nicht betreten werden."},
		{"The room's map is not on this device.", "Die Karte des Raums fehlt auf diesem Gerät."},	// 119
		{"Episode %d", "Episode %d"},	// 120 (stage)
		{"Leave the network?", "Netzwerk verlassen?"},
		{"Friend not found.", "Freund nicht gefunden."},
		{"#", "#"},	// 123..129 GAME_RESULT_NAME
		{"Race", "Volk"},
		{"Player", "Spieler"},
		{"Units", "Einheiten"},
		{"Kills", "Abschüsse"},
		{"Built", "Gebaut"},
		{"Score", "Punkte"},
		{"Go to the main menu?", "Zum Hauptmenü?"},	// 130
		{"Public", "Öffentlich"},	// 131 HIDDEN_0
		{"Hidden", "Versteckt"},
		{"Write your article", "Beitrag schreiben"},	// 133
		{"Channel name", "Kanalname"},
		{"New account name", "Neuer Kontoname"},
		{"Enter your player name.", "Gib deinen Spielernamen ein."},	// 136
		{"Replay name", "Name der Wiederholung"},
		{"Write a reply", "Antwort schreiben"},
		{"Room name", "Raumname"},	// 139
		{"Inventory", "Inventar"},	// 140
		{"%s was invited to the channel.", "%s wurde in den Kanal eingeladen."},	// 141..146 INVITE_CHANNEL_rtn (name)
		{"%s is already in the channel.", "%s ist schon im Kanal."},
		{"%s is offline.", "%s ist offline."},
		{"%s refuses invitations.", "%s lehnt Einladungen ab."},
		{"%s could not be invited.", "%s konnte nicht eingeladen werden."},
		{"Inviting %s failed.", "Einladung an %s fehlgeschlagen."},
		{"Nobody to invite.", "Niemand zum Einladen."},	// 147
		{"%s was invited to the room.", "%s wurde in den Raum eingeladen."},	// 148..153 INVITE_ROOM_type (name)
		{"%s is already in a room.", "%s ist schon in einem Raum."},
		{"%s is offline.", "%s ist offline."},
		{"%s refuses invitations.", "%s lehnt Einladungen ab."},
		{"%s is playing.", "%s spielt gerade."},
		{"Inviting %s failed.", "Einladung an %s fehlgeschlagen."},
		{"Use %s?", "%s verwenden?"},	// 154 (item name)
		{"Choose your race", "Wähle dein Volk"},	// 155
		{"Choose maps to leave out", "Karten zum Auslassen wählen"},
		{"You can leave out at most %d maps.", "Du kannst höchstens %d Karten auslassen."},	// 157 (limit)
		{"Please wait for the ladder game.", "Bitte auf das Rangspiel warten."},
		{"You can attach at most %d items.", "Du kannst höchstens %d Anhänge wählen."},	// 159 (limit)
		{"Confirm", "Bestätigen"},	// 160
		{"Create account", "Konto erstellen"},
		{"E-mail", "E-Mail"},
		{"Login failed.", "Anmeldung fehlgeschlagen."},	// 163
		{"Please enter name and password.", "Bitte Name und Passwort eingeben."},
		{"Name or password is wrong.", "Name oder Passwort falsch."},
		{"No such account.", "Konto nicht gefunden."},
		{"Forgot password", "Passwort vergessen"},	// 167
		{"Account name or e-mail", "Kontoname oder E-Mail"},
		{"Log in", "Anmelden"},	// 169
		{"Password", "Passwort"},
		{"Sign up", "Registrieren"},	// 171
		{"(%d) %s  v%d.%d.%d", "(%d) %s  v%d.%d.%d"},	// 172 MAP_NAME (players, name, v, v, v)
		{"Megaphone message sent.", "Megafon-Nachricht gesendet."},
		{"Message could not be sent.", "Nachricht konnte nicht gesendet werden."},	// 174
		{"Article could not be changed.", "Beitrag konnte nicht geändert werden."},
		{"Channel is full.", "Kanal ist voll."},	// 176
		{"Channel could not be changed.", "Kanal konnte nicht gewechselt werden."},
		{"News", "Neuigkeiten"},	// 178
		{"No news.", "Keine Neuigkeiten."},
		{"No articles.", "Keine Beiträge."},
		{"No friends yet.", "Noch keine Freunde."},	// 181
		{"No maps on this device.", "Keine Karten auf diesem Gerät."},	// 182
		{"No more items.", "Keine weiteren Artikel."},
		{"No rooms. Create one!", "Keine Räume. Erstelle einen!"},	// 184
		{"Room could not be opened.", "Raum konnte nicht geöffnet werden."},
		{"Update", "Aktualisierung"},	// 186
		{"Update from %d.%d.%d to %d.%d.%d?", "Aktualisierung von %d.%d.%d auf %d.%d.%d?"},	// 187 (6 digits)
		{"Update completed.", "Aktualisierung abgeschlossen."},
		{"Update failed.", "Aktualisierung fehlgeschlagen."},	// 189
		{"Updating from %d.%d.%d to %d.%d.%d...", "Aktualisiere von %d.%d.%d auf %d.%d.%d..."},	// 190 (6 digits)
		{"Your version does not match the room's.", "Deine Version passt nicht zum Raum."},	// 191
		{"Time %d:%02d", "Zeit %d:%02d"},	// 192 PLAYING_TIME (min, sec)
		{"You have %d present(s). Open the inventory?", "Du hast %d Geschenk(e). Inventar öffnen?"},	// 193 (count)
		{"Present sent.", "Geschenk gesendet."},
		{"Profile is not available.", "Profil nicht verfügbar."},	// 195
		{"Purchase or download failed.", "Kauf oder Download fehlgeschlagen."},
		{"Register to play online.", "Registriere dich, um online zu spielen."},	// 197
		{"%s is no longer your friend.", "%s ist nicht mehr dein Freund."},	// 198 (name)
		{"%s wants to be your friend. Accept?", "%s möchte dein Freund sein. Annehmen?"},	// 199 (name)
		{"Friendship with %s requested or accepted.", "Freundschaft mit %s angefragt oder angenommen."},	// 200 (name)
		{"Stranger", "Fremd"},	// 201..205 RELATION (UserMenuLayer: 1 request received, 2 sent, 3 friend, 4 you)
		{"Request received", "Anfrage erhalten"},
		{"Request sent", "Anfrage gesendet"},
		{"Friend", "Freund"},
		{"You", "Du"},
		{"Replays", "Wiederholungen"},	// 206
		{"Replay could not be read.", "Wiederholung nicht lesbar."},	// 207
		{"Replay needs other game data.", "Wiederholung braucht andere Spieldaten."},
		{"Replay map is missing.", "Karte der Wiederholung fehlt."},
		{"Not possible while a ladder game is pending.", "Nicht möglich während eines Rangspiels."},	// 210
		{"No replays saved yet.", "Noch keine Wiederholungen gespeichert."},	// 211
		{"Asking...", "Anfrage läuft..."},	// 212
		{"You were removed from the room.", "Du wurdest aus dem Raum entfernt."},
		{"%s invites you to a game on %s v%d.%d.%d. Join?", "%s lädt dich zu einem Spiel auf %s v%d.%d.%d ein. Beitreten?"},	// 214 (name, map, v, v, v)
		{"Saved.", "Gespeichert."},	// 215
		{"[Scrap]", "[Gemerkt]"},	// 216 prefix
		{"Scrapped.", "Gemerkt."},
		{"Could not scrap.", "Merken fehlgeschlagen."},
		{"Select server", "Server wählen"},	// 219
		{"Connect", "Verbinden"},
		{"Buy %s for %s?", "%s für %s kaufen?"},	// 221 (product, price)
		{"Buy %s?", "%s kaufen?"},	// 222 (product)
		{"Give %2$s to %1$s?", "%2$s an %1$s schenken?"},	// 223 (user, product)
		{"You already own this: %s", "Du besitzt das schon: %s"},	// 224 (inventory word)
		{"x%d", "x%d"},	// 225 (count)
		{"Not enough %s.", "Nicht genug %s."},	// 226 (points word)
		{"Charged %d.", "%d aufgeladen."},	// 227 (cash)
		{"Purchase done.", "Kauf abgeschlossen."},
		{"Related products", "Ähnliche Produkte"},
		{"Please fill in every field.", "Bitte alle Felder ausfüllen."},	// 230
		{"Password is not valid.", "Passwort ungültig."},
		{"Passwords differ.", "Passwörter verschieden."},
		{"E-mail is not valid.", "E-Mail ungültig."},
		{"E-mail is already used.", "E-Mail schon vergeben."},
		{"Sign-up failed.", "Registrierung fehlgeschlagen."},	// 235
		{"Profile", "Profil"},	// 236 TABMENU
		{"Rooms", "Räume"},
		{"Ladder", "Rangspiel"},
		{"Shop", "Shop"},	// 239
		{"Upload failed.", "Hochladen fehlgeschlagen."},	// 240
		{"In this channel", "In diesem Kanal"},	// 241..245 USER_STATUS (UserMenuLayer: 0 blockable here, 2 invitable)
		{"Offline", "Offline"},
		{"In another channel", "In anderem Kanal"},
		{"In a room", "Im Raum"},
		{"Away", "Abwesend"},
		{"Article could not be written.", "Beitrag konnte nicht geschrieben werden."},	// 246
		{"Reply could not be written.", "Antwort konnte nicht geschrieben werden."},
		{"%s is closed during the ladder; use %s.", "%s ist während des Rangspiels gesperrt; nutze %s."},	// 248 (tab, tab)
		{"A new account needs a character slot from the shop.", "Ein neues Konto braucht einen Charakterplatz aus dem Shop."},
		{"Renaming needs a rename ticket from the shop.", "Umbenennen braucht ein Umbenennungsticket aus dem Shop."},
		{"Profile", "Profil"},	// 251..260 USER_MENU
		{"Message", "Nachricht"},
		{"Invite to channel", "In Kanal einladen"},
		{"Remove from channel", "Aus Kanal entfernen"},
		{"Add friend", "Freund hinzufügen"},
		{"Accept friend", "Freund annehmen"},
		{"Decline friend", "Freund ablehnen"},
		{"Delete friend", "Freund löschen"},
		{"Block", "Blockieren"},
		{"Close", "Schließen"},	// 260
		{"Cash %d", "Guthaben %d"},	// 261 (cash)
		{"Reserved %d", "Reserviert %d"},	// 262 (reserved)
		{"Send feedback", "Feedback senden"},	// 263
		{"Store not available.", "Store nicht verfügbar."},
		{"Come and play with me!", "Komm und spiel mit mir!"},
		{"Open link", "Link öffnen"},
		{"Too many players for Bluetooth.", "Zu viele Spieler für Bluetooth."},	// 267
		{"Block for %d day(s)", "%d Tag(e) blockieren"},	// 268 (days)
		{"Blocked.", "Blockiert."},
		{"Blocking failed.", "Blockieren fehlgeschlagen."},
		{"Request failed.", "Anfrage fehlgeschlagen."},	// 271
		{"Game result", "Spielergebnis"},	// 272
		{"Play the campaign offline? OK: campaign, Cancel: go online.", "Kampagne offline spielen? OK: Kampagne, Abbrechen: online gehen."},	// 273
		{"Upload your rank points?", "Rangpunkte hochladen?"},
		{"Rank points uploaded.", "Rangpunkte hochgeladen."},
		{"Log in to the game center", "Beim Spielcenter anmelden"},	// 276
		{"Logged in to the game center", "Beim Spielcenter angemeldet"},
		{"Not possible during a ladder game.", "Nicht möglich während eines Rangspiels."},	// 278
		{"Losses", "Niederl."},	// 279 RANKING_COLUMN_6
		{"Profile", "Profil"},	// 280..284 BETTLENET_MENU
		{"Channel", "Kanal"},
		{"Ranking", "Rangliste"},
		{"Games", "Spiele"},
		{"Shop", "Shop"},
		{"Terms of service", "Nutzungsbedingungen"},	// 285..287 ABOUT_POLICY
		{"License (EULA)", "Lizenz (EULA)"},
		{"Privacy policy", "Datenschutz"},
	};
}
