package cn.galritra.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import cn.galritra.api.NetUrl
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.PingPongCallback
import cn.galritra.connect.WebSocketConnectStateCallback
import cn.galritra.connect.WebSocketPingPong
import cn.galritra.data.AUBOSingle
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.util.GsonUtil
import cn.galritra.viewmodel.RobotMainViewModel
import com.google.gson.JsonElement
import okhttp3.WebSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    companion object {
        fun isRunning(): Boolean {
            return running
        }

    }

    private var splashImagePath: String? = null
    private var commonInfoServer: CommonInfo? = null
    /**
     * This scope is on the main thread with its own Job and is not tied to the lifecycle, so its
     * coroutines, including the poll loop, run until cancelled explicitly.
     */
    private val connectionScope = CoroutineScope(Dispatchers.Main + Job())
    private var connectStatePushJob: Job? = null
    /**
     * 当前 SDK 连接状态
     */
    @Volatile
    private var sdkConnectState: Boolean = false

    /**
     * WebView 引用
     */
    lateinit var mWebView: WebView

    /**
     * 最近一次 WebSocket 关闭码，连接打开或失败时置 null
     */
    private var currentCloseCode: Int? = null

    /**
     * 探测到的延迟，由轮询定时刷新
     */
    @Volatile
    private var delayTime: Long? = null

    /**
     * 初始化连接管理器：监听 SDK 和 WebSocket 连接状态变化，并更新内部状态。
     */
    private fun initConnectionManagers() {
        // 1. 监听SDK连接状态变化
        sdkConnectState = AuboSdkBridgeManager.getInstance().isSdkConnected()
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
        WebSocketPingPong.webSocketConnectStateCallback = object : WebSocketConnectStateCallback {
            override fun onOpen() {
                // WS 连接成功：重置最近关闭码与延迟
                Logger.i("RobotMainActivity", "WebSocket连接打开")
                currentCloseCode = null
                delayTime = null
                connectionScope.launch {
                    handleWebSocketOpen()
                }
            }

            override fun onFailure() {
                Logger.i("RobotMainActivity", "WebSocket连接失败")
                currentCloseCode = null
                delayTime = null
                connectionScope.launch {
                    handleWebSocketFailure()
                }
            }

            override fun onClosed(code: Int, reason: String) {
                // WS 连接关闭：记录关闭码并清空延迟
                Logger.i("RobotMainActivity", "WebSocket连接关闭, code=$code, reason=$reason")
                // The close code stays set until the next open or failure clears it, so every push
                // in between reports it.
                currentCloseCode = code
                delayTime = null
                connectionScope.launch {
                    handleWebSocketClosed()
                }
            }
        }

        // 两个监听并行运行，分别捕获 SDK 和 WS 的状态变化
        lifecycleScope.launch {
            // Both watchers are children of lifecycleScope and end when the activity is destroyed.
            launch { watchSdkConnection() }
            launch { watchBackendConnection() }
        }
    }

    /**
     * 启动 SDK 连接与 WebSocket 连接
     */
    private fun startConnections() {
        val robotIp = AUBOSingle.IPAddress
        // Without CommonInfo, the SDK connects with robot index 0.
        val lastRobotIndex = commonInfoServer?.lastRobotIndex ?: 0
        Logger.i("RobotMainActivity", "启动连接, robotIp=$robotIp, lastRobotIndex=$lastRobotIndex")
        AuboSdkBridgeManager.getInstance().connectSdk(robotIp, lastRobotIndex = lastRobotIndex)

        // 初始化WebSocket并启动Ping Pong服务
        val wsUrl = "ws://${robotIp}:8091"
        // 将 WS 消息转发到 Web 层处理
        val pingPongCallback = object : PingPongCallback {
            override fun onWS(webSocket: WebSocket) {
                // 暂不处理
            }

            override fun onOpen(webSocket: WebSocket) {
                // 暂不处理
            }

            override fun onMessageString(messageString: String) {
                // 直接把原始字符串透传给 Web 层
                Logger.i("WebSocket message received")
                // Messages that arrive before mWebView is assigned are discarded; the check avoids
                // reading an unset lateinit.
                if (::mWebView.isInitialized) {
                    JsBridgeManager.sendWSToWeb(webView = mWebView, wsMessage = messageString)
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
        WebSocketPingPong.setIsClosed(false)
        WebSocketPingPong.start()
    }

    /**
     * 启动连接状态轮询：每 1 秒探测延迟并推送一次完整连接状态。
     */
    private fun startConnectStatePush() {
        // Cancels any earlier loop first, so calling this twice never leaves two loops pushing.
        stopConnectStatePush()
        Logger.i("RobotMainActivity", "启动连接状态持续推送")
        connectStatePushJob = connectionScope.launch {
            while (isActive) {
                // 后端在线时探测延迟，离线时置 null
                if (WebSocketPingPong.isBackendConnected) {
                    // 延迟探测在 IO 线程执行，避免阻塞主线程
                    delayTime = withContext(Dispatchers.IO) { measureLatency() }
                } else {
                    // Clearing the delay here keeps a stale latency from being pushed while the
                    // backend is offline.
                    delayTime = null
                }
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
        connectStatePushJob?.cancel()
        connectStatePushJob = null
    }

    /**
     * 组装并推送当前连接状态到 WebView。
     */
    private fun pushConnectState() {
        // The backend flag is read fresh on each push, while the other fields come from the
        // callbacks.
        val backendConnected = WebSocketPingPong.isBackendConnected
        val connectState = AuboBridgeData.ConnectStateData(
            sdkConnectState,
            backendConnected,
            currentCloseCode,
            delayTime
        )
        // Before mWebView is assigned, this state is dropped rather than buffered; the next cycle
        // rebuilds it.
        if (::mWebView.isInitialized) {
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
            AUBOSingle.IPAddress = entryRobotIp
            NetUrl.updateRobotBaseUrl(entryRobotIp)
            // A mismatch is only logged; the entry IP still replaces the global address and base
            // URL.
            if (commonInfoServer?.serverIp.isNullOrEmpty().not() && commonInfoServer?.serverIp != entryRobotIp) {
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
        val height = mBind.root.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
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
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        // If the file cannot be decoded, the splash background is left unchanged.
        val bitmap = BitmapFactory.decodeFile(path, decodeOptions) ?: return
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
        return (Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) ||
                Build.BRAND.equals("Xiaomi", ignoreCase = true) ||
                Build.BRAND.equals("Redmi", ignoreCase = true)) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM // Android 15+
    }
}
