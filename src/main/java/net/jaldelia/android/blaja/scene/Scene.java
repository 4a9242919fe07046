package net.jaldelia.android.blaja.scene;

public abstract interface Scene extends Drawable
{
	/**
	 * Returning true makes the manager pop and run the next scene in the same frame. A scene that
	 * wants to keep running must push itself first.
	 */
	public abstract boolean update();

	public abstract boolean onEvent(int type, Object object);

	public abstract void onDestroy();
}
