/*
 * Adapts an existing video ad to the native video connector interface: the constructor copies the
 * ad's config, context and source, and builds its own media view. Calls from the view side, such
 * as activate, clicks and view or stop events, are forwarded to the base class. The full screen
 * player reports back through a ResultReceiver, which maps each result code to a base class
 * callback and to the state listener. The seek time is shared between the two: it is stored before
 * full screen opens, and reset after a completed playback or after a click or information event.
 */
package video;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import nativead.FallbackAdConnector;

import net.nend.android.NendAdNativeMediaStateListener;
import net.nend.android.NendAdNativeMediaView;
import net.nend.android.NendAdNativeVideo;
import net.nend.android.internal.connectors.NendNativeAdConnector;
import net.nend.android.internal.connectors.NendNativeVideoAdConnector;

/**
 * {@link NendNativeVideoAdConnector} class for reuse BaseVideoAd class.
 */
public class NativeVideoAdBridge extends BaseVideoAd implements NendNativeVideoAdConnector {

    /**
     * Set only through setMediaStateListener and may stay null, so the direct calls on it in this
     * class are guarded.
     */
    private NendAdNativeMediaStateListener stateListener;
    private NendAdNativeMediaView mediaView;
    /**
     * Set by the click and information events from the player so that the next playback report
     * resets the seek time even when the video did not complete; that report clears it again.
     */
    private boolean resumeOnComplete = false;
    // Receives the events sent back from the full screen player.
    private ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Without a config, only the close (1) and error (13) codes are handled and every
            // other code is dropped.
            if (getConfig() == null && resultCode != 1 && resultCode != 13) {
                return;
            }
            switch (resultCode) {
                case 10:
                    // Reuses the minimum width and height that activate stored on the media view.
                    onActivate(mediaView.getMinimumWidth(), mediaView.getMinimumHeight(), mediaView, stateListener);
                    break;
                case 2:
                    onClick(getContextRef().get(), resultData.getString("click_url"));
                    resumeOnComplete = true;
                    break;
                case 3:
                    openInformation(getContextRef().get());
                    resumeOnComplete = true;
                    break;
                case 11:
                    onProgress(getContextRef().get(),
                            resultData.getInt("totalMsec"),
                            resultData.getInt("remainingMsec"));
                    break;
                case 12:
                    // For example, after a click sets resumeOnComplete, a report with isCompletion
                    // false still passes the current seek time to onPlayback, and then resets it
                    // to 0 and clears the flag.
                    boolean isCompletion = resultData.getBoolean("isCompletion");
                    onPlayback(getContextRef().get(),
                            getSeekTime(),
                            isCompletion,
                            mediaView,
                            stateListener,
                            mediaView.m);
                    if (isCompletion || resumeOnComplete) {
                        resumeOnComplete = false;
                        setSeekTime(0);
                    }
                    break;
                case 1:
                    // full screen player was closed
                    mediaView.m = false;
                    if (stateListener != null) {
                        stateListener.onCloseFullScreen(mediaView);
                    }
                    break;
                case 13:
                    onError(resultData.getInt("errorCode"),
                            resultData.getString("errorMessage"),
                            stateListener);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The wrapped ad's context reference must still hold a Context, because the media view is
     * built from it.
     */
    public NativeVideoAdBridge(BaseVideoAd videoAd) {
        super(createConfig(videoAd));
        setContextRef(videoAd.getContextRef());
        setSource(videoAd.getSource());
        mediaView = new NendAdNativeMediaView(videoAd.getContextRef().get());
    }

    /**
     * With a video, the config takes the ad's config, click type and media info; otherwise it
     * carries only the fallback ad.
     */
    private static BaseVideoAd.VideoConfig createConfig(NendAdNativeVideo ad) {
        if (ad.hasVideo()) {
            BaseVideoAd baseAd = (BaseVideoAd) ad;
            BaseVideoAd.VideoConfig config = new BaseVideoAd.VideoConfig();
            config.setConfig(baseAd.getConfig());
            config.setClickType(baseAd.getClickType());
            config.setMediaInfo(baseAd.getMediaInfo());
            return config;
        } else {
            BaseVideoAd.VideoConfig config = new BaseVideoAd.VideoConfig();
            config.setFallbackAd(ad.getFallbackAd());
            return config;
        }
    }

    @Override
    public void activate(int width, int height) {
        // Stored on the view so that result code 10 can later re-activate with the same size.
        mediaView.setMinimumWidth(width);
        mediaView.setMinimumHeight(height);
        super.activate(width, height);
    }

    @Override
    public void clickAd(Activity activity) {
        super.onClick(activity, getClickUrl());
    }

    @Override
    public void clickInformation(Activity activity) {
        super.openInformation(activity);
    }

    @Override
    public void clickVideo(Activity activity, int seekTime) {
        // For FullScreen, the seek time is stored before opening so that the player can start from
        // it, and then the listener and view are told. LP opens the click URL instead, and any
        // other type does nothing.
        switch (getClickType()) {
            case FullScreen:
                setSeekTime(seekTime);
                super.openFullScreen(activity, receiver);
                if (stateListener != null) {
                    stateListener.onOpenFullScreen(mediaView);
                }
                mediaView.m = true;
                break;
            case LP:
                onClick(activity, getClickUrl());
                break;
            default:
                break;
        }
    }

    @Override
    public String getClickUrl() {
        return super.getClickUrl();
    }

    @Override
    public NendNativeAdConnector getFallbackAdConnector() {
        // A new connector is built on each call.
        return new FallbackAdConnector(getFallbackAd());
    }

    @Override
    public int getSeekTime() {
        return super.getSeekTime();
    }

    @Override
    public String getVideoPath() {
        return getConfig().videoPath;
    }

    @Override
    public void sendEventVideoStop(Activity activity, boolean isCompletion) {
        super.sendStopEvent(activity, isCompletion);
    }

    @Override
    public void sendEventVideoView(Activity activity, int seekTime, boolean reachedViewability) {
        // The view event is sent only when shouldSendViewEvent accepts this seek time and
        // viewability flag.
        if (shouldSendViewEvent(seekTime, reachedViewability)) {
            super.sendViewEvent(activity);
        }
    }

    @Override
    public void setMediaStateListener(NendAdNativeMediaStateListener mediaStateListener) {
        stateListener = mediaStateListener;
    }

    @Override
    public void setSeekTime(int time) {
        super.setSeekTime(time);
    }
}
