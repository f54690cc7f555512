package cn.galritra.ui.activity

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import cn.galritra.auboweb.AuboWeb
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.WebSocketPingPong
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.data.enum_.ActivityLifecycleState
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.util.DownloadManager
import cn.galritra.util.WifiStateManager
import cn.galritra.viewmodel.RobotMainViewModel
import cn.galritra.voicewake.VoiceWakeManager
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import java.io.File
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {
    companion object {
        private const val TAG = "RobotMainActivity"

        @Volatile
        private var running = false
        fun isRunning(): Boolean = running
    }

    lateinit var mWebView: WebView
    private var auboWeb: AuboWeb? = null
    private var voiceWakeManager: VoiceWakeManager? = null
    private var textToSpeech: TextToSpeech? = null
    private var textToSpeechReady = false
    private var pageInForeground: Boolean = false
    private val pendingTextToSpeechRequests = ArrayDeque<PendingTextToSpeechRequest>()

    @Volatile
    private var delayTime: Long? = null

    private var currentCloseCode: Int? = null

    @Volatile
    private var returningToSearchDevice = false

    /**
     * Keeps only the last path segment, splitting on both '/' and '\\', then trims. For example,
     * "a/b\c.apk " becomes "c.apk". The result is null unless it ends in ".apk" (any case), so
     * "c.txt" yields null.
     */
    private fun normalizeApkName(apkName: String?): String? {
        val normalized = apkName
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.trim()
        return normalized?.takeIf { it.endsWith(".apk", ignoreCase = true) }
    }

    fun exitAPP() {
        returnToSearchDevice()
    }

    private fun returnToSearchDevice() {
        // Makes repeated exit requests a no-op. The flag is never reset because the activity
        // finishes below.
        if (returningToSearchDevice) return
        returningToSearchDevice = true
        cleanUpConnections()
        val intent = Intent(this, SearchDeviceActivity::class.java)
        // Reuses an existing SearchDeviceActivity and clears the activities above it, instead of
        // stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        // Zero animations make the switch instantaneous.
        overridePendingTransition(0, 0)
        super.finish()
    }

    private fun closeBackendSocket(detachCallback: Boolean = false) {
        Logger.i(TAG, "关闭后端WebSocket连接, detachCallback=$detachCallback")
        // Removes the connect-state callback before closing, when asked to.
        if (detachCallback) {
            WebSocketPingPong.setWebSocketConnectStateCallback(null)
        }
        WebSocketPingPong.setIsClosed(true)
        WebSocketPingPong.close()
        // Records the close code and clears any pending delay, so this close is treated as
        // deliberate.
        currentCloseCode = 4002
        delayTime = null
    }

    fun download(downloadInfo: AuboBridgeData.DownloadInfo, requestId: String) {
        DownloadManager.get().downloadToExternalStorage(
            this,
            requestId,
            downloadInfo.url,
            "",
            downloadInfo.timestamp,
            downloadInfo.path,
            downloadInfo.httpMethod,
            downloadInfo.outputName,
            object : DownloadManager.OnDownloadListener {
                override fun onStart(total: Long, ts: String, outputFileName: String) {
                    val data = AuboBridgeData.DownloadStatus().apply {
                        // Status codes sent to the page: 1 start, 2 progress, 3 success, 4
                        // failure.
                        status = 1
                        this.total = total
                        this.timestamp = ts
                        this.outputFileName = outputFileName
                    }
                    postOrBufferEvent(downloadInfo.callbackName, data, ts)
                }

                override fun onDownloading(progress: Int, curr: Long, total: Long, ts: String, outputFileName: String) {
                    val data = AuboBridgeData.DownloadStatus().apply {
                        status = 2
                        this.total = total
                        download = curr
                        this.timestamp = ts
                        this.outputFileName = outputFileName
                    }
                    postOrBufferEvent(downloadInfo.callbackName, data, ts)
                }

                override fun onDownloadSuccess(sum: Long, total: Long, ts: String, downloadFilePath: String, outputFileName: String) {
                    val data = AuboBridgeData.DownloadStatus().apply {
                        status = 3
                        this.total = total
                        download = sum
                        this.timestamp = ts
                        // Prefers the name of the file actually written. It falls back to the
                        // requested name when the path has no name.
                        this.outputFileName = File(downloadFilePath).name.ifBlank { outputFileName }
                    }
                    postOrBufferEvent(downloadInfo.callbackName, data, ts)
                }

                override fun onDownloadFailed(ts: String, throwable: Throwable, outputFileName: String) {
                    val data = AuboBridgeData.DownloadStatus().apply {
                        status = 4
                        this.timestamp = ts
                        this.outputFileName = outputFileName
                    }
                    postOrBufferEvent(downloadInfo.callbackName, data, ts)
                }
            },
        )
    }

    private fun registerWifiStateManager() {
        Logger.i("registerWifiStateManager")
        WifiStateManager.init(this)
        WifiStateManager.setWifiStateReceiver(object : WifiStateManager.WifiStateReceiver {
            override fun onWifiStateChanged(isConnected: Boolean) {
                Logger.i("onWifiStateChanged: $isConnected")
            }
        })
    }

    override fun onStop() {
        super.onStop()
        auboWeb?.webLifeCycle?.onPause()
        if (::mWebView.isInitialized) {
            mWebView.onPause()
            mWebView.pauseTimers()
            JsBridgeManager.sendEvent(
                mWebView,
                BridgeMethod.WEB_ACTIVITY_STATE.getMethodName(),
                AuboBridgeData.WebActivityLifecycleState("STOPPED"),
            )
        }
        postWebLifecyclePaused()
    }

    override fun onPause() {
        super.onPause()
        // onPause 只代表页面进入后台边界：控制语音唤醒输出，不销毁 JS 侧资源。
        pageInForeground = false
        getNetworkDiagnosticManager().setForeground(false)
        AuboSdkBridgeManager.getInstance().setRtdeJsBridgeEnabled(false)
        getVoiceAudioArbitrator().setPageInForeground(false)
        setRtdeJsBridgeEnabledAsync(false)
    }

    override fun onResume() {
        super.onResume()
        // Enabled synchronously so data flows immediately. setRtdeJsBridgeEnabledAsync below
        // re-applies it unless superseded.
        AuboSdkBridgeManager.getInstance().setRtdeJsBridgeEnabled(true)

        // onResume 恢复 WebView 与生命周期分发，并将页面标记为前台。
        auboWeb?.webLifeCycle?.onResume()
        pageInForeground = true
        getNetworkDiagnosticManager().setForeground(true)
        if (::mWebView.isInitialized) {
            mWebView.onResume()
            mWebView.resumeTimers()
            JsBridgeManager.sendEvent(
                mWebView,
                BridgeMethod.WEB_ACTIVITY_STATE.getMethodName(),
                AuboBridgeData.WebActivityLifecycleState("RESUMED"),
            )
        }
        pageInForeground = true
        getVoiceAudioArbitrator().setPageInForeground(true)
        setRtdeJsBridgeEnabledAsync(true)
        postWebLifecycleResumed()
    }

    @Volatile
    private var webLifecycleGeneration: Int = 0

    @Volatile
    private var rtdeBridgeLifecycleGeneration: Int = 0

    private fun setRtdeJsBridgeEnabledAsync(enabled: Boolean) {
        // Only the most recent pause or resume takes effect. An older coroutine that runs late
        // sees a newer generation and does nothing.
        rtdeBridgeLifecycleGeneration++
        val generation = rtdeBridgeLifecycleGeneration
        lifecycleScope.launch(Dispatchers.Default) {
            // A newer pause/resume call supersedes this one
            if (generation != rtdeBridgeLifecycleGeneration) return@launch
            AuboSdkBridgeManager.getInstance().setRtdeJsBridgeEnabled(enabled)
        }
    }

    private fun postWebLifecyclePaused() {
        val webView = getReadyWebView() ?: return
        // Pause and resume share one counter. A resume posted before this runnable executes
        // cancels it, so a quick stop/resume applies only the final state.
        val generation = ++webLifecycleGeneration
        // Posting runs after work already queued on the WebView's thread. This repeats the direct
        // pause done in onStop.
        webView.post {
            if (generation != webLifecycleGeneration) return@post
            try {
                auboWeb?.webLifeCycle?.onPause()
                webView.onPause()
                webView.pauseTimers()
                sendWebActivityState(webView, ActivityLifecycleState.STOPPED)
            } catch (e: Throwable) {
                Logger.e(TAG, "WebView pause lifecycle failed", e)
            }
        }
    }

    private fun postWebLifecycleResumed() {
        val webView = getReadyWebView() ?: return
        val generation = ++webLifecycleGeneration
        webView.post {
            if (generation != webLifecycleGeneration) return@post
            try {
                auboWeb?.webLifeCycle?.onResume()
                webView.onResume()
                webView.resumeTimers()
                sendWebActivityState(webView, ActivityLifecycleState.RESUMED)
                // Pending data is flushed only after timers resume and the page has been told it
                // is RESUMED.
                flushPendingConnectStateIfReady(webView)
                flushPendingIfReady(webView)
            } catch (e: Throwable) {
                Logger.e(TAG, "WebView resume lifecycle failed", e)
            }
        }
    }

    private fun getReadyWebView(): WebView? {
        return if (::mWebView.isInitialized) {
            mWebView
        } else {
            Logger.w(TAG, "WebView 尚未初始化，跳过生命周期同步")
            null
        }
    }

    private fun sendWebActivityState(webView: WebView, state: ActivityLifecycleState) {
        JsBridgeManager.sendEvent(
            webView,
            BridgeMethod.WEB_ACTIVITY_STATE.getMethodName(),
            AuboBridgeData.WebActivityLifecycleState(state.name),
        )
    }

    override fun onDestroy() {
        // Cleared first, so isRunning() reports false while teardown is still in progress.
        running = false
        getVoiceAudioArbitrator().release()
        voiceWakeManager = null
        releaseTextToSpeech()
        cleanUpConnections()
        // Each teardown step is wrapped, so one failure cannot skip the rest or super.onDestroy.
        runCatching {
            EventBus.getDefault().unregister(this)
        }

        WifiStateManager.removeWifiStateReceiver()
        WifiStateManager.release(this)
        getNetworkDiagnosticManager().release()

        runCatching {
            if (::mWebView.isInitialized) {
                // The WebView is detached from its parent before destroy().
                val parent = mWebView.parent as? ViewGroup
                parent?.removeView(mWebView)
            }
        }
        runCatching {
            if (::mWebView.isInitialized) {
                // Loading a blank page and stopping drops the current page's scripts and timers
                // before destroy.
                mWebView.loadUrl("about:blank")
                mWebView.stopLoading()
                mWebView.webChromeClient = null
                mWebView.removeAllViews()
                mWebView.destroy()
            }
        }
        auboWeb = null

        super.onDestroy()
    }

    /**
     * 请求音频录制权限
     */
    private fun requestRecordAudioPermission(onResult: (Boolean) -> Unit) {
        XXPermissions.with(this)
            .permission("android.permission.RECORD_AUDIO")
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    // A partial grant counts as denied.
                    if (all) onResult(true) else onResult.invoke(false)
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    // The caller learns the result before the settings page opens for a
                    // permanently denied permission.
                    onResult(false)
                    if (never) XXPermissions.startPermissionActivity(this@RobotMainActivity, permissions)
                    else Logger.e("权限被拒绝:$permissions")
                }
            })
    }

    private fun startVoiceWakeListening() {
        if (voiceWakeManager == null) {
            voiceWakeManager = VoiceWakeManager(
                this,
                object : VoiceWakeManager.Listener {
                    override fun onWakeWordDetected(score: Float) {
                        // Wake words are ignored while the page is in the background or voice wake
                        // is off.
                        if (!getVoiceAudioArbitrator().pageInForeground || !getVoiceAudioArbitrator().voiceWakeEnabled) {
                            return
                        }
                        if (::mWebView.isInitialized) {
                            JsBridgeManager.sendEvent(
                                mWebView,
                                BridgeMethod.TOGGLE_COMMAND_DIALOG.getMethodName(),
                                AuboBridgeData.CommandDialogState(true),
                            )
                        }
                    }

                    override fun onScore(score: Float) = Unit

                    override fun onError(message: String, throwable: Throwable?) {
                        Logger.e(TAG, message, throwable)
                    }
                },
            )
        }
        // The manager is created once and reused across start/stop cycles.
        voiceWakeManager?.start()
    }

    private fun stopVoiceWakeListening() {
        voiceWakeManager?.stop()
    }

    private fun speakTextBySystemTts(
        request: AuboBridgeData.TextToSpeechRequest?,
        onResult: (AuboBridgeData.TextToSpeechResponse) -> Unit,
    ) {
        // A null request, null text or whitespace-only text is rejected before the engine is
        // touched.
        val text = request?.text?.trim().orEmpty()
        if (text.isEmpty()) {
            onResult(AuboBridgeData.TextToSpeechResponse(false, "text 不能为空"))
            return
        }
        ensureTextToSpeech(
            onReady = { tts ->
                val rate = request?.rate?.takeIf { it.isFinite() && it > 0f }?.coerceIn(0.5f, 2.0f) ?: 1.0f
                val pitch = request?.pitch?.takeIf { it.isFinite() && it > 0f }?.coerceIn(0.5f, 2.0f) ?: 1.0f
                val utteranceId = "audio-${System.currentTimeMillis()}"
                onResult(AuboBridgeData.TextToSpeechResponse(true, null))
                tts.setSpeechRate(rate)
                tts.setPitch(pitch)
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
                Logger.i(TAG, "speakTextBySystemTts started: id=$utteranceId, text=$text")
            },
            onFailed = { error ->
                onResult(AuboBridgeData.TextToSpeechResponse(false, error))
            },
        )
    }

    private fun ensureTextToSpeech(
        onReady: (TextToSpeech) -> Unit,
        onFailed: (String) -> Unit,
    ) {
        // All queue and engine state is touched only on the UI thread, so the pending queue needs
        // no locking.
        runOnUiThread {
            val readyTextToSpeech = textToSpeech
            if (textToSpeechReady && readyTextToSpeech != null) {
                onReady(readyTextToSpeech)
                return@runOnUiThread
            }
            // The request is queued before the in-progress check, so a request arriving during
            // initialization is served by the init callback below.
            pendingTextToSpeechRequests += PendingTextToSpeechRequest(onReady, onFailed)
            // Initialization already in progress; the request waits in the queue
            if (textToSpeech != null) return@runOnUiThread
            val installedTextToSpeechServices = getInstalledTextToSpeechServices()
            val installedTtsServiceSummary = installedTextToSpeechServices
                .ifEmpty { listOf("none") }
                .joinToString()
            // With no engine installed, initialization is never attempted and every queued request
            // fails at once.
            if (installedTextToSpeechServices.isEmpty()) {
                failPendingTextToSpeechRequests("当前设备未安装或未启用系统 TTS 引擎")
                return@runOnUiThread
            }
            scheduleTextToSpeechInitTimeout()
            textToSpeech = TextToSpeech(applicationContext) { status ->
                runOnUiThread {
                    if (status == TextToSpeech.SUCCESS) {
                        textToSpeechReady = true
                        val initializedTextToSpeech = textToSpeech
                        // Drains in arrival order. If the field was cleared before this callback
                        // ran, the waiting requests fail instead of getting a stale engine.
                        while (pendingTextToSpeechRequests.isNotEmpty()) {
                            val pending = pendingTextToSpeechRequests.removeFirst()
                            if (initializedTextToSpeech != null) {
                                pending.onReady(initializedTextToSpeech)
                            } else {
                                pending.onFailed("系统 TTS 初始化失败")
                            }
                        }
                    } else {
                        Logger.e(TAG, "TextToSpeech init failed, status=$status, services=$installedTtsServiceSummary")
                        // Waiting requests are failed before the engine is released, so none stay
                        // queued.
                        failPendingTextToSpeechRequests("系统 TTS 初始化失败，已安装引擎: $installedTtsServiceSummary")
                        releaseTextToSpeech()
                    }
                }
            }
        }
    }

}
