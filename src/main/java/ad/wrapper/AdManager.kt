/*
 * Rotates ads from several networks inside one view group of the activity. initialize reads the
 * local params on a background coroutine, finds the container, optionally downloads key=value
 * settings, builds the list of enabled networks and picks the first one. On the main thread it
 * then loads every ad, attaches one shared RotationListener and starts the timer. The timer posts
 * advanceAd to the main-thread handler each interval. Load failures stop the current ad and move
 * to the next one after 3 seconds, until every network has failed once. ads, currentIndex and
 * failureCount are shared by the timer path, the failure path and destroy.
 */
package ad.wrapper

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdManager(private val activity: Activity) {
    /** 広告リスト */
    private var ads: Array<AdWrapper> = arrayOf()

    /** 広告ローテーション用タイマー */
    private var changeTimer: Timer? = null

    /** 表示中広告のインデックス */
    private var currentIndex = 0

    /** 広告読み込み失敗回数 */
    private var failureCount = 0

    /** ローテーションタイマー用Handler */
    private val handler = Handler(Looper.getMainLooper())

    /** サーバーからダウンロードした設定情報 */
    private var remoteSettings: HashMap<String, String> = HashMap()

    /** 端末の設定情報 */
    private var localSettings: Map<String, String> = HashMap()

    /** 広告ローテーションを行うビューグループ */
    private var adContainer: ViewGroup? = null

    /** 広告イベントリスナー */
    @Volatile
    var listener: AdListener = AdListener.defaults.noOpListener

    /**
     * The work runs on Dispatchers.Default in GlobalScope, so it continues after this call
     * returns; the ads field is set only inside the Main block below.
     */
    fun initialize(creator: AdParamsProvider) {
        GlobalScope.launch(Dispatchers.Default) {
            localSettings = creator.getParams()

            // 広告表示用ビューグループ設定
            val viewId = localSettings[KEY_MANAGER_VIEWGROUP_AD] ?: ""
            // The id must be a decimal string because toInt throws on anything else; with no id
            // the container stays null and createAdList returns an empty list.
            if (viewId != "") adContainer = activity.findViewById(viewId.toInt())

            // サーバーから広告設定のテキストファイルをダウンロード
            val url = localSettings[KEY_MANAGER_AD_SETTING_URL] ?: ""
            // With no URL, remoteSettings stays empty and downloadSettings' defaults never apply:
            // the interval falls back to 600 in startRotation, the start index becomes 0, and the
            // "N" checks in createAdList all pass.
            if (url != "") remoteSettings = downloadSettings(url)

            if (AdWrapper.debug.enabled) {
                val keys: Set<String?> = remoteSettings.keys
                debug("AdManager#initialize() setting start${Date()}")
                for (key in keys) {
                    debug(key + "=" + remoteSettings[key])
                }
                debug("AdManager#initialize() setting end")
            }

            val ads: Array<AdWrapper> = createAdList()
            currentIndex = pickStartAdIndex(remoteSettings, ads)

            // -1 means the list is empty, so nothing is loaded, no timer starts and the listener
            // is never called.
            if (currentIndex >= 0) {
                val callback = RotationListener()
                withContext(Dispatchers.Main) {
                    // 広告ネットワークごとに広告リクエスト
                    for (ad in ads) {
                        ad.load(remoteSettings, localSettings)
                        // All ads share one callback, so failures from any network add to the same
                        // failureCount.
                        ad.setListener(callback)
                    }
                    this@AdManager.ads = ads

                    // This must follow the assignment above, because startRotation reads this.ads.
                    startRotation()
                }
            }
        }
    }

    /**
     * The timer is cancelled first so that no new advanceAd is posted; then the queued posts are
     * removed, and only after that are the ads cleared.
     */
    fun destroy() {
        // ローテーションタイマー停止
        changeTimer?.cancel()
        changeTimer = null
        // A pending retry or rotation must not run on the emptied list.
        handler.removeCallbacksAndMessages(null)

        for (ad in ads) {
            ad.clear()
        }
        ads = arrayOf()
    }

    /**
     * 利用可能な広告のリストを取得
     * @return 広告リスト AdWrapper[]
     */
    private fun createAdList(): Array<AdWrapper> {
        // The order of the add calls is the rotation order: AdGeneration, then nend.
        val ads = arrayListOf<AdWrapper>()
        // Without a container no ad can be shown, so the list stays empty.
        if (adContainer == null) return ads.toTypedArray()

        val googleAvailable = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(activity)
        debug("AdManager#createAdList isGooglePlayServicesAvailable=$googleAvailable")
        // Only SUCCESS counts; any other ConnectionResult code excludes AdGeneration.
        val isGooglePlayServiceAvailable = (googleAvailable == ConnectionResult.SUCCESS)

        // 利用可能なネットワークリストを作成（ローカルが"Y"、リモートが"N"でない場合、利用可能）
        // GooglePlayServices が利用可能であることも条件
        if ("Y" == localSettings[KEY_AD_GENERATION]
            && "N" != remoteSettings[KEY_AD_GENERATION]
            && isGooglePlayServiceAvailable
        ) {
            ads.add(AdGenerationWrapper(activity, adContainer))
            debug("AdManager#createAdList() AdGemerationWrapper add")
        }
        // nend is not gated on Play Services. For example, local nend=Y with remote nend=N leaves
        // it out.
        if ("Y" == localSettings[KEY_NEND] && "N" != remoteSettings[KEY_NEND]) {
            ads.add(NendAdWrapper(activity, adContainer))
            debug("AdManager#createAdList() AdNendWrapper add")
        }

        val ret = ads.toTypedArray()
        debug("AdManager#createAdList() ads.len=" + ret.size)
        return ret
    }

    /**
     * 最初に表示する広告ネットワーク取得
     * @param adList [AdWrapper]配列
     * @param settings 設定情報（広告ローテーションのセット）
     * @return 広告のインデックス 指定なかったら0、リストが空なら-1
     */
    private fun pickStartAdIndex(settings: Map<String, String>, adList: Array<AdWrapper>): Int {
        // With an empty list, -1 tells initialize to skip loading and rotation.
        if (adList.isEmpty()) return -1

        // 国別固有指定があるかを調べる
        val locale = Locale.getDefault()
        val country = locale.country
        // The country key is the base key plus "_" plus the locale country, for example
        // "startNetwork_JP"; it takes priority over the plain key.
        var network: String =
            if ("" == country) "" else settings[KEY_START_NETWORK + "_" + locale.country]
                ?: ""

        // 国別固有指定がなければ、デフォルト指定をみる
        if (network.isEmpty()) {
            network = settings[KEY_START_NETWORK] ?: ""
        }

        // 指定された名前に該当するインデックスをみつける
        for (i in adList.indices) {
            if (adList[i].name == network) {
                debug("AdManager#getStartAdNetwork() ${adList[i].name} selected!")
                return i
            }
        }
        // An unmatched or empty name falls back to the first ad.
        return 0
    }

    /**
     * 広告ローテーション
     */
    fun advanceAd() {
        // The index wraps around. With two ads, index 1 advances to 0.
        ads[currentIndex].stop()

        // インクリメント
        currentIndex = (currentIndex + 1) % ads.size
        ads[currentIndex].start()
    }

    /**
     * 広告ローテーション開始
     */
    fun startRotation() {
        // リストが空だったら処理しない
        if (ads.isEmpty()) return

        // 現在表示中の広告表示開始
        ads[currentIndex].start()

        // 広告ローテーションのタイマー
        val changeTimerTask: TimerTask = object : TimerTask() {
            // This runs on the Timer thread, so the ad switch is posted to the main-thread
            // handler.
            override fun run() {
                // Activityがfinishしていたら何もしない
                if (activity.isFinishing) return
                handler.post { this@AdManager.advanceAd() }
            }
        }

        // タイマー開始
        if (changeTimer != null) {
            // An earlier timer is cancelled so that repeated calls never stack rotations.
            changeTimer!!.cancel()
        }
        changeTimer = Timer()
        // changeInterval is in seconds and is filled only by downloadSettings, with a default of
        // "600", also used when no settings were downloaded. That gives 600 * 1000 = 600000 ms,
        // used as both the first delay and the period.
        val changeInterval: Long = ((remoteSettings[KEY_CHANGE_INTERVAL] ?: "600").toInt() * 1000).toLong()
        // The first delay equals the period, so the first ad stays up for a full interval.
        changeTimer!!.schedule(changeTimerTask, changeInterval, changeInterval)
    }

    /**
     * 広告ローテーション停止
     */
    fun stopRotation() {
        // リストが空だったら処理しない
        if (ads.isEmpty()) return

        // 表示していた広告を停止
        ads[currentIndex].stop()

        // タイマーキャンセル
        if (changeTimer != null) {
            // currentIndex is kept, so a later startRotation resumes the same ad.
            changeTimer!!.cancel()
            changeTimer = null
        }
    }

    /**
     * サーバーから設定情報をダウンロード（テキストファイルで定義）
     * @param urlString ダウンロード設定書き込まれたテキストファイルURL
     * @return 設定情報をセットしたHashMap
     */
    private fun downloadSettings(urlString: String): HashMap<String, String> {
        // デフォルトの設定値セット
        val ret = HashMap<String, String>()
        // These defaults stay unless the server sends the same keys; they are passed on to every
        // ad through load.
        ret[KEY_REFRESH_INTERVAL] = "60"
        ret[KEY_CHANGE_INTERVAL] = "600"
        ret[KEY_START_NETWORK] = "nend"
        ret[KEY_AD_GENERATION] = "Y"
        ret[KEY_NEND] = "Y"

        // サーバーから設定をダウンロード
        var con: HttpURLConnection? = null

        var reader: BufferedReader? = null
        try {
            val url = URL(urlString)

            con = (url.openConnection() as HttpURLConnection)
            con.requestMethod = "GET"
            con.doInput = true
            con.connectTimeout = 10000
            con.readTimeout = 10000
            con.connect()
            // A non-200 response returns the defaults unchanged.
            if (con.responseCode == HttpURLConnection.HTTP_OK) {
                reader = BufferedReader(InputStreamReader(con.inputStream))
                var line = ""
                while ((reader.readLine()?.also { line = it }) != null) {
                    // The split happens only at the first "=", so "a=b=c" stores key "a" with
                    // value "b=c". Nothing is trimmed, and a later duplicate key overwrites an
                    // earlier one.
                    val keyValue = line.split("=".toRegex(), limit = 2)
                    if (keyValue.size < 2) continue
                    ret[keyValue[0]] = keyValue[1]
                }
            }
        } catch (e: Exception) {
            // After any exception, the defaults plus any lines already parsed are returned.
            debug { e.printStackTrace() }
        } finally {
            try {
                // Errors from close are ignored so that disconnect still runs.
                reader?.close()
            } catch (_: Exception) {
            }
            con?.disconnect()
        }

        return ret
    }

    companion object {
        /** 広告表示用ビューグループのID（10進数の文字列） */
        private const val KEY_MANAGER_VIEWGROUP_AD = "manager_view_group_ad"

        /** 広告設定ファイルのURL */
        private const val KEY_MANAGER_AD_SETTING_URL = "manager_ad_setting_url"

        private const val KEY_REFRESH_INTERVAL = "refreshInterval"

        /** 設定ロード後の広告ローテーション時間 */
        private const val KEY_CHANGE_INTERVAL = "changeInterval"

        /** 最初に読み込むネットワーク */
        private const val KEY_START_NETWORK = "startNetwork"

        // For settings configured in text file
        private const val KEY_AD_GENERATION = "adgeneration"
        /**
         * A network is enabled only when its local value is "Y" and its remote value is not "N".
         */
        private const val KEY_NEND = "nend"
    }

    private fun debug(message: String) {
        // Messages are logged under the tag "common.ad", and only while debug is enabled.
        if (AdWrapper.debug.enabled) android.util.Log.d("common.ad", message)
    }

    /**
     * Because the function is inline, the lambda costs nothing when debug is off.
     */
    private inline fun debug(block: () -> Unit) {
        if (AdWrapper.debug.enabled) block()
    }

    private inner class RotationListener : AdListener {
        override fun onLoadFinished(success: Boolean) {
            // すでに画面破棄されていたらなにもしない
            if (activity.isFinishing) return

            if (success) {
                // A success resets the count, so the next failure round starts from zero.
                failureCount = 0

                listener.onLoadFinished(true)
            } else {
                // Stop showing failed ad immediately.
                ads[currentIndex].stop()

                // Postpone remaining work for later.
                failureCount++
                handler.postDelayed({ rotateNext() }, 3000)
            }
        }

        /**
         * For example, with two ads failing in turn: the first failure moves to index 1, and since
         * 1 < 2 that ad starts. The second failure moves to index 0, and since 2 is not below 2
         * the count resets, no ad starts and the listener receives false. The timer keeps running.
         */
        private fun rotateNext() {
            // インクリメント
            currentIndex = (currentIndex + 1) % ads.size

            // 失敗回数が広告ネットワークの数より小さい場合
            // 次のネットワークの読み込み指示
            if (failureCount < ads.size) {
                ads[currentIndex].start()
            } else {
                failureCount = 0

                // すべての広告ネットワーク分が失敗した場合、リスナーに通知
                listener.onLoadFinished(false)
            }
        }
    }
}
