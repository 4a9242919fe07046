package net.jaldelia.android.blaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
    assertEquals("NOT_ALLOW", ShadowToast.getTextOfLatestToast());

    java.lang.reflect.Field f = BlackjackActivity.class.getDeclaredField("licenseManager");
    f.setAccessible(true);
    assertEquals(LicenseManager.STATE_DONTALLOW, ((LicenseManager) f.get(activity)).getState());

    long now = SystemClock.uptimeMillis();
    activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertTrue(activity.isFinishing());
  }
}
