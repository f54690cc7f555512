/*
 * Sends control-occupancy calls to the robot as JSON POSTs and publishes the parsed results
 * through LiveData. A caller opens a request with beginNewRequest, passes its id to each call, and
 * closes it with endRequest. A response is published only if its id is still the active one for
 * that device. Each call runs on the IO dispatcher and unwraps ApiResponse, and a reply that is
 * unsuccessful or has no data counts as an error.
 */
package cn.galritra.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.repository.ApiResponse
import cn.galritra.data.repository.OccupiedPasswordData
import cn.galritra.data.repository.OccupyData
import cn.galritra.data.repository.OccupyResultData
import cn.galritra.util.GsonUtil
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 控制权申请与管理员密码占用，请求发往当前机器人（[NetUrl.robotBaseUrl]）。
 * 每台设备（deviceKey）同一时刻只有一个有效请求：结束的请求的结果不再发布。
 */
class AccessControlViewModel : BaseViewModel() {
    val occupyLiveData = MutableLiveData<OccupyResultData>()
    val occupyErrorLiveData = MutableLiveData<String>()
    val findOccupiedResultLiveData = MutableLiveData<Int>()
    val adminPasswordLiveData = MutableLiveData<Boolean>()
    val adminPasswordErrorLiveData = MutableLiveData<String>()

    /**
     * Ids only increase within this ViewModel and are never reused, so a late response can't match
     * a newer request.
     */
    private val requestSeq = AtomicLong()
    private val activeRequests = ConcurrentHashMap<String, Long>()

    /**
     * This overwrites any earlier id for the device, which makes the earlier request stale; for
     * example, ids 3 then 4 for the same key leave only 4 active.
     */
    fun beginNewRequest(deviceKey: String): Long =
        requestSeq.incrementAndGet().also { activeRequests[deviceKey] = it }

    fun endRequest(deviceKey: String, requestId: Long) {
        // The two-argument remove clears the entry only if it still holds this id, so ending an
        // old request can't end a newer one.
        activeRequests.remove(deviceKey, requestId)
    }

    fun initiateOccupyControl(deviceKey: String, requestId: Long, data: OccupyData) =
        post(deviceKey, requestId, NetUrl.OCCUPY_INITIATE, data, OccupyResultData::class.java, occupyLiveData, occupyErrorLiveData)

    /** 申请编号（uuid）尚未返回时不查询：此时的“不存在”不代表申请已结束。 */
    fun findOccupiedResult(deviceKey: String, requestId: Long, data: OccupyData) {
        if (data.uuid.isBlank()) return
        // javaObjectType gives the boxed Integer class for the data type. This query has no error
        // LiveData, so its failures are only logged.
        post(deviceKey, requestId, NetUrl.OCCUPY_RESULT, data, Int::class.javaObjectType, findOccupiedResultLiveData, null)
    }

    fun cancelOccupiedRequest(deviceKey: String, requestId: Long, data: OccupyData) =
        post(deviceKey, requestId, NetUrl.OCCUPY_CANCEL, data, Boolean::class.javaObjectType, null, null)

    fun occupyByAdminPassword(deviceKey: String, requestId: Long, data: OccupiedPasswordData) =
        post(deviceKey, requestId, NetUrl.OCCUPY_ADMIN_PASSWORD, data, Boolean::class.javaObjectType, adminPasswordLiveData, adminPasswordErrorLiveData)

    private fun <T> post(
        deviceKey: String,
        requestId: Long,
        path: String,
        body: Any,
        type: Class<T>,
        result: MutableLiveData<T>?,
        error: MutableLiveData<String>?,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val outcome = runCatching {
                val request = Request.Builder()
                    .url(NetUrl.robotBaseUrl + path)
                    .post(GsonUtil.toJson(body).toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(request).execute().use { resp ->
                    val json = resp.body?.string().orEmpty()
                    val parsed: ApiResponse<T>? = GsonUtil.getGsonInstance()
                        .fromJson(json, TypeToken.getParameterized(ApiResponse::class.java, type).type)
                    val data = parsed?.data
                    // An empty body parses to null and fails with the HTTP status code as its
                    // message, while a body that isn't JSON throws inside runCatching. For
                    // example, success=false with message X posts X to the error LiveData.
                    if (parsed == null || !parsed.success || data == null) {
                        throw IllegalStateException(parsed?.message ?: "HTTP ${resp.code}")
                    }
                    data
                }
            }
            // A result of a request that has ended (cancelled, superseded, popup closed) is dropped.
            if (activeRequests[deviceKey] != requestId) return@launch
            // postValue is used because this runs on an IO thread. The error text falls back to
            // the path when the exception has no message.
            outcome.onSuccess { result?.postValue(it) }.onFailure {
                Logger.e("AccessControlViewModel", "$path failed: ${it.message}")
                error?.postValue(it.message ?: path)
            }
        }
    }

    private companion object {
        /**
         * One client is shared by all instances, with a 3 s connect timeout and a 5 s read
         * timeout.
         */
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build()
    }
}
