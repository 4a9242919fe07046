/*
 * Common contract for banner ad wrappers. load prepares an ad from parameter maps, start and stop
 * add and remove the ad slot, and clear drops the listener and removes the ad.
 */
package ad.wrapper;

import java.util.Map;

/**
 * バーナー広告ラッパーインタフェース
 */
public interface AdWrapper {

    final class DebugFlags {
        static final DebugFlags INSTANCE = new DebugFlags();

        private DebugFlags() {
        }

        /**
         * Constant false, so all logging guarded by getEnabled stays off.
         */
        private static final boolean enabled = false;

        public boolean getEnabled() {
            return enabled;
        }
    }

    DebugFlags debug = DebugFlags.INSTANCE;

    /** リスナを無効にし広告を取り除く */
    void clear();

    void setListener(AdListener listener);

    /** 広告を初期化する */
    void load(Map<String, String> webmap, Map<String, String> sysmap);

    /** 広告サービス名 */
    String getName();

    /** 広告枠を追加する */
    void start();

    /** 広告枠を除去する */
    void stop();
}
