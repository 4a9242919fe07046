/*
 * Tests NativeVideoAdBridge by building a BaseVideoAd with a given config and click type, or with
 * none, and subclassing the bridge so that onActivate and onProgress append to calls. Result codes
 * are sent to the bridge's ResultReceiver, which the full-screen intent carries. The state
 * listener is a mock whose calls are verified, and started activities are read back from the
 * Robolectric shadow of the plain Activity put into the ad's weak context reference. send idles
 * the main looper after each result, so work posted there has run before anything is asserted.
 */
package video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.jaldelia.android.blaja.Launch;
import net.nend.android.NendAdNativeMediaStateListener;
import net.nend.android.NendAdNativeMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoAdBridgeTest {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final ShadowActivity shadow = shadowOf(activity);
  private final NendAdNativeMediaStateListener states = mock(NendAdNativeMediaStateListener.class);
  private final List<String> calls = new ArrayList<>();

  /** Job 18: activate, full-screen click, then the player's results through its receiver. */
  @Test
  public void fullScreenPlayerResults() throws Exception {
    NativeVideoAdBridge bridge = bridge(BaseVideoAd.ClickType.FullScreen, true);
    NendAdNativeMediaView view = (NendAdNativeMediaView) Launch.field(bridge, "mediaView");
    bridge.activate(320, 180);
    bridge.clickVideo(activity, 4000);
    Intent player = shadow.getNextStartedActivity();
    assertEquals(BaseVideoAd.ACTION_FULLSCREEN_VIDEO, player.getAction());
    assertEquals(4000, player.getIntExtra("seekTime", 0));
    assertEquals("v.mp4", player.getStringExtra("videoPath"));
    verify(states).onOpenFullScreen(view);
    assertTrue(view.m);
    // The player intent carries the bridge's own receiver, the one every later result goes
    // through.
    ResultReceiver receiver = player.getParcelableExtra("receiver");
    assertEquals(Launch.field(bridge, "receiver"), receiver);

    send(receiver, 10, new Bundle());
    send(receiver, 11, bundle("totalMsec", 9000, "remainingMsec", 5000));
    // The list holds two activations at the stored 320x180 size and one progress entry built from
    // totalMsec and remainingMsec.
    assertEquals(List.of("activate 320x180", "activate 320x180", "progress 9000/5000"), calls);
    send(receiver, 12, new Bundle());
    verify(states).onStopPlay(view);
    // A plain stop (12) keeps the seek time the click passed, 4000.
    assertEquals(4000, bridge.getSeekTime());
    Bundle click = new Bundle();
    click.putString("click_url", "https://c.example/");
    // Result 2 opens its click_url in a started activity, and the next stop then reports a seek
    // time of 0.
    send(receiver, 2, click);
    assertEquals("https://c.example/", shadow.getNextStartedActivity().getDataString());
    send(receiver, 12, new Bundle());
    assertEquals(0, bridge.getSeekTime());
    bridge.setSeekTime(700);
    // Result 3 opens the config's informationUrl; its bundle is empty.
    send(receiver, 3, new Bundle());
    assertEquals("https://i.example/", shadow.getNextStartedActivity().getDataString());
    click.putBoolean("isCompletion", true);
    // With isCompletion true, the stop reports completion and resets the seek time to 0, even
    // after setSeekTime(700).
    send(receiver, 12, click);
    verify(states).onCompletePlay(view);
    assertEquals(0, bridge.getSeekTime());
    // Result 1 closes full screen, and 13 passes errorCode and errorMessage to onError.
    send(receiver, 1, new Bundle());
    assertFalse(view.m);
    verify(states).onCloseFullScreen(view);
    send(receiver, 13, errorBundle());
    verify(states).onError(5, "bad");
  }

  /** Job 18 rules: LP clicks open the click URL; with no config only results 1 and 13 count. */
  @Test
  public void lpClickAndNoConfigRule() throws Exception {
    // An LP click opens the click URL directly rather than starting the player.
    bridge(BaseVideoAd.ClickType.LP, true).clickVideo(activity, 0);
    assertEquals("https://c.example/", shadow.getNextStartedActivity().getDataString());

    NativeVideoAdBridge bare = bridge(null, false);
    ResultReceiver receiver = (ResultReceiver) Launch.field(bare, "receiver");
    Bundle all = bundle("totalMsec", 1, "remainingMsec", 1);
    all.putString("click_url", "https://c.example/");
    // Without a config these codes reach neither the overrides, the listener nor startActivity,
    // even with every field present; only 1 and 13 still act.
    for (int code : new int[] {10, 2, 3, 11, 12}) {
      send(receiver, code, all);
    }
    assertTrue(calls.isEmpty());
    assertNull(shadow.getNextStartedActivity());
    verifyNoInteractions(states);
    send(receiver, 1, new Bundle());
    send(receiver, 13, errorBundle());
    verify(states).onCloseFullScreen((NendAdNativeMediaView) Launch.field(bare, "mediaView"));
    verify(states).onError(5, "bad");
  }

  /**
   * With video false the VideoConfig gets neither a config nor a click type, the case the
   * no-config rule covers; intents are started on the activity held by the ad's weak reference.
   */
  private NativeVideoAdBridge bridge(BaseVideoAd.ClickType type, boolean video) {
    BaseVideoAd.VideoConfig vc = new BaseVideoAd.VideoConfig();
    if (video) {
      BaseVideoAd.Config config = new BaseVideoAd.Config();
      config.videoPath = "v.mp4";
      config.clickUrl = "https://c.example/";
      config.informationUrl = "https://i.example/";
      vc.setConfig(config);
      vc.setClickType(type);
    }
    BaseVideoAd ad = new BaseVideoAd(vc);
    ad.setContextRef(new WeakReference<>(activity));
    NativeVideoAdBridge bridge = new NativeVideoAdBridge(ad) {
      @Override
      public void onActivate(int w, int h, NendAdNativeMediaView v, NendAdNativeMediaStateListener l) {
        calls.add("activate " + w + "x" + h);
      }

      @Override
      public void onProgress(android.content.Context c, int total, int remaining) {
        calls.add("progress " + total + "/" + remaining);
      }
    };
    bridge.setMediaStateListener(states);
    return bridge;
  }

  private static Bundle bundle(String k1, int v1, String k2, int v2) {
    Bundle b = new Bundle();
    b.putInt(k1, v1);
    b.putInt(k2, v2);
    return b;
  }

  private static Bundle errorBundle() {
    Bundle b = bundle("errorCode", 5, "x", 0);
    b.putString("errorMessage", "bad");
    return b;
  }

  /**
   * Idles the main looper after sending, so results handled through main-thread handlers, and
   * anything they post, are done before asserting.
   */
  private static void send(ResultReceiver receiver, int code, Bundle data) {
    receiver.send(code, data);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
