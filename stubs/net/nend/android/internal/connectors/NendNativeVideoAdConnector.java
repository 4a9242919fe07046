/*
 * Stand-in for the nend ad SDK's native video ad connector (package
 * net.nend.android.internal.connectors). No package registry here serves that SDK. It adds the
 * video actions to NendNativeAdConnector; video.NativeVideoAdBridge implements it. Nothing goes
 * over the network.
 */
package net.nend.android.internal.connectors;

import android.app.Activity;

import net.nend.android.NendAdNativeMediaStateListener;

public interface NendNativeVideoAdConnector extends NendNativeAdConnector {

    void clickVideo(Activity activity, int seekTime);

    NendNativeAdConnector getFallbackAdConnector();

    int getSeekTime();

    void setSeekTime(int time);

    String getVideoPath();

    void sendEventVideoStop(Activity activity, boolean isCompletion);

    void sendEventVideoView(Activity activity, int seekTime, boolean reachedViewability);

    void setMediaStateListener(NendAdNativeMediaStateListener mediaStateListener);
}
