package net.jaldelia.android.blaja.scene;

import android.graphics.Canvas;

/**
 * Anything that renders itself onto an Android Canvas.
 */
public abstract interface Drawable
{
	public abstract void draw(Canvas canvas);
}
