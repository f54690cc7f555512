package cn.galritra.ui.activity

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.currentActivity
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.baseframe.util.Logger
import cn.galritra.baseframe.util.getIpAndTypePreferEthernetTether
import cn.galritra.baseframe.util.getNetworkTypeFromCM
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.DeviceManager
import cn.galritra.connect.WebSocketPingPong
import cn.galritra.data.AUBOSingle
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.network.NetworkMonitorOperationResult
import cn.galritra.ui.widget.showSingleButtonDialog
import cn.galritra.util.copyTextToClipboard
import cn.galritra.util.copyFile
import cn.galritra.util.GsonUtil
import cn.galritra.util.LogStorageUtil
import cn.galritra.util.pasteTextFromClipboard
import cn.galritra.util.WifiStateManager
import cn.galritra.viewmodel.RobotMainViewModel
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import java.util.Locale
import org.json.JSONObject

// This file shows part 4 of 8 of the RobotMainActivity class: the JavaScript bridge entry point
// that routes requests from the web page to native actions and sends the responses back.
// Members used here and declared in other parts of the class:
//   private var running: Boolean (companion)
//   private fun getNetworkDiagnosticManager(): NetworkDiagnosticManager
//   private fun getVoiceAudioArbitrator(): VoiceAudioArbitrator
//   fun initWeb()
//   private fun getStoragePermissions(): List<String>
//   private fun queryReadableDownloadedApks(apkNames: List<String>?): List<AuboBridgeData.DownloadedApkInfo>
//   private fun installDownloadedApkByName(apkName: String, requestId: String, method: String)
//   fun returnToSearchDevice()
//   fun closeBackendSocket(Boolean = false)
//   fun download(downloadInfo: AuboBridgeData.DownloadInfo, requestId: String)
//   private fun postOrBuffer(id: String, json: String, timestamp: String, method: String)
//   private fun postOrBufferEvent(eventName: String, data: Any, timestamp: String)
//   fun toFrontendLang(locale: Locale): String
//   speakTextBySystemTts
class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    companion object {
        fun isRunning(): Boolean = running
    }

    lateinit var mWebView: WebView
    private val endDevices: MutableList<AuboBridgeData.DeviceInfoByUDP> = mutableListOf()
    private var addJsBridge: Boolean = false
    private var commonInfoServer: CommonInfo?= null

    private var currentCloseCode: Int? = null

    /**
     * 延迟上报
     * */
    @Volatile
    var delayTime: Long? = null
    /** SDK 运行连接状态 */
    @Volatile
    private var sdkConnectState: Boolean = false

    @JavascriptInterface
    fun webToNativeRpcBridge(queryAction: String) {
        runCatching {
            val webView = mWebView ?: run {
                Logger.d("webview = null")
                return
            }
            val jsonObject = JSONObject(queryAction)
            val isRequest = jsonObject.optBoolean("request", true)
            val id = jsonObject.optString("id", "")
            val method = jsonObject.optString("method", "")
            val params = if (jsonObject.has("params")) jsonObject.get("params") else null
            if (method != BridgeMethod.SAVE_LOG.methodName) {
                Logger.d("Receive messages $queryAction")
            }
            if (!isRequest) {
                Logger.w("RobotMainActivity", "忽略非请求类型 JSBridge 消息, method=$method, id=$id")
                return
            }
            when (method) {
                BridgeMethod.GET_NETWORK_IP.methodName -> { //获取ip
                    val context = currentActivity!!
                    val ipAndType = context.getIpAndTypePreferEthernetTether()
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
                    val webConfigData = AuboBridgeData.WebConfigData(
                        platform = "nativeSdk",
                        platformKinds = arrayOf("native"),
                        appContext = "webview",
                        eventEntryMode = "h5ToNative"
                    )
                    JsBridgeManager.sendResponse(webView, id, method, webConfigData)
                }

                BridgeMethod.GET_COMMON_SERVER_INFO.methodName -> {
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
                    getVoiceAudioArbitrator().setVoiceWakeEnabled(request?.voiceWakeup == true)
                    JsBridgeManager.sendResponse(
                        webView,
                        id,
                        method,
                        AuboBridgeData.VoiceWakeupState(getVoiceAudioArbitrator().voiceWakeEnabled)
                    )
                }

                BridgeMethod.SET_WEB_AUDIO_CAPTURE_STATE.methodName -> {
                    val request =
                        GsonUtil.fromJson(params?.toString(), AuboBridgeData.WebAudioCaptureState::class.java)
                    getVoiceAudioArbitrator().setWebAudioCaptureActive(request?.active == true)
                    JsBridgeManager.sendResponse(
                        webView,
                        id,
                        method,
                        AuboBridgeData.WebAudioCaptureState(
                            getVoiceAudioArbitrator().webAudioCaptureActive
                        )
                    )
                }

                BridgeMethod.TEXT_TO_SPEECH.methodName -> {
                    val request =
                        GsonUtil.fromJson(params?.toString(), AuboBridgeData.TextToSpeechRequest::class.java)
                    speakTextBySystemTts(request) { response ->
                        JsBridgeManager.sendResponse(webView, id, method, response)
                    }
                }

                BridgeMethod.GET_WIFI_INFO.methodName -> {
                    val wifiInfo = WifiStateManager.getWifiInfo(this)
                    Logger.i("wifiInfo${GsonUtil.toJson(wifiInfo)}")
                    JsBridgeManager.sendResponse(webView, id, method, wifiInfo)
                }

                BridgeMethod.GET_CLIENT_DEVICEINFO.methodName -> {
                    val clientDeviceInfo = AuboBridgeData.ClientDeviceInfo(
                        packageName = "cn.custom_robotics",
                        versionCode = "1001624",
                        versionName = "0.10.1-rc.24+a303b5d",
                        manufacturer = Build.MANUFACTURER,
                        deviceModel = Build.MODEL,
                        deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                        brand = Build.BRAND,
                        androidVersion = "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}",
                        platform = "Android"
                    )
                    Logger.i("clientDeviceInfo $clientDeviceInfo")
                    JsBridgeManager.sendResponse(webView, id, method, clientDeviceInfo)
                }

                BridgeMethod.CURRENT_CONNECTED_DEVICE.methodName -> {
                    val data = AuboBridgeData.NetworkIP(
                        AUBOSingle.getIPAddress(),
                        getNetworkTypeFromCM()
                    )
                    JsBridgeManager.sendResponse(webView, id, method, data)
                }

                BridgeMethod.GO_TO_WIFI_SETTING.methodName -> {
                    startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }

                BridgeMethod.EXIT_APP.methodName -> {
                    returnToSearchDevice()
                }

                BridgeMethod.RELOAD_WEBVIEW.methodName -> {
                    runOnUiThread {
                        val webView = mWebView
                        (webView.parent as? ViewGroup)?.removeView(webView)
                        webView.loadUrl("about:blank")
                        webView.removeAllViews()
                        webView.destroy()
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
                    val permissionList = getStoragePermissions()
                    XXPermissions.with(this)
                        .permission(permissionList) // 申请多个权限
                        .request(object : OnPermissionCallback {
                            override fun onGranted(
                                permissions: List<String>,
                                allGranted: Boolean
                            ) {
                                download(downloadInfo, id)
                            }

                            override fun onDenied(
                                permissions: List<String>,
                                doNotAskAgain: Boolean
                            ) {
                                val responws = AuboBridgeData.DownloadStatus()
                                responws.status = 5
                                responws.timestamp = "${System.currentTimeMillis()}"
                                postOrBufferEvent(
                                    downloadInfo.callbackName,
                                    responws,
                                    "${System.currentTimeMillis()}"
                                )
                                if (doNotAskAgain) {
                                    XXPermissions.startPermissionActivity(
                                        this@RobotMainActivity, permissions
                                    )
                                }
                            }
                        })
                }

                BridgeMethod.GET_DOWNLOADED_APK_LIST.methodName -> {
                    val query =
                        runCatching {
                            GsonUtil.fromJson(
                                params?.toString(),
                                AuboBridgeData.ApkDownloadQuery::class.java
                            )
                        }.getOrNull()
                    val files = queryReadableDownloadedApks(query?.apkNames)
                    val data = AuboBridgeData.DownloadedApkListResponse(
                        baseDir = "/Download/",
                        files = files
                    )
                    JsBridgeManager.sendResponse(webView, id, method, data)
                }

                BridgeMethod.INSTALL_DOWNLOADED_APK.methodName -> {
                    val request =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.InstallDownloadedApkParams::class.java
                        )
                    installDownloadedApkByName(request.apkName, id, method)
                }

                BridgeMethod.COPY_CLIPBOARD.methodName -> {
                    val copyText =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.ClipboardData::class.java
                        )
                    copyTextToClipboard(this, copyText.clipboardText)

                }

                BridgeMethod.SAVE_LOG.methodName -> {
                    val logData =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.LogData::class.java
                        )
                    LogStorageUtil.storeFrontendLog(this, logData.logStr)
                }

                BridgeMethod.CLOSE_SPLASH_VIEW.methodName -> {
                    runOnUiThread {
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
                    val params =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.CopyLogFileData::class.java
                        )
                    copyFile(
                        this,
                        params.sourceFileName,
                        params.targetFileName
                    )
                    JsBridgeManager.sendEvent(
                        mWebView,
                        BridgeMethod.COPY_LOG_FILE.methodName,
                        null
                    )
                }

                BridgeMethod.SHOW_GO_TO_WIFI_ALERT.methodName -> {
                    val params =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.ShowGoToWifiAlertData::class.java
                        )
                    runOnUiThread {
                        showSingleButtonDialog(
                            this,
                            params.title,
                            params.content,
                            params.btnTxt
                        ) {
                            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        }
                    }
                }

                BridgeMethod.SHOW_EXIT_APP_ALERT.methodName -> {
                    val params =
                        GsonUtil.fromJson(
                            params?.toString(),
                            AuboBridgeData.ShowGoToWifiAlertData::class.java
                        )
                    runOnUiThread {
                        showSingleButtonDialog(
                            this,
                            params.title,
                            params.content,
                            params.btnTxt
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
                                if (!allGranted) {
                                    Logger.i("获取部分权限成功，但部分权限未正常授予")
                                    return
                                }
                                Logger.i("获相机权限成功")
                                val intent = Intent(this@RobotMainActivity, QRCodeScanActivity::class.java)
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
                    val clipboardText = pasteTextFromClipboard(this) ?: ""
                    val copyText = AuboBridgeData.ClipboardData(clipboardText)
                    JsBridgeManager.sendResponse(webView, id, method, copyText)
                }

                BridgeMethod.GET_DEVICELIST_BY_UDP.methodName -> {
                    endDevices.clear()
                    DeviceManager.getDeviceWithIPs().forEach { (ip, edp) ->
                        val deviceInfoByUDP =
                            AuboBridgeData.DeviceInfoByUDP(
                                ip = ip,
                                id = edp.commonInfo.id,
                                name = edp.commonInfo.name,
                                status = edp.commonInfo.status,
                                runStatus = edp.commonInfo.runStatus,
                                interfaceVersion = edp.commonInfo.interfaceVersion,
                                serverId = edp.serverId,
                                occupiedIp = edp.commonInfo.occupiedIp,
                                lastRobotIndex = edp.commonInfo.lastRobotIndex,
                                primaryHmiType = edp.commonInfo.primaryHmiType,
                                isLastConnectedDevice = 0 // 前端处理，设置默认值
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
                                val uploadLogToWebData =
                                    AuboBridgeData.UploadLogToWebData(
                                        statusCode = 0,
                                        orderNumber = "",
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
                            data = sdkResult
                        )
                        JsBridgeManager.sendResponse(webView, id, method, response)
                    } catch (e: Exception) {
                        Logger.e("RobotMainActivity", "SDK call failed", e)
                        
                        // 构建错误响应
                        val errorResponse = AuboBridgeData.SdkCallResponse(
                            success = false,
                            message = e.message
                        )
                        JsBridgeManager.sendResponse(webView, id, method, errorResponse)
                    }
                }

                BridgeMethod.CALL_AUBO_SDK_RTDE.methodName -> {
                    // RTDE订阅桥接处理
                    try {
                        val paramsJson = params?.toString() ?: "{}"
                        val paramsObj = JSONObject(paramsJson)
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
                                true
                            }

                            "registerScriptError" -> {
                                AuboSdkBridgeManager.getInstance().registerScriptError()
                                true
                            }

                            else -> {
                                Logger.w("RobotMainActivity", "Unknown RTDE type: $type")
                                false
                            }
                        }

                        val response = AuboBridgeData.RtdeSubscribeResponse(
                            success = result
                        )
                        JsBridgeManager.sendResponse(webView, id, method, response)
                    } catch (e: Exception) {
                        Logger.e("RobotMainActivity", "RTDE call failed", e)
                        val errorResponse = AuboBridgeData.RtdeSubscribeResponse(
                            success = false,
                            message = e.message
                        )
                        JsBridgeManager.sendResponse(webView, id, method, errorResponse)
                    }
                }

                BridgeMethod.GET_CONNECT_STATE.methodName -> {
                    val s = WebSocketPingPong.isBackendConnected()
                    val connectStateData = AuboBridgeData.ConnectStateData(
                        sdkConnectState = sdkConnectState,
                        backendConnectState = s,
                        closeCode = currentCloseCode,
                        delayTime = delayTime
                    )
                    JsBridgeManager.sendResponse(webView, id, method, connectStateData)
                }

                BridgeMethod.START_NETWORK_REALTIME_MONITOR.methodName -> {
                    getNetworkDiagnosticManager().startRealtimeMonitoring { result ->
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
                    getNetworkDiagnosticManager().stopRealtimeMonitoring()
                    JsBridgeManager.sendResponse(
                        webView,
                        id,
                        method,
                        NetworkMonitorOperationResult(success = true)
                    )
                }

                BridgeMethod.START_NETWORK_MANUAL_CHECK.methodName -> {
                    val started = getNetworkDiagnosticManager().startManualCheck { result ->
                        if (isFinishing || isDestroyed) return@startManualCheck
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
                        closeBackendSocket()
                        JsBridgeManager.sendResponse(
                            webView,
                            id,
                            method,
                            AuboBridgeData.CommonOperationResponse(success = true)
                        )
                    } catch (e: Exception) {
                        Logger.e("RobotMainActivity", "关闭后端WebSocket失败", e)
                        JsBridgeManager.sendResponse(
                            webView,
                            id,
                            method,
                            AuboBridgeData.CommonOperationResponse(
                                success = false,
                                message = e.message
                            )
                        )
                    }
                }

                else -> {
                    Logger.w("JsBridgeManager", "unhandled method: $method")
                }
            }
        }.onFailure {
            Logger.e("JsBridge", " error", it)
        }
    }
}
