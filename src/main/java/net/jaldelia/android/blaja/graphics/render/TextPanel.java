/*
 * Paints a texture filled with its background colour and one line of white text centred
 * horizontally, with a text size of 80 percent of the height. setText remeasures the text and
 * recomputes its x position, and paint uses the stored size and position.
 */
package net.jaldelia.android.blaja.graphics.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextPanel extends Texture {

	private int background;

	private String text;

	private int textX;

	private int textWidth;

	private float textSize;

	public TextPanel(Display manager, String text, int background, int width, int height) {
		super(manager, width, height, false);

		this.background = background;

		// Set before setText because measuring uses it; a 40 pixel panel gets size 32.
		textSize = height*0.8f;
		setText(text);
	}

	/**
	 * Hook invoked right before the text is drawn.
	 */
	protected void onPrepare() {
	}

	public void setText(String text) {
		this.text = text;
		layoutText();
	}

	public void setTextX(int textX) {
		this.textX = textX;
	}

	@Override
	protected void paint(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(background);
		canvas.drawRect(new Rect(0,0,canvas.getWidth(),canvas.getHeight()), paint);

		paint.setColor(0xffffffff);
		paint.setTextSize((int)textSize);

		onPrepare();

		// The y argument is the baseline, placed textSize below the top.
		canvas.drawText(text, textX, textSize, paint);
	}

	/**Update the text layout to keep it centered when text changes.*/
	protected void layoutText() {
		measureText();
		// For a 200 pixel panel and 60 pixel text, x is 100 - 30 = 70.
		setTextX(getWidth()/2 - getTextWidth()/2);
	}

	/**Update {textWidth}*/
	protected void measureText() {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		int strlen = text.length();
		textWidth = 0;
		// Empty text keeps width 0, which puts x at the middle.
		if (strlen > 0) {
			float widths[] = new float[strlen];
			paint.getTextWidths(text, widths);
			for (int i = 1 ; i < strlen ; i++)
				widths[0] += widths[i];
			textWidth = (int)widths[0];
		}
	}

	/**Width of text when typeset.*/
	protected int getTextWidth() {
		return textWidth;
	}

	public int getTextX() {
		return textX;
	}
}
