/*
 * Finds the device's IPv4 address or network type in three independent ways. NetUtil ranks
 * ConnectivityManager networks (Ethernet, then Wi-Fi, then the active network) and reads their
 * link addresses. The tether function scans java.net interfaces by name prefix.
 * getNetworkTypeFromCM classifies only the active network. When nothing matches, they return null,
 * the unknown pair or "none" instead of throwing.
 */
package cn.galritra.baseframe.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.NetworkInterface

/** 网络地址工具。 */
object NetUtil {
    /**
     * 本机在局域网中的 IPv4 地址：优先有线网络，其次 Wi-Fi，最后当前默认网络；都没有时返回 null。
     * 地址取自系统为各网络登记的链路属性。
     */
    fun getPreferredIpAddress(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val networks = cm.allNetworks.toList()
        fun hasTransport(network: Network, transport: Int) =
            cm.getNetworkCapabilities(network)?.hasTransport(transport) == true
        // The active network may already appear in the first two lists. That repeat only costs one
        // extra lookup, because the first network with an IPv4 address wins.
        val ordered = networks.filter { hasTransport(it, NetworkCapabilities.TRANSPORT_ETHERNET) } +
            networks.filter { hasTransport(it, NetworkCapabilities.TRANSPORT_WIFI) } +
            listOfNotNull(cm.activeNetwork)
        // IPv6 link addresses are ignored, so a network that has only IPv6 falls through to the
        // next network in the order.
        return ordered.firstNotNullOfOrNull { network ->
            cm.getLinkProperties(network)?.linkAddresses
                ?.map { it.address }
                ?.firstOrNull { it is Inet4Address }
                ?.hostAddress
        }
    }
}

/** 一个 IP 地址及其网络类型，类型未知时为 "unknown"。 */
data class IpAndType(val ip: String?, val type: String)

/**
 * 按网卡名查找本机 IPv4：先找有线网卡（eth），再找热点/共享网卡（ap、swlan、rndis），
 * 都没有时返回 `IpAndType(null, "unknown")`。
 */
fun Context.getIpAndTypePreferEthernetTether(): IpAndType {
    val interfaces = runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }.getOrNull().orEmpty()
        .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
    fun find(type: String, vararg prefixes: String): IpAndType? = interfaces
        .filter { nif -> prefixes.any { nif.name.startsWith(it) } }
        .firstNotNullOfOrNull { nif -> nif.inetAddresses.toList().firstOrNull { it is Inet4Address }?.hostAddress }
        ?.let { IpAndType(it, type) }
    /**
     * Ethernet wins whenever it matches; e.g. with both eth0 and ap0 up and holding IPv4
     * addresses, the type is ethernet.
     */
    return find("ethernet", "eth") ?: find("tether", "ap", "swlan", "rndis") ?: IpAndType(null, "unknown")
}

/** 当前默认网络的类型：ethernet、wifi、cellular、vpn、other，无网络时为 none。 */
fun Context.getNetworkTypeFromCM(): String {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "none"
    val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return "none"
    // The first matching transport wins, so a network that reports both Wi-Fi and VPN transports
    // is classed as wifi, never vpn.
    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
        else -> "other"
    }
}
