/*
 * Float versions of Math.cos and Math.sin, taking angles in radians.
 */
package net.jaldelia.android.blaja;

public class MathUtil {

  public static float cos(float v) {
    return (float) Math.cos(v);
  }

  public static float sin(float v) {
    return (float) Math.sin(v);
  }

}
