/*
 * Stand-in for the nend ad SDK's native ad connector (package
 * net.nend.android.internal.connectors). No package registry here serves that SDK. It holds the
 * actions common to every native ad; nothing goes over the network.
 */
package net.nend.android.internal.connectors;

import android.app.Activity;

public interface NendNativeAdConnector {

    void activate(int width, int height);

    void clickAd(Activity activity);

    void clickInformation(Activity activity);

    String getClickUrl();
}
