/*
 * Draws a rectangular button as a two-triangle strip in OpenGL ES 1.1 and tracks touches on it.
 * When held, the button shows its pressed sprite; otherwise face culling puts the back and front
 * sprites on its two sides. Per-sprite flags decide which sprites release() frees. hitTest maps a
 * touch from 480 by 800 screen space into the button's centred space, updates the pressed state
 * and calls the listener when a press ends with a null point.
 */
package net.jaldelia.android.blaja.graphics.render;

import android.graphics.Point;
import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

public class Button2 {
	
	// When false the button is neither drawn nor hit.
	private boolean enabled = true;

	private boolean released;
	private boolean pressed;

	private ButtonListener listener;

	public interface ButtonListener {
		void onReleased(Button2 button);
	}

	private FloatBuffer vertexBuffer;
	private int vertexCount;

	private ShortBuffer indexBuffer;
	private int indexCount;

	private Texture frontSprite;
	/**When set, release() leaves the sprite alone.*/
	private boolean backOwned;
	private Texture backSprite;
	/**When set, release() leaves the sprite alone.*/
	private boolean pressedOwned;
	private Texture pressedSprite;
	private float height;
	/**Rotation around y axis.*/
	private float rotationY;
	/**Rotation around x axis.*/
	private float rotationX;
	/**Rotation around z axis.*/
	private float rotationZ;
	/**
	 * Set by setFrontSprite, so a front sprite set there is never freed by release().
	 */
	private boolean frontOwned;
	private float width;

	private float[] offset = new float[3];
	private float[] basePosition;

	private int color = 0xffffffff;

	public Button2(float width, float height) {
		this(0xffffffff, width, height);
	}

	public Button2(int color, float width, float height) {
		this(new float[] {0,0,0}, color, width, height);
	}

	/**
	 * The ImageTexture made here is attached with backOwned false, so release() frees it.
	 */
	public Button2(Display display, int backSpriteResource, int width, int height) {
		this(new float[] {0f,0f,0f}, 0xffffffff, width, height);
		detachBackSprite(new ImageTexture(display, backSpriteResource, width, height, false));
	}

	/**
	 * Corners run right-bottom, right-top, left-bottom, left-top, the order a triangle strip needs
	 * for two triangles covering the rectangle.
	 */
	private Button2(float[] location, int color, float width, float height) {
		this.color = color;
		this.basePosition = new float[] {location[0], location[1], location[2]};

		float vertices[] = new float[] {
				location[0] + width / 2f, location[1] - height / 2f, 0.0f,
				location[0] + width / 2f, location[1] + height / 2f, 0.0f,
				location[0] - width / 2f, location[1] - height / 2f, 0.0f,
				location[0] - width / 2f, location[1] + height / 2f, 0.0f,
		};
		
		// Components per vertex, passed as the size argument of glVertexPointer.
		this.vertexCount = 3;
		// GL reads vertex data from a direct buffer in native byte order, four bytes per float.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);

		this.width = width;
		this.height = height;

		short indices[] = new short[] {
			0, 1, 2, 3
		};
		this.indexCount = 4;
		ByteBuffer indexBuf = ByteBuffer.allocateDirect(indices.length*2);
		indexBuf.order(ByteOrder.nativeOrder());
		indexBuffer = indexBuf.asShortBuffer();
		indexBuffer.put(indices);
		((Buffer) indexBuffer).position(0);
	}

	private void detachBackSprite(Texture backSprite) {
		setBackSprite(backSprite);
		backOwned = false;
	}

	private void detachPressedSprite(Texture pressedSprite) {
		setPressedSprite(pressedSprite);
		pressedOwned = false;
	}

	/**
	 * Sprites whose owned flag is false are released and cleared; the others stay with their
	 * holder.
	 */
	public void release(GL11 gl) {
		indexBuffer = null;
		vertexBuffer = null;

		if (pressedSprite != null && !pressedOwned) {
			pressedSprite.release(gl);
			pressedSprite = null;
		}
		if (frontSprite != null && !frontOwned) {
			frontSprite.release(gl);
			frontSprite = null;
		}
		if (backSprite != null && !backOwned) {
			backSprite.release(gl);
			backSprite = null;
		}
	}

	public void draw(GL11 gl) {
		if (released) {
			release(gl);
			return;
		}
		if (!enabled) return;

		// Bytes are read with red lowest and alpha highest, each divided by 256, so 0xff gives
		// about 0.996.
		float r = (color >> 0 & 0xff) / 256f;
		float g = (color >> 8 & 0xff) / 256f;
		float b = (color >> 16 & 0xff) / 256f;
		float a = (color >> 24 & 0xff) / 256f;

		gl.glColor4f(r, g, b, a);

		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glVertexPointer(vertexCount, GL11.GL_FLOAT, 0, vertexBuffer);

		// The push and pop keep the offset and rotations off the caller's matrix; the rotations
		// are called Z, Y, X, so vertices turn about x first.
		gl.glPushMatrix();
		gl.glTranslatef(offset[0], offset[1], offset[2]);
		gl.glRotatef(rotationZ, 0, 0, 1);
		gl.glRotatef(rotationY, 0, 1, 0);
		gl.glRotatef(rotationX, 1, 0, 0);

		if (pressed && pressedSprite != null) {
			pressedSprite.bind(gl);
			gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, indexCount, GL11.GL_UNSIGNED_SHORT, indexBuffer);
			pressedSprite.unbind(gl);
		} else {
			// Without a pressed sprite a held button is tinted: green and blue drop to 75%, so
			// white turns pink.
			if (pressed)
				gl.glColor4f(r, g * 0.75f, b * 0.75f, a);
			// With clockwise triangles as front faces, the first pass draws only front-facing
			// triangles with the back sprite and the second only back-facing ones with the front
			// sprite, so each side shows one texture.
			gl.glEnable(GL11.GL_CULL_FACE);
			gl.glFrontFace(GL11.GL_CW);

			gl.glCullFace(GL11.GL_BACK);
			if (backSprite != null) backSprite.bind(gl);
			gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, indexCount, GL11.GL_UNSIGNED_SHORT, indexBuffer);
			if (backSprite != null) backSprite.unbind(gl);

			gl.glCullFace(GL11.GL_FRONT);
			if (frontSprite != null) frontSprite.bind(gl);
			gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, indexCount, GL11.GL_UNSIGNED_SHORT, indexBuffer);
			if (frontSprite != null) frontSprite.unbind(gl);

			gl.glDisable(GL11.GL_CULL_FACE);
		}
		gl.glPopMatrix();
	}

	public Texture getBackSprite() {
		return backSprite;
	}
	
	public float getHeight() {
		return height;
	}
	
	public Texture getPressedSprite() {
		return pressedSprite;
	}

	/**
	 * A copy, so callers can't change the offset used for drawing and hit tests.
	 */
	public float[] getOffset() {
		return offset.clone();
	}
	
	public float getWidth() {
		return width;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Returns the back sprite and clears the field, so release() no longer touches it and the
	 * caller now holds it.
	 */
	public Texture detachBackSprite() {
		Texture backSprite = getBackSprite();
		detachBackSprite(null);
		return backSprite;
	}

	public Texture detachPressedSprite() {
		Texture pressedSprite = getPressedSprite();
		detachPressedSprite(null);
		return pressedSprite;
	}
	
	
	public void setRotationX(float rotationX) {
		this.rotationX = rotationX;
	}

	public void setRotationY(float rotationY) {
		this.rotationY = rotationY;
	}

	public void setFrontSprite(Texture frontSprite) {
		this.frontSprite = frontSprite;
		frontOwned = true;
	}

	public void setBackSprite(Texture sprite) {
		this.backSprite = sprite;
		backOwned = sprite != null;
	}

	public void setListener(ButtonListener buttonListener) {
		listener = buttonListener;
	}

	public void setPressedSprite(Texture pressedSprite) {
		this.pressedSprite = pressedSprite;
		pressedOwned = true;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * A disabled button clears its pressed state without notifying the listener.
	 */
	public boolean hitTest(Point p) {
		if (!isEnabled()) {
			this.pressed = false;
			return false;
		}
		// The touch is shifted by 240 and 400 into the centred space; a 100 by 50 button at zero
		// base and offset spans x -50 to 50 and y -25 to 25, so a touch at 260, 410 becomes 20, 10
		// and hits.
		boolean pressed = p != null &&
				new RectF(basePosition[0]+offset[0]-getWidth()/2, 
						basePosition[1]+offset[1]-getHeight()/2, 
						basePosition[0]+offset[0]+getWidth()/2, 
						basePosition[1]+offset[1]+getHeight()/2
						).contains(p.x-480/2, p.y-800/2);
		// The listener fires only on a null point while the button is pressed, since the new state
		// is then false.
		if (this.pressed != pressed && p == null && listener != null)
			listener.onReleased(this);
		this.pressed = pressed;
		return pressed;
	}

	public void setOffsetArray(float[] loc) {
		setOffset(loc[0],loc[1],loc[2]);
	}

	public void setOffset(float x, float y, float z) {
		this.offset[0] = x;
		this.offset[1] = y;
		this.offset[2] = z;
	}
}
