package cn.galritra

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.galritra.robotstub.RobotStandIn
import cn.galritra.robotstub.StandInSettings
import cn.galritra.connect.CommonInfo
import cn.galritra.robotstub.OfferedApp
import cn.galritra.ui.activity.AppUpgradeActivity
import cn.galritra.ui.activity.IpEntryActivity
import cn.galritra.ui.activity.SearchDeviceActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The start of the program as its host runs it: App, then the launcher screen, against stand-in
 * robot controllers on this machine; prints what each screen shows (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingWebView::class])
class StartRunTest {
    private val standIns = mutableListOf<RobotStandIn>()

    @Before
    fun pointTheAppAtThisMachine() = useLoopbackNetwork(1, 2)

    @After
    fun stopStandIns() = standIns.forEach { it.stop() }

    private fun standIn(vararg args: String) = RobotStandIn(StandInSettings.parse(arrayOf(*args))).start().also { standIns += it }

    @Test
    fun launcherListsTheRobotsFoundByUdpAndHttp() {
        val controller = Robolectric.buildActivity(SearchDeviceActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.requireViewById<RecyclerView>(R.id.recycler_view_amr_discover_robot)
        val empty = activity.requireViewById<View>(R.id.cons_no_data)
        waitFor("the empty state") { empty.visibility == View.VISIBLE }
        ScreenPrinter.describe(activity, "launcher-empty")

        standIn("--host", "127.0.0.1", "--id", "R-1", "--serverId", "S-1", "--name", "Arm One")
        // Only announces: 127.0.0.3 is outside the scanned range.
        val udpOnly = standIn("--host", "127.0.0.3", "--id", "R-3", "--serverId", "S-3", "--name", "Arm Three", "--runStatus", "Running")
        waitFor("two robots listed") { list.adapter?.itemCount == 2 }
        // Found by the scan only (its announcements go to a port nobody listens on); pulling the
        // list down scans at once instead of waiting for the next periodic pass.
        standIn("--host", "127.0.0.2", "--id", "R-2", "--serverId", "S-2", "--name", "Arm Two", "--announcePort", "9")
        activity.requireViewById<SmartRefreshLayout>(R.id.smart_refresh_amr_discover_robot).autoRefresh()
        waitFor("three robots listed") { list.adapter?.itemCount == 3 }
        val screen = ScreenPrinter.describe(activity, "launcher")
        val names = screen.filter { it.contains("\"Arm ") }
        assertEquals(listOf("Arm One", "Arm Three", "Arm Two").map { "\"$it\"" }, names.map { it.substringAfter(' ') }.sorted())
        assertTrue("HTTP-only robots follow the announced ones", names.last().contains("Arm Two"))
        assertTrue(screen.any { it.contains("\"127.0.0.2\"") } && screen.any { it.contains("\"Running\"") })

        activity.requireViewById<View>(R.id.fab_question).performClick()
        ScreenPrinter.describe(ShadowDialog.getLatestDialog().window!!.decorView, "launcher-guide")

        // A robot that stops announcing drops off after the offline timeout.
        udpOnly.stop()
        waitFor("the silent robot dropped", 15_000) { list.adapter?.itemCount == 2 }

        // Losing the network empties the list.
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        waitFor("the list emptied") { empty.visibility == View.VISIBLE }
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, empty.visibility)
    }

    @Test
    fun walksFromTheLauncherToTheOtherScreens() {
        val robot = standIn("--host", "127.0.0.1", "--id", "R-1", "--serverId", "S-1", "--name", "Arm One")
        val launcher = Robolectric.buildActivity(SearchDeviceActivity::class.java).setup().get()
        val list = launcher.requireViewById<RecyclerView>(R.id.recycler_view_amr_discover_robot)
        waitFor("the robot listed") { list.findViewHolderForAdapterPosition(0) != null }

        // The IP-entry screen, from the add button.
        launcher.requireViewById<View>(R.id.iv_home_add_more).performClick()
        val ipEntry = Robolectric.buildActivity(IpEntryActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        waitFor("the robot offered on the IP-entry screen") { ScreenPrinter.lines(ipEntry.window.decorView).any { it.contains("Arm One") } }
        ScreenPrinter.describe(ipEntry, "ip-entry")

        // The update screen, from the settings button, checking the stand-in's update source.
        robot.files.offered = OfferedApp(BuildConfig.VERSION_CODE + 1, "9.0.0", "2030-01-02", "Faster moves", ByteArray(16))
        launcher.requireViewById<View>(R.id.iv_home_setting).performClick()
        val upgrade = Robolectric.buildActivity(AppUpgradeActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        upgrade.requireViewById<View>(R.id.btn_check_for_updates).performClick()
        waitFor("the new version shown") { ScreenPrinter.lines(upgrade.window.decorView).any { it.contains("Faster moves") } }
        ScreenPrinter.describe(upgrade, "app-upgrade")

        // The main screen, from a tap on the robot: the page is loaded and the bridge answers it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the main screen opened") { shadowOf(launcher).peekNextStartedActivity() != null }
        val opened = shadowOf(launcher).nextStartedActivity
        val main = MainScreen.launch(opened.getStringExtra("extra_robot_ip")!!, opened.getParcelableExtra("commonServerInfo", CommonInfo::class.java))
        assertEquals("Arm One", main.call("getCommonServerInfo")!!.getString("name"))
        main.print("robot-main")
    }
}
