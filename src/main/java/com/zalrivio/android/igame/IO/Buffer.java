/*
 * Holds a growable byte array that is read at a cursor (position) and appended to at its end
 * (length). Shorts, ints and floats use a fixed little-endian layout, and counts use a 7-bit
 * variable-length prefix. Strings, primitive arrays, images and arrays nested up to four levels
 * are all length-prefixed. Arrays of any depth go through the recursive readObjects, which asks a
 * ReadArrayEntry for the runtime element type and for each leaf value. Instances come either from
 * constructors that load resources through FileSupport or from a static pool shared by acquire,
 * release, retain and drain.
 */
package com.zalrivio.android.igame.IO;

import com.zalrivio.android.igame.image.DerivedImage;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.RootImage;
import com.zalrivio.android.igame.types.Rect;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class Buffer {
	
	/**
	 * Pool entries at indices below using are handed out, and entries from using onward are free
	 * for acquire to reuse in order.
	 */
	private final static List<Buffer> pool = new ArrayList<Buffer>();
	
	private static int using = 0;
	
	/**
	 * Marks every pooled buffer free at once without touching their arrays, so buffers still held
	 * by callers can be handed out again by acquire.
	 */
	public static void drain() {
		using = 0;
	}
	
	/**
	 * Takes this buffer out of the pool so acquire no longer returns it; using drops by one
	 * whenever a removal happens.
	 */
	public void retain() {
		if (pool.remove(this)) --using;
	}
	
	/**
	 * Drops the array and, if this buffer lies in the in-use region, moves it to the tail so it
	 * becomes free. Example: pool [A,B,C] with using 2; releasing A gives [B,C,A] with using 1,
	 * and the next acquire returns C.
	 */
	public void release() {
		elements = null;
		int index = pool.indexOf(this);
		if (index >= 0 && index < using) {
			pool.remove(index);
			--using;
			pool.add(this);
		}
	}
	
	/**
	 * A reused entry keeps whatever array it last held (null after release) until init replaces
	 * it.
	 */
	public static Buffer acquire() {
		Buffer buffer = null;
		if (using < pool.size()) {
			buffer = pool.get(using++);
		}
		else {
			buffer = new Buffer();
			pool.add(buffer);
			++using;
		}
		return buffer;
	}
	
	/**
	 * The buffer adopts the given array rather than copying it.
	 */
	public static Buffer make(byte[] data) {
		return acquire().init(data);
	}
	
	/**
	 * Resets cursor and mark so a reused pool entry reads the new array from the start; data must
	 * not be null because its length is read.
	 */
	public Buffer init(byte[] data) {
		elements = data;
		position = 0;
		marked = false;
		length = data.length;
		initialCapacity = data.length;
		return this;
	}

	/**
	 * Bytes from position up to length are unread and appends go at length, so the array may be
	 * longer than length.
	 */
	private byte[] elements;
	private int length;
	private int position;
	private boolean marked;
	private int markedLength;
	private int markedPosition;
	/**
	 * Size of the fresh array that clear allocates.
	 */
	private int initialCapacity;
	
	public Buffer() {
	}
	
	public Buffer(byte[] _data) {
		Assert.assertTrue(_data != null);
		elements = _data;
		length = _data.length;
		initialCapacity = length;
	}
	
	/**
	 * Loads the whole resource, which may be a disk path or a path starting with
	 * FileSupport.ASSETS_DOMAIN.
	 */
	public Buffer(String fullPath) throws IOException {
		elements = FileSupport.readResourceAsBytes(fullPath);
		length = elements.length;
		initialCapacity = length;
	}
	
	/**
	 * A length of 0 means read to the end of the resource. initialCapacity keeps the number of
	 * bytes actually read.
	 */
	public Buffer(String fullPath, int offset, int _length) throws IOException {
		if (_length == 0) {
			// Integer.MAX_VALUE lets readResourceAsBytes cap the read at what the stream reports
			// as available after the offset.
			_length = Integer.MAX_VALUE;
		}
		elements = FileSupport.readResourceAsBytes(fullPath, offset, _length);
		length = elements.length;
		initialCapacity = length;
	}
	
	/**
	 * Starts empty with capacity bytes preallocated, so appends up to that size do not reallocate.
	 */
	public Buffer(int capacity) {
		elements = new byte[capacity];
		length = 0;
		initialCapacity = capacity;
	}
	
	/**
	 * Doubles from the current array size, starting at 1 for an empty or missing array (a pooled
	 * buffer not yet given data, or a released one), until _length fits.
	 * For a 10-byte array and _length 25, it grows 20 then 40. The whole old array is copied, not
	 * just the first length bytes.
	 */
	private void extend(int _length) {
		// Lets appends work on a pooled buffer whose array was dropped by release.
		if (elements == null) elements = new byte[0];
		if (_length > elements.length) {
			int extending = Math.max(elements.length, 1);
			while (_length > extending) extending <<= 1;

			byte[] newData = new byte[extending];
			System.arraycopy(elements, 0, newData, 0, elements.length);
			elements = newData;
		}
	}

	/**
	 * Grows the array when needed but leaves bytes between the old and new length as they were; a
	 * smaller value only lowers length.
	 */
	public void length(int _length) {
		extend(_length);
		length = _length;
	}
	
	public int length() {
		return length;
	}
	
	/**
	 * Not checked against length or the array size.
	 */
	public void position(int _position) {
		position = _position;
	}
	
	public int position() {
		return position;
	}
	
	public byte[] data() {
		return elements;
	}
	
	/**
	 * Negative if position was set past length.
	 */
	public int remaining() {
		return length - position;
	}
	
	/**
	 * Returns null, not an empty array, when nothing is left to read.
	 */
	public byte[] remainedData() {
		byte[] data = null;
		if (position < length) {
			data = new byte[length - position];
			System.arraycopy(elements, position, data, 0, length - position);
		}
		return data;
	}
	
	/**
	 * The copy goes into a new Buffer that is not in the pool; null when nothing remains.
	 */
	public Buffer remainedBuffer() {
		Buffer buffer = null;
		if (position < length) {
			byte[] data = new byte[length - position];
			System.arraycopy(elements, position, data, 0, length - position);
			buffer = new Buffer(data);
		}
		return buffer;		
	}
	
	/**
	 * Replaces the array with a fresh zeroed one of initialCapacity bytes and forgets any mark.
	 */
	public void clear() {
		position = 0;
		length = 0;
		elements = new byte[initialCapacity];
		marked = false;
	}
	
	/**
	 * Saves length as well as position, so rewind also discards bytes appended after the mark.
	 */
	public void mark() {
		markedPosition = position;
		markedLength = length;
		marked = true;
	}
	
	/**
	 * Does nothing unless mark was called since the last init or clear.
	 */
	public void rewind() {
		if (marked) {
			position = markedPosition;
			length = markedLength;
		}
	}
	
	/**
	 * Moves the unread bytes to the front of the same array. Example: length 10 and position 4
	 * leave the six unread bytes at index 0 with length 6 and position 0. The array itself never
	 * gets smaller.
	 */
	public void shrink() {
		byte[] data = remainedData();
		position = 0;
		length = 0;
		if (data != null) {
			write(data);
		}
	}
	
	/**
	 * Unchecked; a negative value steps back.
	 */
	public void skip(int _length) {
		position += _length;
	}
	
	public void read(ByteBuffer data) {
		// Copies only as many bytes as both sides hold, so neither side overruns.
		int size = Math.min(length - position, data.remaining());
		data.put(elements, position, size);
		position += size;
	}
	
	public void read(byte[] data) {
		// Fills all of data; length is not consulted, only the array bounds that System.arraycopy
		// enforces.
		System.arraycopy(elements, position, data, 0, data.length);
		position += data.length;
	}
	
	public void read(byte[] data, int offset, int _length) {
		System.arraycopy(elements, position, data, offset, _length);
		position += _length;
	}
	
	/**
	 * Readers and writers that take an index leave position and length untouched, and the writers
	 * do not grow the array.
	 */
	public boolean readBoolean(int at) {
		return elements[at] != 0;
	}
	
	public byte readByte(int at) {
		return elements[at];
	}
	
	public short readShort(int at) {
		// Low byte first. Example: bytes 0x34, 0x12 give 0x1234, and the cast sign-extends values
		// above 0x7fff.
		int v = ((elements[at + 1] & 0xff) << 8) | 
				( elements[at] & 0xff      );
		return (short) v;
	}
	
	public int readInt(int at) {
		// Low byte first. Example: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
		int v = ((elements[at + 3] & 0xff) << 24) |
				((elements[at + 2] & 0xff) << 16) |
				((elements[at + 1] & 0xff) << 8)  |
				( elements[at    ] & 0xff);
		return v;
	}
	
	public float readFloat(int at) {
		// Same byte order as readInt, then the bits are reinterpreted as an IEEE 754 float.
		int v = ( (elements[at + 3] & 0xff) << 24) |
		        ( (elements[at + 2] & 0xff) << 16) |
		        ( (elements[at + 1] & 0xff) << 8)  |
		        (  elements[at    ] & 0xff);
		return Float.intBitsToFloat(v);		
	}
	
	public boolean readBoolean() {
		return elements[position++] != 0;
	}
	
	public byte readByte() {
		return elements[position++];
	}
	
	public short readShort() {
		int v = ((elements[position + 1] & 0xff) << 8) | 
				( elements[position] & 0xff      );
		position += 2;
		return (short) v;
	}
	
	public int readInt() {
		int v = ((elements[position + 3] & 0xff) << 24) |
				((elements[position + 2] & 0xff) << 16) |
				((elements[position + 1] & 0xff) << 8)  |
				( elements[position    ] & 0xff);
		position += 4;
		return v;
	}
	
	public float readFloat() {
		int v = ( (elements[position + 3] & 0xff) << 24) |
	        	( (elements[position + 2] & 0xff) << 16) |
	        	( (elements[position + 1] & 0xff) << 8)  |
	        	(  elements[position    ] & 0xff);
		position += 4;
		return Float.intBitsToFloat(v);		
	}
	
	/**
	 * Reverses writeLength: big-endian 7-bit groups, where a set high bit means another byte
	 * follows. Example: 0x82 then 0x2C gives (2 << 7) | 44 = 300.
	 */
	public int readLength() {
		int v = 0, current; 
		do {
			current = readByte() & 0xff;
			v = (v << 7) | (current & 0x7f);
		} while ((current & 0x80) != 0);
		return v;
	}
	
	/**
	 * A zero length returns null, so an empty string and a null both read back as null. With an
	 * unsupported encoding the bytes are still consumed and null is returned.
	 */
	public String readString(String encoding) {
		String str = null;
		int len = readLength();
		if (len > 0) {
			try {
				byte[] data = new byte[len];
				read(data);
				str = new String(data, encoding);
			}
			catch (UnsupportedEncodingException ignored) {
				
			}
		}
		return str;
	}
	
	public String readString() {
		return readString("UTF-16LE");
	}
	
	/**
	 * Supplies each leaf value of a nested array read; elementClass takes T from the type argument
	 * of a concrete subclass.
	 */
	public abstract static class ReadArrayEntry<T> {
		
		public abstract T read(Buffer buffer, Object extra, int[] indices);
		
		/**
		 * Wraps T in dimension array levels, plus one for each array level written into T itself.
		 * Example: for ReadArrayEntry<String>, 0 gives String and 1 gives String[]. When the
		 * direct superclass has no type argument, Object is used in place of T.
		 */
		public Class elementClass(int dimension) {
			Type type = getClass().getGenericSuperclass();
			Class clazz;
			if (type instanceof ParameterizedType) {
				type = ((ParameterizedType) type).getActualTypeArguments()[0];
				while (type instanceof GenericArrayType) {
					type = ((GenericArrayType) type).getGenericComponentType();
					++dimension;
				}
				clazz = (Class) type;
			}
			else {
				clazz = Object.class;
			}
			for (; dimension > 0; --dimension) {
				clazz = Array.newInstance(clazz, 0).getClass();
			}
			return clazz;
		}
	}

	@SuppressWarnings("unchecked")
	private <T> Object readObjects(ReadArrayEntry<T> reader, Object extra, int dimension, int[] indices) {
		Object arr = null;
		int len = readLength();
		if (len > 0) {
			arr = Array.newInstance(reader.elementClass(dimension - 1), len);
			for (int at = 0; at < len; ++at) {
				indices[dimension - 1] = at;
				Object obj = null;
				if (dimension - 1 == 0) {
					obj = reader.read(this, extra, indices);
				}
				else {
					obj = readObjects(reader, extra, dimension - 1, indices);						
				}
				Array.set(arr, at, obj);
			}
		}
		return arr;
	}

	@SuppressWarnings("unchecked")
	public <T> T[] readObject1D(ReadArrayEntry<T> reader, Object extra) {
		int[] indices = new int[1];
		// The cast holds because elementClass gave the allocated array the matching runtime type.
		T[] arr = (T[]) readObjects(reader, extra, 1, indices);
		return arr;
	}	

	@SuppressWarnings("unchecked")
	public <T> T[][] readObject2D(ReadArrayEntry<T> reader, Object extra) {
		int[] indices = new int[2];
		T[][] arr = (T[][]) readObjects(reader, extra, 2, indices);
		return arr;
	}

	@SuppressWarnings("unchecked")
	public <T> T[][][] readObject3D(ReadArrayEntry<T> reader, Object extra) {
		int[] indices = new int[3];
		T[][][] arr = (T[][][]) readObjects(reader, extra, 3, indices);
		return arr;
	}

	@SuppressWarnings("unchecked")
	public <T> T[][][][] readObject4D(ReadArrayEntry<T> reader, Object extra) {
		int[] indices = new int[4];
		T[][][][] arr = (T[][][][]) readObjects(reader, extra, 4, indices);
		return arr;
	}

	private static ReadArrayEntry<byte[]> readArrayByte1D = new ReadArrayEntry<byte[]>() {
		@Override
		public byte[] read(Buffer buffer, Object extra, int[] indices) {
			return buffer.readByte1D();
		}
	};
	
	/**
	 * A zero length yields null; otherwise the bytes are copied out.
	 */
	public byte[] readByte1D() {
		byte[] arr = null;
		int len = readLength();
		if (len > 0) {
			arr = new byte[len];
			read(arr);
		}
		return arr;
	}
	
	public byte[][] readByte2D() {
		// One level over readByte1D gives byte[][]; each element is its own length-prefixed byte
		// array, and the 3D and 4D forms add levels the same way.
		return readObject1D(readArrayByte1D, null);
	}	
	
	public byte[][][] readByte3D() {
		return readObject2D(readArrayByte1D, null);
	}	
	
	public byte[][][][] readByte4D() {
		return readObject3D(readArrayByte1D, null);
	}
	
	private static ReadArrayEntry<short[]> readArrayShort1D = new ReadArrayEntry<short[]>() {
		@Override
		public short[] read(Buffer buffer, Object extra, int[] indices) {
			return buffer.readShort1D();
		}
	};
	
	public short[] readShort1D() {
		short[] arr = null;
		int len = readLength();
		if (len > 0) {
			arr = new short[len];
			for (int at = 0; at < arr.length; ++at) {
				// Each element is a little-endian short.
				arr[at] = readShort();
			}
		}
		return arr;
	}
	
	public short[][] readShort2D() {
		return readObject1D(readArrayShort1D, null);
	}
	
	public short[][][] readShort3D() {
		return readObject2D(readArrayShort1D, null);
	}
	
	public short[][][][] readShort4D() {
		return readObject3D(readArrayShort1D, null);
	}
	
	private static ReadArrayEntry<int[]> readArrayInt1D = new ReadArrayEntry<int[]>() {
		@Override
		public int[] read(Buffer buffer, Object extra, int[] indices) {
			return buffer.readInt1D();
		}
	};

	
	public int[] readInt1D() {
		int[] arr = null;
		int len = readLength();
		if (len > 0) {
			arr = new int[len];
			for (int at = 0; at < arr.length; ++at) {
				arr[at] = readInt();
			}
		}
		return arr;
	}	
	
	public int[][] readInt2D() {
		return readObject1D(readArrayInt1D, null);
	}
	
	public int[][][] readInt3D() {
		return readObject2D(readArrayInt1D, null);
	}	
	
	public int[][][][] readInt4D() {
		return readObject3D(readArrayInt1D, null);
	}
	
	public RootImage readRootImage() {
		// Layout: a format byte (read signed), then horizontal and vertical scale bytes in
		// hundredths (150 means 1.5), then a length prefix and that many image bytes. With length
		// zero no image is built, but the three header bytes are still consumed.
		int format = readByte();
		float hscale = (readByte() & 0xff) / 100f;
		float vscale = (readByte() & 0xff) / 100f;
		RootImage img = null;
		int len = readLength();
		if (len > 0) {
			// RootImage receives the backing array and the offset of the image bytes, not a new
			// array, and position then moves past them.
			img = new RootImage(elements, position, len, format);
			img.setScale(hscale, vscale);
			position += len;
		}
		return img;
	}
	
	public DerivedImage readDerivedImage(Image parent) {
		// Rectangle fields are signed 16-bit values, followed by two scale bytes in hundredths;
		// the rectangle is cut from parent.
		int x = readShort();
		int y = readShort();
		int width = readShort();
		int height = readShort();
		float hscale = (readByte() & 0xff) / 100f;
		float vscale = (readByte() & 0xff) / 100f;
		
		DerivedImage img = DerivedImage.create(parent, Rect.make(x, y, width, height));
		img.setScale(hscale, vscale);
		return img;
	}
	
	private static ReadArrayEntry<RootImage> readArrayRootImage = new ReadArrayEntry<RootImage>() {
		@Override
		public RootImage read(Buffer buffer, Object parent, int[] indices) {
			return buffer.readRootImage();
		}
	};
	
	public RootImage[] readRootImage1D() {
		return readObject1D(readArrayRootImage, null);
	}	
	
	public RootImage[][] readRootImage2D() {
		return readObject2D(readArrayRootImage, null);
	}
	
	public RootImage[][][] readRootImage3D() {
		return readObject3D(readArrayRootImage, null);
	}	
	
	public RootImage[][][][] readRootImage4D() {
		return readObject4D(readArrayRootImage, null);
	}	
	
	/**
	 * The extra argument of the readDerivedImage array methods carries the parent image to each
	 * leaf.
	 */
	private static ReadArrayEntry<DerivedImage> readArrayDerivedImage = new ReadArrayEntry<DerivedImage>() {
		@Override
		public DerivedImage read(Buffer buffer, Object parent, int[] indices) {
			return buffer.readDerivedImage((Image) parent);
		}
	};
	
	public DerivedImage[] readDerivedImage1D(Image rootImage) {
		return readObject1D(readArrayDerivedImage, rootImage);
	}

	public DerivedImage[][] readDerivedImage2D(Image rootImage) {
		return readObject2D(readArrayDerivedImage, rootImage);
	}

	public DerivedImage[][][] readDerivedtImage3D(Image rootImage) {
		return readObject3D(readArrayDerivedImage, rootImage);
	}

	public DerivedImage[][][][] readDerivedImage4D(Image rootImage) {
		return readObject4D(readArrayDerivedImage, rootImage);
	}
	
	/**
	 * Here extra carries the encoding name.
	 */
	private static ReadArrayEntry<String> readArrayString = new ReadArrayEntry<String>() {
		@Override
		public String read(Buffer buffer, Object encoding, int[] indices) {
			return buffer.readString((String) encoding);
		}
	};
	
	/**
	 * Defaults to UTF-16LE, as readString does.
	 */
	public String[] readString1D() {
		return readObject1D(readArrayString, "UTF-16LE");
	}
	
	public String[][] readString2D() {
		return readObject2D(readArrayString, "UTF-16LE");
	}
	
	public String[][][] readString3D() {
		return readObject3D(readArrayString, "UTF-16LE");
	}
	
	public String[][][][] readString4D() {
		return readObject4D(readArrayString, "UTF-16LE");
	}	
	
	public String[] readString1D(String encoding) {
		return readObject1D(readArrayString, encoding);
	}
	
	public String[][] readString2D(String encoding) {
		return readObject2D(readArrayString, encoding);
	}
	
	public String[][][] readString3D(String encoding) {
		return readObject3D(readArrayString, encoding);
	}
	
	public String[][][][] readString4D(String encoding) {
		return readObject4D(readArrayString, encoding);
	}
	
	/**
	 * Appends at length, not at position, so writes and reads on one buffer behave like a queue.
	 */
	public void write(ByteBuffer data) {
		int size = data.remaining();
		extend(length + size);
		data.get(elements, length, size);
		length += size;
	}
	
	public void write(byte[] data, int offset, int _length) {
		extend(length + _length);
		System.arraycopy(data, offset, elements, length, _length);
		length += _length;
	}
	
	public void write(byte[] data) {
		extend(length + data.length);
		System.arraycopy(data, 0, elements, length, data.length);
		length += data.length;
	}

	/**
	 * At must already lie inside the array.
	 */
	public void writeBoolean(int at, boolean v) {
		elements[at] = (byte) (v ? 1 : 0);
	}
	
	public void writeByte(int at, byte v) {
		elements[at] = v;
	}
	
	public void writeShort(int at, short v) {
		// Low byte first, matching readShort.
		elements[at] = (byte) v;
		elements[at+1] = (byte) (v >>> 8);
	}
	
	public void writeInt(int at, int v) {
		// Shifting left and then unsigned-right isolates one byte: v << 24 >>> 24 keeps bits 0-7
		// and v << 16 >>> 24 keeps bits 8-15. Example: 0x12345678 is stored as 0x78, 0x56, 0x34,
		// 0x12.
		elements[at  ] = (byte) (v << 24 >>> 24);
		elements[at+1] = (byte) (v << 16 >>> 24);
		elements[at+2] = (byte) (v << 8 >>> 24);
		elements[at+3] = (byte) (v >>> 24);
	}
	
	public void writeFloat(int at, float v) {
		writeInt(at, Float.floatToIntBits(v));
	}
	
	public void writeBoolean(boolean v) {
		extend(length + 1);
		elements[length++] = (byte) (v ? 1 : 0);
	}
	
	public void writeByte(byte v) {
		extend(length + 1);
		elements[length++] = v;
	}
	
	public void writeShort(short v) {
		extend(length + 2);
		elements[length++] = (byte) v;
		elements[length++] = (byte) (v >>> 8);
	}
	
	public void writeInt(int v) {
		extend(length + 4);
		elements[length++] = (byte) (v << 24 >>> 24);
		elements[length++] = (byte) (v << 16 >>> 24);
		elements[length++] = (byte) (v << 8 >>> 24);
		elements[length++] = (byte) (v >>> 24);
	}
	
	public void writeFloat(float v) {
		writeInt(Float.floatToIntBits(v));
	}
	
	// 7-bit groups, most significant first; the high bit marks a following group.
	public void writeLength(int len) {
		// Emits at most four bytes. The first nonzero group among bits 27-21, 20-14 and 13-7
		// starts the output, and later groups follow even when zero. Bits 6-0 end it with the high
		// bit clear. Example: 300 writes 0x82 then 0x2C, and 5 writes only 0x05.
		boolean started = false;
		for (int n = 21, current; n > 0; n -= 7) {
			current = (len >>> n) & 0x7f; 
			if (current > 0 || started) {
				writeByte((byte) (current | 0x80));
				started = true;
			}
		}
		writeByte((byte) (len & 0x7f));
	}
	
	public void writeString(final String str, String encoding) {
		// Null writes a zero length. An unsupported encoding fails the assertion before anything
		// is written.
		if (str == null) {
			writeLength(0);
		}
		else {
			try {
				byte[] data = str.getBytes(encoding);
				writeLength(data.length);
				write(data);
			}
			catch (UnsupportedEncodingException e) {
				Assert.assertTrue(false);
			}			
		}
	}
	
	public void writeString(final String str) {
		writeString(str, "UTF-16LE");
	}
	
	public void writeBuffer(Buffer buffer) {
		// Copies the other buffer's unread bytes and marks them as read there.
		write(buffer.data(), buffer.position(), buffer.remaining());
		buffer.skip(buffer.remaining());
	}
	
	public boolean writeFile(String fullpath) {
		// Passes position as the offset and length as the byte count; returns false if writing
		// failed.
		return FileSupport.writeFile(elements, position, length, fullpath);
	}
	
}
