/*
 * Runs two actions back to back: each update steps the first until it is inactive, then the
 * second. The update that ends the first does not also step the second.
 */
package net.jaldelia.android.blaja.game;

public class SequenceEffect implements Action {

  private Action first;

  private Action second;

  public SequenceEffect(Action first, Action second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean isActive() {
    return first.isActive() || second.isActive();
  }

  @Override
  public void update() {

    Action target;
    if (first.isActive()) {
      target = first;
    } else if (second.isActive()) {
      target = second;
    } else {
      return;
    }

    target.update();
  }
}
