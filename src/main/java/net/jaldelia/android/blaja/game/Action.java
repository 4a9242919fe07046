/*
 * Stepwise effect: each update advances it, and isActive turns false once done.
 */
package net.jaldelia.android.blaja.game;

public interface Action {

  public boolean isActive();

  public void update();
}
