/*
 * Sweeps a range of hosts on one subnet with HTTP GET requests and publishes every reply that
 * parses into a CommonInfo through httpFlow. startPeriodic repeats a sweep on a fixed delay, and
 * refreshOnce runs a single sweep on demand. Each sweep starts one coroutine per host, limits how
 * many run at once with a semaphore, and registers each hit's IP before collecting it. The subnet,
 * port, path and concurrency settings are read again on every sweep.
 */
package cn.galritra.connect

import cn.galritra.data.repository.ApiResponse
import cn.galritra.util.GsonUtil
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HttpDiscovery
 * - 并发探测 172.18.14.0-254 的 8090 端口，路径默认为 /api/settings/robot-name/info
 * - 严格解析响应中的 data 作为 CommonInfo
 * - 通过 ObservedIpRegistry 更新 IP 绑定
 */
object HttpDiscovery {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope and any later loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _httpFlow = MutableStateFlow<List<CommonInfo>>(emptyList())
    val httpFlow: StateFlow<List<CommonInfo>> = _httpFlow.asStateFlow()

    @Volatile
    var subnetPrefix: String = "172.18.14"
    @Volatile
    var startHost: Int = 0
    @Volatile
    var endHost: Int = 254
    @Volatile
    var port: Int = 8090
    @Volatile
    var path: String = "/api/settings/robot-name/info"

    @Volatile
    var concurrency: Int = 64
    @Volatile
    var connectTimeoutMs: Long = 500
    @Volatile
    var readTimeoutMs: Long = 800
    @Volatile
    var callTimeoutMs: Long = 1200

    /**
     * The timeouts are read only once, when the client is first used, so changing them afterwards
     * has no effect on requests.
     */
    private val client by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Each call launches a new loop, and earlier loops keep running and writing the same flow.
     */
    fun startPeriodic(periodMs: Long = 10_000L) {
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                // A failed sweep clears the published list.
                try { _httpFlow.value = fetchFromHttp() } catch (_: Exception) { _httpFlow.value = emptyList() }
                delay(periodMs)
            }
        }
    }

    suspend fun refreshOnce() {
        // Unlike the periodic loop, a failure here keeps the previously published list.
        try { _httpFlow.value = fetchFromHttp() } catch (_: Exception) {}
    }

    private suspend fun fetchFromHttp(): List<CommonInfo> = coroutineScope {
        val results = Collections.synchronizedList(mutableListOf<CommonInfo>())
        // With coerceAtLeast(1), a concurrency of zero or below still gives one permit instead of
        // failing the Semaphore constructor.
        val semaphore = Semaphore(concurrency.coerceAtLeast(1))
        // With the defaults, 0..254 creates 255 jobs with at most 64 requests in flight. If
        // startHost is greater than endHost, the range is empty and the sweep returns an empty
        // list.
        val jobs = (startHost..endHost).map { host ->
            async(Dispatchers.IO) {
                if (!isActive) return@async
                semaphore.withPermit {
                    try {
                        val ip = "$subnetPrefix.$host"
                        val url = "http://$ip:$port$path"
                        val request = Request.Builder().url(url).get().header("Accept", "application/json").build()
                        // A non-2xx status, an empty body or an unparseable reply skips the host
                        // silently. Connection errors are caught below, so one host never fails
                        // the whole sweep.
                        client.newCall(request).execute().use { resp ->
                            if (resp.isSuccessful) {
                                val body = resp.body?.string()
                                if (body != null) {
                                    val info = parseCommonInfoFromApi(body)
                                    if (info != null) {
                                        // The registry is updated before the result is collected,
                                        // so every returned entry already has its IP bound.
                                        ObservedIpRegistry.updateFromHttp(info.serverId, info.id, ip)
                                        results.add(info)
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {}
                }
            }
        }
        jobs.awaitAll()
        // Copies the synchronized list so callers get a plain snapshot.
        results.toList()
    }

    private fun parseCommonInfoFromApi(json: String): CommonInfo? {
        val gson = GsonUtil.getGsonInstance()
        return try {
            val type = object: TypeToken<ApiResponse<CommonInfo>>() {}.type
            val wrapper = gson.fromJson<ApiResponse<CommonInfo>>(json, type)
            // A reply with non-null data passes when either success is true or code is 200. For
            // example, success=false with code=200 is still accepted.
            if (wrapper != null && wrapper.data != null && (wrapper.success || wrapper.code == 200)) wrapper.data else null
        } catch (_: Exception) { null }
    }
}
