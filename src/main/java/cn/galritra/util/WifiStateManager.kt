/*
 * Tracks Wi-Fi through a ConnectivityManager callback that init registers once and release
 * removes, and passes each connect or loss to at most one receiver. The receiver can be set or
 * cleared at any time without touching the callback. getWifiInfo builds a separate snapshot on
 * demand from ConnectivityManager and WifiManager.
 */
package cn.galritra.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import cn.galritra.baseframe.util.Logger

/**
 * Wi-Fi 状态：[init] 后通过系统网络回调监听 Wi-Fi 网络的连上与断开，转给 [WifiStateReceiver]
 * （在系统网络回调线程上调用）；[getWifiInfo] 给网页当前 Wi-Fi 的开关、连接、信号格数与名称。
 */
object WifiStateManager {
    private const val TAG = "WifiStateManager"

    /** 信号格数的档数：0 至 4 格。 */
    private const val SIGNAL_LEVELS = 5

    interface WifiStateReceiver {
        fun onWifiStateChanged(isConnected: Boolean)
    }

    /** getWifiInfo 的回复；未连接时信号为 0、名称为空。 */
    data class WifiInfoData(
        val wifiOpenState: Boolean,
        val wifiConnectState: Boolean,
        val wifiSignalStrength: Int,
        val ssid: String,
    )

    /**
     * Volatile because the receiver is set on the caller's thread and read on the system callback
     * thread.
     */
    @Volatile
    private var wifiStateReceiver: WifiStateReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun init(context: Context) {
        // A second init registers nothing more. After release clears the field, init can register
        // again.
        if (networkCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            // These callbacks fire for each matching Wi-Fi network, so with several such networks
            // the receiver can get false while another one is still connected.
            override fun onAvailable(network: Network) = notifyState(true)
            override fun onLost(network: Network) = notifyState(false)
        }
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        connectivity(context).registerNetworkCallback(request, callback)
        networkCallback = callback
    }

    fun setWifiStateReceiver(receiver: WifiStateReceiver) {
        wifiStateReceiver = receiver
    }

    fun removeWifiStateReceiver() {
        wifiStateReceiver = null
    }

    fun release(context: Context) {
        val callback = networkCallback ?: return
        networkCallback = null
        // Unregistering can throw; the failure is only logged, because the field has already been
        // cleared.
        runCatching { connectivity(context).unregisterNetworkCallback(callback) }
            .onFailure { Logger.w(TAG, "注销 Wi-Fi 网络回调失败: ${it.message}") }
    }

    @Suppress("DEPRECATION")
    fun getWifiInfo(context: Context): WifiInfoData {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val cm = connectivity(context)
        // Connected means some current network has Wi-Fi transport, the same test the callback's
        // request uses.
        val connected = cm.allNetworks.any {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        val info = if (connected) wifiManager.connectionInfo else null
        // Without the location permission the system reports "<unknown ssid>".
        val ssid = info?.ssid?.takeIf { it != "<unknown ssid>" }?.removeSurrounding("\"").orEmpty()
        return WifiInfoData(
            wifiOpenState = wifiManager.isWifiEnabled,
            wifiConnectState = connected,
            wifiSignalStrength = info?.let { WifiManager.calculateSignalLevel(it.rssi, SIGNAL_LEVELS) } ?: 0,
            ssid = ssid,
        )
    }

    private fun notifyState(isConnected: Boolean) {
        Logger.i(TAG, "Wi-Fi 连接状态: $isConnected")
        // With no receiver set, the change is only logged.
        wifiStateReceiver?.onWifiStateChanged(isConnected)
    }

    private fun connectivity(context: Context) =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
