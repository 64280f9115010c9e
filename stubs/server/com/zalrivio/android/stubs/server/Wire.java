// Stand-in for the game's online server (not the real one): a payload reader/writer in the client's own
// encoding (igame/IO/Buffer): little-endian ints, MSB-first 7-bit varint lengths, UTF-16LE strings,
// arrays as length + elements, length 0 = null.
package com.zalrivio.android.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Wire {

	private byte[] data;
	private int length;
	private int position;

	Wire() {
		data = new byte[64];
	}

	Wire(byte[] payload) {
		data = payload;
		length = payload.length;
	}

	/** A new payload that starts with the opcode. */
	static Wire op(int opCode) {
		return new Wire().i16(opCode);
	}

	// ---- reading ----

	int remaining() {
		return length - position;
	}

	byte i8() {
		return data[position++];
	}

	boolean bool() {
		return data[position++] != 0;
	}

	short i16() {
		int v = (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8);
		position += 2;
		return (short) v;
	}

	int i32() {
		int v = (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8)
				| ((data[position + 2] & 0xff) << 16) | ((data[position + 3] & 0xff) << 24);
		position += 4;
		return v;
	}

	int len() {
		int v = 0, current;
		do {
			current = i8() & 0xff;
			v = (v << 7) | (current & 0x7f);
		} while ((current & 0x80) != 0);
		return v;
	}

	String str() {
		int n = len();
		if (n == 0) return null;
		String s = new String(data, position, n, StandardCharsets.UTF_16LE);
		position += n;
		return s;
	}

	/** The unread bytes (raw, no length prefix). */
	byte[] rest() {
		byte[] r = Arrays.copyOfRange(data, position, length);
		position = length;
		return r;
	}

	// ---- writing ----

	private void grow(int n) {
		if (length + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, length + n));
	}

	Wire i8(int v) {
		grow(1);
		data[length++] = (byte) v;
		return this;
	}

	Wire bool(boolean v) {
		return i8(v ? 1 : 0);
	}

	Wire i16(int v) {
		grow(2);
		data[length++] = (byte) v;
		data[length++] = (byte) (v >>> 8);
		return this;
	}

	Wire i32(int v) {
		grow(4);
		for (int n = 0; n < 32; n += 8) data[length++] = (byte) (v >>> n);
		return this;
	}

	Wire len(int n) {
		boolean started = false;
		for (int shift = 21; shift > 0; shift -= 7) {
			int group = (n >>> shift) & 0x7f;
			if (group > 0 || started) {
				i8(group | 0x80);
				started = true;
			}
		}
		return i8(n & 0x7f);
	}

	Wire str(String s) {
		if (s == null || s.isEmpty()) return len(0);
		byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
		len(b.length);
		return raw(b, 0, b.length);
	}

	Wire raw(byte[] b, int offset, int n) {
		grow(n);
		System.arraycopy(b, offset, data, length, n);
		length += n;
		return this;
	}

	Wire raw(byte[] b) {
		return raw(b, 0, b.length);
	}

	int size() {
		return length;
	}

	byte[] bytes() {
		return Arrays.copyOf(data, length);
	}
}
