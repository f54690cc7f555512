/*
 * Maps each bridge operation to the camelCase name string carried in its methodName. The enum only
 * declares constants, with no lookup or behavior of its own. Code that turns a received name into
 * a constant has to compare against methodName, because it differs from the constant's own name in
 * letter case and word breaks. Both the order of the constants and their ordinals are shown in no
 * code here.
 */
package cn.galritra.data.bridge

enum class BridgeMethod(val methodName: String) {
    SAVE_LOG("saveLog"),
    MOVE_LOG_FILE_TO_AUBO("moveLogFileToAUBO"),
    GET_WIFI_INFO("getWifiInfo"),
    WIFI_CONNECT_STATE("wifiConnectState"),
    WIFI_OPEN_STATE("wifiOpenState"),
    WIFI_SIGNAL_STRENGTH("wifiSignalStrength"),
    DOWNLOAD_FILE("downloadFile"),
    GET_DOWNLOADED_APK_LIST("getDownloadedApkList"),
    INSTALL_DOWNLOADED_APK("installDownloadedApk"),
    SOURCE_INFO("sourceInfo"),
    /**
     * The string is "getDeviceListByUDP", so a name-based match such as valueOf on an uppercased
     * string would not find this constant.
     */
    GET_DEVICELIST_BY_UDP("getDeviceListByUDP"),
    FINISH_SCAN_CODE("finishScanCode"),
    EVOKE_SCAN_CODE("evokeScanCode"),
    GO_TO_WIFI_SETTING("goToWifiSetting"),
    COPY_CLIPBOARD("copyClipboard"),
    PASTE_CLIPBOARD("pasteClipboard"),
    /**
     * The value is "exitAPP", with "APP" in capitals, and a match on it must keep that case.
     */
    EXIT_APP("exitAPP"),
    WEB_ACTIVITY_STATE("webActivityState"),
    SELECT_FILE("selectFile"),
    COPY_LOG_FILE("copyLogFile"),
    DEBUG_TEST2("debugTest2"),
    DEBUG_TEST1("debugTest1"),
    GET_NETWORK_IP("getNetworkIP"),
    GET_CLIENT_DEVICEINFO("getClientDeviceInfo"),
    CLOSE_SPLASH_VIEW("closeSplashView"),
    SHOW_GO_TO_WIFI_ALERT("showGoToWifiAlert"),
    IS_NATIVE_APP("isNativeApp"),
    SHOW_EXIT_APP_ALERT("showExitAppAlert"),
    RELOAD_WEBVIEW("reloadWebView"),
    CURRENT_CONNECTED_DEVICE("currentConnectedDevice"),
    JUMP_SEARCH_DEVICE_ACTIVITY("jumpSearchDeviceActivity"),
    GET_COMMON_SERVER_INFO("getCommonServerInfo"),
    SET_LANGUAGE("setLanguage"),
    UPLOAD_LOG_TO_WORKSPACE("uploadLogToWorkspace"),
    ON_NATIVE_BACK("onNativeBack"),
    /**
     * From here to SDK_BATCH_UNSUBSCRIBE_TOPICS, the values share the "sdk" prefix.
     */
    SDK_RPC_CALL("sdkRpcCall"),
    SDK_CONNECT("sdkConnect"),
    SDK_DISCONNECT("sdkDisconnect"),
    SDK_LOGIN("sdkLogin"),
    SDK_SUBSCRIBE_TOPIC("sdkSubscribeTopic"),
    SDK_UNSUBSCRIBE_TOPIC("sdkUnsubscribeTopic"),
    SDK_TOPIC_CALLBACK("sdkTopicCallback"),
    SDK_BATCH_SUBSCRIBE_TOPICS("sdkBatchSubscribeTopics"),
    SDK_BATCH_UNSUBSCRIBE_TOPICS("sdkBatchUnsubscribeTopics"),
    CONNECT_STATE_CHANGE("connectStateChange"),
    GET_CONNECT_STATE("getConnectState"),
    START_NETWORK_REALTIME_MONITOR("startNetworkRealtimeMonitor"),
    STOP_NETWORK_REALTIME_MONITOR("stopNetworkRealtimeMonitor"),
    NETWORK_REALTIME_RESULT("networkRealtimeResult"),
    START_NETWORK_MANUAL_CHECK("startNetworkManualCheck"),
    /**
     * The constant reads CLINET but its value reads "getServerIdAndClientId", so only the value
     * matches that spelling.
     */
    GET_SERVER_ID_AND_CLINET_ID("getServerIdAndClientId"),
    GET_WEB_CONFIG("getWebConfig"),
    CLOSE_BACKEND_SOCKET("closeBackendSocket"),
    IS_AI_ASSISTANT_VOICE_WAKEUP_SUPPORTED("isAiAssistantVoiceWakeupSupported"),
    SET_WEB_AUDIO_CAPTURE_STATE("setWebAudioCaptureState"),
    TEXT_TO_SPEECH("textToSpeech"),
    TOGGLE_COMMAND_DIALOG("toggleCommandDialog"),
    CALL_AUBO_SDK_RTDE("callAuboSdkRtde"),
    CALL_AUBO_SDK("callAuboSdk")
}
