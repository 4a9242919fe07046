/*
 * Moves a button to a target offset, then glides it linearly back over duration updates to where
 * it stood at construction, restoring that exact origin at the end.
 */
package net.jaldelia.android.blaja.game;

import net.jaldelia.android.blaja.graphics.render.Button2;

public class ShakeEffect implements Action {

  private int counter;
  private int duration;
  private float[] targetOffset;
  private Button2 target;
  private float[] originOffset;
  private int state;

  public ShakeEffect(Button2 target, int duration, float[] targetOffset) {

    state = 2;
    counter = 0;
    this.duration = duration;
    this.target = target;
    this.targetOffset = targetOffset.clone();
    // Captured at construction, not on the first update, so any offset change made before the
    // first update is undone at the end.
    this.originOffset = target.getOffset();
  }

  private boolean apply() {
    if (duration <= counter) {
      target.setOffsetArray(originOffset);
      counter = 0;
      state = -1;
      return true;
    } else {
      // rate climbs from 0 toward 1: for duration 4, the positions are 0, 1/4, 1/2 and 3/4 of the
      // way home, and the fifth update restores the origin. A duration of 0 restores it on the
      // first update.
      float rate = counter / (float)duration;
      target.setOffset(
          targetOffset[0] + (originOffset[0] - targetOffset[0]) * rate,
          targetOffset[1] + (originOffset[1] - targetOffset[1]) * rate,
          targetOffset[2] + (originOffset[2] - targetOffset[2]) * rate);
      counter++;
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
          block = apply();
          break;
      }
    }
  }
}
