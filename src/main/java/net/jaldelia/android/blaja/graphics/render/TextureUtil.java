/*
 * Static helpers for GL setup: reading a drawable's pixel size without a full decode, rounding a
 * size up to the power of two a texture needs, and copying arrays into direct native-order buffers
 * that GL can read.
 */
package net.jaldelia.android.blaja.graphics.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class TextureUtil {

	/**
	 * Width and height in pixels of a drawable at its own size; only the bounds are decoded.
	 */
	public static int[] getImageSize(Resources res, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The same unscaled size that ImageTexture paints, so sizes taken here match its bitmap.
		opts.inScaled = false;
		BitmapFactory.decodeResource(res, resId, opts);
		return new int[] { opts.outWidth, opts.outHeight };
	}

	public static int[] getImageSize(Context context, int resId) {
		return getImageSize(context.getResources(), resId);
	}

	/** The smallest power of two not below size, e.g. 100 gives 128. */
	public static int toTextureSize(int size) {
		// Starts at 1 and doubles, so 0 or a negative size gives 1 and an exact power such as 64
		// stays 64.
		int textureSize = 1;
		while (textureSize < size)
			textureSize <<= 1;
		return textureSize;
	}

	public static FloatBuffer toFloatBuffer(float[] values) {
		// Four bytes per float; the position is reset after put so GL reads from the first value.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		((Buffer) buffer).position(0);
		return buffer;
	}

	public static ShortBuffer toShortBuffer(short[] values) {
		// Two bytes per short, rewound after put for the same reason.
		ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		buffer.put(values);
		((Buffer) buffer).position(0);
		return buffer;
	}
}
