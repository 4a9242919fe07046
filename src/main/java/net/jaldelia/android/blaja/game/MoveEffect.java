/*
 * Sets a button to a fixed offset in a single update and then ends; the offset array is copied at
 * construction, so later changes by the caller have no effect.
 */
package net.jaldelia.android.blaja.game;

import net.jaldelia.android.blaja.graphics.render.Button2;

public class MoveEffect implements Action {

  private int state;
  private Button2 target;
  private float[] offset;

  public MoveEffect(Button2 target, float[] offset) {
    state = 1;
    this.target = target;
    this.offset = offset.clone();
  }

  private boolean apply() {

    if (!isActive()) {
      return true;
    }

    target.setOffsetArray(offset);
    state = -1;
    return true;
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
    // The loop runs apply once, since it returns true on both paths.
    boolean block = false;

    while (!block && isActive()) {
      switch (state) {
        case 1:
          block = apply();
          break;
      }
    }
  }
}
