/*
 * Wraps an ADG banner view behind the AdWrapper calls. load reads the location id from sysmap,
 * builds the view and hooks its callbacks; start starts the view and adds it to the container;
 * stop removes and stops it; clear resets the listener and stops if running. The ADG callbacks
 * forward success or failure to whichever AdListener is current when they fire, so setListener
 * works before or after load. load must run before start, stop or clear, because those use the
 * view it creates.
 */
package ad.wrapper;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.util.Map;

/**
 * バーナー広告ラッパー(AdGeneration)
 */
public final class AdGenerationWrapper implements AdWrapper {
    private ADG adView;
    private String locationId;
    private Activity activity;
    private ViewGroup container;
    private AdListener listener;
    /**
     * Guards start and stop so that each acts once per transition. It is volatile so that a write
     * on one thread is seen by the others.
     */
    private volatile boolean started;

    public AdGenerationWrapper(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        this.listener = AdListener.defaults.getNoOpListener();
    }

    @Override
    public void clear() {
        // The no-op listener is swapped in first, so callbacks that arrive after clear report
        // nowhere.
        listener = AdListener.defaults.getNoOpListener();
        if (started) {
            stop();
        }
        adView.removeAllViews();
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void load(Map<String, String> webmap, Map<String, String> sysmap) {
        {
            // A missing key becomes an empty location id rather than null.
            String value = sysmap.get("adgeneration_locationId");
            if (value == null) {
                value = "";
            }
            locationId = value;
        }
        adView = new ADG(activity);
        {
            ViewGroup.LayoutParams lp = adView.getLayoutParams();
            // Existing params are reused only if they are already LinearLayout params. Otherwise
            // new wrap-content params replace them, so the gravity cast below cannot fail.
            if (!(lp instanceof LinearLayout.LayoutParams)) {
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER;
            adView.setLayoutParams(lp);
        }
        adView.setLocationId(locationId);
        adView.setAdFrameSize(ADG.AdFrameSize.SP);
        adView.setAdListener(new ADGListener() {
            @Override
            public void onReceiveAd() {
                if (debug.getEnabled()) {
                    Log.d("common.ad", "AdGenerationWrapper#onReceiveAd()");
                }
                // The listener is read through getListener when the callback fires, not captured
                // at load time.
                getListener().onLoadFinished(true);
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
                Log.w("common.ad", "AdGenerationWrapper#onFailedToReceiveAd() code=" + code);
                getListener().onLoadFinished(false);
            }
        });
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
        adView.start();
        {
            // A view that already has a parent is detached first, because adding a parented view
            // to another ViewGroup throws on Android.
            ViewParent viewParent = adView.getParent();
            boolean detectDuplicate = false;
            if (viewParent != null) {
                detectDuplicate = true;
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(adView);
                    if (debug.getEnabled()) Log.w("common.ad", "AdGenerationWrapper#start DETECT-DUPLICATE removed");
                }
            }
            if (detectDuplicate) {
                if (debug.getEnabled()) Log.w("common.ad", "AdGenerationWrapper#start DETECT-DUPLICATE end");
            }
        }
        container.addView(adView);
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }
        // Undoes start in reverse order: the view leaves the container first, then the ad is
        // stopped.
        container.removeView(adView);
        adView.stop();
        started = false;
    }

    @Override
    public String getName() {
        return "adgeneration";
    }
}
