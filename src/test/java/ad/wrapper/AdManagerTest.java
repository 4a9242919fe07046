/*
 * Robolectric tests of AdManager as the activity drives it. Settings come either from a small HTTP
 * server on the loopback interface or from the params alone; the manager builds its list of ad
 * wrappers, shows one in the container, and rotates or moves to the next network, while pause,
 * resume and destroy remove and restore the view. Private state is read through Launch.field, and
 * await idles the main looper while the settings load completes. A shadow makes Google Play
 * services report available where AdGeneration must take part.
 */
package ad.wrapper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.jaldelia.android.blaja.BlackjackActivity;
import net.jaldelia.android.blaja.Launch;
import net.jaldelia.android.blaja.R;
import net.nend.android.NendAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

  /** Job 16: startGame joins the ad manager; nend is received in the container; pause, resume, destroy. */
  @Test
  public void appRotatesNendBannerAndStopsWithActivity() throws Exception {
    ActivityController<BlackjackActivity> controller = Launch.behindLicence();
    BlackjackActivity activity = controller.get();
    AdManager manager = (AdManager) Launch.field(activity, "adManager");
    // startGame builds the manager inside the activity, so the test waits for its ad list before
    // inspecting it.
    await(manager);
    Object[] ads = (Object[]) Launch.field(manager, "ads");
    assertEquals(1, ads.length);
    assertTrue(ads[0] instanceof NendAdWrapper);
    // The listener must be a class declared inside BlackjackActivity, which getEnclosingClass
    // checks.
    assertSame(BlackjackActivity.class, manager.getListener().getClass().getEnclosingClass());

    ViewGroup box = activity.findViewById(R.id.manager_view_group_ad);
    // Idling runs the posted load, so the nend view is in the container and no failure has been
    // counted.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(box.getChildAt(0) instanceof NendAdView);
    assertEquals(0, Launch.field(manager, "failureCount"));

    // Pausing removes the view and drops the rotation timer; resuming puts a nend view back.
    controller.pause();
    assertEquals(0, box.getChildCount());
    assertNull(Launch.field(manager, "changeTimer"));
    controller.resume();
    assertTrue(box.getChildAt(0) instanceof NendAdView);
    // Destroy empties the wrapper list as well as the container.
    controller.pause().stop().destroy();
    assertEquals(0, ((Object[]) Launch.field(manager, "ads")).length);
    assertEquals(0, box.getChildCount());
  }

  /** Job 16 rules: served settings drop nend or set the interval; a failure is told after 3 s. */
  @Test
  public void settingsIntervalAndFailure() throws Exception {
    // Any path but /off serves an unreadable line, a start network and a change interval of 1; the
    // unreadable line must be skipped without breaking the rest.
    HttpServer server = serve(p -> p.equals("/off") ? "nend=N\n" : "junk\nstartNetwork=adgeneration\nchangeInterval=1\n");
    try {
      String url = url(server);
      Activity activity = Robolectric.buildActivity(BlackjackActivity.class).setup().get();
      ViewGroup box = activity.findViewById(R.id.manager_view_group_ad);
      List<Boolean> heard = new ArrayList<>();

      // With nend=N served there is no network left to show: currentIndex stays -1 and the
      // container stays empty.
      AdManager manager = start(activity, url + "/off", "7", heard);
      assertEquals(-1, Launch.field(manager, "currentIndex"));
      assertEquals(0, box.getChildCount());

      // The served interval makes the manager replace the first nend view with a new one; the loop
      // allows up to 300 rounds of 20 ms for that.
      manager = start(activity, url + "/fast", "7", heard);
      View first = box.getChildAt(0);
      shadowOf(Looper.getMainLooper()).idle();
      // The first successful load is reported once, as true.
      assertEquals(List.of(true), heard);
      for (int i = 0; i < 300 && box.getChildAt(0) == first; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      assertTrue(box.getChildAt(0) instanceof NendAdView);
      assertNotSame(first, box.getChildAt(0));
      manager.destroy();
      assertEquals(0, box.getChildCount());

      heard.clear();
      // A 404 for the settings with spot id "0" gives no ad, and the false result must arrive at
      // exactly 3000 ms, not at 2999.
      manager = start(activity, url + "/none", "0", heard);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(0, box.getChildCount());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
      assertTrue(heard.isEmpty());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
      assertEquals(List.of(false), heard);
      manager.destroy();
    } finally {
      server.stop(0);
    }
  }

  /** Job 16 rules: the country start key wins; a failed AdGeneration moves on to nend after 3 s; adgeneration=N drops it. */
  @Test
  @Config(shadows = PlayServicesPresent.class)
  public void startNetworkFailoverAndAdGenerationOff() throws Exception {
    // The key carrying the device's country must beat the plain startNetwork key, so AdGeneration
    // comes first and nend second.
    String both = "startNetwork_" + Locale.getDefault().getCountry() + "=adgeneration\nstartNetwork=nend\n";
    HttpServer server = serve(p -> p.equals("/both") ? both : "adgeneration=N\n");
    try {
      Activity activity = Robolectric.buildActivity(BlackjackActivity.class).setup().get();
      ViewGroup box = activity.findViewById(R.id.manager_view_group_ad);
      List<Boolean> heard = new ArrayList<>();
      AdManager manager = start(activity, url(server) + "/both", "7", heard);
      Object[] ads = (Object[]) Launch.field(manager, "ads");
      assertTrue(ads[0] instanceof AdGenerationWrapper && ads[1] instanceof NendAdWrapper);
      // AdGeneration is current but shows nothing; after 3000 ms the manager moves to index 1,
      // nend succeeds, and that is reported once as true.
      assertEquals(0, Launch.field(manager, "currentIndex"));
      assertEquals(0, box.getChildCount());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
      assertEquals(1, Launch.field(manager, "currentIndex"));
      assertTrue(box.getChildAt(0) instanceof NendAdView);
      assertEquals(List.of(true), heard);
      manager.destroy();

      // Any path other than /both serves adgeneration=N, which leaves only the nend wrapper even
      // with Play services present.
      ads = (Object[]) Launch.field(start(activity, url(server) + "/off", "7", heard), "ads");
      assertTrue(ads.length == 1 && ads[0] instanceof NendAdWrapper);
    } finally {
      server.stop(0);
    }
  }

  /** Job 16 rules: without a settings address the default interval rotates; destroy drops a pending retry; no container, no ads. */
  @Test
  public void localSettingsWithoutAddressOrContainer() throws Exception {
    Activity activity = Robolectric.buildActivity(BlackjackActivity.class).setup().get();
    List<Boolean> heard = new ArrayList<>();
    // An empty settings address uses the params alone; with spot id "0" the load fails, and
    // destroying before the 3000 ms mark must keep the listener silent.
    AdManager manager = start(activity, "", "0", heard);
    manager.stopRotation();
    manager.startRotation();
    shadowOf(Looper.getMainLooper()).idle();
    manager.destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    assertTrue(heard.isEmpty());

    // An empty container id leaves no ads: currentIndex is -1 and the layout's container stays
    // empty.
    manager = start(activity, "", "7", "", heard);
    assertEquals(-1, Launch.field(manager, "currentIndex"));
    assertEquals(0, ((ViewGroup) activity.findViewById(R.id.manager_view_group_ad)).getChildCount());
  }

  /**
   * Robolectric shadow that makes GoogleApiAvailabilityLight report SUCCESS, in effect only where
   * a Config annotation names it.
   */
  @Implements(GoogleApiAvailabilityLight.class)
  public static class PlayServicesPresent {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
      return ConnectionResult.SUCCESS;
    }
  }

  private static HttpServer serve(Function<String, String> bodies) throws Exception {
    // Port 0 lets the system pick a free port on loopback; url reads the chosen one back.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath();
      byte[] body = bodies.apply(path).getBytes(UTF_8);
      // Only /none answers 404; every other path answers 200 with the body the function gives.
      x.sendResponseHeaders(path.equals("/none") ? 404 : 200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    return server;
  }

  private static String url(HttpServer server) {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  private static AdManager start(Activity activity, String url, String spotId, List<Boolean> heard) throws Exception {
    // Uses the real container id from R, so ads go into the activity's own layout.
    return start(activity, url, spotId, String.valueOf(R.id.manager_view_group_ad), heard);
  }

  private static AdManager start(Activity activity, String url, String spotId, String viewGroup, List<Boolean> heard)
      throws Exception {
    // Both networks are switched on with Y, so only the served settings can turn one off.
    Map<String, String> params = new HashMap<>();
    params.put("manager_view_group_ad", viewGroup);
    params.put("manager_ad_setting_url", url);
    params.put("adgeneration", "Y");
    params.put("nend", "Y");
    params.put("nend_spotId", spotId);
    params.put("nend_apiKey", "key");
    AdManager manager = new AdManager(activity);
    // heard::add records every result the manager reports, true when an ad is shown and false on
    // failure.
    manager.setListener(heard::add);
    manager.initialize(() -> params);
    await(manager);
    return manager;
  }

  private static void await(AdManager manager) throws Exception {
    // Stops when wrappers exist or currentIndex goes negative, or after 1000 rounds of 20 ms; the
    // sleep lets work outside the looper finish.
    for (int i = 0; i < 1000 && ((Object[]) Launch.field(manager, "ads")).length == 0
        && (int) Launch.field(manager, "currentIndex") >= 0; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
