/*
 * Fetches the latest release description from the update source on an IO coroutine, then posts
 * either its data or an error message.
 */
package cn.galritra.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.repository.ApiResponse
import cn.galritra.util.GsonUtil
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/** 更新源发布的最新版本。 */
data class AppVersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val releaseDate: String = "",
    /** 安装包字节数 */
    val size: Long = 0,
    val changelog: String = "",
    /** 安装包下载地址 */
    val url: String = "",
)

/** 应用升级页：向 [NetUrl.appUpdateUrl] 查询最新版本。 */
class AppUpgradeViewModel : BaseViewModel() {

    // 查询结果（null 表示更新源没有发布版本）
    val versionInfo = MutableLiveData<AppVersionInfo?>()

    // 查询失败的原因
    val checkError = MutableLiveData<String>()

    /**
     * Built on the first check and kept for this ViewModel's lifetime.
     */
    private val client by lazy { OkHttpClient() }

    fun checkForUpdates() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(NetUrl.appUpdateUrl).get().build()
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    // The TypeToken subclass keeps the generic ApiResponse<AppVersionInfo> type
                    // for Gson.
                    val type = object : TypeToken<ApiResponse<AppVersionInfo>>() {}.type
                    val wrapper = GsonUtil.getGsonInstance().fromJson<ApiResponse<AppVersionInfo>>(resp.body?.string(), type)
                    // An empty body parses to null and posts null, the same as when no version is
                    // published.
                    versionInfo.postValue(wrapper?.data)
                }
            } catch (e: Exception) {
                Logger.e("AppUpgradeViewModel", "check for updates failed, url=${NetUrl.appUpdateUrl}", e)
                // Every failure is reported here: a non-2xx status as "HTTP code", network errors,
                // and malformed JSON. The message is used, or the exception's text when there is
                // no message.
                checkError.postValue(e.message ?: e.toString())
            }
        }
    }
}
