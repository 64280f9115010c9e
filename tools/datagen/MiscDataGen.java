import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Writes the small data files every start reads: datas/version.xmf (VersionData), the splash
 * screens datas/development.xmf (LogoLayer) and datas/publisher.xmf (PublisherLayer), the menu
 * backgrounds datas/backgrounds/00..04.png (BackgroundLayer; 04 behind the game's loading) and silent sounds in datas/sounds/
 * (Sound: BGM as %02d.mp3, effects as %03d.wav).
 */
public class MiscDataGen {

	/** Bundle version (kept at 110, which the migrator and debug builds expect) and game data revision. */
	static final int VERSION = 110, REVISION = 0;
	/** BGM ids: 0 menu, 1 free for map scripts, 10+10*race (+0/1) in game, 40 victory, 41 defeat. */
	static final int[] BGM = {0, 1, 10, 11, 20, 21, 30, 31, 40, 41};
	/** Effect ids: 0 menu open, 2 button; the rest are free for unit and map sounds. */
	static final int EFFECTS = 10;

	public static void main(String[] args) throws Exception {
		File root = new File(args[0]);
		new Xmf().i16(VERSION).i16(REVISION).save(root, "datas/version.xmf");
		splash(root, "datas/development.xmf", "Developer", 0xff2f5f9f, false);
		splash(root, "datas/publisher.xmf", "Publisher", 0xff2f9f4f, true);
		int[] colours = {0xff1c2c4c, 0xff1c3c2c, 0xff3c1c2c, 0xff2c2c2c, 0xff3c3c1c};
		for (int i = 0; i < 5; ++i) {
			Xmf.save(root, String.format("datas/backgrounds/%02d.png", i),
					Xmf.png(120, 80, colours[i], i < 3 ? "Background " + i : i == 3 ? "Background 3 (screens)" : "Background 4 (loading)", Xmf.RECT));
		}
		for (int id : BGM) Xmf.save(root, String.format("datas/sounds/%02d.mp3", id), silentMp3());
		for (int id = 0; id < EFFECTS; ++id) Xmf.save(root, String.format("datas/sounds/%03d.wav", id), silentWav());
	}

	/** One logo image shown for 10 frames of 0.1 s; the publisher file nests each frame once more. */
	static void splash(File root, String path, String word, int colour, boolean nested) throws Exception {
		Xmf.Sheet s = new Xmf.Sheet(256);
		s.add(160, 60, colour, word);
		byte[] frame = new Xmf.Frame().image(0, 0, -80, -30).bytes();
		Xmf x = new Xmf().sheet(s);
		if (nested) {
			byte[][][] frames = new byte[10][][];
			for (int i = 0; i < 10; ++i) frames[i] = new byte[][] {frame};
			x.byte3D(frames);
		}
		else {
			byte[][] frames = new byte[10][];
			for (int i = 0; i < 10; ++i) frames[i] = frame;
			x.byte2D(frames);
		}
		x.save(root, path);
	}

	/** Five silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono): header, then zero side info and data. */
	static byte[] silentMp3() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int f = 0; f < 5; ++f) {
			byte[] frame = new byte[104];	// 144 * 32000 / 44100
			frame[0] = (byte) 0xff;
			frame[1] = (byte) 0xfb;
			frame[2] = (byte) 0x10;
			frame[3] = (byte) 0xc0;
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	/** 0.1 s of silence: RIFF/WAVE, PCM, 8 kHz, 8 bit, mono. */
	static byte[] silentWav() {
		int n = 800;
		Xmf x = new Xmf();
		x.raw("RIFF".getBytes()).i32(36 + n).raw("WAVE".getBytes());
		x.raw("fmt ".getBytes()).i32(16).i16(1).i16(1).i32(8000).i32(8000).i16(1).i16(8);
		x.raw("data".getBytes()).i32(n);
		byte[] data = new byte[n];
		java.util.Arrays.fill(data, (byte) 0x80);
		return x.raw(data).bytes();
	}
}
