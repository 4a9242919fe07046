/*
 * Stand-in for the nend ad SDK's internal connector for a fallback ad (package nativead). No
 * package registry here serves that SDK. Clicks open the fallback ad's links with ACTION_VIEW
 * intents; the impression is not reported anywhere, nothing goes over the network.
 */
package nativead;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.nend.android.NendAdNative;
import net.nend.android.internal.connectors.NendNativeAdConnector;

public class FallbackAdConnector implements NendNativeAdConnector {
    private final NendAdNative ad;

    /** The ad may be null (a video ad without a fallback); then clicks open nothing. */
    public FallbackAdConnector(NendAdNative ad) {
        this.ad = ad;
    }

    /** Would report the impression to the ad server; there is no server here. */
    @Override
    public void activate(int width, int height) {
    }

    @Override
    public void clickAd(Activity activity) {
        open(activity, getClickUrl());
    }

    @Override
    public void clickInformation(Activity activity) {
        open(activity, ad == null ? null : ad.informationUrl);
    }

    @Override
    public String getClickUrl() {
        return ad == null ? null : ad.clickUrl;
    }

    private static void open(Activity activity, String url) {
        if (url != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
