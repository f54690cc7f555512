package cn.galritra.ui.activity

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.recyclerview.widget.RecyclerView
import cn.galritra.R
import cn.galritra.connect.CommonInfo
import cn.galritra.ext.getMmkv
import cn.galritra.robotstub.RobotStandIn
import cn.galritra.robotstub.StandInSettings
import cn.galritra.useLoopbackNetwork
import cn.galritra.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowToast

/** Connecting to a robot from the launcher list or the IP-entry screen, through access control. */
@RunWith(RobolectricTestRunner::class)
class ConnectRobotTest {
    private var standIn: RobotStandIn? = null

    @Before
    fun pointTheAppAtThisMachine() = useLoopbackNetwork(1, 1)

    @After
    fun stopStandIn() {
        standIn?.stop()
    }

    /**
     * The host, id and name are fixed, and each test appends its own access-control flags after
     * them.
     */
    private fun robot(vararg args: String) =
        RobotStandIn(StandInSettings.parse(arrayOf("--host", HOST, "--id", "R-51", "--name", "Arm 51", *args))).start().also { standIn = it }

    private fun launcher() = Robolectric.buildActivity(SearchDeviceActivity::class.java).setup().get()

    /** The IP the main screen was opened with, or null when nothing was opened. */
    private fun openedRobotIp(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.let {
        // nextStartedActivity removes the intent it returns, so the next call gives null unless
        // another start has happened since; these checks run only when something was started.
        assertEquals(RobotMainActivity::class.java.name, it.component!!.className)
        assertEquals("R-51", it.getParcelableExtra("commonServerInfo", CommonInfo::class.java)!!.id)
        it.getStringExtra("extra_robot_ip")
    }

    /** Connects as a list tap does and lets the access-control popup, if any, come up. */
    private fun connect(activity: Activity) {
        // The !! fails the test if fetchRobotInfo gets no info for HOST; the info is fetched at
        // the moment of the call, as a list tap does.
        connectRobot(activity, HOST, fetchRobotInfo(HOST)!!)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Fails the test if there is no dialog, or if the view is not in the latest dialog's window.
     */
    private fun popupView(id: Int): View = ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(id)!!

    @Test
    fun aRobotTappedInTheListConnectsOnItsControllerInfoAtTheTimeOfTheTap() {
        val robot = robot()
        val activity = launcher()
        val list = activity.requireViewById<RecyclerView>(R.id.recycler_view_amr_discover_robot)
        waitFor("the robot listed") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the main screen") { shadowOf(activity).peekNextStartedActivity() != null }
        // Taking the intent here means the later null check sees only starts that happen after the
        // second tap.
        assertEquals(HOST, openedRobotIp(activity))

        // Occupied by another client since it was listed: the tap asks for access, naming the new holder.
        robot.info.apply { occupiedName = "New Pad"; occupiedIp = "127.0.0.9"; accessControl = 2 }
        // The row still holds the info from when the robot was listed; the popup naming New Pad
        // shows that the tap used the controller's current info.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the access-control popup") { ShadowDialog.getLatestDialog()?.window?.decorView?.findViewById<View>(R.id.tv_only_takeover_text) != null }
        assertTrue((popupView(R.id.tv_only_takeover_text) as TextView).text.startsWith("New Pad (127.0.0.9)"))
        assertNull(openedRobotIp(activity))
    }

    @Test
    fun anOccupiedRobotIsTakenOverOnlyWhenTheHolderAgrees() {
        val robot = robot("--accessControl", "2", "--occupiedName", "Other Pad", "--occupiedIp", "127.0.0.9")
        val activity = launcher()
        // The refusal comes first and the agreement second, on the same activity, so a refused
        // takeover must leave the screen able to ask again.
        for (agree in listOf(false, true)) {
            connect(activity)
            popupView(R.id.btn_confirm).performClick()
            waitFor("the takeover request") { robot.access.answer(agree) }
            if (!agree) {
                waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.access_control_request_rejected) }
                assertNull(openedRobotIp(activity))
            }
        }
        waitFor("the main screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HOST, openedRobotIp(activity))
        assertEquals("127.0.0.1", robot.info.occupiedIp)
    }

    @Test
    fun theAdminPasswordOpensTheMainScreenOnlyWhenRight() {
        robot("--accessControl", "3", "--occupiedName", "Other Pad", "--adminPassword", "s3cret")
        val activity = launcher()
        connect(activity)
        // The wrong password is tried first, so after the refusal a password popup must still be
        // there for the right one.
        for (password in listOf("wrong", "s3cret")) {
            (popupView(R.id.etPassword) as EditText).setText(password)
            popupView(R.id.btn_confirm).performClick()
            if (password == "wrong") {
                waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.access_control_password_incorrect) }
                assertNull(openedRobotIp(activity))
            }
        }
        waitFor("the main screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HOST, openedRobotIp(activity))
    }

    @Test
    fun anIpTypedOnTheIpEntryScreenConnectsAndAnInvalidOneDoesNot() {
        robot()
        // The IP-entry screen is opened with HOST already saved under ip_input.
        getMmkv().encode("ip_input", HOST)
        // On Wi-Fi: the screen's badge names the network.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val wifiNetwork = cm.allNetworks.first { cm.getNetworkInfo(it)?.type == ConnectivityManager.TYPE_WIFI }
        shadowOf(cm).setNetworkCapabilities(wifiNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("robot-lab"); shadowOf(it).setRssi(-45) })
        val activity = Robolectric.buildActivity(IpEntryActivity::class.java).setup().get()
        // The semantics tree is reached through the content view's first child and that view's
        // first child.
        val root = ((activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
        // Flattens the semantics tree depth-first, each parent before its children.
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)
        // Finds the node whose text is Connect and calls its click action directly.
        fun tapConnect() = nodes(root).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Connect" } == true }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Waits until four editable nodes are present, one for each IPv4 octet.
        waitFor("the IP fields") { nodes(root).count { it.config.getOrNull(SemanticsActions.SetText) != null } == 4 }
        waitFor("the Wi-Fi badge") { nodes(root).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "robot-lab" } == true } }

        // 999 in the first field lies outside an octet's range of 0 to 255, so the address must be
        // refused.
        nodes(root).first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("999"))
        // A condition that is already true makes waitFor idle the looper once, which applies the
        // text change before the tap.
        waitFor("the field updated") { true }
        tapConnect()
        ShadowLooper.idleMainLooper()
        // The toast text is matched literally, exactly as the app shows it.
        assertEquals("IP地址无效", ShadowToast.getTextOfLatestToast())
        assertNull(openedRobotIp(activity))

        // Putting 127 back makes the typed address HOST again.
        nodes(root).first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("127"))
        waitFor("the field updated") { true }
        tapConnect()
        waitFor("the main screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HOST, openedRobotIp(activity))
    }

    private companion object {
        const val HOST = "127.0.0.51"
    }
}
