/*
 * Keeps two concurrent maps, one keyed by serverId and one by id, each holding the last IP seen.
 * Both update entry points apply the same rule, and the later call overwrites the earlier one
 * whatever its source.
 */
package cn.galritra.connect

import java.util.concurrent.ConcurrentHashMap

/**
 * 记录每台控制器最近一次被观测到的 IP（UDP 报文来源地址或 HTTP 探测地址），
 * 按 serverId 与 id 分别登记。
 */
object ObservedIpRegistry {
    private val byServerId = ConcurrentHashMap<String, String>()
    private val byId = ConcurrentHashMap<String, String>()

    fun updateFromUdp(serverId: String, id: String, ip: String) = update(serverId, id, ip)

    fun updateFromHttp(serverId: String, id: String, ip: String) = update(serverId, id, ip)

    private fun update(serverId: String, id: String, ip: String) {
        // A blank IP never replaces a stored address, and blank keys are never stored.
        if (ip.isBlank()) return
        if (serverId.isNotBlank()) byServerId[serverId] = ip
        if (id.isNotBlank()) byId[id] = ip
    }

    /**
     * serverId takes precedence when it has an entry. id is consulted only when serverId is blank
     * or has no stored IP.
     */
    internal fun lookup(serverId: String, id: String): String? =
        serverId.takeIf { it.isNotBlank() }?.let { byServerId[it] }
            ?: id.takeIf { it.isNotBlank() }?.let { byId[it] }
}

/** 控制器最近被观测到的 IP：先按 serverId 查，再按 id 查；未知时为 null。 */
fun observedIpOrNull(info: CommonInfo): String? = ObservedIpRegistry.lookup(info.serverId, info.id)

/** 列表显示顺序：名称（不区分大小写）、id、serverId、机器人序号，保证顺序稳定。 */
fun getCommonInfoDisplayComparator(): Comparator<CommonInfo> =
    compareBy<CommonInfo>({ it.name.lowercase() }, { it.id }, { it.serverId }, { it.lastRobotIndex })
