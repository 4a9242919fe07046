/*
 * One screen of the game: updated each frame, given input events, and destroyed with the manager.
 */
package net.jaldelia.android.blaja.scene;

public interface Scene extends Drawable
{
	boolean update();

	boolean onEvent(int type, Object object);

	void onDestroy();
}
