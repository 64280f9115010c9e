import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writer for the .xmf data files. It mirrors the read side of igame/IO/Buffer.java: little-endian
 * values, varint lengths (7-bit groups, most significant first), UTF-16LE strings with a byte
 * count, arrays with one length per level (0 reads back as null), root images (format, scales,
 * length, PNG bytes) and derived images (x, y, w, h, scales).
 */
public class Xmf {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public Xmf i8(int v) {
		out.write(v);
		return this;
	}

	public Xmf bool(boolean v) {
		return i8(v ? 1 : 0);
	}

	public Xmf i16(int v) {
		out.write(v);
		out.write(v >>> 8);
		return this;
	}

	public Xmf i32(int v) {
		out.write(v);
		out.write(v >>> 8);
		out.write(v >>> 16);
		out.write(v >>> 24);
		return this;
	}

	/** Buffer.writeLength: 7-bit groups, most significant first, bit 7 on all but the last. */
	public Xmf len(int v) {
		boolean started = false;
		for (int n = 21; n > 0; n -= 7) {
			int current = (v >>> n) & 0x7f;
			if (current > 0 || started) {
				i8(current | 0x80);
				started = true;
			}
		}
		return i8(v & 0x7f);
	}

	public Xmf raw(byte[] data) {
		out.write(data, 0, data.length);
		return this;
	}

	/** null and "" both write length 0 (read back as null). */
	public Xmf str(String s) {
		if (s == null) return len(0);
		byte[] data = s.getBytes(StandardCharsets.UTF_16LE);
		return len(data.length).raw(data);
	}

	public Xmf strs(List<String> list) {
		len(list.size());
		for (String s : list) str(s);
		return this;
	}

	public Xmf strs(String... list) {
		return strs(List.of(list));
	}

	/** Byte1D: length + raw bytes; null or empty writes 0. */
	public Xmf byte1D(byte[] a) {
		if (a == null) return len(0);
		return len(a.length).raw(a);
	}

	public Xmf byte2D(byte[][] a) {
		if (a == null) return len(0);
		len(a.length);
		for (byte[] e : a) byte1D(e);
		return this;
	}

	public Xmf byte3D(byte[][][] a) {
		if (a == null) return len(0);
		len(a.length);
		for (byte[][] e : a) byte2D(e);
		return this;
	}

	public Xmf byte4D(byte[][][][] a) {
		if (a == null) return len(0);
		len(a.length);
		for (byte[][][] e : a) byte3D(e);
		return this;
	}

	public Xmf short1D(int... a) {
		len(a.length);
		for (int v : a) i16(v);
		return this;
	}

	public Xmf int1D(int... a) {
		len(a.length);
		for (int v : a) i32(v);
		return this;
	}

	/** RootImage: i8 format (0 RGBA8888, 1 RGB565), u8 hscale%, u8 vscale%, len, image bytes. */
	public Xmf root(int format, byte[] png) {
		i8(format).i8(100).i8(100);
		return byte1D(png);
	}

	/** DerivedImage: i16 x, y, w, h relative to the root, u8 hscale%, u8 vscale%. */
	public Xmf derived(int x, int y, int w, int h) {
		return i16(x).i16(y).i16(w).i16(h).i8(100).i8(100);
	}

	/** Root image of the sheet followed by its Derived[] (readRootImage + readDerivedImage1D). */
	public Xmf sheet(Sheet s) {
		root(0, s.png());
		len(s.cells.size());
		for (int[] c : s.cells) derived(c[0], c[1], c[2], c[3]);
		return this;
	}

	public byte[] bytes() {
		return out.toByteArray();
	}

	/** Writes to root/path, creating folders. */
	public void save(File root, String path) throws IOException {
		save(root, path, bytes());
	}

	public static void save(File root, String path, byte[] data) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	// ---- animation frames: records of i8 action, u8 payload length, payload (Graphics.drawAnimation)

	public static class Frame {
		private final ByteArrayOutputStream rec = new ByteArrayOutputStream();

		private Frame record(int action, Xmf payload) {
			byte[] p = payload.bytes();
			rec.write(action);
			rec.write(p.length);
			rec.write(p, 0, p.length);
			return this;
		}

		/** rgba = 0xRRGGBBAA */
		public Frame color(int rgba) {
			return record(0, new Xmf().i32(rgba));
		}

		public Frame translate(int x, int y) {
			return record(10, new Xmf().i16(x).i16(y));
		}

		public Frame scale(int h, int v) {
			return record(11, new Xmf().i16(h).i16(v));
		}

		public Frame reset() {
			return record(15, new Xmf());
		}

		/** Plain image draw (type 0): group 0 + index into the file's Image[] for menu/HUD art. */
		public Frame image(int group, int index, int x, int y) {
			return record(20, new Xmf().i16(group).i16(index).i16(x).i16(y).i8(0));
		}

		public Frame line(int sx, int sy, int dx, int dy) {
			return record(30, new Xmf().i16(sx).i16(sy).i16(dx).i16(dy));
		}

		public Frame rect(int x, int y, int w, int h, boolean fill) {
			return record(31, new Xmf().i16(x).i16(y).i16(w).i16(h).bool(fill));
		}

		public Frame arc(int x, int y, int w, int h, int start, int end, boolean fill) {
			return record(32, new Xmf().i16(x).i16(y).i16(w).i16(h).i16(start).i16(end).bool(fill));
		}

		/** An empty frame encodes as length 0 and reads back as null (draws nothing). */
		public byte[] bytes() {
			return rec.toByteArray();
		}
	}

	// ---- placeholder art: one solid shape per image, packed into one sheet

	public static final int RECT = 0, OVAL = 1, FRAME = 2;

	public static class Sheet {
		final List<int[]> cells = new ArrayList<>();	// x, y, w, h
		private final List<Object[]> looks = new ArrayList<>();	// argb, label, shape
		private final int maxWidth;
		private int x, y, rowHeight, width;

		public Sheet(int maxWidth) {
			this.maxWidth = maxWidth;
		}

		/** Adds one image (w, h > 0), returns its index. argb = 0xAARRGGBB, label may be null. */
		public int add(int w, int h, int argb, String label, int shape) {
			if (x + w > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			cells.add(new int[] {x, y, w, h});
			looks.add(new Object[] {argb, label, shape});
			x += w;
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, h);
			return cells.size() - 1;
		}

		public int add(int w, int h, int argb, String label) {
			return add(w, h, argb, label, RECT);
		}

		public int size() {
			return cells.size();
		}

		public byte[] png() {
			BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, y + rowHeight), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			for (int i = 0; i < cells.size(); ++i) {
				int[] c = cells.get(i);
				Object[] l = looks.get(i);
				draw(g, c[0], c[1], c[2], c[3], (Integer) l[0], (String) l[1], (Integer) l[2]);
			}
			g.dispose();
			return encode(img);
		}
	}

	/** A single image of one solid shape, as PNG bytes. */
	public static byte[] png(int w, int h, int argb, String label, int shape) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		draw(g, 0, 0, w, h, argb, label, shape);
		g.dispose();
		return encode(img);
	}

	static void draw(Graphics2D g, int x, int y, int w, int h, int argb, String label, int shape) {
		// no anti-aliasing: few colours, so the sheet fits a small palette PNG
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		Color c = new Color(argb, true);
		g.setColor(c);
		if (shape == OVAL) g.fillOval(x, y, w, h);
		else if (shape == FRAME) {
			g.fillRect(x, y, w, h);
			g.setColor(c.darker().darker());
			g.drawRect(x, y, w - 1, h - 1);
		}
		else g.fillRect(x, y, w, h);
		if (label == null || h < 7) return;
		int size = Math.max(6, Math.min(12, h - 4));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		FontMetrics fm = g.getFontMetrics();
		while (fm.stringWidth(label) > w - 2 && size > 6) {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, --size));
			fm = g.getFontMetrics();
		}
		// dark text on light colours, white on dark ones
		int lum = (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
		g.setColor(lum > 140 ? Color.BLACK : Color.WHITE);
		g.setClip(x, y, w, h);
		g.drawString(label, x + (w - fm.stringWidth(label)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
		g.setClip(null);
	}

	/** PNG bytes; an image of at most 256 colours is written with a palette, which keeps it small. */
	static byte[] encode(BufferedImage img) {
		java.util.LinkedHashMap<Integer, Integer> colours = new java.util.LinkedHashMap<>();
		int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		for (int p : px) {
			if (colours.size() > 256) break;
			colours.putIfAbsent(p, colours.size());
		}
		if (colours.size() <= 256) {
			int n = colours.size();
			byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
			for (java.util.Map.Entry<Integer, Integer> e : colours.entrySet()) {
				int c = e.getKey(), i = e.getValue();
				a[i] = (byte) (c >>> 24);
				r[i] = (byte) (c >>> 16);
				g[i] = (byte) (c >>> 8);
				b[i] = (byte) c;
			}
			int bits = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
			java.awt.image.IndexColorModel cm = new java.awt.image.IndexColorModel(bits, n, r, g, b, a);
			BufferedImage indexed = new BufferedImage(img.getWidth(), img.getHeight(),
					bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_BYTE_BINARY, cm);
			java.awt.image.WritableRaster raster = indexed.getRaster();
			for (int y = 0, i = 0; y < img.getHeight(); ++y) {
				for (int x = 0; x < img.getWidth(); ++x) raster.setSample(x, y, 0, colours.get(px[i++]));
			}
			img = indexed;
		}
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			return png.toByteArray();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
