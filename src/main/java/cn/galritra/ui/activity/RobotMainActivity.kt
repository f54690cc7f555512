package cn.galritra.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.addCallback
import cn.galritra.auboweb.AuboWeb
import cn.galritra.auboweb.DefaultWebClient
import cn.galritra.auboweb.WebChromeClient
import cn.galritra.auboweb.WebViewClient
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.CommonInfo
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.network.NetworkDiagnosticManager
import cn.galritra.ui.widget.WebLayout
import cn.galritra.util.AuboWebChromeCLient
import cn.galritra.viewmodel.RobotMainViewModel
import cn.galritra.voicewake.VoiceAudioArbitrator
import cn.galritra.voicewake.VoiceWakeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.EventBus

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {
    companion object {
        private const val TAG = "RobotMainActivity"
        private const val REQUEST_SELECT_FILE = 1001
        private const val MAIN_URL = "file:///android_asset/web/dist/index.html?webConfig=%7B%22sdkType%22%3A%22nativeSdk%22%2C%22showIpDialog%22%3A%5B%22native%22%5D%2C%22htmlSource%22%3A%22webview%22%2C%22backendFailedDialogMode%22%3A%22onlyH5%22%7D"
        private const val REQUEST_INSTALL_UNKNOWN_APPS = 1002
        private const val BOOT_TIMEOUT_MS = 2500L
        private const val PENDING_FLUSH_BATCH_SIZE = 10
        private const val TTS_INIT_TIMEOUT_MS = 5000L
        private const val VOICE_WAKE_TEST_MODE = false

        @Volatile
        private var running: Boolean = false
        fun isRunning(): Boolean = running

    }
    private var textToSpeech: TextToSpeech? = null
    private var textToSpeechReady = false
    private var textToSpeechInitTimeoutRunnable: Runnable? = null
    private var voiceWakeManager: VoiceWakeManager? = null

    private var auboWeb: AuboWeb? = null
    lateinit var mWebView: WebView
    var jsPostData: AuboBridgeData.JSPostData? = null
    lateinit var mWebChromeClient: AuboWebChromeCLient
    private var uploadCallback: ValueCallback<Array<Uri>>? = null


    var addJsBridge: Boolean = false
    var commonInfoServer: CommonInfo? = null
    private var currentCloseCode: Int? = null
    private var mainPageStarted = false
    private var bootDone = false

    private var splashImagePath: String? = null

    private var pendingInstallApkName: String? = null

    private var pendingLatestConnectState: AuboBridgeData.ConnectStateData? = null

    private var imeVisible = false

    private var pageInForeground = false

    @Volatile
    private var webLifecycleGeneration = 0


    @Volatile
    private var connectionsCleanedUp = false

    @Volatile
    private var returningToSearchDevice = false

    @Volatile
    private var sdkConnectState = false

    @Volatile
    internal var delayTime: Long? = null

    @Volatile
    internal var rtdeBridgeLifecycleGeneration = 0

    private val connectionScope = CoroutineScope(Dispatchers.Main + Job())
    private var connectStatePushJob: Job? = null
    private var disconnectedPushJob: Job? = null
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

    private val restoreSystemUiRunnable = Runnable {
        if (!imeVisible && !isXiaomiImeCompatMode()) {
            hideSystemUI()
        }
    }

    private val textToSpeechHandler by lazy { Handler(Looper.getMainLooper()) }

    private val pendingTextToSpeechRequests = ArrayDeque<PendingTextToSpeechRequest>()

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
        )
    }

    private val endDevices = mutableListOf<AuboBridgeData.DeviceInfoByUDP>()

    private val bootTimeoutRunnable = Runnable {
        if (bootDone) return@Runnable
        bootDone = true
        Logger.w("bootstrap timeout -> keep commonInfoServer from intent and start page")
        startMainPageOnce()
    }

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
                    parent?.removeView(view)
                    view.loadUrl("about:blank") // 清空内容
                    view.removeAllViews()
                    view.destroy()
                    addJsBridge = false
                    // 2. 重新创建一个新的WebView
                    mBind.linMainWeb.removeAllViews()
                    initWeb()
                }
                // 返回true，表示我们已经处理了这个事件，应用不会崩溃
                return true
            }
            // 如果不是崩溃，由父类处理
            return super.onRenderProcessGone(view, detail)
        }
    }

    private val fileChooserClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: android.webkit.WebChromeClient.FileChooserParams
        ): Boolean {
            uploadCallback = filePathCallback
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = fileChooserParams.acceptTypes.firstOrNull() ?: "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.mode == android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
            }
            startActivityForResult(intent, REQUEST_SELECT_FILE)
            return true
        }
    }

    private val pendingEvents = ArrayDeque<PendingMessage>()
    private val MAX_CACHE = 100


    override fun initView(savedInstanceState: Bundle?) {
        running = true
        try {
            // 系统UI
            if (isHuaweiOrHonor()) {
                initHuaWeiSystemUI()
            } else if (isXiaomiImeCompatMode()) {
                initStableSystemUI()
            } else {
                initSystemUI()
            }
            initData()
            EventBus.getDefault().register(this)
            initWebShell()
            startMainPageOnce()
            registerWifiStateManager()
            observeUploadLogResult()
        } catch (e: Exception) {
            Logger.e(TAG, "initView failed", e)
            finish()
        }
    }

    private fun initWebShell() {
        mWebChromeClient = AuboWebChromeCLient(
            this,
            { uploadCallback = it },
            voiceAudioArbitrator::updateMediaModeForceAsset
        )
        auboWeb = AuboWeb.with(this)
            .setAuboWebParent(mBind.linMainWeb, LinearLayout.LayoutParams(-1, -1)).closeIndicator()
            .setWebChromeClient(mWebChromeClient).setWebViewClient(safeWebViewClient)
            .setMainFrameErrorView(cn.galritra.auboweb.R.layout.auboweb_error_page, -1)
            .setSecurityType(AuboWeb.SecurityType.STRICT_CHECK)
            .setWebLayout(WebLayout(this))
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .interceptUnkownUrl()
            .createAuboWeb().ready().go("about:blank")
        val webView = auboWeb?.webCreator?.webView
        if (webView != null) {
            mWebView = webView

            mWebView.isFocusable = true
            mWebView.isFocusableInTouchMode = true
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && isXiaomiImeCompatMode()) {
                mWebView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
            mWebView.settings?.apply {
                // 允许文件访问
                allowFileAccess = true

                // 允许文件对文件的访问
                // 警告：有安全风险，请谨慎使用
                allowFileAccessFromFileURLs = true

                // 允许文件访问所有网络资源（包括其他域名）
                // 警告：有安全风险，请谨慎使用
                allowUniversalAccessFromFileURLs = true

                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
            }
            addJsBridge(webView)
        }
        onBackPressedDispatcher.addCallback(this) {
            if (::mWebView.isInitialized) {
                JsBridgeManager.sendEvent(mWebView, BridgeMethod.ON_NATIVE_BACK.methodName, null)
            }
        }

    }

    private fun startMainPageOnce() {
        if (mainPageStarted) return
        mainPageStarted = true
        if (::mWebView.isInitialized) {
            mWebView.loadUrl(MAIN_URL)
        }
        initConnectionManagers()
    }
}
