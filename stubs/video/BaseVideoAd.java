/*
 * Stand-in for the nend ad SDK's internal native video ad (package video). No package registry
 * here serves that SDK. It holds the ad's settings and opens links and the full screen player
 * with plain intents; events meant for the ad server are only noted, nothing goes over the
 * network.
 */
package video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeMediaStateListener;
import net.nend.android.NendAdNativeMediaView;
import net.nend.android.NendAdNativeVideo;

public class BaseVideoAd implements NendAdNativeVideo {

    /** Action of the intent that opens the full screen player. */
    static final String ACTION_FULLSCREEN_VIDEO = "net.nend.android.FULLSCREEN_VIDEO";

    /** What a click on the video does. */
    public enum ClickType {
        FullScreen,
        LP
    }

    /** Settings of an ad that has a video. */
    public static class Config {
        public String videoPath;
        public String clickUrl;
        public String informationUrl;
    }

    /** Details of the video media; the project only copies it from one ad to another. */
    public static final class MediaInfo {
    }

    /** What a BaseVideoAd is built from. */
    public static class VideoConfig {
        private Config config;
        private ClickType clickType;
        private MediaInfo mediaInfo;
        private NendAdNative fallbackAd;

        public VideoConfig() {
        }

        public void setConfig(Config config) {
            this.config = config;
        }

        public void setClickType(ClickType clickType) {
            this.clickType = clickType;
        }

        public void setMediaInfo(MediaInfo mediaInfo) {
            this.mediaInfo = mediaInfo;
        }

        public void setFallbackAd(NendAdNative fallbackAd) {
            this.fallbackAd = fallbackAd;
        }
    }

    private final Config config;
    private final ClickType clickType;
    private final MediaInfo mediaInfo;
    private final NendAdNative fallbackAd;
    private WeakReference<Context> contextRef;
    private String source;
    private int seekTime;
    private boolean viewEventSent;

    public BaseVideoAd(VideoConfig videoConfig) {
        config = videoConfig.config;
        clickType = videoConfig.clickType;
        mediaInfo = videoConfig.mediaInfo;
        fallbackAd = videoConfig.fallbackAd;
    }

    /** Null when the ad has no video. */
    public Config getConfig() {
        return config;
    }

    public ClickType getClickType() {
        return clickType;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public boolean hasVideo() {
        return config != null;
    }

    @Override
    public NendAdNative getFallbackAd() {
        return fallbackAd;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public void setContextRef(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    /** Where the ad came from; carried along unchanged. */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getSeekTime() {
        return seekTime;
    }

    public void setSeekTime(int seekTime) {
        this.seekTime = seekTime;
    }

    public String getClickUrl() {
        return config == null ? null : config.clickUrl;
    }

    /** The ad is shown at the given size; this is where its impression is reported. */
    public void activate(int width, int height) {
        onActivate(width, height, null, null);
    }

    /** Would report the impression to the ad server; there is no server here. */
    public void onActivate(int width, int height, NendAdNativeMediaView mediaView,
            NendAdNativeMediaStateListener listener) {
    }

    /** Opens the click URL. */
    public void onClick(Context context, String clickUrl) {
        if (clickUrl != null) {
            open(context, new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
        }
    }

    /** Opens the information page named in the config. */
    public void openInformation(Context context) {
        if (config != null && config.informationUrl != null) {
            open(context, new Intent(Intent.ACTION_VIEW, Uri.parse(config.informationUrl)));
        }
    }

    /** Would report the playback progress to the ad server; there is no server here. */
    public void onProgress(Context context, int totalMsec, int remainingMsec) {
    }

    /** Tells the listener whether playback stopped or reached the end. */
    public void onPlayback(Context context, int seekTime, boolean isCompletion,
            NendAdNativeMediaView mediaView, NendAdNativeMediaStateListener listener,
            boolean isFullScreen) {
        if (listener == null) {
            return;
        }
        if (isCompletion) {
            listener.onCompletePlay(mediaView);
        } else {
            listener.onStopPlay(mediaView);
        }
    }

    public void onError(int errorCode, String errorMessage,
            NendAdNativeMediaStateListener listener) {
        if (listener != null) {
            listener.onError(errorCode, errorMessage);
        }
    }

    /**
     * Starts the full screen player at the current seek time. The player sends its results back
     * through the receiver.
     */
    public void openFullScreen(Activity activity, ResultReceiver receiver) {
        Intent intent = new Intent(ACTION_FULLSCREEN_VIDEO);
        intent.putExtra("receiver", receiver);
        intent.putExtra("seekTime", seekTime);
        intent.putExtra("videoPath", config == null ? null : config.videoPath);
        activity.startActivity(intent);
    }

    /** Would report the end of playback to the ad server; there is no server here. */
    public void sendStopEvent(Activity activity, boolean isCompletion) {
    }

    /** True only the first time the video is reported as viewable. */
    public boolean shouldSendViewEvent(int seekTime, boolean reachedViewability) {
        if (!reachedViewability || viewEventSent) {
            return false;
        }
        viewEventSent = true;
        return true;
    }

    /** Would report the view to the ad server; there is no server here. */
    public void sendViewEvent(Activity activity) {
    }

    private static void open(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
