/*
 * Hosts the robot control web page in a WebView, answers its JavaScript bridge calls with native
 * services, and keeps it supplied with connection state. initView picks a system-UI mode, reads
 * the intent data, builds the WebView through AuboWeb, loads the bundled page, and then starts the
 * SDK connection, the backend WebSocket and a one-second status loop. Page requests arrive in
 * webToNativeRpcBridge and are answered through JsBridgeManager. Asynchronous results such as
 * downloads, log uploads, network monitoring and connect state go through postOrBuffer helpers,
 * which queue them while the page is paused and flush them from postWebLifecycleResumed. Teardown
 * runs once in cleanUpConnections, reached from finish, returnToSearchDevice or onDestroy, and
 * text-to-speech requests wait in a queue until a lazily created engine is ready, fails or times
 * out.
 */
package cn.galritra.ui.activity

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import cn.galritra.R
import cn.galritra.api.NetUrl
import cn.galritra.auboweb.AuboWeb
import cn.galritra.auboweb.DefaultWebClient
import cn.galritra.auboweb.WebChromeClient
import cn.galritra.auboweb.WebViewClient
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.currentActivity
import cn.galritra.baseframe.ext.immersive
import cn.galritra.baseframe.util.Logger
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.baseframe.util.getIpAndTypePreferEthernetTether
import cn.galritra.baseframe.util.getNetworkTypeFromCM
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.DeviceManager
import cn.galritra.connect.PingPongCallback
import cn.galritra.connect.WebSocketConnectStateCallback
import cn.galritra.connect.WebSocketPingPong
import cn.galritra.data.AUBOSingle
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.data.enum_.ActivityLifecycleState
import cn.galritra.data.event.ScanResultEvent
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.network.NetworkDiagnosticManager
import cn.galritra.network.NetworkMonitorOperationResult
import cn.galritra.ui.widget.WebLayout
import cn.galritra.ui.widget.showSingleButtonDialog
import cn.galritra.util.AuboWebChromeCLient
import cn.galritra.util.DownloadManager
import cn.galritra.util.GsonUtil
import cn.galritra.util.LogStorageUtil
import cn.galritra.util.WifiStateManager
import cn.galritra.util.copyFile
import cn.galritra.util.copyTextToClipboard
import cn.galritra.util.pasteTextFromClipboard
import cn.galritra.viewmodel.RobotMainViewModel
import cn.galritra.voicewake.VoiceAudioArbitrator
import cn.galritra.voicewake.VoiceWakeManager
import com.google.android.material.internal.ViewUtils
import com.google.gson.JsonElement
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import java.io.File
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * The type arguments match the mViewModel and mBind members used throughout the class; both come
 * from BaseActivity.
 */
class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {
    /**
     * Constants and the shared running flag live here, so isRunning() can be queried without
     * holding an instance.
     */
    companion object {
        private const val TAG = "RobotMainActivity"
        /**
         * Request code carried by fileChooserClient's picker intent. onActivityResult handles only
         * REQUEST_INSTALL_UNKNOWN_APPS itself and forwards every other code, including this one,
         * to mWebChromeClient.
         */
        private const val REQUEST_SELECT_FILE = 1001
        /**
         * Bundled page loaded from the app's assets by startMainPageOnce and initWeb. The
         * webConfig query parameter is a percent-encoded value that the page reads for itself.
         */
        private const val MAIN_URL = "file:///android_asset/web/dist/index.html?webConfig=%7B%22sdkType%22%3A%22nativeSdk%22%2C%22showIpDialog%22%3A%5B%22native%22%5D%2C%22htmlSource%22%3A%22webview%22%2C%22backendFailedDialogMode%22%3A%22onlyH5%22%7D"
        /**
         * Request code for the unknown-app-sources settings screen. When that screen returns,
         * onActivityResult resumes the install recorded in pendingInstallApkName.
         */
        private const val REQUEST_INSTALL_UNKNOWN_APPS = 1002
        private const val BOOT_TIMEOUT_MS = 2500L
        /**
         * Upper bound on buffered messages sent per post in flushPendingIfReady. Larger backlogs
         * are spread over several posts 16 ms apart.
         */
        private const val PENDING_FLUSH_BATCH_SIZE = 10
        /**
         * Delay after which scheduleTextToSpeechInitTimeout fails every queued speech request and
         * resets the engine if initialization has not succeeded.
         */
        private const val TTS_INIT_TIMEOUT_MS = 5000L
        /**
         * Passed unchanged as the first constructor argument of voiceAudioArbitrator.
         */
        private const val VOICE_WAKE_TEST_MODE = false

        /**
         * Volatile so isRunning() sees updates made on other threads.
         */
        @Volatile
        private var running: Boolean = false
        /**
         * running is set to true at the start of initView and to false at the start of onDestroy.
         * Because the flag lives in the companion, every instance shares it, and whichever
         * instance last passed one of those points decides the value.
         */
        fun isRunning(): Boolean = running

    }
    /**
     * This field has three states. It is null when no engine exists. It is non-null with
     * textToSpeechReady false while initialization is in progress. It is non-null with
     * textToSpeechReady true once the engine is usable. ensureTextToSpeech depends on this split
     * to decide whether to create, wait or speak.
     */
    private var textToSpeech: TextToSpeech? = null
    /**
     * Becomes true only in a SUCCESS init callback, and resetTextToSpeechEngine clears it. The
     * timeout runnable checks it so that it never tears down an engine that is already ready.
     */
    private var textToSpeechReady = false
    /**
     * Holds the one outstanding timeout task so that clearTextToSpeechInitTimeout can remove it
     * from textToSpeechHandler.
     */
    private var textToSpeechInitTimeoutRunnable: Runnable? = null
    /**
     * Created on the first startVoiceWakeListening call and then reused; stopVoiceWakeListening
     * only stops it.
     */
    private var voiceWakeManager: VoiceWakeManager? = null

    /**
     * AuboWeb wrapper built in initWebShell. Its webLifeCycle receives pause and resume calls
     * alongside the WebView's own, and onDestroy sets it to null.
     */
    private var auboWeb: AuboWeb? = null
    /**
     * Assigned only when AuboWeb returns a WebView, and reassigned on every rebuild. Because it
     * can stay unset, most paths check ::mWebView.isInitialized before using it.
     */
    lateinit var mWebView: WebView
    var jsPostData: AuboBridgeData.JSPostData? = null
    /**
     * Recreated on every initWebShell call. It receives a reference to
     * requestRecordAudioPermission and to voiceAudioArbitrator's web-capture setter.
     * onActivityResult forwards to it all results that this class does not handle itself.
     */
    lateinit var mWebChromeClient: AuboWebChromeCLient
    /**
     * Holds the file-chooser callback stored by fileChooserClient.onShowFileChooser.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null


    /**
     * Guard flag for addJsBridge, which returns early while it is true. Both rebuild paths reset
     * it to false before initWeb, so the new WebView gets the bridge interface again.
     */
    var addJsBridge: Boolean = false
    /**
     * Read from the intent in initData. Its lastRobotIndex selects the robot for connectSdk, and
     * GET_COMMON_SERVER_INFO returns it to the page as is, possibly null.
     */
    var commonInfoServer: CommonInfo? = null
    /**
     * 最近一次 WebSocket 关闭码，连接打开或失败时置 null
     */
    private var currentCloseCode: Int? = null
    /**
     * One-shot guard that makes the main page load and the connection setup run at most once per
     * activity instance, even if startMainPageOnce is called from several places.
     */
    private var mainPageStarted = false
    /**
     * Read and set only by bootTimeoutRunnable, so that its body runs at most once.
     */
    private var bootDone = false

    /**
     * Path of the splash background image from the intent extra extra_seamless_bg_path. A null or
     * empty path leaves the splash view without a custom background.
     */
    private var splashImagePath: String? = null

    // 待安装的 APK 文件名（用于权限请求回调后继续安装）
    private var pendingInstallApkName: String? = null

    /**
     * 页面不在前台时缓存的最新连接状态。
     */
    private var pendingLatestConnectState: AuboBridgeData.ConnectStateData? = null

    /**
     * The last keyboard visibility reported to onImeVisibilityChanged, which ignores repeated
     * reports of the same state. restoreSystemUiRunnable also reads it, so that it does not hide
     * the bars while the keyboard is up.
     */
    private var imeVisible = false

    /**
     * True between onResume and onPause. The postOrBuffer family sends immediately only while this
     * flag is true and otherwise queues, and flushPendingIfReady keeps scheduling batches only
     * while it stays true.
     */
    private var pageInForeground = false

    /**
     * Counter shared by postWebLifecyclePaused and postWebLifecycleResumed. Each posted runnable
     * keeps its own value and runs only if no later post has incremented the counter.
     */
    @Volatile
    private var webLifecycleGeneration = 0


    /**
     * One-shot flag for cleanUpConnections. It is set before any teardown work, so the several
     * exit paths tear down at most once.
     */
    @Volatile
    private var connectionsCleanedUp = false

    /**
     * Set once by returnToSearchDevice and never cleared, because the activity finishes right
     * after.
     */
    @Volatile
    private var returningToSearchDevice = false

    /**
     * 当前 SDK 连接状态
     */
    @Volatile
    private var sdkConnectState = false

    /**
     * 探测到的延迟，由轮询定时刷新
     */
    @Volatile
    internal var delayTime: Long? = null

    /**
     * Each setRtdeJsBridgeEnabledAsync call increments this counter, and a queued coroutine
     * applies its value only if the counter still matches the value it captured.
     */
    @Volatile
    internal var rtdeBridgeLifecycleGeneration = 0

    /**
     * This scope is on the main thread with its own Job and is not tied to the lifecycle, so its
     * coroutines, including the poll loop, run until cancelled explicitly.
     */
    private val connectionScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Handle for the polling loop started in startConnectStatePush. It is cancelled and cleared by
     * stopConnectStatePush, which also runs during cleanUpConnections.
     */
    private var connectStatePushJob: Job? = null
    private var disconnectedPushJob: Job? = null
    /**
     * Created on first access, which in practice is onPause or onResume calling setForeground. The
     * first callback returns to the device search page on the UI thread, and the second callback
     * does nothing. onDestroy releases it.
     */
    private val networkDiagnosticManager by lazy {
        NetworkDiagnosticManager(
            applicationContext,
            {
                runOnUiThread {
                    navigateSearchDevice(clearConnect = false)
                }
            },
            { }
        )
    }

    /**
     * Re-hides every system bar unless the keyboard is showing or the device is in compat mode. It
     * is always posted with a 120 ms delay, after removing any earlier copy, so only the latest
     * trigger runs.
     */
    private val restoreSystemUiRunnable = Runnable {
        if (!imeVisible && !isXiaomiImeCompatMode()) {
            hideSystemUI()
        }
    }

    /**
     * Main-looper handler used only for the text-to-speech init timeout, so the timeout runs on
     * the same thread as the queue it drains.
     */
    private val textToSpeechHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Requests wait here until init succeeds, fails, times out or the page is destroyed.
     */
    private val pendingTextToSpeechRequests = ArrayDeque<PendingTextToSpeechRequest>()

    /**
     * The arbitrator gets five callbacks. The first stops a page element's voice test by its id,
     * which is passed through escapeJsString. The second reports whether the wake service is
     * running. The third cancels queued speech and stops the engine, returning true. The fourth
     * starts or stops wake listening.
     */
    private val voiceAudioArbitrator by lazy {
        VoiceAudioArbitrator(
            VOICE_WAKE_TEST_MODE,
            { elementId ->
                mWebView.evaluateJavascript("window.__auboElementVoiceTest&&window.__auboElementVoiceTest.stop('${escapeJsString(elementId)}');", null)
            },
            {
                voiceWakeManager?.isServiceRunning() == true
            },
            {
                clearPendingTextToSpeech()
                textToSpeech?.stop()
                true
            },
            { listen -> if (listen) startVoiceWakeListening() else stopVoiceWakeListening() },
        )
    }

    /**
     * Reused list that GET_DEVICELIST_BY_UDP clears and refills from DeviceManager on every call
     * before sending it to the page.
     */
    private val endDevices = mutableListOf<AuboBridgeData.DeviceInfoByUDP>()

    /**
     * If it runs, it starts the page with whatever commonInfoServer came from the intent. Both
     * bootDone and startMainPageOnce's own guard keep it from loading the page twice.
     */
    private val bootTimeoutRunnable = Runnable {
        if (bootDone) return@Runnable
        bootDone = true
        Logger.w("bootstrap timeout -> keep commonInfoServer from intent and start page")
        startMainPageOnce()
    }

    /**
     * Handles a WebView renderer crash by tearing down the crashed view and building a fresh one,
     * which keeps the activity alive. A renderer that is gone without a crash is left to the base
     * client.
     */
    private var safeWebViewClient = object : WebViewClient() {
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // 检查是否是渲染进程崩溃
            if (detail.didCrash()) {
                // 记录崩溃信息
                Logger.e("WebView", "render process gone: ${detail.rendererPriorityAtExit()}")

                // 在UI线程上处理
                runOnUiThread {
                    // 1. 安全地移除并销毁当前WebView
                    val parent = view.parent as? ViewGroup
                    // The view is detached from its parent before it is destroyed, so the layout
                    // never keeps a destroyed WebView.
                    parent?.removeView(view)
                    view.loadUrl("about:blank") // 清空内容
                    view.removeAllViews()
                    view.destroy()
                    // Must be cleared before initWeb. Otherwise addJsBridge would return early,
                    // and the new WebView would have no auboJsBridge interface.
                    addJsBridge = false
                    // 2. 重新创建一个新的WebView
                    mBind.linMainWeb.removeAllViews()
                    // Builds a new WebView through initWebShell and reloads MAIN_URL. The SDK and
                    // WebSocket connections are not restarted, because startMainPageOnce stays
                    // guarded.
                    initWeb()
                }
                // 返回true，表示我们已经处理了这个事件，应用不会崩溃
                return true
            }
            // 如果不是崩溃，由父类处理
            return super.onRenderProcessGone(view, detail)
        }
    }

    /**
     * Opens the system content picker for a page file input. Returning true tells the WebView that
     * the result will be delivered through the stored callback.
     */
    private val fileChooserClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: android.webkit.WebChromeClient.FileChooserParams
        ): Boolean {
            uploadCallback = filePathCallback
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Uses the first MIME type the page accepts, or any type when the page lists none.
                type = fileChooserParams.acceptTypes.firstOrNull() ?: "*/*"
                // Multiple selection is allowed only when the page's input asked for
                // MODE_OPEN_MULTIPLE.
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.mode == android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
            }
            startActivityForResult(intent, REQUEST_SELECT_FILE)
            return true
        }
    }

    /**
     * Single FIFO buffer of responses and events held while the page cannot receive them. It keeps
     * their relative order, is drained in batches by flushPendingIfReady and is cleared by
     * cleanUpConnections.
     */
    private val pendingEvents = ArrayDeque<PendingMessage>()
    /**
     * Capacity of pendingEvents. postOrBuffer and postOrBufferEvent drop the oldest entry once the
     * buffer reaches this size.
     */
    private val MAX_CACHE = 100


    /**
     * The order of steps matters here. initData sets AUBOSingle.IPAddress before startMainPageOnce
     * uses it to connect. The WebView must exist before the page loads. Any exception ends the
     * activity through finish, which also runs cleanUpConnections.
     */
    override fun initView(savedInstanceState: Bundle?) {
        // Set before the try block, so it is true even if the rest of initialization fails.
        running = true
        try {
            // 系统UI
            if (isHuaweiOrHonor()) {
                // Devices matched by isHuaweiOrHonor() use their own inset and keyboard listeners.
                // Compat-mode devices keep the navigation bar visible. All other devices hide
                // every bar and animate the keyboard padding.
                initHuaWeiSystemUI()
            } else if (isXiaomiImeCompatMode()) {
                initStableSystemUI()
            } else {
                initSystemUI()
            }
            initData()
            // Registration is needed for onScanResultEvent to receive scan results. onDestroy
            // unregisters.
            EventBus.getDefault().register(this)
            initWebShell()
            // The back gesture never closes the activity here. It only sends ON_NATIVE_BACK to the
            // page, which decides what to do, and before the WebView exists the back press is
            // swallowed.
            onBackPressedDispatcher.addCallback(this) {
                if (::mWebView.isInitialized) {
                    JsBridgeManager.sendEvent(mWebView, BridgeMethod.ON_NATIVE_BACK.methodName, null)
                }
            }
            // Loads MAIN_URL and starts both connections plus the status loop, all once per
            // instance.
            startMainPageOnce()
            // Registers the Wi-Fi state receiver, whose callback only logs changes.
            registerWifiStateManager()
            // Must run inside initView so the LiveData observer is bound to this activity's
            // lifecycle from the start.
            observeUploadLogResult()
        } catch (e: Exception) {
            Logger.e(TAG, "initView failed", e)
            // Goes through the overridden finish, so any connections started before the failure
            // are cleaned up.
            finish()
        }
    }

    /**
     * Builds a new AuboWeb inside linMainWeb with an initial about:blank page; callers load
     * MAIN_URL afterwards. When a WebView is produced, it becomes mWebView, gets focus, file and
     * mixed-content settings, and gets the JavaScript bridge. When no WebView is produced, nothing
     * else is configured.
     */
    private fun initWebShell() {
        // A fresh client is created for each build, so a rebuilt WebView never shares a client
        // with the destroyed one.
        mWebChromeClient = AuboWebChromeCLient(
            this,
            ::requestRecordAudioPermission,
            voiceAudioArbitrator::setWebAudioCaptureActive
        )
        auboWeb = AuboWeb.with(this)
            .setAuboWebParent(mBind.linMainWeb, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)).closeIndicator()
            .setWebChromeClient(mWebChromeClient).setWebViewClient(safeWebViewClient)
            .setMainFrameErrorView(cn.galritra.auboweb.R.layout.auboweb_error_page, -1)
            .setSecurityType(AuboWeb.SecurityType.STRICT_CHECK)
            .setWebLayout(WebLayout(this))
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .interceptUnkownUrl()
            .createAuboWeb().ready().go("about:blank")
        // AuboWeb may not expose a WebView. The code after this line treats that case as "do
        // nothing".
        val webView = auboWeb?.webCreator?.webView
        if (webView != null) {
            mWebView = webView

            // Both focus flags are needed for text inputs in the page to take focus and raise the
            // keyboard.
            mWebView.isFocusable = true
            mWebView.isFocusableInTouchMode = true
            // importantForAutofill exists only from API 26. The exclusion is applied only in
            // compat mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isXiaomiImeCompatMode()) {
                mWebView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
            mWebView.settings.apply {
                // 允许文件访问
                allowFileAccess = true

                // 允许文件对文件的访问
                // 警告：有安全风险，请谨慎使用
                allowFileAccessFromFileURLs = true

                // 允许文件访问所有网络资源（包括其他域名）
                // 警告：有安全风险，请谨慎使用
                allowUniversalAccessFromFileURLs = true

                // Lets a page loaded over file or https load http resources without blocking them.
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
            }
            // Registers auboJsBridge once for this WebView and hands the WebView to
            // AuboSdkBridgeManager.
            addJsBridge(webView)
        }
    }

    /**
     * 重建 WebView（渲染进程崩溃、网页请求重载后）并重新加载主页面。
     */
    fun initWeb() {
        initWebShell()
        if (::mWebView.isInitialized) {
            mWebView.loadUrl(MAIN_URL)
        }
    }

    /**
     * Only the first call has any effect. Later calls, for example from bootTimeoutRunnable,
     * return at once, so the page and connections are never started twice.
     */
    private fun startMainPageOnce() {
        if (mainPageStarted) return
        mainPageStarted = true
        if (::mWebView.isInitialized) {
            mWebView.loadUrl(MAIN_URL)
        }
        // Connections start only after the page load is requested, so the first pushed state has a
        // page to go to.
        initConnectionManagers()
    }

    /**
     * 初始化连接管理器：监听 SDK 和 WebSocket 连接状态变化，并更新内部状态。
     */
    private fun initConnectionManagers() {
        // 1. 监听SDK连接状态变化
        sdkConnectState = AuboSdkBridgeManager.getInstance().isSdkConnected()
        // The callback may run off the main thread. Only the volatile field is written there, and
        // everything else is handed to connectionScope on the main thread.
        AuboSdkBridgeManager.getInstance().setSdkConnectStateCallback(object : AuboSdkBridgeManager.SdkConnectStateCallback {
            override fun onConnectStateChanged(connected: Boolean) {
                // Written on the callback's thread (hence @Volatile); the follow-up handling is
                // moved to the main thread through connectionScope.
                sdkConnectState = connected
                // 切到主线程执行
                connectionScope.launch {
                    handleSdkConnectStateChanged()
                }
            }
        })

        // 2. 监听WebSocket连接状态变化（通过WebSocketConnectStateCallback）
        WebSocketPingPong.setWebSocketConnectStateCallback(object : WebSocketConnectStateCallback {
            override fun onOpen() {
                // WS 连接成功：重置最近关闭码与延迟
                Logger.i(TAG, "WebSocket连接打开")
                currentCloseCode = null
                delayTime = null
                connectionScope.launch {
                    handleWebSocketOpen()
                }
            }

            override fun onFailure() {
                Logger.i(TAG, "WebSocket连接失败")
                currentCloseCode = null
                delayTime = null
                connectionScope.launch {
                    handleWebSocketFailure()
                }
            }

            override fun onClosed(code: Int, reason: String) {
                // WS 连接关闭：记录关闭码并清空延迟
                Logger.i(TAG, "WebSocket连接关闭, code=$code, reason=$reason")
                // The close code stays set until the next open or failure clears it, so every push
                // in between reports it.
                currentCloseCode = code
                delayTime = null
                connectionScope.launch {
                    handleWebSocketClosed()
                }
            }
        })

        // 两个监听并行运行，分别捕获 SDK 和 WS 的状态变化
        lifecycleScope.launch {
            // Both watchers are children of lifecycleScope and end when the activity is destroyed.
            launch { watchSdkConnection() }
            // This watcher only pushes when the backend flag flips; it does not update any field
            // itself.
            launch { watchBackendConnection() }
        }

        // Started before the push loop, so the loop's first cycle already reflects connection
        // attempts in progress.
        startConnections()
        // The loop pushes every second whether or not anything changed, on top of the
        // change-driven pushes from the callbacks and watchers.
        startConnectStatePush()
    }

    /**
     * 启动 SDK 连接与 WebSocket 连接
     */
    private fun startConnections() {
        // Reflects any entry IP that initData wrote from the intent; otherwise it is whatever
        // AUBOSingle already held.
        val robotIp = AUBOSingle.IPAddress
        // Without CommonInfo, the SDK connects with robot index 0.
        val lastRobotIndex = commonInfoServer?.lastRobotIndex ?: 0
        Logger.i(TAG, "启动连接, robotIp=$robotIp, lastRobotIndex=$lastRobotIndex")
        // The SDK and the WebSocket both target the same robotIp. The SDK also receives the robot
        // index chosen above.
        AuboSdkBridgeManager.getInstance().connectSdk(robotIp, lastRobotIndex = lastRobotIndex)

        // 初始化WebSocket并启动Ping Pong服务
        val wsUrl = "ws://${robotIp}:8091"
        // 将 WS 消息转发到 Web 层处理
        val pingPongCallback = object : PingPongCallback {
            // Of this callback's methods, only onMessageString does any work; the others leave
            // WebSocket events to the connect-state callback registered in initConnectionManagers.
            override fun onWS(webSocket: WebSocket) {
                // 暂不处理
            }

            override fun onOpen(webSocket: WebSocket) {
                // 暂不处理
            }

            // Each raw text frame from the backend is forwarded to the page unparsed. Frames are
            // sent directly rather than through the buffer, so frames received while the page is
            // paused are not queued.
            override fun onMessageString(messageString: String) {
                // 直接把原始字符串透传给 Web 层
                Logger.i("WebSocket message received")
                // Messages that arrive before mWebView is assigned are discarded; the check avoids
                // reading an unset lateinit.
                if (::mWebView.isInitialized) {
                    JsBridgeManager.sendWSToWeb(webView = mWebView, message = messageString)
                }
            }

            override fun onMessageData(data: JsonElement) {
                // 暂不处理
            }

            override fun onFailure(webSocket: WebSocket) {
                // 暂不处理
            }

            override fun onUnknownType(type: String, data: JsonElement) {
                // 暂不处理
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // 暂不处理
            }
        }
        // 启动WebSocket，并注册PingPong回调
        WebSocketPingPong.initialize(wsUrl, pingPongCallback)
        // Clears the closed flag that closeBackendSocket sets, before start() runs.
        WebSocketPingPong.setIsClosed(false)
        // Starts the ping/pong service against the address given to initialize above.
        WebSocketPingPong.start()
    }

    /**
     * 启动连接状态轮询：每 1 秒探测延迟并推送一次完整连接状态。
     */
    private fun startConnectStatePush() {
        // Cancels any earlier loop first, so calling this twice never leaves two loops pushing.
        stopConnectStatePush()
        Logger.i(TAG, "启动连接状态持续推送")
        // The loop runs on the main thread through connectionScope. Only the latency probe moves
        // to IO, so pushConnectState always reads and posts from the main thread.
        connectStatePushJob = connectionScope.launch {
            while (isActive) {
                // 后端在线时探测延迟，离线时置 null
                if (WebSocketPingPong.isBackendConnected()) {
                    // 延迟探测在 IO 线程执行，避免阻塞主线程
                    delayTime = withContext(Dispatchers.IO) { measureLatency() }
                } else {
                    // Clearing the delay here keeps a stale latency from being pushed while the
                    // backend is offline.
                    delayTime = null
                }
                // Each cycle pushes a full snapshot. While the page is in the background, only the
                // newest snapshot is kept in pendingLatestConnectState.
                pushConnectState()
                // The period is one second plus the latency probe's time, because the probe
                // completes before this wait.
                delay(1000)
            }
        }
    }

    /**
     * 停止连接状态推送：取消内部协程。
     */
    private fun stopConnectStatePush() {
        // Cancelling is enough to end the loop: both delay and withContext are cancellable
        // suspension points.
        connectStatePushJob?.cancel()
        connectStatePushJob = null
    }

    /**
     * 组装并推送当前连接状态到 WebView。
     */
    private fun pushConnectState() {
        // The backend flag is read fresh on each push, while the other fields come from the
        // callbacks.
        val backendConnected = WebSocketPingPong.isBackendConnected()
        // The arguments are positional in the order SDK state, backend state, close code and
        // delay, which are the same fields GET_CONNECT_STATE builds by name.
        val connectState = AuboBridgeData.ConnectStateData(
            sdkConnectState,
            backendConnected,
            currentCloseCode,
            delayTime
        )
        // Before mWebView is assigned, this state is dropped rather than buffered; the next cycle
        // rebuilds it.
        if (::mWebView.isInitialized) {
            // Sends the state at once when the page is in the foreground and attached; otherwise
            // it replaces any buffered state.
            postOrBufferConnectState(connectState)
        }
    }

    /**
     * 初始化收到的数据
     */
    private fun initData() {
        // 获取路由入口随 Intent 传入的 seamless 背景图地址
        splashImagePath = intent.getStringExtra("extra_seamless_bg_path")
        // 从 Intent 中取 CommonInfo
        commonInfoServer = intent.getParcelableExtra<CommonInfo>("commonServerInfo")
        // 路由入口带入的 robot IP，存在且非空时统一更新 AUBOSingle + NetUrl
        val entryRobotIp = intent.getStringExtra("extra_robot_ip")
        // A null or empty entry IP leaves the existing AUBOSingle.IPAddress untouched.
        if (!entryRobotIp.isNullOrEmpty()) {
            // Updates both the process-wide IP and NetUrl's base URL, so every later connection
            // and HTTP call uses the entry IP.
            AUBOSingle.IPAddress = entryRobotIp
            NetUrl.updateRobotBaseUrl(entryRobotIp)
            // A mismatch is only logged; the entry IP still replaces the global address and base
            // URL.
            if (commonInfoServer?.serverIp.isNullOrEmpty().not() && commonInfoServer?.serverIp != entryRobotIp) {
                // A mismatch is only logged when CommonInfo has a non-empty serverIp that differs
                // from the entry IP.
                Logger.w("RobotMainActivity initData, IP mismatch. entryIp=$entryRobotIp, commonInfo.serverIp=${commonInfoServer?.serverIp}")
            } else {
                Logger.i("RobotMainActivity initData, ip=$entryRobotIp, commonInfo.id=${commonInfoServer?.id}")
            }
        }

        // 有 splashImagePath 路径：解码设置背景后显示 flSplashView；否则直接显示
        if (splashImagePath.isNullOrEmpty()) {
            // 没有背景图时，直接显示 flSplashView
            mBind.flSplashView.visibility = View.VISIBLE
        } else {
            // The null-or-empty branch above means the path is non-null here.
            applySplashBackground(splashImagePath!!)
            // The splash view is shown in both branches and is hidden only when the page calls
            // CLOSE_SPLASH_VIEW.
            mBind.flSplashView.visibility = View.VISIBLE
        }
    }

    /**
     * 观察日志上传结果
     */
    private fun observeUploadLogResult() {
        // The observer is bound to this activity's lifecycle and only receives results while it is
        // active.
        mViewModel.uploadLogToWebLiveData.observe(this) { result ->
            // 缓冲推送，避免 WebView 未就绪时丢失
            postOrBuffer(
                result.callbackId,
                GsonUtil.toJson(result.data),
                System.currentTimeMillis().toString(),
                BridgeMethod.UPLOAD_LOG_TO_WORKSPACE.methodName
            )
        }
    }

    /**
     * 应用启动页背景图：解码并做 inSampleSize 缩放，避免大图导致 OOM
     */
    private fun applySplashBackground(path: String) {
        // Before layout the root view reports 0, so the screen size is used as the target instead.
        val width = mBind.root.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        // Falling back to the screen size keeps the sample-size loop below from comparing against
        // zero, which would otherwise keep doubling.
        val height = mBind.root.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(path, options)
        val w = options.outWidth / 2
        val h = options.outHeight / 2
        var inSampleSize = 1
        // The source is halved before comparing, so the result is the largest power of two that
        // keeps the decoded image at least the view size: for 4320x7680 into 1080x1920, w=2160 and
        // h=3840, and the loop stops at 4, decoding to 1080x1920. If the bounds decode fails, the
        // sizes are not positive, the loop never runs, and the sample size stays 1.
        while (w / inSampleSize >= width && h / inSampleSize >= height) inSampleSize *= 2
        val decodeOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            this.inSampleSize = inSampleSize.coerceAtLeast(1)
            // RGB_565 uses two bytes per pixel instead of four and drops alpha. This halves the
            // memory of an opaque splash image.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        // If the file cannot be decoded, the splash background is left unchanged.
        val bitmap = BitmapFactory.decodeFile(path, decodeOptions) ?: return
        // A BitmapDrawable stretches the bitmap to the view's bounds, so a sample size that leaves
        // the image somewhat larger than the view still fills it.
        mBind.flSplashView.background = BitmapDrawable(resources, bitmap)
    }

    /**
     * 判断是否是华为/荣耀设备
     */
    private fun isHuaweiOrHonor(): Boolean {
        // Huawei is matched by manufacturer, while Honor is matched by brand.
        return Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) ||
                Build.BRAND.equals("HONOR", ignoreCase = true)
    }

    /**
     * 判断是否是小米/红米设备且系统为 Android 15+
     */
    private fun isXiaomiImeCompatMode(): Boolean {
        // Both conditions must hold: a case-insensitive manufacturer or brand match, and API level
        // 35 or higher. This mode selects initStableSystemUI, skips the delayed bar re-hiding, and
        // excludes the WebView from autofill.
        return (Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) ||
                Build.BRAND.equals("Xiaomi", ignoreCase = true) ||
                Build.BRAND.equals("Redmi", ignoreCase = true)) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM // Android 15+
    }

    /** SDK 连接状态变化后，把最新连接状态推送给网页。 */
    private fun handleSdkConnectStateChanged() {
        // All four handle methods simply push a full snapshot, so the page always receives the
        // complete state rather than what changed.
        pushConnectState()
    }

    /** 后端 WebSocket 已连接：推送最新连接状态。 */
    private fun handleWebSocketOpen() {
        pushConnectState()
    }

    /** 后端 WebSocket 连接失败：推送最新连接状态。 */
    private fun handleWebSocketFailure() {
        pushConnectState()
    }

    /** 后端 WebSocket 已关闭：推送带关闭码的连接状态。 */
    private fun handleWebSocketClosed() {
        // onClosed stores the close code before launching this call, so the push includes it.
        pushConnectState()
    }

    /**
     * 兜底监听 SDK 连接状态：每秒比对一次，回调遗漏的变化也会同步并推送。
     */
    private suspend fun watchSdkConnection() {
        // The first comparison runs immediately, and later ones run every second. Any change found
        // by polling is written back and pushed, exactly as the callback would do.
        while (currentCoroutineContext().isActive) {
            val connected = AuboSdkBridgeManager.getInstance().isSdkConnected()
            if (connected != sdkConnectState) {
                sdkConnectState = connected
                handleSdkConnectStateChanged()
            }
            delay(1000)
        }
    }

    /**
     * 兜底监听后端 WebSocket 连接状态：每秒比对一次，变化时推送。
     */
    private suspend fun watchBackendConnection() {
        // The baseline is taken once at start and the first comparison runs a second later. Only a
        // flip from the previous observed value triggers a push.
        var backendConnected = WebSocketPingPong.isBackendConnected()
        while (currentCoroutineContext().isActive) {
            delay(1000)
            val connected = WebSocketPingPong.isBackendConnected()
            if (connected != backendConnected) {
                backendConnected = connected
                pushConnectState()
            }
        }
    }

    /** 到后端 WebSocket 地址的 TCP 连接耗时（毫秒），不可达时为 null。 */
    private fun measureLatency(): Long? = WebSocketPingPong.measureTcpLatency()

    fun isStatusBar(): Boolean = true
    fun isDarkMode(): Boolean = false

    /**
     * 显示导航栏、隐藏状态栏，并把系统栏/键盘 inset 作为 padding 应用到网页容器
     */
    private fun initStableSystemUI() {
        // 状态栏透明
        immersive(this, Color.TRANSPARENT, false)
        // decorView 不适配系统窗口
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Bars can be revealed temporarily by swiping and then hide again, instead of staying
        // shown.
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // 显示导航栏，隐藏状态栏
        insetsController.show(WindowInsetsCompat.Type.navigationBars())
        insetsController.hide(WindowInsetsCompat.Type.statusBars())
        // Light appearance means dark icons on the bars, which suits the transparent bars over a
        // light page.
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true

        // 窗口 softInput 模式
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // In this mode the web container is padded by the side bars and by the larger of the
        // navigation bar and the keyboard.
        applyStableInsetsTo(mBind.linMainWeb)
    }

    /**
     * 适配华为机型
     */
    fun initHuaWeiSystemUI() {
        // 状态栏透明
        immersive(this, Color.TRANSPARENT, false)
        // decorView 不适配系统窗口
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 隐藏并粘性显示底部导航（返回/Home 等）
        hideSystemUI()
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 监听窗口 insets（IME）变化，把键盘高度转换为 padding 应用到内容容器

        // 添加键盘监听
        val rootView = findViewById<View>(R.id.root_container)!!
        // The listener pads the root container bottom by the keyboard inset and keeps its other
        // padding. It returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, ime.bottom)
            insets
        }

        // ADJUST_RESIZE lets the window shrink for the keyboard, and STATE_HIDDEN keeps the
        // keyboard closed when the activity opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // 监听键盘显示状态，手动调整布局
        mBind.rootContainer.viewTreeObserver.addOnGlobalLayoutListener {
            // The visible display frame excludes the area the keyboard covers, so the root view's
            // height minus that frame's height gives the covered height.
            val r = Rect()
            mBind.rootContainer.getWindowVisibleDisplayFrame(r)
            val screenHeight = mBind.rootContainer.rootView.height
            val keyboardHeight = screenHeight - r.height()

            // The 100 dp threshold treats small differences, such as a navigation bar, as "no
            // keyboard". For example, a 2400 px root with a 1500 px visible frame gives 900 px,
            // which exceeds 275 px at density 2.75, so the bottom padding becomes 900 px.
            if (keyboardHeight > ViewUtils.dpToPx(this, 100)) { // 键盘可见
                // 设置底部边距以调整窗口内容留出键盘空间
                mBind.rootContainer.setPadding(0,0,0,keyboardHeight)
            } else { // 键盘隐藏
                // 恢复正常布局
                mBind.rootContainer.setPadding(0,0,0,0)
            }
        }
    }

    /**
     * This is the default mode. ADJUST_NOTHING stops the window from resizing for the keyboard, so
     * applyImeInsetsTo supplies the bottom padding itself, animated in step with the keyboard.
     */
    fun initSystemUI() {

        immersive(this, Color.TRANSPARENT, false)
        // 禁用 decorView 的窗口装饰（系统状态栏已自行控制）
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 通过 WindowInsetsControllerCompat 在多设备上更可靠地控制系统是否显示。
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)

        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // 隐藏所有系统栏（状态栏 + 导航栏）
        insetsController.hide(WindowInsetsCompat.Type.systemBars())

        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 窗口 softInput 模式
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // === 统一处理不同设备的 inset ===
        if (!isHuaweiOrHonor()) {
            // Inset handling is skipped for devices matched by isHuaweiOrHonor(), which rely on
            // the listeners in initHuaWeiSystemUI instead.
            applyImeInsetsTo(mBind.linMainWeb)
        }
    }

    /**
     * dp 转 px 工具
     */
    private fun dpToPx(ctx: Context, dp: Float): Float = dp * ctx.resources.displayMetrics.density

    /**
     * 将 IME inset 处理到目标 View：
     * - ViewCompat.setOnApplyWindowInsetsListener 用于通知当前键盘可见性
     * - WindowInsetsAnimationCompat.Callback 用于实时同步 paddingBottom 和结束时设置 paddingBottom
     */

    private fun applyImeInsetsTo(target: View) {

        // 通知键盘可见性
        ViewCompat.setOnApplyWindowInsetsListener(target) { _, insets -> onImeVisibilityChanged(insets.isVisible(WindowInsetsCompat.Type.ime()))

            // Returning the insets unconsumed lets the animation callback and child views still
            // see the keyboard inset.
            insets
        }
        // 注册动画回调
        ViewCompat.setWindowInsetsAnimationCallback(target, ImeInsetsAnimationCallback(target))
    }

    /**
     * Top padding stays 0 because the status bar is hidden here. For example, with a 48 px
     * navigation bar and an 800 px keyboard the bottom padding is 800 px; when the keyboard closes
     * it falls back to 48 px.
     */
    private fun applyStableInsetsTo(target: View) {
        ViewCompat.setOnApplyWindowInsetsListener(target) { view, insets ->
            // 通知键盘可见性
            onImeVisibilityChanged(insets.isVisible(WindowInsetsCompat.Type.ime()))
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

            // 左右应用系统栏 Padding，底部取系统栏与键盘高度的较大值
            view.setPadding(sys.left, 0, sys.right, max(sys.bottom, ime.bottom))

            insets
        }
    }

    @SuppressLint("JavascriptInterface")
    fun addJsBridge(webView: WebView) {
        // The flag makes the call idempotent for the current WebView. It is cleared only by the
        // two rebuild paths.
        if (addJsBridge) return
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.addJavascriptInterface(this, "auboJsBridge")
        AuboSdkBridgeManager.getInstance().setWebView(webView)
        Logger.d("addJsBridge", "addJsBridge")
        addJsBridge = true
    }

    /**
     * The install settings screen is handled here. Every other request code is forwarded to
     * mWebChromeClient.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 请求码 1002：继续安装待安装的 APK
        if (requestCode == REQUEST_INSTALL_UNKNOWN_APPS) {
            // The pending name is cleared before acting, so a repeated result cannot start a
            // second install. If the user did not grant the permission, the install is dropped
            // silently.
            pendingInstallApkName?.let { apkFileName ->
                pendingInstallApkName = null
                // 已授权时继续执行之前的安装流程；未授权则不再打开设置页
                if (packageManager.canRequestPackageInstalls()) installDownloadedApkByName(apkFileName)
            }
            return
        }

        // This also delivers REQUEST_SELECT_FILE results, since only the install code is handled
        // above.
        mWebChromeClient.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Called from the WebView's JavaBridge thread, not the main thread, which is why the branches
     * that touch views wrap that work in runOnUiThread. Any exception, including a JSON parse
     * error or a null params field in a branch, is caught by runCatching and logged, and the page
     * gets no response.
     */
    @JavascriptInterface
    fun webToNativeRpcBridge(queryAction: String) {
        runCatching {
            val webView = mWebView
            val jsonObject = JSONObject(queryAction)
            // A missing request field counts as a request. Only an explicit false makes the
            // message be ignored.
            val isRequest = jsonObject.optBoolean("request", true)
            val id = jsonObject.optString("id", "")
            val method = jsonObject.optString("method", "")
            // params stays a JSONObject, a JSONArray or a primitive, and branches pass its
            // toString() to GsonUtil.
            val params = if (jsonObject.has("params")) jsonObject.get("params") else null
            // Frontend log saves are excluded from this debug log, so log content is not copied
            // into the native log as well.
            if (method != BridgeMethod.SAVE_LOG.methodName) {
                Logger.d("Receive messages $queryAction")
            }
            if (!isRequest) {
                Logger.w(TAG, "忽略非请求类型 JSBridge 消息, method=$method, id=$id")
                return
            }
            when (method) {
                BridgeMethod.GET_NETWORK_IP.methodName -> { //获取ip
                    // Throws if there is no current activity. runCatching then catches the
                    // exception and no response is sent.
                    val context = currentActivity!!
                    val ipAndType = context.getIpAndTypePreferEthernetTether()
                    // The chain falls back from the preferred interface IP, to NetUtil's preferred
                    // address, and finally to an empty string.
                    val ip = ipAndType.ip ?: NetUtil.getPreferredIpAddress(context) ?: ""
                    val type =
                        if (ipAndType.type == "unknown") {
                            context.getNetworkTypeFromCM()
                        } else {
                            ipAndType.type
                        }
                    val networkIp = AuboBridgeData.NetworkIP(ip, type)
                    JsBridgeManager.sendResponse(webView, id, method, networkIp)
                }

                BridgeMethod.GET_WEB_CONFIG.methodName -> {
                    // A fixed configuration object, the same on every call.
                    val webConfigData = AuboBridgeData.WebConfigData(
                        sdkType = "nativeSdk",
                        showIpDialog = arrayOf("native"),
                        htmlSource = "webview",
                        backendFailedDialogMode = "h5ToNative"
                    )
                    JsBridgeManager.sendResponse(webView, id, method, webConfigData)
                }

                BridgeMethod.GET_COMMON_SERVER_INFO.methodName -> {
                    // Sends the CommonInfo taken from the intent, which is null when none was
                    // passed.
                    JsBridgeManager.sendResponse(webView, id, method, commonInfoServer)
                }

                BridgeMethod.IS_NATIVE_APP.methodName -> {
                    JsBridgeManager.sendResponse(
                        webView,
                        id,
                        method,
                        AuboBridgeData.HtmlSourceData("webview")
                    )
                }

                BridgeMethod.IS_AI_ASSISTANT_VOICE_WAKEUP_SUPPORTED.methodName -> {
                    val request =
                        GsonUtil.fromJson(params?.toString(), AuboBridgeData.VoiceWakeupState::class.java)
                    // 不带参数的调用只查询当前状态；开启时申请录音权限，授权后按当前状态重新仲裁
                    if (request != null) voiceAudioArbitrator.setVoiceWakeEnabled(request.voiceWakeup)
                    // The response below goes out at once with the current flag. Granting the
                    // permission later only re-applies whatever the flag holds at that moment.
                    if (request?.voiceWakeup == true) requestRecordAudioPermission { if (it) voiceAudioArbitrator.setVoiceWakeEnabled(voiceAudioArbitrator.voiceWakeEnabled) }
                    JsBridgeManager.sendResponse(
                        webView,
                        id,
                        method,
                        AuboBridgeData.VoiceWakeupState(voiceAudioArbitrator.voiceWakeEnabled)
                    )
                }

                BridgeMethod.SET_WEB_AUDIO_CAPTURE_STATE.methodName -> {
                    val request =
                        GsonUtil.fromJson(params?.toString(), AuboBridgeData.WebAudioCaptureState::class.java)
                    // A missing or unparsable request counts as inactive.
                    voiceAudioArbitrator.setWebAudioCaptureActive(request?.active == true)
                    JsBridgeManager.sendResponse(
                        webView,
                        id,
                        method,
                        AuboBridgeData.WebAudioCaptureState(
                            voiceAudioArbitrator.webAudioCaptureActive
                        )
                    )
                }

                BridgeMethod.TEXT_TO_SPEECH.methodName -> {
                    val request =
                        GsonUtil.fromJson(params?.toString(), AuboBridgeData.TextToSpeechRequest::class.java)
                    // The response is sent later, from the text-to-speech callback on the UI
                    // thread, once the engine is ready or has failed.
                    speakTextBySystemTts(request) { response ->
                        JsBridgeManager.sendResponse(webView, id, method, response)
                    }
                }

                BridgeMethod.GET_WIFI_INFO.methodName -> {
                    // Wi-Fi details are logged as JSON before being returned.
                    val wifiInfo = WifiStateManager.getWifiInfo(this)
                    Logger.i("wifiInfo${GsonUtil.toJson(wifiInfo)}")
                    JsBridgeManager.sendResponse(webView, id, method, wifiInfo)
                }

                BridgeMethod.GET_CLIENT_DEVICEINFO.methodName -> {
                    // App id and version fields are fixed strings. The device fields come from
                    // Build at call time.
                    val clientDeviceInfo = AuboBridgeData.ClientDeviceInfo(
                        appId = "cn.custom_robotics",
                        versionCode = "1001624",
                        versionName = "0.10.1-rc.24+a303b5d",
                        manufacturer = Build.MANUFACTURER,
                        deviceModel = Build.MODEL,
                        deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                        deviceBrand = Build.BRAND,
                        osVersion = "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}",
                        osType = "Android"
                    )
                    Logger.i("clientDeviceInfo $clientDeviceInfo")
                    JsBridgeManager.sendResponse(webView, id, method, clientDeviceInfo)
                }

                BridgeMethod.CURRENT_CONNECTED_DEVICE.methodName -> {
                    // Reports the robot address currently stored in AUBOSingle, not a lookup of
                    // the robot.
                    val data = AuboBridgeData.NetworkIP(
                        AUBOSingle.IPAddress,
                        getNetworkTypeFromCM()
                    )
                    JsBridgeManager.sendResponse(webView, id, method, data)
                }

                BridgeMethod.GO_TO_WIFI_SETTING.methodName -> {
                    // Opens the system Wi-Fi settings; no response is sent to the page.
                    startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }

                BridgeMethod.EXIT_APP.methodName -> {
                    // This does not end the process. It tears down connections and returns to
                    // SearchDeviceActivity.
                    returnToSearchDevice()
                }

                BridgeMethod.RELOAD_WEBVIEW.methodName -> {
                    // Runs on the UI thread because WebView teardown and rebuild must happen
                    // there. It follows the same sequence as the renderer-crash handler.
                    runOnUiThread {
                        val webView = mWebView
                        (webView.parent as? ViewGroup)?.removeView(webView)
                        webView.loadUrl("about:blank")
                        webView.removeAllViews()
                        webView.destroy()
                        // Cleared so that the WebView built by initWeb gets the bridge again.
                        addJsBridge = false
                        mBind.linMainWeb.removeAllViews()
                        initWeb()
                    }
                }

                BridgeMethod.DOWNLOAD_FILE.methodName -> {
                    val downloadInfo =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.DownloadInfo::class.java
                        )
                    // The storage permission set depends on the target SDK, as chosen by
                    // getStoragePermissions.
                    val permissionList = getStoragePermissions()
                    XXPermissions.with(this)
                        .permission(permissionList) // 申请多个权限
                        .request(object : OnPermissionCallback {
                            override fun onGranted(
                                permissions: List<String>,
                                allGranted: Boolean
                            ) {
                                // Progress is reported as events named by
                                // downloadInfo.callbackName; no response is ever sent for id.
                                download(downloadInfo, id)
                            }

                            override fun onDenied(
                                permissions: List<String>,
                                doNotAskAgain: Boolean
                            ) {
                                // A denial is reported on the same event channel as download
                                // progress, with the authorization-failed status.
                                val downloadStatus = AuboBridgeData.DownloadStatus()
                                downloadStatus.status = AuboBridgeData.DownloadStatus.DOWNLOAD_AUTHORIZATION_FAILED
                                downloadStatus.timestamp = "${System.currentTimeMillis()}"
                                postOrBufferEvent(
                                    downloadInfo.callbackName,
                                    downloadStatus,
                                    "${System.currentTimeMillis()}"
                                )
                                // A permanent denial also opens the app's permission settings
                                // page.
                                if (doNotAskAgain) {
                                    XXPermissions.startPermissionActivity(
                                        this@RobotMainActivity, permissions
                                    )
                                }
                            }
                        })
                }

                BridgeMethod.GET_DOWNLOADED_APK_LIST.methodName -> {
                    // A missing or unparsable query becomes null, which lists every readable APK
                    // rather than failing.
                    val query =
                        runCatching {
                            GsonUtil.fromJson(
                                params?.toString(),
                                AuboBridgeData.ApkDownloadQuery::class.java
                            )
                        }.getOrNull()
                    val files = queryReadableDownloadedApks(query?.apkNames)
                    // downloadPath is a fixed label; each entry carries its own filePath.
                    val data = AuboBridgeData.DownloadedApkListResponse(
                        downloadPath = "/Download/",
                        apkList = files
                    )
                    JsBridgeManager.sendResponse(webView, id, method, data)
                }

                BridgeMethod.INSTALL_DOWNLOADED_APK.methodName -> {
                    val request =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.InstallDownloadedApkParams::class.java
                        )
                    // Install progress, permission needs and errors are reported to this id
                    // through sendInstallApkResponse.
                    installDownloadedApkByName(request.apkName, id, method)
                }

                BridgeMethod.COPY_CLIPBOARD.methodName -> {
                    val clipboardData =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.ClipboardData::class.java
                        )
                    // No response is sent for a copy request.
                    copyTextToClipboard(this, clipboardData.clipboardText)

                }

                BridgeMethod.SAVE_LOG.methodName -> {
                    val logData =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.LogData::class.java
                        )
                    // Frontend log text is stored locally and nothing is returned to the page.
                    LogStorageUtil.storeFrontendLog(this, logData.logStr)
                }

                BridgeMethod.CLOSE_SPLASH_VIEW.methodName -> {
                    runOnUiThread {
                        // Hiding must happen on the UI thread, while the language event below is
                        // sent straight from the bridge thread.
                        mBind.flSplashView.visibility = View.GONE
                    }
                    // 在启动页关闭时发送当前语言设置
                    JsBridgeManager.sendEvent(
                        mWebView,
                        BridgeMethod.SET_LANGUAGE.methodName,
                        AuboBridgeData.LanguageData(toFrontendLang(Locale.getDefault()))
                    )
                }

                BridgeMethod.JUMP_SEARCH_DEVICE_ACTIVITY.methodName -> {
                    returnToSearchDevice()
                }

                BridgeMethod.COPY_LOG_FILE.methodName -> {
                    val copyLogFileData =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.CopyLogFileData::class.java
                        )
                    // After copyFile returns, COPY_LOG_FILE is sent as an event with no data
                    // rather than as a response to id.
                    copyFile(
                        this,
                        copyLogFileData.sourceFileName,
                        copyLogFileData.targetFileName
                    )
                    JsBridgeManager.sendEvent(
                        mWebView,
                        BridgeMethod.COPY_LOG_FILE.methodName,
                        null
                    )
                }

                BridgeMethod.SHOW_GO_TO_WIFI_ALERT.methodName -> {
                    val alertData =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.ShowGoToWifiAlertData::class.java
                        )
                    runOnUiThread {
                        // The dialog's single button opens the system Wi-Fi settings.
                        showSingleButtonDialog(
                            this,
                            alertData.title,
                            alertData.content,
                            alertData.btnTxt
                        ) {
                            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        }
                    }
                }

                BridgeMethod.SHOW_EXIT_APP_ALERT.methodName -> {
                    val alertData =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.ShowGoToWifiAlertData::class.java
                        )
                    runOnUiThread {
                        // This reuses the Wi-Fi alert's data class. The button here returns to the
                        // device search page instead.
                        showSingleButtonDialog(
                            this,
                            alertData.title,
                            alertData.content,
                            alertData.btnTxt
                        ) {
                            returnToSearchDevice()
                        }
                    }
                }

                BridgeMethod.EVOKE_SCAN_CODE.methodName -> {
                    Logger.i("params?.toString(): ${params?.toString()}")
                    val evokeScanCode =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.EvokeScanCode::class.java
                        )
                    Logger.i("evokeScanCode.typeSource${evokeScanCode.typeSource}")
                    Logger.i("EVOKE_SCAN_CODE  唤起相机")
                    // 扫码权限申请
                    XXPermissions.with(this)                             // 申请单个权限
                        .permission(Permission.CAMERA)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(
                                permissions: List<String>,
                                allGranted: Boolean
                            ) {
                                // A partial grant logs and returns without opening the scanner.
                                if (!allGranted) {
                                    Logger.i("获取部分权限成功，但部分权限未正常授予")
                                    return
                                }
                                Logger.i("获相机权限成功")
                                val intent = Intent(this@RobotMainActivity, QRCodeScanActivity::class.java)
                                // typeSource is passed to the scanner under the extra name
                                // evokeScanCode. onScanResultEvent later forwards a
                                // ScanResultEvent's typeSource together with its result.
                                intent.putExtra("evokeScanCode", evokeScanCode.typeSource)
                                startActivity(intent)
                            }

                            override fun onDenied(
                                permissions: List<String>,
                                doNotAskAgain: Boolean
                            ) {
                                if (doNotAskAgain) {
                                    Logger.i("被永久拒绝授权，请手动授予相机权限")
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.startPermissionActivity(
                                        this@RobotMainActivity,
                                        permissions
                                    )
                                } else {
                                    Logger.i("获取相机权限失败")
                                }
                            }
                        })
                }

                BridgeMethod.PASTE_CLIPBOARD.methodName -> {
                    // An empty clipboard, or one without text, is returned as an empty string.
                    val clipboardText = pasteTextFromClipboard(this) ?: ""
                    val clipboardData = AuboBridgeData.ClipboardData(clipboardText)
                    JsBridgeManager.sendResponse(webView, id, method, clipboardData)
                }

                BridgeMethod.GET_DEVICELIST_BY_UDP.methodName -> {
                    // The list is rebuilt from DeviceManager's current snapshot, so devices that
                    // are no longer broadcasting drop out.
                    endDevices.clear()
                    DeviceManager.getDeviceWithIPs().forEach { (ip, broadcastData) ->
                        val deviceInfoByUDP =
                            AuboBridgeData.DeviceInfoByUDP(
                                ip = ip,
                                id = broadcastData.commonInfo.id,
                                name = broadcastData.commonInfo.name,
                                status = broadcastData.commonInfo.status,
                                runStatus = broadcastData.commonInfo.runStatus,
                                interfaceVersion = broadcastData.commonInfo.interfaceVersion,
                                serverId = broadcastData.serverId,
                                occupiedIp = broadcastData.commonInfo.occupiedIp,
                                lastRobotIndex = broadcastData.commonInfo.lastRobotIndex,
                                primaryHmiType = broadcastData.commonInfo.primaryHmiType,
                                reqMiss = 0 // 前端处理，设置默认值
                            )
                        endDevices.add(deviceInfoByUDP)
                    }
                    JsBridgeManager.sendResponse(webView, id, method, endDevices)
                }

                BridgeMethod.UPLOAD_LOG_TO_WORKSPACE.methodName -> {
                    val uploadLogToAppData =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.UploadLogToAppData::class.java
                        )
                    val permissionList = getStoragePermissions()
                    XXPermissions.with(this)
                        .permission(permissionList) // 申请多个权限
                        .request(object : OnPermissionCallback {
                            override fun onGranted(
                                permissions: List<String>,
                                allGranted: Boolean
                            ) {
                                // The result arrives later through uploadLogToWebLiveData and
                                // observeUploadLogResult, tagged with this request id.
                                mViewModel.uploadLogToWorkspace(
                                    this@RobotMainActivity,
                                    uploadLogToAppData.packRuleCode,
                                    id
                                )
                            }

                            override fun onDenied(
                                permissions: List<String>,
                                doNotAskAgain: Boolean
                            ) {
                                // On denial the page still gets a reply for the same id, with
                                // state 0 and an empty path, sent through the same buffering path
                                // as a real result.
                                val uploadLogToWebData =
                                    AuboBridgeData.UploadLogToWebData(
                                        state = 0,
                                        logPath = "",
                                    )
                                val jsonStr: String = GsonUtil.toJson(uploadLogToWebData)
                                postOrBuffer(id, jsonStr, "${System.currentTimeMillis()}", method)
                                if (doNotAskAgain) {
                                    XXPermissions.startPermissionActivity(
                                        this@RobotMainActivity, permissions
                                    )
                                }
                            }
                        })
                }

                BridgeMethod.CALL_AUBO_SDK.methodName -> {
                    // 处理AUBO SDK统一接口调用
                    try {
                        val sdkParams =
                            GsonUtil.fromJson(
                                params?.toString(),
                                AuboBridgeData.SdkCallParams::class.java
                            )
                        
                        // 执行SDK调用
                        val sdkResult = AuboSdkBridgeManager.getInstance().executeSdkCall(sdkParams.data)
                        
                        // 构建响应
                        val response = AuboBridgeData.SdkCallResponse(
                            success = true,
                            params = sdkResult
                        )
                        JsBridgeManager.sendResponse(webView, id, method, response)
                    } catch (e: Exception) {
                        Logger.e(TAG, "SDK call failed", e)
                        
                        // 构建错误响应
                        val errorResponse = AuboBridgeData.SdkCallResponse(
                            success = false,
                            error = e.message
                        )
                        JsBridgeManager.sendResponse(webView, id, method, errorResponse)
                    }
                }

                BridgeMethod.CALL_AUBO_SDK_RTDE.methodName -> {
                    // RTDE订阅桥接处理
                    try {
                        val paramsJson = params?.toString() ?: "{}"
                        val paramsObj = JSONObject(paramsJson)
                        // type selects the subscription kind. The same params are then parsed
                        // again into the matching typed object.
                        val type = paramsObj.optString("type", "")

                        val result = when (type) {
                            "addRtdeTopicCallback" -> {
                                val rtdeParams = GsonUtil.fromJson(
                                    params?.toString(),
                                    AuboBridgeData.RtdeSubscribeParams::class.java
                                )
                                AuboSdkBridgeManager.getInstance().addRtdeTopicCallback(
                                    rtdeParams.robotIndex, rtdeParams.topicName,
                                    rtdeParams.frequency
                                )
                            }

                            "batchAddRtdeTopicCallbacks" -> {
                                val rtdeParams = GsonUtil.fromJson(
                                    params?.toString(),
                                    AuboBridgeData.RtdeBatchSubscribeParams::class.java
                                )
                                AuboSdkBridgeManager.getInstance().batchAddRtdeTopicCallbacks(
                                    rtdeParams.robotIndex, rtdeParams.topicName,
                                    rtdeParams.frequency
                                )
                            }

                            "registerVariableChangeEvent" -> {
                                AuboSdkBridgeManager.getInstance().registerVariableChangeEvent()
                                // The two register calls report true as soon as they return.
                                true
                            }

                            "registerScriptError" -> {
                                AuboSdkBridgeManager.getInstance().registerScriptError()
                                true
                            }

                            else -> {
                                Logger.w(TAG, "Unknown RTDE type: $type")
                                // An unknown type is answered with success=false and no error
                                // text.
                                false
                            }
                        }

                        val response = AuboBridgeData.RtdeSubscribeResponse(
                            success = result
                        )
                        JsBridgeManager.sendResponse(webView, id, method, response)
                    } catch (e: Exception) {
                        Logger.e(TAG, "RTDE call failed", e)
                        val errorResponse = AuboBridgeData.RtdeSubscribeResponse(
                            success = false,
                            error = e.message
                        )
                        JsBridgeManager.sendResponse(webView, id, method, errorResponse)
                    }
                }

                BridgeMethod.GET_CONNECT_STATE.methodName -> {
                    val backendConnected = WebSocketPingPong.isBackendConnected()
                    // Builds the same snapshot as pushConnectState, reading the backend flag
                    // fresh.
                    val connectStateData = AuboBridgeData.ConnectStateData(
                        sdkConnectState = sdkConnectState,
                        backendConnectState = backendConnected,
                        closeCode = currentCloseCode,
                        delayTime = delayTime
                    )
                    JsBridgeManager.sendResponse(webView, id, method, connectStateData)
                }

                BridgeMethod.START_NETWORK_REALTIME_MONITOR.methodName -> {
                    // Monitoring results become events named NETWORK_REALTIME_RESULT, and
                    // postOrBufferEvent queues them while the page is in the background. The start
                    // itself is acknowledged immediately.
                    networkDiagnosticManager.startRealtimeMonitoring { result ->
                        runOnUiThread {
                            postOrBufferEvent(
                                BridgeMethod.NETWORK_REALTIME_RESULT.methodName,
                                result,
                                "${System.currentTimeMillis()}"
                            )
                        }
                    }
                    JsBridgeManager.sendResponse(
                        webView,
                        id,
                        method,
                        NetworkMonitorOperationResult(success = true)
                    )
                }

                BridgeMethod.STOP_NETWORK_REALTIME_MONITOR.methodName -> {
                    networkDiagnosticManager.stopRealtimeMonitoring()
                    JsBridgeManager.sendResponse(
                        webView,
                        id,
                        method,
                        NetworkMonitorOperationResult(success = true)
                    )
                }

                BridgeMethod.START_NETWORK_MANUAL_CHECK.methodName -> {
                    // startManualCheck returns false when a check is already running. In that case
                    // the page is told CHECK_IN_PROGRESS at once.
                    val started = networkDiagnosticManager.startManualCheck { result ->
                        if (isFinishing || isDestroyed) return@startManualCheck
                        // A result arriving after the activity is finishing or destroyed is
                        // dropped. Otherwise it is posted to the WebView's thread and sent as the
                        // response to id.
                        mWebView.post {
                            JsBridgeManager.sendResponse(webView, id, method, result)
                        }
                    }
                    if (!started) {
                        JsBridgeManager.sendResponse(
                            webView,
                            id,
                            method,
                            NetworkMonitorOperationResult(
                                success = false,
                                errorCode = "CHECK_IN_PROGRESS",
                                errorMessage = "A manual network check is already in progress"
                            )
                        )
                    }
                }

                BridgeMethod.GET_SERVER_ID_AND_CLINET_ID.methodName -> {
                    // Both ids come from WebSocketPingPong's current socket identity.
                    val socketIdentity = WebSocketPingPong.getSocketIdentity()
                    val serverId = socketIdentity.serverId
                    val clientId = socketIdentity.clientId
                    val serverIdAndClientIdData =
                        AuboBridgeData.ServerIdAndClientIdData(serverId = serverId, clientId = clientId)
                    Logger.i("serverIdAndClientIdData:$serverIdAndClientIdData")
                    JsBridgeManager.sendResponse(
                        webView,
                        id,
                        method,
                        serverIdAndClientIdData
                    )
                }

                /** 前端请求主动断开后端 WebSocket（RPC 方式）。异常时返回错误信息。 */
                BridgeMethod.CLOSE_BACKEND_SOCKET.methodName -> {
                    try {
                        // The connect-state callback stays attached, because detachCallback
                        // defaults to false. The status loop keeps pushing, now with the close
                        // code that closeBackendSocket stored.
                        closeBackendSocket()
                        JsBridgeManager.sendResponse(
                            webView,
                            id,
                            method,
                            AuboBridgeData.CommonOperationResponse(success = true)
                        )
                    } catch (e: Exception) {
                        Logger.e(TAG, "关闭后端WebSocket失败", e)
                        JsBridgeManager.sendResponse(
                            webView,
                            id,
                            method,
                            AuboBridgeData.CommonOperationResponse(
                                success = false,
                                error = e.message
                            )
                        )
                    }
                }

                else -> {
                    // An unknown method is logged and the page gets no response.
                    Logger.w("JsBridgeManager", "unhandled method: $method")
                }
            }
        }.onFailure {
            Logger.e("JsBridge", " error", it)
        }
    }

    @JavascriptInterface
    fun webToNativeWsBridge(queryAction: String) {
        // The text is passed to the backend WebSocket unparsed and is logged after sending.
        WebSocketPingPong.sendMessage(queryAction)
        Logger.i("H5发给Native的WebSocket消息: $queryAction")
    }

    /**
     * MAIN thread mode delivers on the main thread, so runOnUiThread below runs its block
     * immediately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScanResultEvent(event: ScanResultEvent) {
        // A scan result that arrives before the WebView exists is logged and lost.
        if (!::mWebView.isInitialized) {
            Logger.w("WebView 尚未初始化，扫码结果无法发送到前端")
            return
        }
        val scanResult = event.scanResult
        val typeSource = event.typeSource
        Logger.i("二维码结果:$scanResult")
        runOnUiThread {
            JsBridgeManager.sendEvent(
                mWebView,
                BridgeMethod.FINISH_SCAN_CODE.methodName,
                AuboBridgeData.FinishScanCode(scanResult, typeSource)
            )
        }
    }

    private fun getStoragePermissions(): List<String> {
        // The choice depends on the app's target SDK, not the device's version. From API 33 the
        // three media permissions replace the storage read permission.
        return if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            listOf(
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            listOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * Every candidate already passed a readability check, so readable is always true here.
     */
    private fun queryReadableDownloadedApks(apkNames: List<String>?): List<AuboBridgeData.DownloadedApkInfo> {
        return findReadableApkCandidates(apkNames).map { candidate ->
            AuboBridgeData.DownloadedApkInfo(
                apkName = candidate.apkName,
                filePath = candidate.filePath,
                fileSize = candidate.fileSize,
                modifiedTime = candidate.modifiedTime,
                readable = true
            )
        }
    }

    /**
     * requestId and method are null when the call comes from onActivityResult.
     * sendInstallApkResponse then stays silent, so only bridge-originated installs report back.
     */
    private fun installDownloadedApkByName(
        apkName: String,
        requestId: String? = null,
        method: String? = null
    ) {
        // A name that does not end in .apk normalizes to null and is rejected with the empty-name
        // error.
        val targetApkName = normalizeApkName(apkName)
        if (targetApkName.isNullOrBlank()) {
            sendInstallApkResponse(requestId, method, false, apkName, false, "apkName 不能为空")
            return
        }

        // Matching ignores case, and the newest readable file with that name wins.
        val apkCandidate = findReadableApkCandidates(listOf(targetApkName))
            .firstOrNull { it.apkName.equals(targetApkName, true) }
        if (apkCandidate == null) {
            sendInstallApkResponse(requestId, method, false, targetApkName, false, "未找到可读取的 APK")
            return
        }

        runOnUiThread {
            // From API 26 the app needs permission to request installs. The pending name is
            // stored, the settings screen is opened, and the page is told needPermission=true.
            // onActivityResult continues the install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                pendingInstallApkName = targetApkName
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
                runCatching {
                    startActivityForResult(intent, REQUEST_INSTALL_UNKNOWN_APPS)
                }.onFailure { throwable ->
                    pendingInstallApkName = null
                    sendInstallApkResponse(requestId, method, false, targetApkName, true, throwable.message)
                    return@runOnUiThread
                }
                sendInstallApkResponse(requestId, method, false, targetApkName, true, "需要授权安装未知应用")
                return@runOnUiThread
            }

            runCatching {
                // A MediaStore uri is used first. Otherwise a FileProvider uri is built for the
                // file with authority "$packageName.provider". If neither exists, the install
                // fails with an error response.
                val apkUri = apkCandidate.uri ?: apkCandidate.file?.let {
                    FileProvider.getUriForFile(this, "$packageName.provider", it)
                } ?: throw IllegalStateException("APK 路径不可用")
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    // The read-permission grant lets the package installer open the content uri.
                    // NEW_TASK starts it as its own task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(intent)
            }.onSuccess {
                // Success means only that the installer activity started, not that the package was
                // installed.
                sendInstallApkResponse(requestId, method, true, targetApkName, false, null)
            }.onFailure { throwable ->
                sendInstallApkResponse(requestId, method, false, targetApkName, false, throwable.message)
            }
        }
    }

    private fun sendInstallApkResponse(
        requestId: String?,
        method: String?,
        success: Boolean,
        apkName: String?,
        needPermission: Boolean,
        error: String?
    ) {
        // Replies only for bridge requests that have both an id and a method, and only when a
        // WebView exists.
        if (requestId.isNullOrBlank() || method.isNullOrBlank() || !::mWebView.isInitialized) return
        JsBridgeManager.sendResponse(
            mWebView,
            requestId,
            method,
            AuboBridgeData.InstallDownloadedApkResponse(
                success = success,
                apkName = apkName,
                needPermission = needPermission,
                error = error
            )
        )
    }

    /**
     * Merges files from the file scan and from MediaStore into one entry per lowercase name. A
     * later entry replaces an earlier one only if strictly newer, so on equal times the file-scan
     * entry stays. The result is sorted newest first and then by name; for example, a.apk at 300
     * and b.apk at 500 come out as b then a.
     */
    private fun findReadableApkCandidates(apkNames: List<String>?): List<ApkFileCandidate> {
        // An empty name set means every readable APK is accepted
        val targetNames = apkNames
            ?.mapNotNull { normalizeApkName(it) }
            ?.filter { it.isNotBlank() }
            ?.map { it.lowercase(Locale.ROOT) }
            ?.toSet()
            ?: emptySet()
        // The key is the lowercased name, so "App.apk" and "app.apk" from different sources count
        // as the same APK.
        val candidatesByName = linkedMapOf<String, ApkFileCandidate>()

        // Filtering happens on insert: when target names are given, every other name is skipped.
        fun putCandidate(candidate: ApkFileCandidate) {
            if (targetNames.isNotEmpty() && candidate.apkName.lowercase(Locale.ROOT) !in targetNames) return
            val key = candidate.apkName.lowercase(Locale.ROOT)
            val exist = candidatesByName[key]
            if (exist == null || candidate.modifiedTime > exist.modifiedTime) {
                candidatesByName[key] = candidate
            }
        }

        // The file scan runs first, so on equal modification times its entry keeps precedence over
        // MediaStore's.
        queryReadableApksByFile().forEach(::putCandidate)
        queryReadableApksByMediaStore().forEach(::putCandidate)

        return candidatesByName.values
            .sortedWith(compareByDescending<ApkFileCandidate> { it.modifiedTime }.thenBy { it.apkName })
    }

    private fun queryReadableApksByFile(): List<ApkFileCandidate> {
        // Scans only the top level of Download/00RLogs and of Download itself, not subfolders. A
        // directory that cannot be listed contributes nothing.
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        return listOf(File(downloadDir, "00RLogs"), downloadDir).flatMap { dir ->
            dir.listFiles()
                ?.filter { it.isFile && it.canRead() && it.name.endsWith(".apk", true) }
                ?.map { file ->
                    ApkFileCandidate(
                        apkName = file.name,
                        filePath = file.absolutePath,
                        fileSize = file.length(),
                        modifiedTime = file.lastModified(),
                        file = file
                    )
                }
                .orEmpty()
        }
    }

    private fun queryReadableApksByMediaStore(): List<ApkFileCandidate> {
        // MediaStore.Downloads exists only from API 29; earlier devices rely on the file scan
        // alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.SIZE,
            MediaStore.Downloads.DATE_MODIFIED,
            MediaStore.Downloads.RELATIVE_PATH
        )
        val result = mutableListOf<ApkFileCandidate>()
        // The LIKE pattern narrows the query to names ending in .apk. The loop below checks the
        // suffix again, ignoring case.
        contentResolver.query(
            downloads,
            projection,
            "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?",
            arrayOf("%.apk"),
            "${MediaStore.Downloads.DATE_MODIFIED} DESC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)
            val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)
            while (cursor.moveToNext()) {
                val apkName = cursor.getString(nameColumn).orEmpty()
                // A null name becomes empty and is skipped here.
                if (!apkName.endsWith(".apk", true)) continue
                val uri = ContentUris.withAppendedId(downloads, cursor.getLong(idColumn))
                // Only keep entries whose content can actually be opened
                val readable = runCatching {
                    // Opening and immediately closing a stream proves the app can read the entry.
                    // Any exception counts as unreadable.
                    contentResolver.openInputStream(uri)?.use { true } ?: false
                }.getOrDefault(false)
                if (!readable) continue
                result.add(
                    ApkFileCandidate(
                        apkName = apkName,
                        filePath = cursor.getString(pathColumn).orEmpty()
                            .let { if (it.isBlank()) uri.toString() else it + apkName },
                        fileSize = cursor.getLong(sizeColumn),
                        modifiedTime = cursor.getLong(dateColumn) * 1000L,
                        uri = uri
                    )
                )
            }
        }
        return result
    }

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
        // Trimming happens before the suffix test, so "dir/app.apk " yields "app.apk".
        return normalized?.takeIf { it.endsWith(".apk", ignoreCase = true) }
    }

    fun exitAPP() {
        returnToSearchDevice()
    }

    /**
     * 返回设备搜索页。离开本页总会清理连接（见 returnToSearchDevice），clearConnect 只记入日志。
     */
    private fun navigateSearchDevice(clearConnect: Boolean) {
        Logger.i(TAG, "navigateSearchDevice, clearConnect=$clearConnect")
        returnToSearchDevice()
    }

    private fun returnToSearchDevice() {
        // Makes repeated exit requests a no-op. The flag is never reset because the activity
        // finishes below.
        if (returningToSearchDevice) return
        returningToSearchDevice = true
        // Connections are torn down before leaving, so nothing pushes to this page after the
        // switch.
        cleanUpConnections()
        val intent = Intent(this, SearchDeviceActivity::class.java)
        // Reuses an existing SearchDeviceActivity and clears the activities above it, instead of
        // stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        // Zero animations make the switch instantaneous.
        overridePendingTransition(0, 0)
        // Calls the base finish directly. cleanUpConnections has already run, and the override's
        // second call would return at once anyway.
        super.finish()
    }

    private fun closeBackendSocket(detachCallback: Boolean = false) {
        Logger.i(TAG, "关闭后端WebSocket连接, detachCallback=$detachCallback")
        // Removes the connect-state callback before closing, when asked to.
        if (detachCallback) {
            // Detaching first means the coming close cannot fire onClosed and overwrite the close
            // code or launch a push during teardown.
            WebSocketPingPong.setWebSocketConnectStateCallback(null)
        }
        WebSocketPingPong.setIsClosed(true)
        // The closed flag is set before close() is called.
        WebSocketPingPong.close()
        // Records the close code and clears any pending delay, so this close is treated as
        // deliberate.
        currentCloseCode = 4002
        delayTime = null
    }

    fun download(downloadInfo: AuboBridgeData.DownloadInfo, requestId: String) {
        // The download uses the bridge request id as its identifier. Each listener callback below
        // turns into a DownloadStatus event sent to downloadInfo.callbackName, with the callback's
        // ts stored as the buffered status.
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
                        status = AuboBridgeData.DownloadStatus.DOWNLOAD_STATUS_START
                        this.total = total
                        this.timestamp = ts
                        this.outputFileName = outputFileName
                    }
                    // Events go through postOrBufferEvent, so a download running while the page is
                    // paused queues its events. With many progress updates, the 100-entry cap
                    // evicts the oldest.
                    postOrBufferEvent(downloadInfo.callbackName, data, ts)
                }

                override fun onDownloading(progress: Int, curr: Long, total: Long, ts: String, outputFileName: String) {
                    val data = AuboBridgeData.DownloadStatus().apply {
                        status = AuboBridgeData.DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING
                        this.total = total
                        download = curr
                        this.timestamp = ts
                        this.outputFileName = outputFileName
                    }
                    postOrBufferEvent(downloadInfo.callbackName, data, ts)
                }

                override fun onDownloadSuccess(sum: Long, total: Long, ts: String, downloadFilePath: String, outputFileName: String) {
                    val data = AuboBridgeData.DownloadStatus().apply {
                        status = AuboBridgeData.DownloadStatus.DOWNLOAD_STATUS_SUCCESS
                        this.total = total
                        // On success, download carries the final byte count sum alongside total.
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
                        status = AuboBridgeData.DownloadStatus.DOWNLOAD_STATUS_FAILED
                        this.timestamp = ts
                        this.outputFileName = outputFileName
                    }
                    // A failure event carries no byte counts and no error text, only the status,
                    // timestamp and name.
                    postOrBufferEvent(downloadInfo.callbackName, data, ts)
                }
            },
        )
    }

    private fun registerWifiStateManager() {
        Logger.i("registerWifiStateManager")
        // The receiver's callback only logs; Wi-Fi details are read on demand through
        // GET_WIFI_INFO.
        WifiStateManager.init(this)
        WifiStateManager.setWifiStateReceiver(object : WifiStateManager.WifiStateReceiver {
            override fun onWifiStateChanged(isConnected: Boolean) {
                Logger.i("onWifiStateChanged: $isConnected")
            }
        })
    }

    override fun onStop() {
        // The WebView is paused directly here. postWebLifecyclePaused then repeats the pause on
        // the view's queue and sends STOPPED to the page.
        super.onStop()
        auboWeb?.webLifeCycle?.onPause()
        if (::mWebView.isInitialized) {
            mWebView.onPause()
            mWebView.pauseTimers()
        }
        postWebLifecyclePaused()
    }

    override fun onPause() {
        super.onPause()
        // onPause 只代表页面进入后台边界：控制语音唤醒输出，不销毁 JS 侧资源。
        pageInForeground = false
        networkDiagnosticManager.setForeground(false)
        // The RTDE bridge is disabled immediately, and then again through the generation-checked
        // async path, so a resume that raced ahead is not overridden by a stale coroutine.
        AuboSdkBridgeManager.getInstance().setRtdeJsBridgeEnabled(false)
        voiceAudioArbitrator.setPageInForeground(false)
        setRtdeJsBridgeEnabledAsync(false)
    }

    override fun onResume() {
        super.onResume()
        // Enabled synchronously so data flows immediately. setRtdeJsBridgeEnabledAsync below
        // re-applies it unless superseded.
        AuboSdkBridgeManager.getInstance().setRtdeJsBridgeEnabled(true)

        // onResume 恢复 WebView 与生命周期分发，并将页面标记为前台。
        auboWeb?.webLifeCycle?.onResume()
        // Set before the WebView resumes, so results arriving during resume are sent rather than
        // buffered.
        pageInForeground = true
        networkDiagnosticManager.setForeground(true)
        if (::mWebView.isInitialized) {
            mWebView.onResume()
            mWebView.resumeTimers()
        }
        pageInForeground = true
        voiceAudioArbitrator.setPageInForeground(true)
        setRtdeJsBridgeEnabledAsync(true)
        // Sends RESUMED and flushes the buffered connect state and messages once the view's queue
        // reaches it.
        postWebLifecycleResumed()
    }


    private fun setRtdeJsBridgeEnabledAsync(enabled: Boolean) {
        // Only the most recent pause or resume takes effect. An older coroutine that runs late
        // sees a newer generation and does nothing.
        rtdeBridgeLifecycleGeneration++
        val generation = rtdeBridgeLifecycleGeneration
        // Runs on Dispatchers.Default and is cancelled with the lifecycle, so a coroutine still
        // queued when the activity is destroyed never applies its value.
        lifecycleScope.launch(Dispatchers.Default) {
            // A newer pause/resume call supersedes this one
            if (generation != rtdeBridgeLifecycleGeneration) return@launch
            AuboSdkBridgeManager.getInstance().setRtdeJsBridgeEnabled(enabled)
        }
    }

    private fun postWebLifecyclePaused() {
        // Without a WebView, the page gets no lifecycle notice; the increment below is also
        // skipped.
        val webView = getReadyWebView() ?: return
        // Pause and resume share one counter. A resume posted before this runnable executes
        // cancels it, so a quick stop/resume applies only the final state.
        val generation = ++webLifecycleGeneration
        // Posting runs after work already queued on the WebView's thread. This repeats the direct
        // pause done in onStop; the STOPPED state is sent only from here.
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
        // Shares the counter with the pause path. For example, stop then resume in quick
        // succession posts generations 5 and 6, and only 6 runs.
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
                // The connect state goes first, so the page sees the current connection before the
                // older queued responses and events.
                flushPendingIfReady(webView)
            } catch (e: Throwable) {
                Logger.e(TAG, "WebView resume lifecycle failed", e)
            }
        }
    }

    /**
     * Returns the WebView only when the lateinit is set, logging and returning null otherwise.
     */
    private fun getReadyWebView(): WebView? {
        return if (::mWebView.isInitialized) {
            mWebView
        } else {
            Logger.w(TAG, "WebView 尚未初始化，跳过生命周期同步")
            null
        }
    }

    /**
     * The page receives the enum constant's name, such as STOPPED or RESUMED.
     */
    private fun sendWebActivityState(webView: WebView, state: ActivityLifecycleState) {
        JsBridgeManager.sendEvent(
            webView,
            BridgeMethod.WEB_ACTIVITY_STATE.methodName,
            AuboBridgeData.WebActivityLifecycleState(state.name),
        )
    }

    /**
     * Order matters: voice and speech are released first, then connections, then listeners, and
     * finally the WebView is taken apart. cleanUpConnections returns early if finish already ran
     * it.
     */
    override fun onDestroy() {
        // Cleared first, so isRunning() reports false while teardown is still in progress.
        running = false
        // The arbitrator is released before voiceWakeManager is set to null.
        voiceAudioArbitrator.release()
        voiceWakeManager = null
        // Fails any speech requests still waiting, with a page-destroyed message, and shuts the
        // engine down.
        releaseTextToSpeech()
        cleanUpConnections()
        // Each teardown step is wrapped, so one failure cannot skip the rest or super.onDestroy.
        runCatching {
            EventBus.getDefault().unregister(this)
        }

        WifiStateManager.removeWifiStateReceiver()
        WifiStateManager.release(this)
        // Releases network monitoring, including any realtime monitor the page started.
        networkDiagnosticManager.release()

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
                // Removing the chrome client stops WebView callbacks from reaching this activity
                // while it is destroyed.
                mWebView.webChromeClient = null
                mWebView.removeAllViews()
                mWebView.destroy()
            }
        }
        // Dropping the wrapper lets initWebShell-built state be collected along with the activity.
        auboWeb = null

        super.onDestroy()
    }

    /**
     * 请求音频录制权限
     */
    private fun requestRecordAudioPermission(onResult: (Boolean) -> Unit) {
        // A callback is passed in because the result arrives asynchronously. Callers such as
        // mWebChromeClient and the voice wake branch act on true or false.
        XXPermissions.with(this)
            .permission(android.Manifest.permission.RECORD_AUDIO)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // A partial grant counts as denied.
                    onResult(allGranted)
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    // The caller learns the result before the settings page opens for a
                    // permanently denied permission.
                    onResult(false)
                    if (doNotAskAgain) XXPermissions.startPermissionActivity(this@RobotMainActivity, permissions)
                    else Logger.e("权限被拒绝:$permissions")
                }
            })
    }

    /**
     * Called by voiceAudioArbitrator when listening should start. The manager is built on first
     * use with a listener that opens the page's command dialog on a wake word.
     */
    private fun startVoiceWakeListening() {
        if (voiceWakeManager == null) {
            voiceWakeManager = VoiceWakeManager(
                this,
                object : VoiceWakeManager.Listener {
                    override fun onWakeWordDetected(score: Float) {
                        // Wake words are ignored while the page is in the background or voice wake
                        // is off.
                        if (!voiceAudioArbitrator.pageInForeground || !voiceAudioArbitrator.voiceWakeEnabled) {
                            return
                        }
                        if (::mWebView.isInitialized) {
                            // The dialog event is sent directly, not buffered; the foreground
                            // check above already rules out a paused page.
                            JsBridgeManager.sendEvent(
                                mWebView,
                                BridgeMethod.TOGGLE_COMMAND_DIALOG.methodName,
                                AuboBridgeData.CommandDialogState(true),
                            )
                        }
                    }

                    // Per-frame scores are ignored; only detections matter here.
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
        // Stops listening but keeps the manager for the next start.
        voiceWakeManager?.stop()
    }

    /**
     * The response reports only whether speak() accepted the utterance, not whether playback
     * finished.
     */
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
                val rate = request?.speechRate?.takeIf { it.isFinite() && it > 0f }?.coerceIn(0.5f, 2.0f) ?: 1.0f
                val pitch = request?.pitch?.takeIf { it.isFinite() && it > 0f }?.coerceIn(0.5f, 2.0f) ?: 1.0f
                val utteranceId = "audio-${System.currentTimeMillis()}"
                tts.setSpeechRate(rate)
                tts.setPitch(pitch)
                tts.setLanguage(resolveTextToSpeechLocale(request?.language))
                val spoken = tts.speak(text, if (request?.queueMode == 1) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.SUCCESS
                onResult(AuboBridgeData.TextToSpeechResponse(spoken, if (spoken) null else "TTS 播报失败"))
                Logger.i(TAG, "speakTextBySystemTts started: id=$utteranceId, text=$text")
            },
            onFailed = { error ->
                onResult(AuboBridgeData.TextToSpeechResponse(false, error))
            },
        )
    }

    /**
     * There are three paths. A ready engine is used at once. An engine that is still initializing
     * makes the request wait in the queue. No engine at all starts initialization, unless no
     * text-to-speech service is installed, in which case every queued request fails.
     */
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
            // The service list is also folded into the failure message, for example "pkg/cls" or
            // "none".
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
            // The timeout is armed before the engine is constructed, so it covers the whole
            // initialization, even if the callback never arrives.
            scheduleTextToSpeechInitTimeout()
            // The application context keeps the engine from holding this activity. The init result
            // is moved back to the UI thread, where the queue lives.
            textToSpeech = TextToSpeech(applicationContext) { status ->
                runOnUiThread {
                    onTextToSpeechInitResult(status, installedTtsServiceSummary)
                }
            }
        }
    }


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
        // Cleared first, so the timeout cannot also fire after a real result.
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
            // Audio attributes are applied once per engine, before the first queued request
            // speaks.
            configureTextToSpeechEngine(textToSpeech)
            requests.forEach { it.onReady(textToSpeech) }
            return
        }

        // Queued requests fail first; the engine is reset afterwards, and that reset also clears
        // the timeout.
        failPendingTextToSpeechRequests(
            "TTS 引擎初始化失败, status=$status, services=$installedTtsServiceSummary"
        )
        // The engine is shut down and set to null. The next ensureTextToSpeech call then starts a
        // fresh initialization.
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
            // Asks the package manager for services that handle the TTS service action. Flags 0
            // means default matching.
            packageManager.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
                .mapNotNull { resolveInfo ->
                    val serviceInfo = resolveInfo.serviceInfo ?: return@mapNotNull null
                    "${serviceInfo.packageName}/${serviceInfo.name}"
                }
        } catch (e: Exception) {
            Logger.e(TAG, "查询系统 TTS 服务失败", e)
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
        // Any earlier timeout is removed first, so at most one is ever pending.
        clearTextToSpeechInitTimeout()
        val timeoutRunnable = Runnable {
            // If init already succeeded, the timeout does nothing, so a ready engine is never
            // reset by it.
            if (textToSpeechReady) {
                return@Runnable
            }
            val message = "TTS 引擎初始化超时，请检查系统文字转语音引擎是否已安装或启用"
            Logger.e(TAG, message)
            // Queued requests are failed before the engine is reset, so each caller gets the
            // timeout message.
            failPendingTextToSpeechRequests(message)
            resetTextToSpeechEngine()
        }
        textToSpeechInitTimeoutRunnable = timeoutRunnable
        textToSpeechHandler.postDelayed(timeoutRunnable, TTS_INIT_TIMEOUT_MS)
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
        // Removing a runnable that already ran does nothing, so this is harmless after the timeout
        // has fired.
        textToSpeechInitTimeoutRunnable?.let(textToSpeechHandler::removeCallbacks)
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
        // The queue is copied and cleared before any callback runs, so a callback can queue a new
        // request without losing it or disturbing this loop.
        val requests = ArrayList(pendingTextToSpeechRequests)
        pendingTextToSpeechRequests.clear()
        requests.forEach { it.onFailed(error) }
    }

    /**
     * 取消所有等待中的 TTS 请求（语音仲裁需要停止播报时调用）。
     */
    private fun clearPendingTextToSpeech() {
        // Reached through voiceAudioArbitrator's stop callback: waiting requests fail with an
        // interrupted message before the engine is stopped.
        failPendingTextToSpeechRequests("TTS 播报已被中断")
    }

    /**
     * 转义后可放入 JS 单引号字符串字面量。
     */
    private fun escapeJsString(value: String): String {
        // Backslashes must be escaped first, or the backslashes added by the later steps would be
        // doubled. For example, it's\x becomes it\'s\\x. U+2028 and U+2029 are escaped because
        // they end a line inside older JavaScript string literals.
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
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
        // The engine is reset even while initialization is in progress. Its later init callback
        // then sees a null engine and fails anything queued.
        resetTextToSpeechEngine()
    }

    /**
     * Also cancels the init timeout, so a timeout left over from an earlier engine can never shut
     * down an engine created later.
     */
    private fun resetTextToSpeechEngine() {
        // Clearing the ready flag before shutdown means any new request starts a fresh
        // initialization.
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

        // Known tags map to fixed locales. Any other tag is split on "_" into a language and an
        // optional region.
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
                val parts = normalized.split("_").filter { it.isNotBlank() }
                if (parts.size == 1) {
                    // A single segment, such as "fr", yields a language-only locale.
                    Locale(parts[0])
                } else {
                    // For example, "zh-SG" becomes Locale("zh", "SG"); any third or later segment
                    // is ignored.
                    Locale(parts[0], parts[1].uppercase(Locale.ROOT))
                }
            }
        }
        // The locale is handed to setLanguage in speakTextBySystemTts; that call's result is not
        // checked.
        return locale
    }

    override fun finish() {
        // Every finish path, including initView's failure path, tears down connections before the
        // activity finishes.
        cleanUpConnections()
        super.finish()
    }

    /**
     * Stops the status loop first, so nothing is pushed after this point. It then drops buffered
     * data. The SDK callback is detached before disconnecting, so the disconnect cannot launch a
     * push. Finally the backend socket is closed with its callback detached.
     */
    private fun cleanUpConnections() {
        // The flag is set before any work, so a second finish() call returns here and does not
        // unbind or disconnect twice.
        if (connectionsCleanedUp) return
        connectionsCleanedUp = true
        Logger.i(TAG, "清理连接")
        stopConnectStatePush()
        pendingLatestConnectState = null
        pendingEvents.clear()
        // Activity 已进入关闭流程，解绑连接状态回调并断开 SDK。
        AuboSdkBridgeManager.getInstance().setSdkConnectStateCallback(null)
        AuboSdkBridgeManager.getInstance().disconnectSdk()
        closeBackendSocket(detachCallback = true)
    }

    private fun hideSystemUI() {
        // Used by the devices matched in initHuaWeiSystemUI and by restoreSystemUiRunnable.
        // Swiping shows the bars only briefly.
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
            // Showing only the navigation bar keeps the status bar hidden while the keyboard is
            // open.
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
        // The bars are updated right away; the delayed restore below hides them again a moment
        // after the keyboard closes.
        updateNavigationBarForIme(isVisible)
        if (!isVisible && !isXiaomiImeCompatMode()) {
            // Remove before posting so at most one delayed restore is pending, and it runs 120 ms
            // after the most recent trigger.
            window.decorView.removeCallbacks(restoreSystemUiRunnable)
            // For example, a keyboard that closes and reopens within 120 ms leaves imeVisible
            // true, so the restore runs and does nothing.
            window.decorView.postDelayed(restoreSystemUiRunnable, 120)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only regaining focus matters, for example after a dialog or another screen closes.
        if (!hasFocus) return
        if (isXiaomiImeCompatMode()) {
            return
        }
        // The same delayed restore as after the keyboard closes, so the bars hide again once the
        // window is back in front.
        window.decorView.removeCallbacks(restoreSystemUiRunnable)
        window.decorView.postDelayed(restoreSystemUiRunnable, 120)
    }

    /**
     * status is stored as the buffered message's ts and is never sent to the page.
     */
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
            // Posting defers the send to the WebView's thread, after work already queued there.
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
            // Eviction always removes the oldest entry, whether it is a response or an event.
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
        // For example, " null " and "" both return null, while "{\"a\":1}" returns a JSONObject,
        // "[1]" a JSONArray, and "ok" the string "ok".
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
                TAG,
                "parse buffered response failed, method=$methodName, error=${throwable.message}"
            )
            normalized
        }
    }

    private fun postOrBufferConnectState(connectStateData: AuboBridgeData.ConnectStateData) {
        // The same three conditions as postOrBuffer: foreground, a WebView that exists, and one
        // that is attached to a window.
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
        // Clears the connect-state events from the shared queue, so
        // flushPendingConnectStateIfReady delivers only the value stored above.
        removeBufferedConnectStateEvents()
    }

    private fun postOrBufferEvent(eventName: String, data: Any?, status: String) {
        // Events that are sent immediately skip the queue. Once sending is allowed, new events can
        // therefore reach the page before older queued ones.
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
        // Each event keeps its status only as a timestamp field; dispatchPendingMessage sends just
        // the name and data.
        pendingEvents.add(PendingMessage.Event(eventName, data, status))
    }

    private fun removeBufferedConnectStateEvents() {
        // An empty queue returns without allocating a filtered copy.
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
        // The filtered list keeps the original order of the remaining messages.
        filtered.forEach(pendingEvents::add)
    }

    /**
     * Sends at most 10 buffered messages per post and schedules the rest 16 ms later while the
     * page stays in the foreground; for example, 25 pending messages go out as 10, 10 and 5.
     */
    private fun flushPendingIfReady(webView: WebView) {
        // Does nothing while the WebView is detached; queued messages wait for the next resume.
        if (!::mWebView.isInitialized || !webView.isAttachedToWindow) return
        if (pendingEvents.isEmpty()) return

        // Messages leave the queue before the post runs, so a later flush cannot pick them up a
        // second time.
        val batch = ArrayList<PendingMessage>(PENDING_FLUSH_BATCH_SIZE)
        while (batch.size < PENDING_FLUSH_BATCH_SIZE && pendingEvents.isNotEmpty()) {
            batch.add(pendingEvents.removeFirst())
        }

        webView.post {
            batch.forEach { msg ->
                dispatchPendingMessage(webView, msg)
            }
            // The follow-up flush is scheduled only while the page stays in the foreground. After
            // onPause, the rest waits for the next resume.
            if (pageInForeground && pendingEvents.isNotEmpty()) {
                webView.postDelayed({ flushPendingIfReady(webView) }, 16)
            }
        }
    }


    /**
     * The ts field of either message is not forwarded.
     */
    private fun dispatchPendingMessage(webView: WebView, msg: PendingMessage) {
        // Responses are matched to their request id on the page side, while events are matched by
        // name.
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
        // Both checks leave pendingLatestConnectState untouched, so a later resume can still
        // deliver it.
        if (!::mWebView.isInitialized) return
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

    /**
     * Updates the page's language when the system configuration changes while the activity is
     * alive.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the first, preferred locale decides the frontend language.
        val locale = newConfig.locales[0]
        // Before the WebView exists, the language change is not sent.
        if (::mWebView.isInitialized) {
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
    /**
     * Pairs the success and failure callbacks of one waiting speech request. Exactly one of them
     * is called when the queue is drained.
     */
    private data class PendingTextToSpeechRequest(
        val onReady: (TextToSpeech) -> Unit,
        val onFailed: (String) -> Unit
    )

    /**
     * Both kinds share pendingEvents, so responses and events are replayed in the order they were
     * buffered.
     */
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

    /**
     * The file scan fills file, and the MediaStore query fills uri. installDownloadedApkByName
     * prefers uri when present.
     */
    private data class ApkFileCandidate(
        val apkName: String,
        val filePath: String,
        val fileSize: Long,
        val modifiedTime: Long,
        val file: File? = null,
        val uri: Uri? = null
    )
}

/**
 * 随键盘动画同步目标 View 的 paddingBottom
 */
private class ImeInsetsAnimationCallback(private val target: View) : WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP) {

    /**
     * Bottom padding captured when a keyboard animation starts, used as the starting point for
     * interpolation.
     */
    private var startBottom = 0

    /**
     * Only keyboard animations record a start value; other inset animations are ignored.
     */
    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
            startBottom = target.paddingBottom
        }
    }

    /**
     * Interpolates from startBottom to the current keyboard inset using the animation's eased
     * fraction. For example, opening from 0 to 800 px at fraction 0.25 gives 200 px, and closing
     * from 800 px at fraction 0.5 gives 400 px. Without a running keyboard animation, the target
     * is applied directly.
     */
    override fun onProgress(insets: WindowInsetsCompat, runningAnimations: MutableList<WindowInsetsAnimationCompat>): WindowInsetsCompat {
        val imeAnim = runningAnimations.find {
            it.typeMask and WindowInsetsCompat.Type.ime() != 0
        }
        // When no keyboard animation is running, progress is taken as 1, which the else branch
        // below already covers.
        val progress = imeAnim?.interpolatedFraction ?: 1f
        val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())

        val imeBottom = if (imeVisible) {
            insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        } else {
            0
        }


        val animPaddingBottom = if (imeAnim != null) {
            (startBottom + (imeBottom - startBottom) * progress).toInt()
        } else {
            imeBottom
        }

        // updatePadding changes only the bottom padding, leaving the other sides as they are.
        target.updatePadding(bottom = animPaddingBottom)
        return insets
    }

    /**
     * After the keyboard animation ends, the padding is set once more from the root's final
     * insets. Posting lets those insets settle first, and this corrects any rounding left by toInt
     * in onProgress.
     */
    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
            target.post {
                ViewCompat.getRootWindowInsets(target)?.let {
                    val bottom = if (it.isVisible(WindowInsetsCompat.Type.ime())) {
                        it.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    } else {
                        0
                    }
                    target.updatePadding(bottom = bottom)
                }
            }
        }
    }
}
