/*
 * Paints onto this SurfaceView's surface: draw locks the holder's canvas, paints the view's own
 * content and then the optional Drawable, and posts the canvas in a finally block so it is
 * unlocked even when painting throws.
 */
package net.jaldelia.android.blaja.graphics;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.jaldelia.android.blaja.scene.Drawable;

public class SceneView extends SurfaceView {
private void drawWithHolder(SurfaceHolder holder, Drawable d) {
		if (holder == null)
			holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		// lockCanvas gives null while no surface exists, and the frame is then skipped.
		if (canvas == null)
			return;
		try {
			drawContent(canvas, d);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

public void draw(Drawable d) {
		drawWithHolder(null, d);
	}

public void drawContent(Canvas canvas, Drawable d) {
		onDraw(canvas);
		if (d != null) d.draw(canvas);
	}

	protected SceneView() {
		super(null);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
