/*
 * Stand-in for the nend ad SDK's banner listener (package net.nend.android). No package registry
 * here serves that SDK. NendAdView reports the result of loadAd through it; nothing goes over the
 * network.
 */
package net.nend.android;

public interface NendAdListener {

    void onReceiveAd(NendAdView view);

    void onFailedToReceiveAd(NendAdView view);

    void onClick(NendAdView view);

    void onDismissScreen(NendAdView view);
}
