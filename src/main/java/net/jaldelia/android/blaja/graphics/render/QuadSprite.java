/*
 * Draws the outline of a coloured rectangle as a GL line loop, moved by an offset and turned by
 * two rotations inside its own matrix push and pop.
 */
package net.jaldelia.android.blaja.graphics.render;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

public class QuadSprite {
	private boolean released;
	private boolean visible = true;

	private float rotationX;
	private float rotationY;

	private FloatBuffer vertexBuffer;
	private int vertexCount;

	private ShortBuffer indexBuffer;
	private int indexCount;

	private float[] offset = new float[3];

	private int color = 0xffffffff;

	/**
	 * Corners follow the perimeter, right-bottom, right-top, left-top, left-bottom, as a line loop
	 * needs; in triangle-strip order the loop would draw crossed diagonals.
	 */
	private QuadSprite(float[] loc, float width, float height) {
		float vertices[] = new float[] {
				loc[0] + width / 2f, loc[1] - height / 2f, 0.0f,
				loc[0] + width / 2f, loc[1] + height / 2f, 0.0f,
				loc[0] - width / 2f, loc[1] + height / 2f, 0.0f,
				loc[0] - width / 2f, loc[1] - height / 2f, 0.0f,
		};
		
		// Components per vertex, passed as the size argument of glVertexPointer.
		this.vertexCount = 3;
		ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4);
		buffer.order(ByteOrder.nativeOrder());
		vertexBuffer = buffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);

		short[] indices = new short[] {
			0, 1, 2, 3
		};
		this.indexCount = 4;
		ByteBuffer ibuf = ByteBuffer.allocateDirect(indices.length*2);
		ibuf.order(ByteOrder.nativeOrder());
		indexBuffer = ibuf.asShortBuffer();
		indexBuffer.put(indices);
		((Buffer) indexBuffer).position(0);
	}

	public QuadSprite(float[] loc, int color, float width, float height) {
		this(loc, width, height);
		this.color = color;
	}

	/**
	 * Only the buffers are dropped; this class holds no textures.
	 */
	public void release(GL11 gl) {
		indexBuffer = null;
		vertexBuffer = null;
	}

	public void draw(GL11 gl) {
		if (released) {
			release(gl);
			return;
		}
		if (!visible) return;
		
		// Red is read from bits 16 to 23 and blue from the lowest byte, so the colour is ARGB,
		// unlike Button2; each byte is divided by 256.
		float r = (color >> 16 & 0xff) / 256f;
		float g = (color >> 8 & 0xff) / 256f;
		float b = (color >> 0 & 0xff) / 256f;
		float a = (color >> 24 & 0xff) / 256f;

		gl.glColor4f(r, g, b, a);

		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glVertexPointer(vertexCount, GL11.GL_FLOAT, 0, vertexBuffer);

		gl.glPushMatrix();
		gl.glTranslatef(offset[0], offset[1], offset[2]);
		// rotationY turns about the z axis and rotationX about the y axis.
		gl.glRotatef(rotationY, 0, 0, 1);
		gl.glRotatef(rotationX, 0, 1, 0);

		gl.glDrawElements(GL11.GL_LINE_LOOP, indexCount, GL11.GL_UNSIGNED_SHORT, indexBuffer);

		gl.glPopMatrix();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setOffset(float x, float y, float z) {
		this.offset[0] = x;
		this.offset[1] = y;
		this.offset[2] = z;
	}

}
