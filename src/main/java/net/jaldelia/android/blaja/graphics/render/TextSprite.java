/*
 * Draws a string as a row of quads, one per character, each textured with that character's region
 * of a FontAtlas. setText passes the string to the atlas. draw fetches the indices, centres the
 * row on the offset and steps one character width per glyph.
 */
package net.jaldelia.android.blaja.graphics.render;

import android.graphics.Rect;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL11;

public class TextSprite {
	private boolean released;
	private boolean visible = true;
	private float charWidth;

	private FloatBuffer vertexBuffer;
	private int vertexCount;

	private ShortBuffer indexBuffer;
	private int indexCount;

	private final FontAtlas font;

	private float[] offset = new float[3];
	private float[] origin;

	private int color = 0xffffffff;

	public TextSprite(Display display, float charWidth, float charHeight, int charTextureResource, HashMap<Character,Rect> charMap) {
		// The atlas holds the glyph texture, and release() calls its release along with dropping
		// the buffers.
		font = new FontAtlas(display, charTextureResource, (int)charWidth, (int)charHeight, charMap);

		// The character quad is centred on the origin.
		origin = new float[] {0,0,0};

		// Corners in triangle-strip order, two triangles for one character cell.
		float vertices[] = new float[] {
				origin[0] + charWidth / 2f, origin[1] - charHeight / 2f, 0.0f,
				origin[0] + charWidth / 2f, origin[1] + charHeight / 2f, 0.0f,
				origin[0] - charWidth / 2f, origin[1] - charHeight / 2f, 0.0f,
				origin[0] - charWidth / 2f, origin[1] + charHeight / 2f, 0.0f,
		};

		// Components per vertex, passed as the size argument of glVertexPointer.
		this.vertexCount = 3;
		this.vertexBuffer = TextureUtil.toFloatBuffer(vertices);

		this.charWidth = charWidth;

		short indices[] = new short[] {
				0, 1, 2, 3
		};
		this.indexCount = 4;
		this.indexBuffer = TextureUtil.toShortBuffer(indices);
	}

	public void release(GL11 gl) {
		indexBuffer = null;
		vertexBuffer = null;

		font.release(gl);
	}

	public void draw(GL11 gl) {
		if (released) {
			release(gl);
			return;
		}
		if (!visible) return;

		// Bytes are read with red lowest and alpha highest, each divided by 256.
		float r = (color >> 0 & 0xff) / 256f;
		float g = (color >> 8 & 0xff) / 256f;
		float b = (color >> 16 & 0xff) / 256f;
		float a = (color >> 24 & 0xff) / 256f;

		gl.glColor4f(r, g, b, a);

		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glVertexPointer(vertexCount, GL11.GL_FLOAT, 0, vertexBuffer);

		gl.glPushMatrix();
		gl.glTranslatef(offset[0],offset[1],offset[2]);

		// Recomputed only if setText was called since the last draw; empty text draws nothing.
		int indices[] = font.getIndices();
		// With 3 characters of width 10, the start is -10. Each glyph is drawn before a further 10
		// step, so glyphs land at -10, 0 and 10.
		gl.glTranslatef(-getCharWidth()*(indices.length-1)/2f, 0, 0);

		for (int i = 0 ; i < indices.length ; i++) {
			font.bindFrame(gl, indices[i]);

			gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, indexCount, GL11.GL_UNSIGNED_SHORT, indexBuffer);

			// The step follows the draw, so the next glyph starts one cell to the right.
			gl.glTranslatef(getCharWidth(), 0.0f, 0.0f);

			font.unbind(gl);
		}

		gl.glPopMatrix();
	}

	public float getCharWidth() {
		return charWidth;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setText(String text) {
		font.setText(text);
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
