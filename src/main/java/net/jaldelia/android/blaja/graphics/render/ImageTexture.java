/*
 * Paints one drawable resource, decoded at its unscaled size, into the top-left corner of the
 * texture bitmap that Texture.upload allocates.
 */
package net.jaldelia.android.blaja.graphics.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import javax.microedition.khronos.opengles.GL11;

/**
 * A drawable resource painted at its own pixel size.
 */
public class ImageTexture extends Texture {
	private final int resId;

	public ImageTexture(Display display, int resId, int width, int height, boolean mirrored) {
		super(display, width, height, mirrored);
		this.resId = resId;
	}

	@Override
	protected void paint(Canvas canvas) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Without this the decoder would scale the image by screen density, and it would no longer
		// match the width and height passed in.
		opts.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(getDisplay().getOwner().getResources(), resId, opts);
		canvas.drawBitmap(bitmap, 0, 0, null);
		// The decoded bitmap is only needed while drawing onto the canvas, so it is recycled at
		// once.
		bitmap.recycle();
	}

	/**
	 * Binds with the texture coordinates of frame index, the eight floats at 8 * index.
	 */
	public void bindFrame(GL11 gl, int index) {
		// The offset counts floats, because Texture positions its coordinate buffer there;
		// bindFrame(gl, 0) binds exactly like bind(gl).
		bindAt(gl, 8 * index);
	}
}
