/*
 * Keeps a registry of the textures made for one scene so their GL uploads can be forgotten
 * together. Each Texture adds itself when built and removes itself on release, and a pause
 * followed by a resume marks every registered texture as not uploaded. All access goes through
 * this object's lock, so registration and the resume sweep do not interleave.
 */
package net.jaldelia.android.blaja.graphics.render;

import java.util.ArrayList;
import java.util.List;

import net.jaldelia.android.blaja.scene.SceneManager;

/**
 * The drawing target of one scene. It keeps the textures made through it, because the GL context
 * and every texture in it are lost while the view is paused; after resume each one is uploaded
 * again on its next bind.
 */
public class Display {
	private final SceneManager owner;
	private final List<Texture> textures = new ArrayList<Texture>();
	private boolean paused;

	public Display(SceneManager owner) {
		this.owner = owner;
	}

	public SceneManager getOwner() {
		return owner;
	}

	synchronized void add(Texture texture) {
		textures.add(texture);
	}

	synchronized void remove(Texture texture) {
		textures.remove(texture);
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		// Only a resume that follows a pause invalidates; paused is then cleared, so another
		// resume leaves the uploads alone.
		if (paused) {
			for (Texture texture : textures)
				texture.invalidate();
			paused = false;
		}
	}
}
