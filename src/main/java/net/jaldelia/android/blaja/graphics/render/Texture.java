/*
 * Turns what a subclass paints into a GL texture and binds it for drawing quads. On the first bind
 * it creates the GL name, sets linear filtering and uploads; later binds reuse the name and upload
 * again only when not fixed. Display calls invalidate after a pause so the next bind starts over
 * in the new context, and release deletes the name and leaves the Display. Each bind must be
 * matched by unbind, which undoes the texture, blend and coordinate-array states that bind
 * enabled.
 */
package net.jaldelia.android.blaja.graphics.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * A bitmap painted by a subclass and uploaded as a GL texture of power-of-two size; width and
 * height are the used part. A visible texture shows fixed content and is painted once; an
 * invisible one shows content that changes, such as a label's text, and is painted again before
 * each bind. A modal texture is drawn with blending, so its alpha lets the table show through.
 */
public abstract class Texture {
	private final Display display;
	private final int width;
	private final int height;
	/** Swaps the left and right edges, for a face seen on a quad turned about its y axis. */
	private final boolean mirrored;
	/**
	 * True until setVisible(false); a non-fixed texture is repainted and uploaded on every bind
	 * after the first.
	 */
	private boolean fixed = true;
	private boolean modal;
	private boolean uploaded;
	private int textureId;
	/**
	 * Built on the first bind and kept for the texture's life; it lives in client memory, so
	 * losing the GL context does not affect it.
	 */
	private FloatBuffer coordinates;

	public Texture(Display display, int width, int height, boolean mirrored) {
		this.display = display;
		this.width = width;
		this.height = height;
		this.mirrored = mirrored;
		display.add(this);
	}

	protected abstract void paint(Canvas canvas);

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	protected int getTextureWidth() {
		return TextureUtil.toTextureSize(width);
	}

	protected int getTextureHeight() {
		return TextureUtil.toTextureSize(height);
	}

	protected Display getDisplay() {
		return display;
	}

	/**
	 * Four (s,t) pairs in the corner order of the quads: right-top, right-bottom, left-top,
	 * left-bottom.
	 */
	protected FloatBuffer createTextureCoordinates() {
		// Fraction of the power-of-two texture that the image fills, e.g. width 300 in a 512
		// texture gives s = 300/512, about 0.586.
		float s = width / (float)getTextureWidth();
		float t = height / (float)getTextureHeight();
		// Mirroring only exchanges the s values of the right and left corners; t is never flipped.
		float right = mirrored ? 0 : s;
		float left = mirrored ? s : 0;
		return TextureUtil.toFloatBuffer(new float[] { right, 0, right, t, left, 0, left, t });
	}

	public void setVisible(boolean visible) {
		this.fixed = visible;
	}

	public void setModal(boolean modal) {
		this.modal = modal;
	}

	/** Forgets the upload, as after the GL context was lost. */
	synchronized void invalidate() {
		uploaded = false;
	}

	public void bind(GL11 gl) {
		bindAt(gl, 0);
	}

	protected synchronized void bindAt(GL11 gl, int offset) {
		// Covers both the first bind and the first one after invalidate; the old name belonged to
		// the lost context, so a new one is generated instead of reused.
		if (!uploaded) {
			int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			textureId = ids[0];
			gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
			gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
			gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			upload(gl);
			uploaded = true;
		} else {
			gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
			// Repaints into the bound texture each time, which is how changing content reaches the
			// screen.
			if (!fixed)
				upload(gl);
		}
		if (coordinates == null)
			coordinates = createTextureCoordinates();
		gl.glEnable(GL11.GL_TEXTURE_2D);
		if (modal) {
			gl.glEnable(GL11.GL_BLEND);
			gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		}
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		((Buffer) coordinates).position(offset);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, coordinates);
	}

	private void upload(GL11 gl) {
		// The bitmap has the power-of-two size while paint fills width by height at the top left;
		// the rest stays transparent and lies outside the texture coordinates.
		Bitmap bitmap = Bitmap.createBitmap(getTextureWidth(), getTextureHeight(), Bitmap.Config.ARGB_8888);
		paint(new Canvas(bitmap));
		// GL needs a direct buffer in native byte order; ARGB_8888 gives four bytes per pixel,
		// e.g. 512 by 64 is 131072 bytes.
		ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
		bitmap.copyPixelsToBuffer(pixels);
		((Buffer) pixels).position(0);
		gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
				GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
		bitmap.recycle();
	}

	public void unbind(GL11 gl) {
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		// modal is read again here, so changing it between bind and unbind leaves the blend state
		// unbalanced.
		if (modal)
			gl.glDisable(GL11.GL_BLEND);
		gl.glDisable(GL11.GL_TEXTURE_2D);
	}

	/** Labels share some textures, so a second release finds nothing left to free. */
	public synchronized void release(GL11 gl) {
		// The uploaded check makes a second release do nothing, and also skips deleting a name
		// after invalidate, when that name belongs to a context already lost.
		if (uploaded) {
			gl.glDeleteTextures(1, new int[] { textureId }, 0);
			uploaded = false;
		}
		display.remove(this);
	}
}
