/*
 * Stand-in for the nend ad SDK's native video media view (package net.nend.android). No package
 * registry here serves that SDK. It is an empty view that plays nothing; nothing goes over the
 * network.
 */
package net.nend.android;

import android.content.Context;
import android.view.View;

public class NendAdNativeMediaView extends View {
    /** True while the full screen player is open; video.NativeVideoAdBridge sets and clears it. */
    public boolean m;

    public NendAdNativeMediaView(Context context) {
        super(context);
    }
}
