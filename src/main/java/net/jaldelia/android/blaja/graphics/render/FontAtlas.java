/*
 * Splits one image into per-character regions and turns strings into region indices. Characters
 * are numbered in sorted order. createTextureCoordinates stores each glyph's corners at eight
 * floats per index, and getIndices converts the text last set into those numbers, so both depend
 * on the same charIndex map.
 */
package net.jaldelia.android.blaja.graphics.render;

import android.graphics.Rect;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A texture atlas holding one glyph region per character.
 */
public class FontAtlas extends ImageTexture {
	private int[] indices = new int[0];
	
	private final int rows;
	private final int columns;
	/** Texture width obtainable from columns.*/
	private final int textureWidth;
	/**Texture height obtainable from rows*/
	private final int textureHeight;
	private final HashMap<Character,Integer> charIndex;
	private HashMap<Character,Rect> glyphRects;
	private String text;

	/**
	 * Characters missing from the map become -1; with only 'A' and 'B' mapped, "AB?" gives 0, 1,
	 * -1.
	 */
	private static int[] indicesOf(String text, HashMap<Character,Integer> key) {
		int[] indices = new int[text.length()];
		for (int i = 0 ; i < text.length() ; i++) {
			Integer index = key.get(text.charAt(i));
			indices[i] = index != null ? index : -1;
		}
		return indices;
	}

	/**
	 * Sorting makes the numbering independent of map order: keys 'c', 'a', 'b' get a=0, b=1, c=2.
	 */
	private static HashMap<Character,Integer> buildCharIndex(HashMap<Character,Rect> glyphRects) {
		HashMap<Character,Integer> charIndex = new HashMap<Character,Integer>();
		List<Character> chars = new ArrayList<Character>(glyphRects.keySet());
		Collections.sort(chars);
		for (int i = 0 ; i < chars.size() ; i++)
			charIndex.put(chars.get(i),i);
		return charIndex;
	}

	public FontAtlas(Display display, int textureResource, int textureWidth, int textureHeight, HashMap<Character,Rect> glyphRects) {
		super(display, textureResource, textureWidth, textureHeight, false);
		int framesXY[] = TextureUtil.getImageSize(display.getOwner().getContext(), textureResource);

		this.columns = framesXY[0];
		this.rows = framesXY[1];
		this.textureWidth = TextureUtil.toTextureSize(columns);
		this.textureHeight = TextureUtil.toTextureSize(rows);

		charIndex = buildCharIndex(glyphRects);
		this.glyphRects = glyphRects;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	protected int getTextureHeight() {
		return textureHeight;
	}

	@Override
	protected int getTextureWidth() {
		return textureWidth;
	}
	
	/**
	 * Corners are stored as right-top, right-bottom, left-top, left-bottom, each divided by the
	 * texture size; a 16 by 32 glyph at the origin of a 64 by 64 texture gets right u 0.25 and
	 * bottom v 0.5.
	 */
	@Override
	protected FloatBuffer createTextureCoordinates() {
		int tWidth = getTextureWidth();
		int tHeight = getTextureHeight();

		float textureCoords[] = new float[glyphRects.size()*8];
		for (Character c : glyphRects.keySet()) {
			Rect glyphRect = glyphRects.get(c);
			int t = charIndex.get(c)*8;
			textureCoords[0+t] = glyphRect.right/(float)tWidth; textureCoords[1+t] = glyphRect.top/(float)tHeight;
			textureCoords[2+t] = glyphRect.right/(float)tWidth; textureCoords[3+t] = glyphRect.bottom/(float)tHeight;
			textureCoords[4+t] = glyphRect.left/(float)tWidth; textureCoords[5+t] = glyphRect.top/(float)tHeight;
			textureCoords[6+t] = glyphRect.left/(float)tWidth; textureCoords[7+t] = glyphRect.bottom/(float)tHeight;
		}
		
		return TextureUtil.toFloatBuffer(textureCoords);
	}

	/**
	 * Indices are recomputed only after setText, and the text is then cleared so later calls reuse
	 * the array; before any text is set the result is empty.
	 */
	public int[] getIndices() {
		if (text != null) {
			indices = indicesOf(text, charIndex);
			text = null;
		}
		return indices;
	}
}
