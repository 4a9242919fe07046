/*
 * Minimal Scene base that keeps the owning SceneManager and gives an empty onDestroy.
 */
package net.jaldelia.android.blaja.scene;

public abstract class BaseScene implements Scene
{
	private SceneManager sceneManager;

	public BaseScene(final SceneManager sceneManager)
	{
		this.sceneManager = sceneManager;
	}

	@Override
	public void onDestroy()
	{
	}

	public SceneManager getManager()
	{
		return this.sceneManager;
	}
}
