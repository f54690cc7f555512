package cn.galritra.network

import android.content.Context
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.util.Logger
import cn.galritra.baseframe.util.getNetworkTypeFromCM
import cn.galritra.data.AUBOSingle
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 一次网络检测的结果：实时监测时作为 networkRealtimeResult 事件的数据，手动检测时作为回复发给网页。
 * [success] 为机器人可达；[latency] 为 TCP 连接耗时（毫秒），不可达时为 null；
 * [networkType] 为本机当前网络类型（ethernet、wifi、cellular、vpn、other、none）。
 */
data class NetworkDiagnosticResult(
    val success: Boolean,
    val robotIp: String,
    val latency: Long?,
    val networkType: String,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
)

/**
 * 机器人网络诊断：对机器人地址（[AUBOSingle.IPAddress]）的各服务端口同时发起 TCP 连接，
 * 任一端口连上即为可达，最快的连接耗时即为延迟。
 *
 * - 实时监测每 [MONITOR_INTERVAL_MS] 检测一次并回调结果，直到停止；页面在后台时暂停检测。
 *   连续 [LOST_LIMIT] 次不可达视为与机器人的网络已断开：停止监测并调用 [onNavigateBack]；
 *   不可达后未到该次数又恢复可达时调用 [onOther]。
 * - 手动检测只检测一次并回调一次；上一次手动检测未结束（含其回调）时不再开始。
 *
 * 回调都在后台线程执行。
 */
class NetworkDiagnosticManager(
    context: Context,
    private val onNavigateBack: () -> Unit,
    private val onOther: () -> Unit,
) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var monitorJob: Job? = null
    private val manualChecking = AtomicBoolean(false)

    @Volatile
    private var foreground = true

    /** 开始实时监测；已在监测时以新的回调重新开始。 */
    fun startRealtimeMonitoring(callback: (NetworkDiagnosticResult) -> Unit) {
        monitorJob?.cancel()
        monitorJob = scope.launch {
            var failures = 0
            while (isActive) {
                if (foreground) {
                    val result = check()
                    callback(result)
                    if (result.success) {
                        if (failures > 0) onOther()
                        failures = 0
                    } else if (++failures >= LOST_LIMIT) {
                        Logger.w(TAG, "机器人 ${result.robotIp} 连续 $failures 次不可达，返回搜索页")
                        onNavigateBack()
                        break
                    }
                }
                delay(MONITOR_INTERVAL_MS)
            }
        }
    }

    fun stopRealtimeMonitoring() {
        monitorJob?.cancel()
        monitorJob = null
    }

    /** 开始一次手动检测；已有手动检测在进行时返回 false。 */
    fun startManualCheck(callback: (NetworkDiagnosticResult) -> Unit): Boolean {
        if (!manualChecking.compareAndSet(false, true)) return false
        scope.launch {
            try {
                callback(check())
            } finally {
                manualChecking.set(false)
            }
        }
        return true
    }

    fun setForeground(isForeground: Boolean) {
        foreground = isForeground
    }

    fun release() {
        scope.cancel()
    }

    private suspend fun check(): NetworkDiagnosticResult = coroutineScope {
        val ip = AUBOSingle.IPAddress
        val networkType = appContext.getNetworkTypeFromCM()
        if (ip.isBlank()) {
            return@coroutineScope NetworkDiagnosticResult(false, ip, null, networkType, "NO_ROBOT_IP", "No robot address is set")
        }
        val latency = ROBOT_PORTS.map { port -> async { connectMillis(ip, port) } }.awaitAll().filterNotNull().minOrNull()
        if (latency == null) {
            NetworkDiagnosticResult(false, ip, null, networkType, "ROBOT_UNREACHABLE", "The robot at $ip cannot be reached")
        } else {
            NetworkDiagnosticResult(true, ip, latency, networkType)
        }
    }

    private fun connectMillis(ip: String, port: Int): Long? = try {
        Socket().use { socket ->
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            (System.nanoTime() - start) / 1_000_000
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        private const val TAG = "NetworkDiagnosticManager"
        private const val MONITOR_INTERVAL_MS = 1000L
        private const val CONNECT_TIMEOUT_MS = 1000
        private const val LOST_LIMIT = 3

        /** 机器人的服务端口：HTTP、后端 WebSocket、SDK RPC、脚本。 */
        private val ROBOT_PORTS = listOf(NetUrl.ROBOT_HTTP_PORT, 8091, 9012, 30003)
    }
}
