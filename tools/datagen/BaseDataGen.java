import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes datas/base_en.xmf and datas/base_de.xmf, read by client/Data/BaseData.java: the shared
 * sheet (31 images), 58 messages, 5 urls, the races, 8 player colours, 3 font sizes, the live and
 * test server and the reward file key.
 */
public class BaseDataGen {

	static final int NORMAL = MenuDataGen.NORMAL, PRESSED = MenuDataGen.PRESSED, DISABLED = MenuDataGen.DISABLED,
			SELECTED = MenuDataGen.SELECTED, TEXT_NORMAL = MenuDataGen.TEXT_NORMAL, TEXT_PRESSED = MenuDataGen.TEXT_PRESSED;

	public static void main(String[] args) throws Exception {
		File root = new File(args[0]);
		for (String lang : new String[] {"en", "de"}) {
			boolean de = lang.equals("de");
			Xmf x = new Xmf().sheet(images(de));
			List<String> msgs = new ArrayList<>();
			for (String[] m : MESSAGES) msgs.add(de ? m[1] : m[0]);
			if (msgs.size() != 58) throw new IllegalStateException("base messages: " + msgs.size());
			x.strs(msgs);
			x.strs("http://localhost/sns/1", "http://localhost/sns/2", "http://localhost/account/password",
					"http://localhost/sns/3", "http://localhost/forum");
			x.strs(de ? new String[] {"Zufall", "Volk 1", "Volk 2", "Volk 3"} : new String[] {"Random", "Race 1", "Race 2", "Race 3"});
			// player colours 0xRRGGBBAA: red, blue, green, yellow, purple, orange, cyan, white
			int[] colours = {0xe02020ff, 0x2050e0ff, 0x20b040ff, 0xe0d020ff, 0x9030c0ff, 0xf08020ff, 0x20c0d0ff, 0xf0f0f0ff};
			x.len(colours.length);
			for (int c : colours) x.i32(c);
			x.i16(9).i16(12).i16(18);
			x.str("127.0.0.1").i32(9430);	// live server
			x.str("127.0.0.1").i32(9431);	// test server
			x.str("placeholder-reward-key-0123456789");
			x.save(root, "datas/base_" + lang + ".xmf");
		}
	}

	static Xmf.Sheet images(boolean de) {
		Xmf.Sheet s = new Xmf.Sheet(256);
		s.add(32, 32, 0xffe0e0e0, null, Xmf.OVAL);	// 0 loading spinner
		s.add(44, 44, SELECTED, "OK", Xmf.OVAL);	// 1 dialog OK
		s.add(44, 44, 0xffc03030, de ? "Nein" : "No", Xmf.OVAL);	// 2 dialog cancel
		s.add(6, 24, 0xfff0f0f0, null);		// 3..5 text field frame
		s.add(8, 24, 0xfff0f0f0, null);
		s.add(6, 24, 0xfff0f0f0, null);
		s.add(10, 20, 0xff304870, null);		// 6..8 title banner
		s.add(8, 20, 0xff304870, null);
		s.add(10, 20, 0xff304870, null);
		s.add(240, 20, 0xff304870, null);		// 9 title strip
		s.add(45, 18, DISABLED, null);			// 10 option, not chosen
		s.add(45, 18, SELECTED, null);			// 11 option, chosen
		s.add(14, 14, 0xffffffff, null, Xmf.OVAL);	// 12 slider knob
		s.add(160, 8, 0xff303030, null);		// 13 slider track
		s.add(160, 4, NORMAL, null);			// 14 slider fill
		s.add(88, 30, 0xffe0b0b0, null);		// 15 secondary button (word drawn over)
		s.add(88, 30, TEXT_NORMAL, null);		// 16 primary button (word drawn over)
		s.add(88, 30, TEXT_PRESSED, null);		// 17 button, pressed
		s.add(80, 24, TEXT_NORMAL, null);		// 18 small tab button
		s.add(80, 24, TEXT_PRESSED, null);		// 19 small tab button, open
		s.add(63, 22, 0xff505050, null);		// 20 toggle track
		s.add(22, 22, 0xffffffff, null, Xmf.OVAL);	// 21 toggle knob
		String on = de ? "AN" : "ON", off = de ? "AUS" : "OFF";
		s.add(28, 14, DISABLED, on);			// 22 ON dim
		s.add(28, 14, SELECTED, on);			// 23 ON bright
		s.add(28, 14, DISABLED, off);			// 24 OFF dim
		s.add(28, 14, 0xffc03030, off);		// 25 OFF bright
		s.add(24, 10, 0xff7e7e7e, null);		// 26 scroll box end cap
		s.add(24, 10, 0xff7e7e7e, null);		// 27 scroll arrow, off (same as the cap)
		s.add(24, 10, PRESSED, "^");			// 28 scroll arrow, on
		s.add(40, 40, 0xffc03030, "X");		// 29 close
		s.add(40, 40, PRESSED, "X");			// 30 close, pressed
		if (s.size() != 31) throw new IllegalStateException("base images: " + s.size());
		return s;
	}

	static final String[][] MESSAGES = {
		{"The connection was closed.", "Die Verbindung wurde getrennt."},	// 0
		{"No server is available.", "Kein Server verfügbar."},
		{"The server does not respond.", "Der Server antwortet nicht."},
		{"The server address is unknown.", "Die Serveradresse ist unbekannt."},
		{"entered the room.", "hat den Raum betreten."},	// 4
		{"left.", "ist gegangen."},	// 5
		{"Empty", "Leer"},	// 6
		{"Computer", "Computer"},	// 7
		{"This name is not allowed.", "Dieser Name ist nicht erlaubt."},	// 8
		{"The server closed the connection.", "Der Server hat die Verbindung getrennt."},	// 9
		{"Close", "Schließen"},	// 10
		{"Cancel", "Abbrechen"},
		{"Save", "Speichern"},
		{"Clear the cache?", "Zwischenspeicher leeren?"},	// 13
		{"%.1f KB cleared.", "%.1f KB freigegeben."},	// 14 (KB)
		{"\\C\"%08x\"%s: \\C\"%08x\"%s", "\\C\"%08x\"%s: \\C\"%08x\"%s"},	// 15 (colour, name, colour, text)
		{"[From %s] %s", "[Von %s] %s"},	// 16 (name, message)
		{"[To %s] %s", "[An %s] %s"},	// 17 (name, message)
		{"All", "Alle"},	// 18
		{"Megaphone", "Megafon"},
		{"Whisper", "Flüstern"},
		{"\\C\"%08x\"[Team] %s: \\C\"%08x\"%s", "\\C\"%08x\"[Team] %s: \\C\"%08x\"%s"},	// 21 (colour, name, colour, text)
		{"Notice", "Hinweis"},	// 22
		{"Nothing selected.", "Nichts ausgewählt."},
		{"Options", "Optionen"},	// 24
		{"Music", "Musik"},
		{"Sound effects", "Soundeffekte"},
		{"Touch sensitivity", "Berührungsempfindlichkeit"},
		{"Vibration", "Vibration"},
		{"Push notifications", "Push-Mitteilungen"},
		{"Reset", "Zurücksetzen"},	// 30
		{"Clear cache", "Cache leeren"},
		{"You received a present.", "Du hast ein Geschenk erhalten."},
		{"Save Game", "Spiel speichern"},	// 33
		{"Load Game", "Spiel laden"},
		{"An error occurred (code %d).", "Ein Fehler ist aufgetreten (Code %d)."},	// 35 (code)
		{"Registering for push notifications...", "Anmeldung für Push-Mitteilungen..."},
		{"The host has left the game.", "Der Gastgeber hat das Spiel verlassen."},
		{"Connecting via Bluetooth...", "Verbinde über Bluetooth..."},
		{"Please sign in to your Google account (%s).", "Bitte melde dich bei deinem Google-Konto an (%s)."},	// 39 (text)
		{"Reward received: %s", "Belohnung erhalten: %s"},	// 40 (reward)
		{"Reward", "Belohnung"},
		{"Language", "Sprache"},	// 42
		{"English", "English"},
		{"Deutsch", "Deutsch"},
		{"Help", "Hilfe"},
		{"Quit the game?", "Spiel beenden?"},	// 46
		{"Yes", "Ja"},
		{"No", "Nein"},
		{"Settings", "Einstellungen"},	// 49
		{"Test mode enabled.", "Testmodus aktiviert."},
		{"You are offline.", "Du bist offline."},
		{"Airplane mode is on.", "Flugmodus ist an."},
		{"Using the mobile network.", "Mobilfunknetz wird benutzt."},
		{"Not enough memory.", "Nicht genug Speicher."},
		{"Bluetooth is not supported on this device.", "Bluetooth wird auf diesem Gerät nicht unterstützt."},
		{"%s: %s", "%s: %s"},	// 56 (title, message)
		{"Forum", "Forum"},
	};
}
