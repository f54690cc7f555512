/*
 * Zips the log directory's files into a cache file, POSTs it to the robot, and replies to the web
 * page under the page's callback id. Zipping and uploading run on the IO dispatcher, and the
 * result is set on the main thread. Any exception becomes a state 0 reply, so the page gets an
 * answer either way.
 */
package cn.galritra.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.util.LogFileHelper
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.AUBOSingle
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.util.GsonUtil
import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/** 机器人主页面的 ViewModel：把本机日志打包上传到控制器工作空间。 */
class RobotMainViewModel : BaseViewModel() {

    /** 一次上传的结果：[callbackId] 为网页请求的 id，[data] 为回复给网页的内容。 */
    data class UploadLogResult(val callbackId: String, val data: Any?)

    /**
     * Kept private and writable here, and exposed read-only as uploadLogToWebLiveData.
     */
    private val uploadLogResult = MutableLiveData<UploadLogResult>()
    val uploadLogToWebLiveData: LiveData<UploadLogResult> = uploadLogResult

    /**
     * The 60 s write timeout allows for sending the zip body, and the 30 s read timeout for the
     * controller's answer.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 把日志目录下的文件打成 zip 上传，[packRuleCode] 原样转给控制器。
     * 成功时 state=1、logPath 为控制器返回的保存路径；失败时 state=0、logPath 为空。
     */
    fun uploadLogToWorkspace(activity: Activity, packRuleCode: Int, callbackId: String) {
        // Only the application context goes into the coroutine, so the Activity isn't held during
        // the upload.
        val context = activity.applicationContext
        viewModelScope.launch {
            val data = withContext(Dispatchers.IO) {
                runCatching { packAndUpload(context, packRuleCode) }.getOrElse {
                    Logger.e("RobotMainViewModel", "upload log failed", it)
                    AuboBridgeData.UploadLogToWebData(state = 0, logPath = "")
                }
            }
            // value rather than postValue, because viewModelScope resumes here on the main
            // dispatcher.
            uploadLogResult.value = UploadLogResult(callbackId, data)
        }
    }

    private fun packAndUpload(context: Context, packRuleCode: Int): AuboBridgeData.UploadLogToWebData {
        val logDir = LogFileHelper.getOrCreateLogDir("00RLogs/${AUBOSingle.LOG_DIR}", context)
        // The millisecond timestamp keeps names distinct between uploads, and the same name is
        // sent as the fileName parameter.
        val zip = File(context.cacheDir, "${AUBOSingle.LOG_FILE_NAME_PRE}_log_${System.currentTimeMillis()}.zip")
        try {
            // Only top-level files go in, flat, by name. An empty or unreadable directory still
            // gives an empty zip.
            ZipOutputStream(zip.outputStream()).use { out ->
                logDir.listFiles()?.filter { it.isFile }?.forEach { file ->
                    out.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
            val url = "${NetUrl.robotBaseUrl}${NetUrl.UPLOAD_LOG_TO_WORKSPACE}".toHttpUrl().newBuilder()
                .addQueryParameter("packRuleCode", packRuleCode.toString())
                .addQueryParameter("fileName", zip.name)
                .build()
            val request = Request.Builder().url(url).post(zip.asRequestBody("application/zip".toMediaType())).build()
            client.newCall(request).execute().use { response ->
                val body = GsonUtil.fromJson(response.body?.string(), JsonObject::class.java)
                val logPath = body?.getAsJsonObject("data")?.get("logPath")?.asString
                // check throws unless the status is 2xx and data.logPath is present.
                check(response.isSuccessful && logPath != null) { "upload rejected: ${response.code} $body" }
                return AuboBridgeData.UploadLogToWebData(state = 1, logPath = logPath)
            }
        } finally {
            // The cache zip is deleted whether the upload returns or throws.
            zip.delete()
        }
    }
}
