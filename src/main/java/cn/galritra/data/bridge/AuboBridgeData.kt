/*
 * Holds the field-only value types passed through a bridge for actions, download progress, device
 * discovery, speech, subscriptions and SDK calls. Every nested class carries fields and, where
 * present, companion constants, with no methods of its own. Most are Kotlin data classes, which
 * get generated equals, hashCode, toString and copy. JSPostData and DownloadStatus are plain
 * classes whose fields all start with defaults, so they can be built empty and filled in field by
 * field.
 */
package cn.galritra.data.bridge

/**
 * The outer class declares no state; its nested classes are not inner, so each can be created
 * without an instance of it.
 */
class AuboBridgeData {

    data class Data(
        var code: Int,
        var deviceId: String,
        var userId: String,
        var appId: String,
        var authorization: String
    )

    /**
     * As a plain class it compares by identity and has no generated copy or toString, and every
     * field is optional, so any of them may still be null when read.
     */
    class JSPostData {
        var action: String? = null //接口名
        var response: String? = null //结果码
        var data: String? = null //返回的数据
        /**
         * Defaults to 0, so a code that was never set cannot be told apart from an explicit 0.
         */
        var code: Int = 0//web:结果码
        var id: String? = null //web:请求id
    }

    /**
     * The payload type T is chosen per use, while action and response are non-null here, unlike
     * the nullable strings in JSPostData.
     */
    data class BodyData<T>(
        var action: String,
        var response: String,
        var data: T
    )

    data class ActivityData(
        var url: String,
        var title: String
    )

    data class NetworkIP(
        var ip: String,
        var networkModel: String
    )

    data class EvokeScanCode(
        var typeSource: Int
    )

    data class FinishScanCode(
        var resultQRCode: String,
        var typeSource: Int
    )

    /**
     * The first six fields must be given, and the last five fall back to empty strings or 0 when a
     * caller leaves them out.
     */
    data class DeviceInfoByUDP(
        var ip: String,
        var id: String,
        var name: String,
        var status: Int,
        var runStatus: String,
        var interfaceVersion: String,
        var serverId: String = "",
        var occupiedIp: String = "",
        var lastRobotIndex: Int = 0,
        var primaryHmiType: String = "",
        var reqMiss: Int = 0
    )

    /**
     * Both values default to empty strings, so ServerIdAndClientIdData() yields an instance with
     * neither id set.
     */
    data class ServerIdAndClientIdData(
        val serverId: String = "",
        val clientId: String = ""
    )

    data class WebActivityLifecycleState(
        var state: String
    )

    data class DownloadInfo(
        var url: String,
        var path: String,
        var timestamp: String,
        var outputName: String? = null,
        var httpMethod: String? = null,
        var callbackName: String
    )

    class DownloadStatus {
        /**
         * Starts at 0, which matches none of the companion constants; those run from 1 for start
         * to 5 for an authorization failure.
         */
        var status: Int = 0
        var total: Long = 0
        var download: Long = 0
        var timestamp: String? = null
        var outputFileName: String? = null

        companion object {
            const val DOWNLOAD_STATUS_START = 1
            const val DOWNLOAD_STATUS_DOWNLOADING = 2
            const val DOWNLOAD_STATUS_SUCCESS = 3
            const val DOWNLOAD_STATUS_FAILED = 4
            const val DOWNLOAD_AUTHORIZATION_FAILED = 5
        }
    }

    data class ClipboardData(
        var clipboardText: String
    )

    data class LanguageData(
        val language: String
    )

    /**
     * showIpDialog is an Array, so the generated equals compares it by reference: two instances
     * with equal array contents are still unequal.
     */
    data class WebConfigData(
        val sdkType: String,
        val showIpDialog: Array<String>,
        val htmlSource: String,
        val backendFailedDialogMode: String
    )

    data class ClientDeviceInfo(
        val appId: String,
        val versionCode: String,
        val versionName: String,
        val manufacturer: String,
        val deviceModel: String,
        val deviceName: String,
        val deviceBrand: String,
        val osVersion: String,
        val osType: String
    )

    /**
     * closeCode and delayTime stay null unless a caller supplies them.
     */
    data class ConnectStateData(
        val sdkConnectState: Boolean,
        val backendConnectState: Boolean,
        val closeCode: Int? = null,
        val delayTime: Long? = null
    )

    data class CommandDialogState(
        val active: Boolean
    )

    data class WebAudioCaptureState(
        val active: Boolean = false
    )

    data class VoiceWakeupState(
        val voiceWakeup: Boolean = false
    )

    data class DownloadedApkInfo(
        var apkName: String,
        var filePath: String,
        var fileSize: Long,
        var modifiedTime: Long,
        var readable: Boolean = true
    )

    data class DownloadedApkListResponse(
        var downloadPath: String,
        var apkList: List<DownloadedApkInfo>
    )

    data class ApkDownloadQuery(
        var apkNames: List<String>? = null
    )

    data class HtmlSourceData(
        var htmlSource: String
    )

    data class SetSkinInfo(
        var skinType: Int
    )

    data class SourceChannelInfo(
        var source: String,
        var project: String,
        var webviewInfo: String
    )

    data class CommonOperationResponse(
        val success: Boolean,
        val error: String? = null
    )

    data class ShowGoToWifiAlertData(
        var title: String,
        var content: String,
        var btnTxt: String
    )

    data class LogData(var logStr: String)

    data class InstallDownloadedApkParams(
        var apkName: String
    )

    /**
     * Only success is required, and the other three fields remain null when not filled in.
     */
    data class InstallDownloadedApkResponse(
        var success: Boolean,
        var apkName: String? = null,
        var needPermission: Boolean? = null,
        var error: String? = null
    )

    data class CopyLogFileData(
        var sourceFileName: String,
        var targetFileName: String
    )

    data class UploadLogToWebData(
        val state: Int,
        val logPath: String
    )

    data class UploadLogToAppData(
        val packRuleCode: Int
    )

    /**
     * Every field has a default, so an empty request carries blank text, language zh_CN, queueMode
     * 0 and rate and pitch of 1.0f.
     */
    data class TextToSpeechRequest(
        val text: String = "",
        val language: String = "zh_CN",
        val queueMode: Int = 0,
        val speechRate: Float = 1.0f,
        val pitch: Float = 1.0f
    )

    data class TextToSpeechResponse(
        val success: Boolean,
        val error: String? = null
    )

    /**
     * Same shape as RtdeSubscribeParams except that topicName is a list, which lets one request
     * name several topics.
     */
    data class RtdeBatchSubscribeParams(
        val type: String,
        val robotIndex: Int,
        val topicName: List<String>,
        val frequency: Int
    )

    data class RtdeSubscribeParams(
        val type: String,
        val robotIndex: Int,
        val topicName: String,
        val frequency: Int
    )

    data class RtdeSubscribeResponse(
        val success: Boolean,
        val error: String? = null
    )

    data class SdkCallParams(
        val target: String,
        val data: List<SdkCallStep>
    )

    /**
     * args defaults to null, which is a different value from an empty list, and the items in it
     * can be of any type.
     */
    data class SdkCallStep(
        val name: String,
        val args: List<Any>? = null
    )

    /**
     * params is typed Any?, so a reader must check its runtime type before using it.
     */
    data class SdkCallResponse(
        val success: Boolean,
        val params: Any? = null,
        val error: String? = null
    )

}
