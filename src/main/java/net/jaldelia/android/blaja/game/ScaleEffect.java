/*
 * Turns a button about its X axis one step per update from start to end, pulling its z offset back
 * by half its height meanwhile. It then restores the original offset and sets the exact end angle.
 * Like RotateEffect, it swaps start and end when step points away from end and reads its base
 * values on the first update.
 */
package net.jaldelia.android.blaja.game;

import net.jaldelia.android.blaja.graphics.render.Button2;

public class ScaleEffect implements Action {

  private Button2 target;

  private float[] startOffset;

  private int counter;

  private float current;

  private float end;

  private float step;
  private int state;
  private float half;

  public ScaleEffect(Button2 target, float start, float end, float step) {
    state = 0;
    this.target = target;

    if ((end - start) * step < 0f) {
      float tmp = end;
      end = start;
      start = tmp;
    }

    current = start;
    this.end = end;
    this.step = step;
  }

  private boolean apply() {

    // Ends once current reaches or passes end in the step's direction: start 0, end 1, step 0.5
    // sets 0 and then 0.5, and the third update finishes at 1.
    if (0f <= step && end <= current || step < 0f && current <= end) {
      
      target.setOffsetArray(startOffset);
      target.setRotationX(end);
      
      counter = 0;
      state = -1;
      return true;
    } else {
      target.setOffset(startOffset[0], startOffset[1], startOffset[2] - half);
      target.setRotationX(current);
      current += step;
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
        case 0:
          half = target.getHeight() / 2f;
          startOffset = target.getOffset();
          state = 2;
        case 2:
          block = apply();
          break;
      }
    }
  }
}
