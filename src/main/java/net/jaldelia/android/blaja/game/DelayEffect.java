/*
 * Waits a set number of update calls: each update uses one unit of the count, and the call after
 * it reaches zero ends the effect.
 */
package net.jaldelia.android.blaja.game;

public class DelayEffect implements Action {

  private int remaining;
  private int state;

  public DelayEffect(int duration) {
    state = 2;
    remaining = duration;
  }

  /**
   * For duration 2, the first two updates drop remaining to 1 and then 0, and the third update
   * ends it.
   */
  private boolean tick() {
    if (remaining <= 0) {
      state = -1;
      return true;
    } else {
      remaining--;
      return false;
    }
  }

  @Override
  public boolean isActive() {
    return state != -1;
  }

  @Override
  public void update() {
    if (!isActive()) {
      return;
    }

    boolean block = true;
    while (block && isActive()) {
      switch (state) {
        case 2:
          block = tick();
          break;
      }
    }
  }
}
