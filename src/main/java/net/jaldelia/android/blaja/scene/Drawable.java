/*
 * Anything that can paint itself onto an Android Canvas.
 */
package net.jaldelia.android.blaja.scene;

import android.graphics.Canvas;

public interface Drawable
{
	void draw(Canvas canvas);
}
