/*
 * Wraps a NendAdView behind the AdWrapper calls. load only reads the spot id and api key from
 * sysmap and prepares a callback object. The view itself is created in start, which passes those
 * values, attaches the callback, begins loading and adds the view to the container. stop detaches
 * and discards the view, so each start builds a fresh one. clear resets the listener, stops if
 * running and drops any view left over. Load results go to the listener that is current when the
 * callback fires.
 */
package ad.wrapper;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Map;
import java.util.Objects;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

/**
 * バーナー広告ラッパー(NEND)
 */
public final class NendAdWrapper implements AdWrapper {
    private NendAdView adView;
    private int spotId;
    private String apiKey;
    private NendAdListener adListener;
    private AdListener listener;
    private final Activity activity;
    private final ViewGroup container;
    /**
     * True only between start and stop; during that span adView is non-null.
     */
    private volatile boolean started;

    public NendAdWrapper(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        this.listener = AdListener.defaults.getNoOpListener();
    }

    @Override
    public void clear() {
        listener = AdListener.defaults.getNoOpListener();
        if (started) {
            stop();
        }
        // adView exists only between start and stop, so it may already be null here.
        if (adView != null) {
            adView.removeAllViews();
            adView = null;
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void load(Map<String, String> webmap, Map<String, String> sysmap) {
        {
            String value = sysmap.get("nend_spotId");
            // A missing nend_spotId throws NullPointerException, and a non-numeric one throws
            // NumberFormatException; in either case the earlier spotId is left unchanged.
            spotId = Integer.parseInt(Objects.requireNonNull(value));
        }
        apiKey = sysmap.get("nend_apiKey");
        if (debug.getEnabled()) {
            Log.d("common.ad", "AdNendWrapper#init spotID=" + spotId);
        }
        adListener = new NendAdListener() {
            @Override
            public void onReceiveAd(NendAdView view) {
                if (debug.getEnabled()) {
                    Log.d("common.ad", "AdNendWrapper#onReceiveAd()");
                }
                getListener().onLoadFinished(true);
            }

            @Override
            public void onFailedToReceiveAd(NendAdView view) {
                Log.w("common.ad", "AdNendWrapper#onFailedToReceiveAd()");
                getListener().onLoadFinished(false);
            }

            @Override
            public void onClick(NendAdView view) {
                if (debug.getEnabled()) {
                    Log.d("common.ad", "AdNendWrapper#onClick()");
                }
            }

            @Override
            public void onDismissScreen(NendAdView view) {
                if (debug.getEnabled()) {
                    Log.w("common.ad", "AdNendWrapper#onDismissScreen()");
                }
            }
        };
    }

    @Override
    public String getName() {
        return "nend";
    }

    public final AdListener getListener() {
        return listener;
    }

    @Override
    public void start() {
        if (started) {
            return;
        }
        started = true;
        // 初期化処理
        adView = new NendAdView(activity.getApplicationContext(), spotId, apiKey);
        adView.setListener(adListener);
        adView.loadAd();
        container.addView(adView);
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }
        container.removeView(adView);
        // The callback is detached before the view is dropped, and the next start binds a new view
        // to the same adListener.
        adView.removeListener();
        adView.removeAllViews();
        adView = null;
        started = false;
    }
}
