/*
 * Batches drawing into shared vertex, texture-coordinate, colour and index arrays and hands each
 * batch to GL2JNI.commitQueue in one native call. Each primitive starts with begin(), which
 * flushes the pending batch when texture, blend mode, drawing mode, thickness or antialiasing
 * change, grows the arrays and captures the model-view matrix. addUnit() then writes vertices
 * transformed on the CPU, and addIndex() writes indices relative to the primitive's first vertex.
 */
package com.zalrivio.android.igame.graphics;

import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Color;

public class GraphicsQueue {
	private static int DEFAULT_CAPACITY = 256;

	private int unitCount, indexCount;
	private int unitCapacity = DEFAULT_CAPACITY;
	private int indexCapacity = DEFAULT_CAPACITY;

	private float[] unitVertices = new float[unitCapacity * 3];
	private float[] unitTexCoords = new float[unitCapacity * 2];
	private byte[] unitColors = new byte[unitCapacity * 4];

	private short[] indices = new short[indexCapacity];

	/**
	 * Column-major 4x4 model-view matrix copied in begin(); elements 12 to 14 hold the
	 * translation.
	 */
	private float[] transform = new float[16];

	/**
	 * First vertex of the current primitive, so addIndex(0) refers to it.
	 */
	private int lastUnitCount;
	private int blendMode, drawingMode;
	private float thickness;
	private boolean smoothing;
	private int commitCount;
	private Image img;

	/**
	 * Must precede each primitive's addUnit and addIndex calls; units and indexes are the counts
	 * about to be added, and writing more can run past the arrays.
	 */
	public void begin(Image image, float[] modelView, int _blendMode,
			int _drawingMode, float _thickness, boolean anti, int units,
			int indexes) {
		// Images are compared by texture name, so two images sharing a texture keep batching; with
		// no current image, any new image forces a flush.
		boolean commit = (img == null ? image != null : (image == null || img
				.texture() != image.texture()))
				|| _blendMode != blendMode
				|| _drawingMode != drawingMode
				|| anti != smoothing
				|| _thickness != thickness;

		if (commit) {
			commit();
			img = image;
			blendMode = _blendMode;
			drawingMode = _drawingMode;
			thickness = _thickness;
			smoothing = anti;
		}

		// A batch addresses at most 65536 units through 16-bit indices, so flush before exceeding it.
		if (unitCount + units > 65536) {
			commit();
			img = image;
		}

		// Capacities double until the request fits: 200 pending units plus 300 more grow 256 to
		// 512, and existing data is copied across.
		if (unitCount + units > unitCapacity) {
			do {
				unitCapacity *= 2;
			} while (unitCount + units > unitCapacity);

			float[] uv = new float[unitCapacity * 3];
			float[] vt = new float[unitCapacity * 2];
			byte[] cr = new byte[unitCapacity * 4];

			System.arraycopy(unitVertices, 0, uv, 0, unitVertices.length);
			System.arraycopy(unitTexCoords, 0, vt, 0, unitTexCoords.length);
			System.arraycopy(unitColors, 0, cr, 0, unitColors.length);

			unitVertices = uv;
			unitTexCoords = vt;
			unitColors = cr;
		}

		if (indexCount + indexes > indexCapacity) {
			do {
				indexCapacity *= 2;
			} while (indexCount + indexes > indexCapacity);

			short[] idx = new short[indexCapacity];
			System.arraycopy(indices, 0, idx, 0, indices.length);
			indices = idx;
		}

		lastUnitCount = unitCount;
		System.arraycopy(modelView, 0, transform, 0, modelView.length);
	}

	public void addUnit(float x, float y, float z, float u, float v,
			Color color) {
		// x, y, z go through the matrix with w taken as 1; colour components from 0 to 1 become
		// bytes, 1.0 giving 255 stored as the signed byte -1.
		int idx = unitCount * 3;
		unitVertices[idx] = transform[0] * x + transform[4] * y + transform[8]
				* z + transform[12];
		unitVertices[idx + 1] = transform[1] * x + transform[5] * y
				+ transform[9] * z + transform[13];
		unitVertices[idx + 2] = transform[2] * x + transform[6] * y
				+ transform[10] * z + transform[14];

		idx = unitCount * 2;
		unitTexCoords[idx] = u;
		unitTexCoords[idx + 1] = v;

		idx = unitCount * 4;
		unitColors[idx] = (byte) (255 * color.r);
		unitColors[idx + 1] = (byte) (255 * color.g);
		unitColors[idx + 2] = (byte) (255 * color.b);
		unitColors[idx + 3] = (byte) (255 * color.a);

		unitCount++;
	}

	public void addUnit(float x, float y, float z, float u, float v, byte r,
			byte g, byte b, byte a) {
		int idx = unitCount * 3;
		unitVertices[idx] = transform[0] * x + transform[4] * y + transform[8]
				* z + transform[12];
		unitVertices[idx + 1] = transform[1] * x + transform[5] * y
				+ transform[9] * z + transform[13];
		unitVertices[idx + 2] = transform[2] * x + transform[6] * y
				+ transform[10] * z + transform[14];

		idx = unitCount * 2;
		unitTexCoords[idx] = u;
		unitTexCoords[idx + 1] = v;

		idx = unitCount * 4;
		unitColors[idx] = r;
		unitColors[idx + 1] = g;
		unitColors[idx + 2] = b;
		unitColors[idx + 3] = a;

		unitCount++;
	}

	/**
	 * Only the x and y rows of the matrix are applied, and z is stored as 0.
	 */
	public void addUnit(float x, float y, float u, float v, Color color) {
		int idx = unitCount * 3;
		unitVertices[idx] = transform[0] * x + transform[4] * y + transform[12];
		unitVertices[idx + 1] = transform[1] * x + transform[5] * y
				+ transform[13];
		unitVertices[idx + 2] = 0;

		idx = unitCount * 2;
		unitTexCoords[idx] = u;
		unitTexCoords[idx + 1] = v;

		idx = unitCount * 4;
		unitColors[idx] = (byte) (255 * color.r);
		unitColors[idx + 1] = (byte) (255 * color.g);
		unitColors[idx + 2] = (byte) (255 * color.b);
		unitColors[idx + 3] = (byte) (255 * color.a);

		unitCount++;
	}

	public void addUnit(float x, float y, float u, float v, byte r, byte g,
			byte b, byte a) {
		int idx = unitCount * 3;
		unitVertices[idx] = transform[0] * x + transform[4] * y + transform[12];
		unitVertices[idx + 1] = transform[1] * x + transform[5] * y
				+ transform[13];
		unitVertices[idx + 2] = 0;

		idx = unitCount * 2;
		unitTexCoords[idx] = u;
		unitTexCoords[idx + 1] = v;

		idx = unitCount * 4;
		unitColors[idx] = r;
		unitColors[idx + 1] = g;
		unitColors[idx + 2] = b;
		unitColors[idx + 3] = a;

		unitCount++;
	}

	/**
	 * A primitive that begins at unit 100 and adds index 2 stores 102.
	 */
	public void addIndex(int index) {
		indices[indexCount++] = (short) (lastUnitCount + index);
	}

	public void clear() {
		indexCount = unitCount = commitCount = 0;
		img = null;
	}

	/**
	 * Does nothing when no indices are pending. Otherwise it draws with texture 0 if there is no
	 * image, empties the arrays and drops the image, so the next begin() takes on its draw state
	 * again.
	 */
	public void commit() {
		if (indexCount > 0) {
			int texture = (img != null ? img.texture() : 0);
			boolean mipmap = (img != null ? img.mipmap() : false);

			GL2JNI.commitQueue(unitVertices, unitTexCoords, unitColors,
					indices, indexCount, drawingMode, blendMode, thickness,
					smoothing, texture, mipmap);

			indexCount = unitCount = 0;
			commitCount++;
			img = null;
		}
	}

	/**
	 * Number of batches drawn since the last clear().
	 */
	public int commitCount() {
		return commitCount;
	}

	public boolean remaining() {
		return indexCount != 0;
	}
}
