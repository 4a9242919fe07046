/*
 * Robolectric tests of BlackjackActivity's lifecycle. A plain launch inflates the layout, is
 * refused by the licence check and finishes on touch. Launch.behindLicence runs startGame to get
 * the managers and the 50 ms tick loop, whose running flag follows pause and resume, and whose
 * managers are nulled on destroy.
 */
package net.jaldelia.android.blaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlackjackActivityTest {

  /** Job 1: the host launches the activity; the licence stand-in refuses. */
  @Test
  public void launchShowsAppLayoutAndRefusesLicence() throws Exception {
    ActivityController<BlackjackActivity> controller = Robolectric.buildActivity(BlackjackActivity.class).setup();
    BlackjackActivity activity = controller.get();

    assertNotNull(activity.findViewById(R.id.vgApp));
    assertNotNull(activity.findViewById(R.id.vgGame));
    assertNotNull(activity.findViewById(R.id.manager_view_group_ad));
    // The refusal shows as a toast and leaves the licence state at STATE_DONTALLOW without a scene
    // manager being created.
    assertEquals("NOT_ALLOW", ShadowToast.getTextOfLatestToast());

    assertEquals(LicenseManager.STATE_DONTALLOW, ((LicenseManager) Launch.field(activity, "licenseManager")).getState());
    assertNull(Launch.field(activity, "sceneManager"));

    long now = SystemClock.uptimeMillis();
    // Any touch after the refusal finishes the activity.
    activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertTrue(activity.isFinishing());
  }

  /** Job 2: startGame builds the managers and the tick loop; pause, resume and destroy. */
  @Test
  public void gameLoopTicksPausesResumesAndReleases() throws Exception {
    ActivityController<BlackjackActivity> controller = Launch.behindLicence();
    BlackjackActivity activity = controller.get();
    assertNotNull(Launch.sceneManager(activity));
    // Two ticks are enough for the title scene to put its start button into the layout.
    Launch.tick(2);
    assertNotNull(activity.findViewById(R.id.title_button_start));

    TimeManager timeManager = (TimeManager) Launch.field(activity, "timeManager");
    assertEquals(true, Launch.field(timeManager, "running"));
    controller.pause();
    assertEquals(false, Launch.field(timeManager, "running"));
    controller.resume();
    assertEquals(true, Launch.field(timeManager, "running"));
    TimeManager.TickListener app = (TimeManager.TickListener) Launch.field(timeManager, "listener");
    int[] ticks = {0};
    // Wraps the app's listener to count ticks while still forwarding each one, so the game keeps
    // advancing.
    timeManager.setListener(() -> {
      ticks[0]++;
      app.onTick();
    });
    Launch.tick(4);
    // Five calls over 200 ms of looper time are pinned here, so changing the tick period or its
    // scheduling changes this count.
    assertEquals(5, ticks[0]);

    controller.pause().stop().destroy();
    // Destroy must drop all three managers.
    assertNull(Launch.field(activity, "timeManager"));
    assertNull(Launch.field(activity, "sceneManager"));
    assertNull(Launch.field(activity, "adManager"));
  }
}
