package cn.galritra.ui.activity

import android.content.res.Configuration
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import cn.galritra.base.BaseActivity
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.viewmodel.RobotMainViewModel
import java.io.File
import java.util.Locale

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    lateinit var mWebView: WebView

    private var pendingLatestConnectState: AuboBridgeData.ConnectStateData? = null

    /**
     * The ts field of either message is not forwarded.
     */
    private fun dispatchPendingMessage(webView: WebView, msg: PendingMessage) {
        when (msg) {
            is PendingMessage.Response -> {
                JsBridgeManager.sendResponse(
                    webView,
                    msg.id,
                    msg.method,
                    msg.params
                )
            }
            is PendingMessage.Event -> {
                JsBridgeManager.sendEvent(
                    webView,
                    msg.eventName,
                    msg.data
                )
            }
        }
    }

    /**
     * Sends the most recent connect state only once mWebView is assigned and webView is attached;
     * until then the value stays pending for a later call.
     */
    private fun flushPendingConnectStateIfReady(webView: WebView) {
        if (!this::mWebView.isInitialized) return
        if (!webView.isAttachedToWindow) return

        val latestConnectState = pendingLatestConnectState ?: return
        // Cleared before posting, so a repeated call cannot send the same state twice.
        pendingLatestConnectState = null

        webView.post {
            JsBridgeManager.sendEvent(
                webView,
                BridgeMethod.CONNECT_STATE_CHANGE.methodName,
                latestConnectState
            )
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the first, preferred locale decides the frontend language.
        val locale = newConfig.locales[0]
        // Before the WebView exists, the language change is not sent.
        if (this::mWebView.isInitialized) {
            JsBridgeManager.sendEvent(
                mWebView,
                BridgeMethod.SET_LANGUAGE.methodName,
                AuboBridgeData.LanguageData(toFrontendLang(locale))
            )
        }
    }

    /** Maps an Android locale to the language code the web frontend expects. */
    fun toFrontendLang(locale: Locale?): String {
        if (locale == null) return "en"
        val lang = locale.language.lowercase(Locale.ROOT)
        val country = locale.country.uppercase(Locale.ROOT)
        return when (lang) {
            "zh" -> when (country) {
                "TW", "HK", "MO" -> "zh_TW"
                else -> "zh_CN"
            }
            "en" -> "en"
            "ko" -> "ko"
            "ja" -> "ja"
            "ru" -> "ru"
            else -> "en"
        }
    }
    private data class PendingTextToSpeechRequest(
        val onReady: (TextToSpeech) -> Unit,
        val onFailed: (String) -> Unit
    )

    sealed class PendingMessage {
        data class Event(
            val eventName: String,
            val data: Any?,
            val ts: String
        ) : PendingMessage()

        data class Response(
            val id: String,
            val method: String,
            val params: Any?,
            val ts: String
        ) : PendingMessage()
    }

    private data class ApkFileCandidate(
        val apkName: String,
        val filePath: String,
        val fileSize: Long,
        val modifiedTime: Long,
        val file: File? = null,
        val uri: Uri? = null
    )

    companion object {
        /**
         * Volatile so isRunning() sees updates made on other threads.
         */
        @Volatile
        private var running: Boolean = false

        fun isRunning(): Boolean = running
    }
}
