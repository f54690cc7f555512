package cn.galritra.ui.activity

import android.content.Intent
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.viewmodel.RobotMainViewModel
import java.util.Locale
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    companion object {
        private const val TEXT_TO_SPEECH_INIT_TIMEOUT_MS = 5000L

        fun isRunning(): Boolean = running

    }

    private var pageInForeground = false

    @Volatile
    private var connectionsCleanedUp = false

    lateinit var mWebView: WebView
    private var textToSpeech: TextToSpeech? = null
    private var textToSpeechReady = false
    private var textToSpeechInitTimeoutRunnable: Runnable? = null
    private var imeVisible = false
    private val restoreSystemUiRunnable = Runnable {
        hideSystemUI()
    }
    /**
     * Requests wait here until init succeeds, fails, times out or the page is destroyed.
     */
    private val pendingTextToSpeechRequests = ArrayDeque<PendingTextToSpeechRequest>()

    private val pendingEvents = ArrayDeque<PendingMessage>()
    private val MAX_CACHE = 100

    /**
     * 页面不在前台时缓存的最新连接状态。
     */
    private var pendingLatestConnectState: AuboBridgeData.ConnectStateData? = null

    /**
     * 处理 TTS 初始化回调。
     *
     * 参数：
     * status：TTS 初始化状态。
     * installedTtsServiceSummary：当前系统可见的 TTS 服务列表摘要。
     *
     * 实现逻辑：
     * 成功时保存就绪状态并消费队列；
     * 失败时重置 TTS 并向队列中的请求返回失败结果。
     */
    private fun onTextToSpeechInitResult(status: Int, installedTtsServiceSummary: String) {
        clearTextToSpeechInitTimeout()
        if (status == TextToSpeech.SUCCESS) {
            textToSpeechReady = true
            // Snapshot and clear the queue before any callback runs, so a callback that queues a
            // new request neither changes the list being iterated nor gets cleared with it.
            val requests = ArrayList(pendingTextToSpeechRequests)
            pendingTextToSpeechRequests.clear()
            // The engine may already be null here if the timeout or a release reset it before this
            // success callback arrived; queued requests then fail instead of using a shut-down
            // engine.
            val textToSpeech = textToSpeech
            if (textToSpeech == null) {
                requests.forEach { it.onFailed("TTS 引擎初始化失败") }
                return
            }
            configureTextToSpeechEngine(textToSpeech)
            requests.forEach { it.onReady(textToSpeech) }
            return
        }

        // Queued requests fail first; the engine is reset afterwards, and that reset also clears
        // the timeout.
        failPendingTextToSpeechRequests(
            "TTS 引擎初始化失败, status=$status, services=$installedTtsServiceSummary"
        )
        resetTextToSpeechEngine()
    }

    /**
     * 查询当前系统中可接管 TTS 请求的服务。
     *
     * 返回值：
     * 返回 package/class 形式的服务摘要列表。
     *
     * 实现逻辑：
     * 通过 PackageManager 查询 TTS_SERVICE intent filter，并在异常时返回空列表。
     */
    @Suppress("DEPRECATION")
    private fun getInstalledTextToSpeechServices(): List<String> {
        // Any failure during the query returns an empty list, and entries without serviceInfo are
        // skipped.
        return try {
            packageManager.queryIntentServices(Intent("android.intent.action.TTS_SERVICE"), 0)
                .mapNotNull { resolveInfo ->
                    val serviceInfo = resolveInfo.serviceInfo ?: return@mapNotNull null
                    "${serviceInfo.packageName}/${serviceInfo.name}"
                }
        } catch (e: Exception) {
            Logger.e("RobotMainActivity", "查询系统 TTS 服务失败", e)
            emptyList()
        }
    }

    /**
     * 为 TTS 初始化过程安排超时回调。
     *
     * 返回值：
     * 无返回值。
     *
     * 实现逻辑：
     * 若超时前未初始化成功，则统一返回失败并释放当前 TTS 实例。
     */
    private fun scheduleTextToSpeechInitTimeout() {
        clearTextToSpeechInitTimeout()
        val timeoutRunnable = Runnable {
            // If init already succeeded, the timeout does nothing, so a ready engine is never
            // reset by it.
            if (textToSpeechReady) {
                return@Runnable
            }
            val message = "TTS 引擎初始化超时，请检查系统文字转语音引擎是否已安装或启用"
            Logger.e("RobotMainActivity", message)
            failPendingTextToSpeechRequests(message)
            resetTextToSpeechEngine()
        }
        textToSpeechInitTimeoutRunnable = timeoutRunnable
        getTextToSpeechHandler().postDelayed(timeoutRunnable, TEXT_TO_SPEECH_INIT_TIMEOUT_MS)
    }

    /**
     * 清理 TTS 初始化超时定时任务。
     *
     * 返回值：
     * 无返回值。
     *
     * 实现逻辑：
     * 若之前已经安排超时任务，则从处理器中移除并置空引用。
     */
    private fun clearTextToSpeechInitTimeout() {
        textToSpeechInitTimeoutRunnable?.let(getTextToSpeechHandler()::removeCallbacks)
        textToSpeechInitTimeoutRunnable = null
    }

    /**
     * 配置 TTS 引擎音频路由。
     *
     * 参数：
     * tts：待配置的 TTS 引擎实例。
     *
     * 返回值：
     * 无返回值。
     *
     */
    private fun configureTextToSpeechEngine(tts: TextToSpeech) {
        // Speech is played through the media usage with speech content type.
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
    }

    /**
     * 让当前 TTS 队列中的所有请求同时失败。
     *
     * 参数：
     * error：失败原因。
     *
     * 返回值：
     * 无返回值。
     *
     * 实现逻辑：
     * 先快照队列再清空，然后逐个回调失败结果。
     */
    private fun failPendingTextToSpeechRequests(error: String) {
        val requests = ArrayList(pendingTextToSpeechRequests)
        pendingTextToSpeechRequests.clear()
        requests.forEach { it.onFailed(error) }
    }

    /**
     * 释放当前 TTS 资源并清空待处理请求。
     *
     * 返回值：
     * 无返回值。
     *
     * 实现逻辑：
     * 页面销毁时统一返回失败结果，并停止和释放系统 TTS 实例。
     */
    private fun releaseTextToSpeech() {
        failPendingTextToSpeechRequests("页面已销毁，TTS 请求已取消")
        resetTextToSpeechEngine()
    }

    /**
     * Also cancels the init timeout, so a timeout left over from an earlier engine can never shut
     * down an engine created later.
     */
    private fun resetTextToSpeechEngine() {
        clearTextToSpeechInitTimeout()
        textToSpeechReady = false
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
    }

    /**
     * 把语言标识映射为 TTS 可识别的 Locale。
     *
     * 参数：
     * language：Bridge 请求中传入的语言标识。
     *
     * 返回值：
     * 返回可供 TextToSpeech 使用的 Locale。
     *
     * 实现逻辑：
     * 兼容项目内常见的 `zh-CN`、`en-US` 等写法，并在为空时回退到简体中文。
     *
     * | 参数 | 过程与处理 | 返回 |
     * | --- | --- | --- |
     * | `language=null` | 会统一按空串处理 | 返回 `zh-CN` 的 `Locale.SIMPLIFIED_CHINESE` |
     * | `language` 为空字符串或只有空白字符 | trim 后仍是空串，最终按默认中文处理 | 返回 `zh-CN` 的 `Locale.SIMPLIFIED_CHINESE` |
     * | `language="zh"` | 命中专门分支，统一走中文处理 | 返回 `zh-CN` 的 `Locale.SIMPLIFIED_CHINESE` |
     * | `language="zh_cn"` / `language="zh-cn"` / `language="zh_CN"` | 先统一转成 `zh_cn` 再匹配分支 | 返回 `zh-CN` 的 `Locale.SIMPLIFIED_CHINESE` |
     * | `language="zh_tw"` / `language="zh-tw"` / `language="zh_hk"` / `language="zh-hk"` / `language="zh_mo"` / `language="zh-mo"` | 命中繁体中文相关分支 | 返回 `zh-TW` 的 `Locale.TRADITIONAL_CHINESE` |
     * | `language="zh_hant"` / `language="zh-hant"` | 单独按 `zh_hant` 处理 | 返回 `zh-TW` 的 `Locale.TRADITIONAL_CHINESE` |
     * | `language="zh_hans"` / `language="zh-hans"` | 单独按 `zh_hans` 处理 | 返回 `zh-CN` 的 `Locale.SIMPLIFIED_CHINESE` |
     * | `language="en"` | 命中英文通用分支 | 返回 `en-US` 的 `Locale.US` |
     * | `language="en_us"` / `language="en-us"` | 命中美式英文专门分支 | 返回 `en-US` 的 `Locale.US` |
     * | `language="en_gb"` / `language="en-gb"` | 命中英国英文专门分支 | 返回 `en-GB` 的 `Locale.UK` |
     * | `language="ja"` / `language="ja_jp"` / `language="ja-jp"` | 命中日语相关分支 | 返回 `ja-JP` 的 `Locale.JAPAN` |
     * | `language="ko"` / `language="ko_kr"` / `language="ko-kr"` | 命中韩语相关分支 | 返回 `ko-KR` 的 `Locale.KOREA` |
     * | `language="ru"` / `language="ru_ru"` / `language="ru-ru"` | 命中俄语相关分支，当前会映射到 `ru-RU` | 返回 `ru-RU` 的 `Locale("ru", "RU")` |
     * | `language="fr_ca"` / `language="fr-ca"` / `language="en_nz"` / `language="en-nz"` / `language="es_mx"` / `language="es-mx"` / `language="pt_br"` / `language="pt-br"` / `language="de_ch"` / `language="de-ch"` / `language="it_ch"` / `language="it-ch"` | 不命中上面的专门分支，但都含有 `_` 或 `-` 分隔符，进入通用拆分逻辑 | 返回 `Locale(language, country)` |
     * | `language="fr"` | 不命中专门分支且不含 `_` 或 `-`，拆分后只有一个片段 | 返回 `Locale("fr")` |
     * | `language="zh-SG"` / `language="en_au"` / `language="es-es"` | 不命中专门分支，但可以按 `_` 或 `-` 拆成“语言 + 后缀”两段 | 将第二段转成大写后返回 `Locale(language, REGION)` |
     * | `language="sr-Latn-RS"` / `language="zh_Hans_CN"` | 按 `_` 或 `-` 拆成三段及以上，只取前两段 | 将第二段转成大写后返回 `Locale(第一段, 第二段)` |
     */
    @Suppress("DEPRECATION")
    internal fun resolveTextToSpeechLocale(language: String?): Locale {
        // For example, "  zh-TW " becomes "zh_tw" and maps to Locale.TRADITIONAL_CHINESE; null and
        // blank input both become "".
        val normalized = language
            ?.trim()
            ?.replace("-", "_")
            ?.lowercase(Locale.ROOT)
            .orEmpty()

        val locale = when (normalized) {
            "zh", "zh_cn", "zh_hans" -> Locale.SIMPLIFIED_CHINESE
            "zh_tw", "zh_hk", "zh_mo", "zh_hant" -> Locale.TRADITIONAL_CHINESE
            "en", "en_us" -> Locale.US
            "en_gb" -> Locale.UK
            "ja", "ja_jp" -> Locale.JAPAN
            "ko", "ko_kr" -> Locale.KOREA
            "ru", "ru_ru" -> Locale("ru", "RU")
            "" -> Locale.SIMPLIFIED_CHINESE
            else -> {
                // 非专门映射的语言标识按分隔符拆成语言和地区
                val rest = normalized.split("_").filter { it.isNotBlank() }
                if (rest.size == 1) {
                    Locale(rest[0])
                } else {
                    // For example, "zh-SG" becomes Locale("zh", "SG"); any third or later segment
                    // is ignored.
                    Locale(rest[0], rest[1].uppercase(Locale.ROOT))
                }
            }
        }
        return locale
    }

    override fun finish() {
        cleanUpConnections()
        super.finish()
    }

    private fun cleanUpConnections() {
        // The flag is set before any work, so a second finish() call returns here and does not
        // unbind or disconnect twice.
        if (connectionsCleanedUp) return
        connectionsCleanedUp = true
        Logger.i("RobotMainActivity", "清理连接")
        stopConnectStatePush()
        pendingLatestConnectState = null
        pendingEvents.clear()
        // Activity 已进入关闭流程，解绑连接状态回调并断开 SDK。
        AuboSdkBridgeManager.getInstance().setSdkConnectStateCallback(null)
        AuboSdkBridgeManager.getInstance().disconnectSdk()
        closeBackendSocket(detachCallback = true)
    }

    private fun hideSystemUI() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun updateNavigationBarForIme(imeShowing: Boolean) {
        // In compat mode the system bars are left unchanged.
        if (isXiaomiImeCompatMode()) {
            return
        }
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // While the keyboard is up, only the navigation bar is shown; once it hides, all system
        // bars are hidden again.
        if (imeShowing) {
            controller.show(WindowInsetsCompat.Type.navigationBars())
        } else {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun onImeVisibilityChanged(isVisible: Boolean) {
        // The same visibility can be reported more than once, so only real changes update the
        // bars.
        if (imeVisible == isVisible) {
            return
        }
        imeVisible = isVisible
        updateNavigationBarForIme(isVisible)
        if (!isVisible && !isXiaomiImeCompatMode()) {
            // Remove before posting so at most one delayed restore is pending, and it runs 120 ms
            // after the most recent trigger.
            window.decorView.removeCallbacks(restoreSystemUiRunnable)
            window.decorView.postDelayed(restoreSystemUiRunnable, 120)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        if (isXiaomiImeCompatMode()) {
            return
        }
        window.decorView.removeCallbacks(restoreSystemUiRunnable)
        window.decorView.postDelayed(restoreSystemUiRunnable, 120)
    }

    private fun postOrBuffer(
        callbackId: String,
        params: String,
        status: String,
        methodName: String
    ) {
        // Params are parsed before the send-or-buffer choice, so a response has the same shape
        // whether it is sent now or replayed later.
        val parsedParams = parseBufferedResponseParams(params, methodName)
        // The isInitialized check guards the lateinit WebView; anything that cannot be sent now is
        // buffered for flushPendingIfReady.
        val canSend = pageInForeground && ::mWebView.isInitialized && mWebView.isAttachedToWindow
        if (canSend) {
            mWebView.post {
                JsBridgeManager.sendResponse(
                    mWebView,
                    callbackId,
                    methodName,
                    parsedParams
                )
            }
            return
        }

        // The buffer holds at most MAX_CACHE (100) messages; the 101st evicts the oldest one.
        if (pendingEvents.size >= MAX_CACHE) {
            pendingEvents.removeFirst()
        }
        pendingEvents.add(PendingMessage.Response(callbackId, methodName, parsedParams, status))
    }

    /**
     * 把响应参数还原成 JS 端原始数据形态：JSON 对象、JSON 数组或原始字符串。
     *
     * 参数为空或为 "null" 时返回 null，解析失败时保留原始字符串。
     */
    private fun parseBufferedResponseParams(params: String, methodName: String): Any? {
        val normalized = params.trim()
        if (normalized.isEmpty() || normalized.equals("null", ignoreCase = true)) {
            return null
        }

        // Text that starts with "{" or "[" but fails to parse falls back to the trimmed raw string
        // instead of being dropped.
        return runCatching {
            when {
                normalized.startsWith("{") -> JSONObject(normalized)
                normalized.startsWith("[") -> JSONArray(normalized)
                else -> normalized
            }
        }.getOrElse { throwable ->
            Logger.e(
                "RobotMainActivity",
                "parse buffered response failed, method=$methodName, error=${throwable.message}"
            )
            normalized
        }
    }

    private fun postOrBufferConnectState(connectStateData: AuboBridgeData.ConnectStateData) {
        val canSend = pageInForeground && ::mWebView.isInitialized && mWebView.isAttachedToWindow
        if (canSend) {
            // 页面回前台后优先展示最新连接态，不再补发离开页面期间积压的历史连接态。
            pendingLatestConnectState = null
            mWebView.post {
                JsBridgeManager.sendEvent(
                    mWebView,
                    BridgeMethod.CONNECT_STATE_CHANGE.methodName,
                    connectStateData
                )
            }
            return
        }

        // While in the background, only the newest connect state is kept, and older buffered
        // connect-state events are dropped so they are never replayed out of order.
        pendingLatestConnectState = connectStateData
        removeBufferedConnectStateEvents()
    }

    private fun postOrBufferEvent(eventName: String, data: Any?, status: String) {
        val canSend = pageInForeground && ::mWebView.isInitialized && mWebView.isAttachedToWindow
        if (canSend) {
            mWebView.post {
                JsBridgeManager.sendEvent(mWebView, eventName, data)
            }
            return
        }

        if (pendingEvents.size >= MAX_CACHE) {
            pendingEvents.removeFirst()
        }
        pendingEvents.add(PendingMessage.Event(eventName, data, status))
    }

    private fun removeBufferedConnectStateEvents() {
        if (pendingEvents.isEmpty()) {
            return
        }

        // The queue is rebuilt only when at least one connect-state event was actually removed.
        val filtered = pendingEvents.filterNot { message ->
            message is PendingMessage.Event && message.eventName == BridgeMethod.CONNECT_STATE_CHANGE.methodName
        }
        if (filtered.size == pendingEvents.size) {
            return
        }

        pendingEvents.clear()
        filtered.forEach(pendingEvents::add)
    }

    /**
     * Sends at most 10 buffered messages per post and schedules the rest 16 ms later while the
     * page stays in the foreground; for example, 25 pending messages go out as 10, 10 and 5.
     */
    private fun flushPendingIfReady(webView: WebView) {
        if (!::mWebView.isInitialized || !webView.isAttachedToWindow) return
        if (pendingEvents.isEmpty()) return

        // Messages leave the queue before the post runs, so a later flush cannot pick them up a
        // second time.
        val batch = ArrayList<PendingMessage>(10)
        while (batch.size < 10 && pendingEvents.isNotEmpty()) {
            batch.add(pendingEvents.removeFirst())
        }

        webView.post { ->
            batch.forEach { msg ->
                dispatchPendingMessage(webView, msg)
            }
            if (pageInForeground && pendingEvents.isNotEmpty()) {
                webView.postDelayed({ flushPendingIfReady(webView) }, 16)
            }
        }
    }

}
