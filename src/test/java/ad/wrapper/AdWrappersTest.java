/*
 * Runs the same lifecycle check on NendAdWrapper and AdGenerationWrapper. A wrapper with usable
 * ids must add a single view, report true once, and go quiet after clear; one with bad ids must
 * report false; both must leave the container empty when stopped. The good and bad wrappers share
 * one listener list, so their results appear in order.
 */
package ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdWrappersTest {

  /** Job 17: each wrapper loads its ids, starts once, stops, reports results, and clear silences it. */
  @Test
  public void wrappersStartStopReportAndClear() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LinearLayout box = new LinearLayout(activity);
    check(new NendAdWrapper(activity, box), new NendAdWrapper(activity, box), box,
        Map.of("nend_spotId", "3", "nend_apiKey", "k"), Map.of("nend_spotId", "0", "nend_apiKey", "k"));
    check(new AdGenerationWrapper(activity, box), new AdGenerationWrapper(activity, box), box,
        Map.of("adgeneration_locationId", "9"), Map.of());
  }

  private static void check(AdWrapper good, AdWrapper bad, LinearLayout box, Map<String, String> ids,
      Map<String, String> badIds) {
    List<Boolean> heard = new ArrayList<>();
    good.setListener(heard::add);
    good.load(Collections.emptyMap(), ids);
    good.start();
    // A second start while already running must not add a second view.
    good.start();
    assertEquals(1, box.getChildCount());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(true), heard);
    good.stop();
    assertEquals(0, box.getChildCount());
    // clear detaches the listener, so the restart adds nothing to heard.
    good.clear();
    good.start();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(true), heard);
    good.stop();

    bad.setListener(heard::add);
    // Spot id 0 for nend, or no location id for AdGeneration, makes the load fail and appends
    // false.
    bad.load(Collections.emptyMap(), badIds);
    bad.start();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(true, false), heard);
    bad.stop();
    assertEquals(0, box.getChildCount());
  }
}
