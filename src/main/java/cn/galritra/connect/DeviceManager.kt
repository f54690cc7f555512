/*
 * Discovers devices on the local network from JSON multicast packets and publishes the live set as
 * a read-only map flow keyed by sender IP. Each packet parsed in onUdpMessage updates the devices
 * map and the lastActiveTime map, which share the same keys, and reports its IP to
 * ObservedIpRegistry. A loop started on first access to the object drops devices that have been
 * silent too long. Network changes clear both maps, then either stop the listener or restart it
 * after a short delay.
 */
package cn.galritra.connect

import android.net.Network

import cn.galritra.baseframe.util.Logger
import cn.galritra.util.GsonUtil

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 设备发现管理器
 *
 * 职责：
 * 1. 通过 [UDPManager] 在局域网监听广播，解析 JSON -> [UDPBroadcastData]
 * 2. 维护设备在线状态：超过阈值未活跃则剔除
 * 3. 对外暴露只读状态流 [devicesFlow]，供 UI 收集
 * 4. 处理网络变化：
 *    - 无网络：停止监听并清空列表
 *    - 有网络：延迟重启 UDP 广播监听
 *
 * 线程模型：
 * - 使用 Dispatchers.IO 作为后台作用域
 * - 每 2s 检查一次，检测离线设备
 */
object DeviceManager {

    /** 局域网设备列表专用 UDP 组播地址 */
    private const val UDP_MULTICAST_ADDRESS = "239.1.1.6"
    private const val UDP_MULTICAST_PORT = 8092
    /**
     * The check runs every 2 s, so a silent device disappears roughly 6 to 8 s after its last
     * packet.
     */
    private const val OFFLINE_TIMEOUT_MS = 6_000L // 离线判定超时

    /**  当前在线设备*/
    private val devices = ConcurrentHashMap<String, UDPBroadcastData>()
    /** 设备最后活跃时间戳（ms）*/
    private val lastActiveTime = ConcurrentHashMap<String, Long>()

    /** 后台协程作用域：使用 SupervisorJob 避免一个协程失败影响其它协程，使用 IO 作为默认调度器*/
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 内部可变状态流*/
    private val _devicesFlow = MutableStateFlow<Map<String, UDPBroadcastData>>(emptyMap())
    /** 对外只读状态流*/
    val devicesFlow: StateFlow<Map<String, UDPBroadcastData>> = _devicesFlow.asStateFlow()

    enum class NetworkTransport {
        WIFI,
        ETHERNET,
        CELLULAR,
        VPN,
        OTHER,
        NONE
    }

    /**
     * When only hasNetwork is given, transport defaults to OTHER for true and NONE for false.
     */
    data class NetworkState(
        val hasNetwork: Boolean,
        val transport: NetworkTransport = if (hasNetwork) NetworkTransport.OTHER else NetworkTransport.NONE,
        val token: String? = null,
        val network: Network? = null,
        val iface: String? = null
    )

    /**
     * The initial value equals NetworkState(false), so a first onNetworkChanged(false) is treated
     * as unchanged and returns early.
     */
    @Volatile
    private var lastNetworkState: NetworkState =
        NetworkState(hasNetwork = false, transport = NetworkTransport.NONE, token = null, network = null, iface = null)

    /**
     * 网络恢复后重启 UDP 监听的作业句柄。
     * 仅保留最近一次触发的延迟任务。
     */
    @Volatile
    private var restartJob: Job? = null

    /**
     * A blank message is dropped, and any exception from parsing or registry updates is caught and
     * logged. Entries written before the failure stay in the maps, but the flow is not
     * republished.
     */
    private fun onUdpMessage(message: String, senderIP: String) {
        try {
            if (message.isBlank()) {
                Logger.e("DeviceManager", "Received empty UDP message from $senderIP")
                return
            }

            val now = System.currentTimeMillis()

            // Gson 解析到 UDPBroadcastData
            val data = GsonUtil.getGsonInstance().fromJson(message, UDPBroadcastData::class.java)

            // 以发送来源 IP 作为 map key（始终可用）
            devices[senderIP] = data
            // A repeat packet from the same IP overwrites the previous data and refreshes its
            // timestamp, so one IP holds one entry.
            lastActiveTime[senderIP] = now

            // Record the sender IP; fall back to the common info's server id when the top-level one is blank.
            val serverId = data.serverId.ifBlank { data.commonInfo.serverId }
            ObservedIpRegistry.updateFromUdp(serverId, data.commonInfo.id, senderIP)

            // Publishes a copy rather than the live concurrent map, so collectors see a fixed
            // snapshot.
            _devicesFlow.value = devices.toMap()
        } catch (e: Exception) {
            Logger.e("DeviceManager", "Failed to parse UDP JSON from $senderIP: ${e.message}\nRaw: $message", e)
        }
    }

    /**
     * Runs once on first access to the object. The status loop lives as long as the scope, which
     * nothing here cancels.
     */
    init {
        // 1) 启动 UDP 监听
        startUdpListener()

        // 2) 启动离线检测循环：每 2s 检查一次
        scope.launch {
            while (isActive) {
                delay(2_000)
                checkDeviceStatus()
            }
        }
    }

    /**
     * 启动 UDP 监听。
     * 仅启动一次，后续由网络恢复逻辑按需重启。
     */
    private fun startUdpListener() {
        UDPManager.receiveMulticast(
            address = UDP_MULTICAST_ADDRESS,
            port = UDP_MULTICAST_PORT,
            onMessageReceived = { msg, ip -> onUdpMessage(msg, ip) }
        )
    }

    /**
     * 检查设备在线状态；超过阈值未活跃则移除。
     */
    private fun checkDeviceStatus() {
        val now = System.currentTimeMillis()
        // Example: with now=10000, a last-active time of 3500 gives 6500 > 6000 and is removed,
        // while 4000 gives exactly 6000 and is kept.
        val toRemove = lastActiveTime.filterValues { now - it > OFFLINE_TIMEOUT_MS }.keys.toList()
        if (toRemove.isNotEmpty()) {
            toRemove.forEach {
                devices.remove(it)
                lastActiveTime.remove(it)
            }
            // Republishes only when something was removed, which avoids redundant emissions.
            _devicesFlow.value = devices.toMap()
        }
    }

    /**
     * 网络变化回调
     *
     * 行为：
     * - 无网络 -> 停止监听并清空设备列表
     * - 有网络 -> 延迟重启 UDP 监听
     */
    fun onNetworkChanged(hasNetwork: Boolean) {
        onNetworkChanged(NetworkState(hasNetwork = hasNetwork))
    }

    /**
     * 网络变化回调（包含网络归属信息）。
     */
    fun onNetworkChanged(state: NetworkState) {
        // Skip when the state is unchanged.
        val prev = lastNetworkState
        // Only hasNetwork, transport and token are compared, so a change in network or iface alone
        // does not trigger a restart.
        if (prev.hasNetwork == state.hasNetwork &&
            prev.transport == state.transport &&
            prev.token == state.token
        ) {
            return
        }
        lastNetworkState = state
        Logger.i(
            "DeviceManager",
            "onNetworkChanged hasNetwork=${state.hasNetwork}, transport=${state.transport}, token=${state.token}"
        )

        // 取消上一次未执行的重启任务
        restartJob?.cancel()
        // Under quick successive changes, only the restart from the latest state can run. A loss
        // after a gain cancels the pending restart before stopping the listener.
        restartJob = null

        if (state.hasNetwork) {
            // 恢复网络时清空旧设备
            clearAllDevices("networkAvailable:${state.transport}")
            // 延迟 800ms 后重启
            restartJob = scope.launch {
                // The restart uses the network and iface captured from the state that scheduled
                // it.
                delay(800)
                UDPManager.restartMulticast(
                    address = UDP_MULTICAST_ADDRESS,
                    port = UDP_MULTICAST_PORT,
                    network = state.network,
                    iface = state.iface,
                    onMessageReceived = ::onUdpMessage
                )
            }
        } else {
            // 断网时清空旧设备
            clearAllDevices("networkLost")
            // 断网时停止监听
            UDPManager.stopMulticast()
        }
    }

    /**
     * 清空设备列表。
     */
    fun clearAllDevices(reason: String? = null) {
        Logger.i("DeviceManager", "clearAllDevices, reason=$reason")
        // Both maps are cleared together, so the status check never sees a timestamp without a
        // device.
        devices.clear()
        lastActiveTime.clear()
        // 推送空列表，驱动 UI 清空
        _devicesFlow.value = emptyMap()
    }

    /**
     * 获取设备列表：
     * @return List<Pair<senderIP, UDPBroadcastData>>
     * - senderIP：始终来自 UDP 包来源
     */
    fun getDeviceWithIPs(): List<Pair<String, UDPBroadcastData>> {
        // Iterates the live concurrent map, so entries added or removed during the call may or may
        // not appear.
        return devices.map { (senderIp, data) -> senderIp to data }
    }

    /**
     * 获取所有设备的 CommonInfo。
     */
    fun getCommonInfos(): List<CommonInfo> {
        return devices.values.map { it.commonInfo }
    }
}
