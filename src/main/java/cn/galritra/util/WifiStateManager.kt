// Placeholder until issue 9 lands.
package cn.galritra.util

import android.content.Context

object WifiStateManager {
    interface WifiStateReceiver {
        fun onWifiStateChanged(isConnected: Boolean)
    }

    fun init(context: Context) = Unit

    fun setWifiStateReceiver(receiver: WifiStateReceiver) = Unit

    fun removeWifiStateReceiver() = Unit

    fun release(context: Context) = Unit

    fun getWifiInfo(context: Context): Any = emptyMap<String, Any>()
}
