/*
 * Stand-in for the AdGeneration ad SDK's banner view (package com.socdm.d.adgeneration). No
 * package registry here serves that SDK. It shows nothing and makes no network request: start()
 * answers from the location id it was given.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {

    public enum AdFrameSize {
        SP
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String locationId;
    private ADGListener listener;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize size) {
        // Nothing is drawn, so the frame size changes nothing here.
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    /**
     * Receives an ad when a non-empty location id is set, and otherwise fails with
     * MISSING_LOCATION_ID. The result is posted to the main looper; without a listener at
     * delivery nothing is reported.
     */
    public void start() {
        final boolean received = locationId != null && !locationId.isEmpty();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ADGListener current = listener;
                if (current == null) {
                    return;
                }
                if (received) {
                    current.onReceiveAd();
                } else {
                    current.onFailedToReceiveAd(ADGConsts.ADGErrorCode.MISSING_LOCATION_ID);
                }
            }
        });
    }

    /** Drops any result start() posted that has not been delivered yet. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
