/*
 * Helpers that build BlackjackActivity through Robolectric, run its private startGame step
 * directly, advance the main looper in 50 ms ticks, and read private fields by reflection.
 * behindLicence is the base for toTitle, which keeps ticking until the current scene reports
 * loaded.
 */
package net.jaldelia.android.blaja;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import net.jaldelia.android.blaja.scene.SceneManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the activity as the host does and then runs its own startGame step, as it runs once the
 * licence allows; the licence stand-in itself always refuses.
 */
public final class Launch {

  private Launch() {
  }

  public static ActivityController<BlackjackActivity> behindLicence() throws Exception {
    ActivityController<BlackjackActivity> controller = Robolectric.buildActivity(BlackjackActivity.class).setup();
    ((Runnable) field(controller.get(), "startGame")).run();
    return controller;
  }

  /** Starts behind the licence and ticks until the title has loaded the session and sounds. */
  public static ActivityController<BlackjackActivity> toTitle() throws Exception {
    ActivityController<BlackjackActivity> controller = behindLicence();
    // Each tick also sleeps 5 ms so loading outside the looper can finish; after 400 tries it
    // returns anyway, leaving the caller's asserts to fail.
    for (int i = 0; i < 400 && !titleLoaded(controller.get()); i++) {
      tick(1);
      Thread.sleep(5);
    }
    // Two more ticks let the loaded title settle before the caller uses it.
    tick(2);
    return controller;
  }

  private static boolean titleLoaded(BlackjackActivity activity) throws Exception {
    Object scene = field(sceneManager(activity), "currentScene");
    return scene != null && Boolean.TRUE.equals(field(scene, "loaded"));
  }

  /** Runs n ticks of the 50 ms loop on the main looper. */
  public static void tick(int n) {
    // Advances the looper's clock and runs every task due within that time; e.g. tick(4) covers
    // 200 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L * n));
  }

  public static SceneManager sceneManager(BlackjackActivity activity) throws Exception {
    return (SceneManager) field(activity, "sceneManager");
  }

  public static Object field(Object owner, String name) throws Exception {
    // Walks up the superclass chain, so private fields declared in a parent are found too; if no
    // class declares the name, NoSuchFieldException is thrown.
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
