/*
 * Turns a button about its Y axis one step per update, from start toward end, then runs an
 * optional callback. While turning, the button's z offset is pulled back by half its width; the
 * final step restores the original offset and sets the exact end angle.
 */
package net.jaldelia.android.blaja.game;

import net.jaldelia.android.blaja.graphics.render.Button2;

public class RotateEffect implements Action {

  private Button2 target;

  private float[] startOffset;

  private int counter;

  private float current;

  private float end;

  private float step;
  private int state;
  private float half;
  private Runnable onEnd;

  public RotateEffect(Button2 target, float start, float end, float step) {
    this(target, start, end, step, null);
  }

  public RotateEffect(Button2 target, float start, float end, float step, Runnable onEnd) {
    state = 0;
    this.target = target;

    // If step points away from end, start and end are swapped so the effect still finishes: start
    // 0, end 90, step -30 becomes 90 down to 0.
    if ((end - start) * step < 0f) {
      float tmp = end;
      end = start;
      start = tmp;
    }

    current = start;
    this.end = end;
    this.step = step;

    this.onEnd = onEnd;
  }

  private boolean apply() {

    // With start 0, end 90 and step 30, updates set 0, 30 and 60, and the fourth sees current at
    // 90 and finishes.
    if (step < 0f ? current <= end : end <= current) {
      target.setOffsetArray(startOffset);
      target.setRotationY(end);
      
      if (onEnd != null) {
        onEnd.run();
      }

      counter = 0;
      state = -1;
      return true;
    } else {
      target.setOffset(startOffset[0], startOffset[1], startOffset[2] - half);
      target.setRotationY(current);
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
          // Width and offset are read on the first update, not in the constructor, so an effect
          // queued after another starts from where that one left the button; case 0 falls through
          // into case 2.
          half = target.getWidth() / 2f;
          startOffset = target.getOffset();
          state = 2;
        case 2:
          block = apply();
          break;
      }
    }
  }
}
