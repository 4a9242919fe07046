/*
 * Base for scenes that render through OpenGL instead of a Canvas. Canvas drawing is final and does
 * nothing, so subclasses draw only in drawGL. Each instance builds its own Display from the
 * manager and answers events with true by default.
 */
package net.jaldelia.android.blaja.scene;

import android.graphics.Canvas;

import javax.microedition.khronos.opengles.GL11;

import net.jaldelia.android.blaja.graphics.render.Display;

public abstract class AbstractScene implements Scene
{
	private SceneManager sceneManager;
	private Display display;

	public AbstractScene(final SceneManager sceneManager)
	{
		this.sceneManager = sceneManager;
		this.display = new Display(sceneManager);
	}

	@Override
	public boolean onEvent(int type, Object object)
	{
		return true;
	}

	@Override
	public final void draw(Canvas canvas)
	{
	}

	@Override
	public void onDestroy()
	{
	}

	public abstract void drawGL(GL11 gl);

	/**
	 * The six camera values come in a new array on each call, so a caller may change it without
	 * affecting other scenes.
	 */
	public float[] getCamera()
	{
		return new float[] { 0.0F, 500.0F, -750.0F, 0.0F, 0.0F, 0.0F };
	}

	public SceneManager getManager()
	{
		return sceneManager;
	}

	public float getScale()
	{
		return sceneManager.getScale();
	}

	public Display getDisplay()
	{
		return display;
	}

	public boolean usesGL()
	{
		return false;
	}
}
