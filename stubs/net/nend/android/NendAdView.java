/*
 * Stand-in for the nend ad SDK's banner view (package net.nend.android). No package registry here
 * serves that SDK. It shows nothing and makes no network request: loadAd answers from the spot id
 * and api key it was built with.
 */
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class NendAdView extends FrameLayout {
    private final int spotId;
    private final String apiKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NendAdListener listener;

    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
        this.spotId = spotId;
        this.apiKey = apiKey;
    }

    public void setListener(NendAdListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * Receives an ad when a spot id (> 0) and a non-empty api key are set, and fails otherwise.
     * The result is posted to the main looper, so the caller can attach the view first. The
     * listener is read when the result is delivered; without one nothing is reported.
     */
    public void loadAd() {
        final boolean received = spotId > 0 && apiKey != null && !apiKey.isEmpty();
        handler.post(new Runnable() {
            @Override
            public void run() {
                NendAdListener current = listener;
                if (current == null) {
                    return;
                }
                if (received) {
                    current.onReceiveAd(NendAdView.this);
                } else {
                    current.onFailedToReceiveAd(NendAdView.this);
                }
            }
        });
    }
}
