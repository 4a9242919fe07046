/*
 * Stand-in for the nend ad SDK's native video state listener (package net.nend.android). No
 * package registry here serves that SDK. video.BaseVideoAd and video.NativeVideoAdBridge report
 * the player's state through it; nothing goes over the network.
 */
package net.nend.android;

public interface NendAdNativeMediaStateListener {

    void onOpenFullScreen(NendAdNativeMediaView view);

    void onCloseFullScreen(NendAdNativeMediaView view);

    /** Playback stopped before the end of the video. */
    void onStopPlay(NendAdNativeMediaView view);

    /** Playback reached the end of the video. */
    void onCompletePlay(NendAdNativeMediaView view);

    void onError(int errorCode, String errorMessage);
}
