/*
 * Checks WifiStateManager against Robolectric's connectivity and Wi-Fi shadows. The first test
 * sets the Wi-Fi switch, the network's capabilities and the connection info, then compares the
 * WifiInfoData that getWifiInfo builds. The second checks several steps in turn: init registers
 * one network callback, and the receiver set afterwards hears availability and loss. It then
 * checks that removing the receiver stops the reports and that release unregisters the callback.
 */
package cn.galritra.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager

/** Wi-Fi info for the page and Wi-Fi changes for the screen, as RobotMainActivity uses them. */
@RunWith(RobolectricTestRunner::class)
class WifiStateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Suppress("DEPRECATION")
    private val wifiNetwork = cm.allNetworks.first { cm.getNetworkInfo(it)?.type == ConnectivityManager.TYPE_WIFI }

    @Test
    fun wifiInfoTellsSwitchConnectionSignalAndName() {
        wifi.setWifiEnabled(false)
        // Capabilities without any transport do not mark the network as Wi-Fi, so with the switch
        // also off every field is false, zero or empty.
        shadowOf(cm).setNetworkCapabilities(wifiNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals(WifiStateManager.WifiInfoData(false, false, 0, ""), WifiStateManager.getWifiInfo(app))

        wifi.setWifiEnabled(true)
        shadowOf(cm).setNetworkCapabilities(
            wifiNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("robot-lab")
            shadowOf(it).setRssi(-45)
        })
        // A 100 % signal level makes the shadow report the top level, which is expected here as 4.
        ShadowWifiManager.setSignalLevelInPercent(1f)
        assertEquals(WifiStateManager.WifiInfoData(true, true, 4, "robot-lab"), WifiStateManager.getWifiInfo(app))
    }

    @Test
    fun wifiChangesReachTheReceiverUntilRemovedAndReleased() {
        val states = mutableListOf<Boolean>()
        WifiStateManager.init(app)
        WifiStateManager.setWifiStateReceiver(object : WifiStateManager.WifiStateReceiver {
            override fun onWifiStateChanged(isConnected: Boolean) {
                states += isConnected
            }
        })
        // A copy of the registered callbacks, kept so the same ones can be fired again after the
        // receiver is removed; init registers exactly one.
        val callbacks = shadowOf(cm).networkCallbacks.toList()
        assertEquals(1, callbacks.size)
        callbacks.forEach { it.onAvailable(wifiNetwork); it.onLost(wifiNetwork) }
        assertEquals(listOf(true, false), states)

        WifiStateManager.removeWifiStateReceiver()
        callbacks.forEach { it.onAvailable(wifiNetwork) }
        // Still two entries: the callback fires again, but nothing reaches the removed receiver.
        assertEquals(2, states.size)
        WifiStateManager.release(app)
        // After release no network callback is left registered.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }
}
