/*
 * Stand-in for the nend ad SDK's native video ad type (package net.nend.android). No package
 * registry here serves that SDK. video.BaseVideoAd implements it; nothing goes over the network.
 */
package net.nend.android;

public interface NendAdNativeVideo {

    /** Whether the ad carries a video; without one only the fallback ad is usable. */
    boolean hasVideo();

    /** The plain native ad shown in place of the video, or null. */
    NendAdNative getFallbackAd();
}
