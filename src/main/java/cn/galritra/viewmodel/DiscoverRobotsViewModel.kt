/*
 * Merges robots found by UDP broadcast (DeviceManager.devicesFlow) with those found by HTTP
 * polling (HttpDiscovery.httpFlow) into the single list the UI observes through listData. A
 * successful start first copies the local subnet prefix into HttpDiscovery, then begins 30-second
 * polling and launches one collector that records UDP sender addresses in ObservedIpRegistry,
 * merges both sources and posts a new list only when its sorted signature changes. Network
 * callbacks all funnel into onNetworkChanged, which either starts discovery and runs an immediate
 * scan or empties the list. The @Volatile flags started and lastNetState are the state shared
 * across these calls.
 */
package cn.galritra.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.ext.getCurrentActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.DeviceManager
import cn.galritra.connect.HttpDiscovery
import cn.galritra.connect.ObservedIpRegistry
import cn.galritra.connect.getCommonInfoDisplayComparator
import cn.galritra.connect.observedIpOrNull
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class DiscoverRobotsViewModel : BaseViewModel() {

    // 上次的网络状态（用于过滤重复的系统回调）
    @Volatile
    private var lastNetState: DeviceManager.NetworkState? = null

    // 数据来源：UDP / HTTP
    enum class Src { UDP, HTTP }

    // 列表数据（UI观察）
    val listData = MutableLiveData<ArrayList<CommonInfo>>(arrayListOf())

    // 启动标志，避免重复启动
    @Volatile private var started = false

    /**
     * 在主线程获取局域网IP，如果IP有变化则更新 HttpDiscovery 的子网前缀
     * 返回 true 表示 subnetPrefix 有效且已同步，可以安全启动 HTTP 轮询
     */
    private fun updateSubnetPrefixIfNeeded(): Boolean {
        val ctx = getCurrentActivity()
        if (ctx == null) {
            Logger.w("DiscoverRobotsViewModel.updateSubnetPrefixIfNeeded() currentActivity is null")
            return false
        }
        val localIp = NetUtil.getPreferredIpAddress(ctx)
        if (localIp.isNullOrEmpty() || !localIp.contains(".")) {
            Logger.w("DiscoverRobotsViewModel.updateSubnetPrefixIfNeeded() localIp invalid: $localIp")
            return false
        }
        val newSubnetPrefix = localIp.substringBeforeLast(".")
        val oldSubnetPrefix = HttpDiscovery.subnetPrefix
        if (oldSubnetPrefix != newSubnetPrefix) {
            Logger.i("DiscoverRobotsViewModel", "subnetPrefix changed: $oldSubnetPrefix -> $newSubnetPrefix")
        }
        HttpDiscovery.subnetPrefix = newSubnetPrefix
        return true
    }

    /**
     * 启动 UDP + HTTP 数据融合，并持续推送给 [listData]
     * - 仅在第一次需要时真正启动 HTTP 周期轮询
     * - 把 UDP 的 `CommonInfo` 也登记到 ObservedIpRegistry（按 serverId/id 记录观测到的地址）
     */
    @OptIn(FlowPreview::class)
    fun start() {
        if (started) return

        // started stays false on failure, so a later start call or network-available callback can
        // try again.
        if (!updateSubnetPrefixIfNeeded()) return
        started = true

        // 启动 HTTP 周期轮询（30 秒）
        HttpDiscovery.startPeriodic(30_000L)
        viewModelScope.launch(Dispatchers.IO) {
            // combine emits nothing until both upstreams have emitted once, then re-merges on
            // every new value from either; the 200 ms debounce collapses a burst of UDP updates
            // into its latest list.
            try {
                // UDP 与 HTTP 合并去重；节流 + 去重；把 UDP 的地址登记到 ObservedIpRegistry
                DeviceManager.devicesFlow
                    .map { devices ->
                        devices.map { (senderIp, deviceInfo) ->
                            val udpInfo = deviceInfo.commonInfo
                            // A blank serverId on the device falls back to the one inside its
                            // CommonInfo.
                            val serverId = deviceInfo.serverId.ifBlank { udpInfo.serverId }
                            // Registration runs on every UDP emission, before the debounce, so
                            // addresses from dropped intermediate lists are still recorded.
                            ObservedIpRegistry.updateFromUdp(serverId, udpInfo.id, senderIp)
                            udpInfo
                        }
                    }
                    .debounce(200)
                    .combine(HttpDiscovery.httpFlow) { udpList, httpList ->
                        // 合并UDP与HTTP
                        mergeDistinctPreferUdp(udpList, httpList)
                    }
                    .distinctUntilChanged { oldList, newList ->
                        // 稳定签名避免因 HashMap 迭代顺序导致的误判不等
                        oldList.signatureForUi() == newList.signatureForUi()
                    }
                    .collect { merged ->
                        listData.postValue(ArrayList(merged))
                    }
            } catch (e: CancellationException) {
                // ignore
            } catch (e: Exception) {
                // Any other exception ends this collector; started remains true, so start will not
                // launch another.
                Logger.e("DiscoverRobotsViewModel.start() collect error: ${e.message}", e)
            }
        }
    }

    /** 手动单轮扫描（下拉刷新/点击刷新） */
    fun manualRefresh(onDone: (() -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The result is ignored, so the scan still runs with whatever prefix HttpDiscovery
                // already holds.
                updateSubnetPrefixIfNeeded()
                HttpDiscovery.refreshOnce()
            } catch (e: Exception) {
                Logger.e("DiscoverRobotsViewModel.manualRefresh() error: ${e.message}", e)
            } finally {
                // Runs in finally on the main thread, so the caller is notified after both success
                // and failure.
                onDone?.let {
                    withContext(Dispatchers.Main) { it() }
                }
            }
        }
    }

    /**
     * 统一的网络状态处理入口
     */
    fun onNetworkChanged(state: DeviceManager.NetworkState) {
        // 过滤重复回调
        if (lastNetState?.let { it.hasNetwork == state.hasNetwork && it.transport == state.transport && it.token == state.token } == true) {
            // Only hasNetwork, transport and token are compared; the first call always passes
            // because lastNetState starts null.
            return
        }
        lastNetState = state

        Logger.i("DiscoverRobotsViewModel.onNetworkChanged() hasNetwork=${state.hasNetwork}, transport=${state.transport}, token=${state.token}")

        if (state.hasNetwork) {
            if (!started) {
                // start may return early when no local IP is found; the refresh below still runs.
                start()
            }
            DeviceManager.onNetworkChanged(state)
            // 网络恢复：立即发一次HTTP扫描
            manualRefresh()
        } else {
            // Clearing happens after DeviceManager is told, and the running collector can post a
            // non-empty list again if its upstreams emit later.
            DeviceManager.onNetworkChanged(state)
            // 网络断开：清空设备列表，避免旧数据残留
            listData.postValue(ArrayList())
        }
    }

    /**
     * 网络可用回调
     */
    fun onNetworkAvailable() {
        Logger.i("DiscoverRobotsViewModel.onNetworkAvailable()")
        onNetworkChanged(DeviceManager.NetworkState(hasNetwork = true))
    }

    /** 网络断开回调 */
    fun onNetworkLost() {
        Logger.i("DiscoverRobotsViewModel.onNetworkLost()")
        onNetworkChanged(DeviceManager.NetworkState(hasNetwork = false))
    }

    // 为 CommonInfo 提供稳定主键（serverId > id > occupiedIp > 名称# index）
    fun CommonInfo.deviceKey(): String = when {
        // Precedence example: serverId "A" with id "7" gives "sid:A"; a blank serverId with id "7"
        // gives "id:7".
        serverId.isNotBlank() -> "sid:$serverId"
        id.isNotBlank() -> "id:$id"
        occupiedIp.isNotBlank() -> "ip:$occupiedIp"
        else -> "name:$name#$lastRobotIndex"
    }

    // 去重合并：优先使用 UDP；若 UDP 没有再用 HTTP；按设备键与 IP 去重
    // 使用 observedIpOrNull() 避免 null 被转成 "null"
    private fun mergeDistinctPreferUdp(
        udpList: List<CommonInfo>,
        httpList: List<CommonInfo>
    ): List<CommonInfo> {
        // Insertion order is kept. A later UDP entry with the same key replaces the earlier value
        // in place, while an HTTP entry only fills keys that UDP did not supply.
        val bySource = LinkedHashMap<String, Pair<CommonInfo, Src>>()
        udpList.forEach { bySource[it.deviceKey()] = it to Src.UDP }
        httpList.forEach { info ->
            if (bySource[info.deviceKey()] == null) bySource[info.deviceKey()] = info to Src.HTTP
        }

        val seenIp = HashSet<String>()
        val out = ArrayList<CommonInfo>(bySource.size)

        // UDP 优先（设备更“实时”）
        bySource.values.asSequence()
            .filter { it.second == Src.UDP }
            .map { it.first }
            .forEach { d ->
                val ip = observedIpOrNull(d)
                // HashSet.add returns false for an IP already seen, so a second device at the same
                // observed address is skipped; devices with no observed IP are never removed this
                // way.
                if (ip != null && !seenIp.add(ip)) return@forEach
                out.add(d)
            }

        // 其次补 HTTP
        bySource.values.asSequence()
            .filter { it.second == Src.HTTP }
            .map { it.first }
            .forEach { d ->
                val ip = observedIpOrNull(d)
                if (ip != null && !seenIp.add(ip)) return@forEach
                out.add(d)
            }

        return out
    }

    // 生成稳定UI签名（避免因 HashMap 迭代顺序造成的差异）
    // 包含 status/runStatus/primaryHmiType，状态变更可触发刷新
    // 使用 observedIpOrNull(it) 避免 null 被转成 "null"
    private fun List<CommonInfo>.signatureForUi(): String {
        // Sorting with the display comparator makes the same devices in a different order yield
        // the same string.
        return this
            .sortedWith(getCommonInfoDisplayComparator())
            .joinToString("|") {
                // A missing IP becomes an empty segment, so the signature changes when an address
                // first appears.
                val ip = observedIpOrNull(it) ?: ""
                "${it.deviceKey()}#${it.status},${it.runStatus},${it.primaryHmiType},$ip"
            }
    }
}
