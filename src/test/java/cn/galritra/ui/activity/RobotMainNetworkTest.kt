/*
 * Launches the main screen against a loopback address where a ServerSocket stands in for the
 * robot's HTTP port, then drives network monitoring, a manual check, Wi-Fi info and QR scanning as
 * the page would. Answers are read back from the page's events and replies. awaitMain polls them
 * every 20 ms while idling the main looper, for at most 10 s. Wi-Fi state is put into
 * Robolectric's ConnectivityManager and WifiManager shadows before the page asks for it. The
 * scanner activity is built directly from the intent the main screen started.
 */
package cn.galritra.ui.activity

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import cn.galritra.MainScreen
import cn.galritra.RecordingWebView
import cn.galritra.api.NetUrl
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager

/** Network diagnostics, Wi-Fi info and QR scanning as the page drives them (issue 9). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RobotMainNetworkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable so close is a no-op in any test that fails before launching.
     */
    private var screen: MainScreen? = null

    @After
    fun close() {
        screen?.controller?.pause()?.stop()?.destroy()
    }

    /**
     * The final assertion re-checks the condition, so running out of time fails the test.
     */
    private fun awaitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(done())
    }

    private fun results() = screen!!.events("networkRealtimeResult").map { it.getJSONObject("params") }

    @Test
    fun realtimeMonitorReportsTheRobotUntilStoppedAndLosingItForGoodLeadsBackToTheLauncher() {
        // use closes the listener when the block ends, making the robot unreachable for the second
        // half; the block yields how many results were shown before then.
        val reported = ServerSocket().use { robot ->
            robot.bind(InetSocketAddress(ROBOT, NetUrl.ROBOT_HTTP_PORT))
            screen = MainScreen.launch(ROBOT)
            assertTrue(screen!!.call("startNetworkRealtimeMonitor")!!.getBoolean("success"))
            awaitMain { results().isNotEmpty() }
            val reachable = results().first()
            assertTrue(reachable.getBoolean("success"))
            assertEquals(ROBOT, reachable.getString("robotIp"))
            assertTrue(reachable.getLong("latency") >= 0)

            assertTrue(screen!!.call("stopNetworkRealtimeMonitor")!!.getBoolean("success"))
            val shown = results().size
            // A second and a half of real time with no new result shows the monitor really
            // stopped.
            Thread.sleep(1500)
            ShadowLooper.idleMainLooper()
            assertEquals(shown, results().size)
            shown
        }

        screen!!.call("startNetworkRealtimeMonitor")
        // With the listener closed, the restarted monitor ends by finishing the activity.
        awaitMain { screen!!.activity.isFinishing }
        ShadowLooper.idleMainLooper()
        // Exactly three unreachable results follow those shown before the listener closed.
        assertEquals(List(3) { "ROBOT_UNREACHABLE" }, results().drop(reported).map { it.getString("errorCode") })
        assertEquals(SearchDeviceActivity::class.java.name, shadowOf(screen!!.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aManualCheckAnswersOnceAndSaysWhenOneIsRunning() {
        // A robot whose connection queue is full: the check waits for its connect timeout.
        ServerSocket(NetUrl.ROBOT_HTTP_PORT, 1, InetAddress.getByName(ROBOT)).use {
            // With a backlog of 1, these three connects fill the queue; each has a 200 ms timeout,
            // and runCatching absorbs any timeout.
            val queued = List(3) { Socket().apply { runCatching { connect(InetSocketAddress(ROBOT, NetUrl.ROBOT_HTTP_PORT), 200) } } }
            screen = MainScreen.launch(ROBOT)
            // send returns the request's id without waiting, so a second check can be asked for
            // while this one runs.
            val first = screen!!.send("startNetworkManualCheck")
            val busy = screen!!.call("startNetworkManualCheck")!!
            assertFalse(busy.getBoolean("success"))
            assertEquals("CHECK_IN_PROGRESS", busy.getString("errorCode"))
            awaitMain { screen!!.reply(first) != null }
            assertEquals("ROBOT_UNREACHABLE", screen!!.reply(first)!!.getJSONObject("params").getString("errorCode"))
            // The first check is answered exactly once.
            assertEquals(1, screen!!.messages().count { it.getString("id") == first })
            // The queued sockets are closed before use closes the listener.
            queued.forEach { it.close() }
        }
    }

    @Test
    fun answersTheWifiInfo() {
        screen = MainScreen.launch()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val wifiNetwork = cm.allNetworks.first { cm.getNetworkInfo(it)?.type == ConnectivityManager.TYPE_WIFI }
        wifi.setWifiEnabled(true)
        shadowOf(cm).setNetworkCapabilities(
            wifiNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("robot-lab") })
        // Full signal, which the page receives as strength 4.
        ShadowWifiManager.setSignalLevelInPercent(1f)

        val info = screen!!.call("getWifiInfo")!!
        assertTrue(info.getBoolean("wifiOpenState") && info.getBoolean("wifiConnectState"))
        assertEquals(4, info.getInt("wifiSignalStrength"))
        assertEquals("robot-lab", info.getString("ssid"))
    }

    @Test
    fun aScannedCodeReachesThePageAsFinishScanCode() {
        // Camera access is granted so the scanner starts without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen = MainScreen.launch()
        // typeSource 2 travels to the scanner as the evokeScanCode extra and comes back in
        // finishScanCode.
        screen!!.send("evokeScanCode", JSONObject().put("typeSource", 2))
        val intent = shadowOf(screen!!.activity).nextStartedActivity
        assertEquals(QRCodeScanActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("evokeScanCode", 0))

        val scanner = Robolectric.buildActivity(QRCodeScanActivity::class.java, intent).setup().get()
        val code = QRCodeWriter().encode("robot:R-1", BarcodeFormat.QR_CODE, SIZE, SIZE)
        // Row-major luminance bytes: index i is pixel (i % SIZE, i / SIZE), dark modules 0 and
        // light ones -1, i.e. 0xFF.
        assertTrue(scanner.decodeFrame(ByteArray(SIZE * SIZE) { if (code[it % SIZE, it / SIZE]) 0 else -1 }, SIZE, SIZE))
        ShadowLooper.idleMainLooper()
        val result = screen!!.events("finishScanCode").last().getJSONObject("params")
        assertEquals("robot:R-1", result.getString("resultQRCode"))
        assertEquals(2, result.getInt("typeSource"))
    }

    private companion object {
        // A loopback address of its own, so stand-ins other tests start on 127.0.0.1 are not in the way.
        const val ROBOT = "127.0.0.48"
        /**
         * Side length in pixels of both the encoded code and the frame passed to the scanner.
         */
        const val SIZE = 300
    }
}
