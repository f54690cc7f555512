package cn.galritra

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.recyclerview.widget.RecyclerView
import cn.galritra.connect.HttpDiscovery
import cn.galritra.robotstub.RobotStandIn
import cn.galritra.robotstub.StandInSettings
import cn.galritra.ui.activity.SearchDeviceActivity
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start of the program as its host runs it: App, then the launcher screen, against stand-in
 * robot controllers on this machine; prints what each screen shows (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunTest {
    private val standIns = mutableListOf<RobotStandIn>()

    @Before
    fun pointTheAppAtThisMachine() {
        // The device's network is loopback: the HTTP scan covers 127.0.0.1-2 only.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val lp = LinkProperties().apply {
            interfaceName = "lo"
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 8))
        }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
        HttpDiscovery.subnetPrefix = "127.0.0"
        HttpDiscovery.startHost = 1
        HttpDiscovery.endHost = 2
    }

    @After
    fun stopStandIns() = standIns.forEach { it.stop() }

    private fun standIn(vararg args: String) = RobotStandIn(StandInSettings.parse(arrayOf(*args))).start().also { standIns += it }

    @Test
    fun launcherListsTheRobotsFoundByUdpAndHttp() {
        standIn("--host", "127.0.0.1", "--id", "R-1", "--serverId", "S-1", "--name", "Arm One")
        standIn("--host", "127.0.0.2", "--id", "R-2", "--serverId", "S-2", "--name", "Arm Two", "--runStatus", "Running")
        // Only announces: 127.0.0.3 is outside the scanned range.
        val udpOnly = standIn("--host", "127.0.0.3", "--id", "R-3", "--serverId", "S-3", "--name", "Arm Three")

        val activity = Robolectric.buildActivity(SearchDeviceActivity::class.java).setup().get()
        val list = activity.requireViewById<RecyclerView>(R.id.recycler_view_amr_discover_robot)
        waitFor("three robots listed") { list.adapter?.itemCount == 3 }
        val screen = ScreenPrinter.describe(activity, "launcher")
        for (name in listOf("Arm One", "Arm Two", "Arm Three")) {
            assertEquals(name, 1, screen.count { it.contains("\"$name\"") })
        }
        assertTrue(screen.any { it.contains("\"127.0.0.2\"") })
        assertTrue(screen.any { it.contains("\"Running\"") || it.contains("Running") })

        // A robot that stops announcing drops off after the offline timeout.
        udpOnly.stop()
        waitFor("the silent robot dropped", 15_000) { list.adapter?.itemCount == 2 }
        ScreenPrinter.describe(activity, "launcher-after-timeout")
    }

    private fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out waiting for $what")
    }
}
