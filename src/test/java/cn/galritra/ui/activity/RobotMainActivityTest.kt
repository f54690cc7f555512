/*
 * Launches RobotMainActivity through MainScreen, with the WebView shadowed by RecordingWebView,
 * and acts the part of the page. Tests use call where a request expects a reply. They use send to
 * post a request whose id can later be passed to reply, and they read outgoing traffic with
 * messages and events. The tests cover the device and config answers, JSON encoding of bridge
 * data, ignored bad input, clipboard and log files, log upload to a RobotStandIn or to an
 * unreachable address, and lifecycle state events with replies held while in the background. They
 * also cover the splash, reloading, and the navigation calls.
 */
package cn.galritra.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import cn.galritra.MainScreen
import cn.galritra.RecordingWebView
import cn.galritra.waitFor
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.util.LogFileHelper
import cn.galritra.connect.CommonInfo
import cn.galritra.data.AUBOSingle
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.robotstub.RobotStandIn
import cn.galritra.robotstub.StandInSettings
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * RecordingWebView stands in for the WebView shadow; each test reads the loaded URL, the
 * JavaScript interface and the destroy call through shadowOf on the activity's WebView.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RobotMainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by the upload tests; stopStandIn stops it after each test.
     */
    private var standIn: RobotStandIn? = null

    @After
    fun stopStandIn() {
        standIn?.stop()
    }

    @Test
    fun answersTheDeviceAndConfigCalls() {
        val info = CommonInfo(id = "R-1", name = "Arm One", serverIp = ROBOT_IP)
        val screen = MainScreen.launch(ROBOT_IP, info)
        // The page loads from bundled assets, with its web config passed in the query string.
        assertTrue(shadowOf(screen.activity.mWebView).lastLoadedUrl.startsWith("file:///android_asset/web/dist/index.html?webConfig="))
        assertEquals(ROBOT_IP, AUBOSingle.IPAddress)
        // Launching with an IP sets both the shared robot IP and the HTTP base URL, on port 8090,
        // from that IP.
        assertEquals("http://$ROBOT_IP:8090", NetUrl.robotBaseUrl)

        // Only the presence of both keys is checked here, not their values.
        val ip = screen.call("getNetworkIP")!!
        assertTrue(ip.has("ip") && ip.has("networkModel"))
        val config = screen.call("getWebConfig")!!
        assertEquals("nativeSdk", config.getString("sdkType"))
        assertEquals("native", config.getJSONArray("showIpDialog").getString(0))
        assertEquals("webview", config.getString("htmlSource"))
        assertEquals("Arm One", screen.call("getCommonServerInfo")!!.getString("name"))
        assertEquals("webview", screen.call("isNativeApp")!!.getString("htmlSource"))
        val device = screen.call("getClientDeviceInfo")!!
        assertEquals("cn.custom_robotics", device.getString("appId"))
        assertEquals("Android", device.getString("osType"))
        assertEquals(ROBOT_IP, screen.call("currentConnectedDevice")!!.getString("ip"))
    }

    @Test
    fun sendsListsAndMapsOfDataObjectsAsJson() {
        val screen = MainScreen.launch()
        val devices = listOf(AuboBridgeData.NetworkIP("127.0.0.2", "wifi"), AuboBridgeData.NetworkIP("127.0.0.3", "ethernet"))
        // sendResponse gets a list and a map of data objects; the replies show each object encoded
        // as a JSON object of its fields.
        JsBridgeManager.sendResponse(screen.activity.mWebView, "l1", "list", devices)
        JsBridgeManager.sendResponse(screen.activity.mWebView, "m1", "map", mapOf("first" to devices[0]))
        // The replies are read only after the main looper has been idled.
        ShadowLooper.idleMainLooper()
        assertEquals("ethernet", screen.reply("l1")!!.getJSONArray("params").getJSONObject(1).getString("networkModel"))
        assertEquals("127.0.0.2", screen.reply("m1")!!.getJSONObject("params").getJSONObject("first").getString("ip"))
    }

    @Test
    fun ignoresMalformedRequestsRepliesAndUnknownMethods() {
        val screen = MainScreen.launch()
        // The message count before the bad inputs; none of them may add a message.
        val before = screen.messages().size
        screen.bridge().webToNativeRpcBridge("{not json")
        // A message flagged as a reply rather than a request, even though it names a known method.
        screen.bridge().webToNativeRpcBridge("""{"request":false,"id":"r1","method":"isNativeApp"}""")
        screen.send("noSuchMethod")
        assertEquals(before, screen.messages().size)
        assertFalse(screen.activity.isFinishing)
        // The bridge still answers normally after the bad inputs.
        assertEquals("webview", screen.call("isNativeApp")!!.getString("htmlSource"))
    }

    @Test
    fun copiesAndPastesTextAndKeepsTheLogs() {
        val screen = MainScreen.launch()
        screen.send("copyClipboard", JSONObject().put("clipboardText", "J1 30.5"))
        assertEquals("J1 30.5", screen.call("pasteClipboard")!!.getString("clipboardText"))

        screen.send("saveLog", JSONObject().put("logStr", "page log line 42"))
        // The page's log line is stored under the 00RLogs subfolder named by LOG_DIR; the file may
        // appear only after send returns, so its contents are polled without moving the clock.
        val logDir = LogFileHelper.getOrCreateLogDir("00RLogs/${AUBOSingle.LOG_DIR}", app)
        waitFor("the page's log line in the log file", advanceClock = false) {
            logDir.listFiles().orEmpty().any { it.readText().contains("page log line 42") }
        }

        val root = LogFileHelper.getOrCreateLogDir("00RLogs", app)
        File(root, "source.log").writeText("controller log")
        // Both names resolve under the 00RLogs root, and the target name includes a subfolder.
        screen.send("copyLogFile", JSONObject().put("sourceFileName", "source.log").put("targetFileName", "copies/target.log"))
        assertEquals("controller log", File(root, "copies/target.log").readText())
        // The copy is also reported to the page, as exactly one copyLogFile event.
        assertEquals(1, screen.events("copyLogFile").size)
    }

    @Test
    fun uploadsTheLogsToTheControllerWorkspaceOrReportsFailure() {
        // The three READ_MEDIA permissions are granted before any upload is tried.
        grantStoragePermissions()
        val unreachable = MainScreen.launch("127.0.0.45")
        val failed = unreachable.send("uploadLogToWorkspace", JSONObject().put("packRuleCode", 1))
        waitFor("the failed upload's reply", advanceClock = false) { unreachable.reply(failed) != null }
        assertEquals(0, unreachable.reply(failed)!!.getJSONObject("params").getInt("state"))
        // The first screen is destroyed before the second launch.
        unreachable.controller.pause().stop().destroy()

        standIn = RobotStandIn(StandInSettings.parse(arrayOf("--host", STAND_IN_IP))).start()
        val screen = MainScreen.launch(STAND_IN_IP)
        val id = screen.send("uploadLogToWorkspace", JSONObject().put("packRuleCode", 2))
        waitFor("the upload's reply", advanceClock = false) { screen.reply(id) != null }
        val result = screen.reply(id)!!.getJSONObject("params")
        assertEquals(1, result.getInt("state"))
        val received = standIn!!.logUploads.received.single()
        assertEquals("/workspace/logs/${received.fileName}", result.getString("logPath"))
        assertEquals(2, received.packRuleCode)
        assertTrue(received.bytes.isNotEmpty())
    }

    @Test
    fun tellsThePageItsStateAndDeliversWhatCameInTheBackgroundAfterResume() {
        grantStoragePermissions()
        standIn = RobotStandIn(StandInSettings.parse(arrayOf("--host", STAND_IN_IP))).start()
        val screen = MainScreen.launch(STAND_IN_IP)
        // At the end of launch the screen is resumed, and exactly one state event has been sent.
        assertEquals(listOf("RESUMED"), screen.events("webActivityState").map { it.getJSONObject("params").getString("state") })

        // While paused, the replies produced must be held back rather than sent.
        screen.controller.pause()
        for (id in listOf("u1", "u2")) {
            screen.send("uploadLogToWorkspace", JSONObject().put("packRuleCode", 0), id)
            // Each upload's completion is seen on the view model's LiveData, because the page gets
            // no reply while the screen is paused.
            waitFor("upload $id done", advanceClock = false) { screen.activity.mViewModel.uploadLogToWebLiveData.value?.callbackId == id }
        }
        ShadowLooper.idleMainLooper()
        // Still held back: u1 has not reached the page.
        assertNull(screen.reply("u1"))
        screen.controller.stop()
        ShadowLooper.idleMainLooper()
        // Marks where the messages sent on resume begin.
        val sinceStop = screen.messages().size
        screen.controller.restart().resume()
        ShadowLooper.idleMainLooper()

        val states = screen.events("webActivityState").map { it.getJSONObject("params").getString("state") }
        // Pausing sends no state of its own; stopping sends STOPPED, and resuming sends RESUMED.
        assertEquals(listOf("RESUMED", "STOPPED", "RESUMED"), states)
        val afterResume = screen.messages().drop(sinceStop).map { it.getString("method") + ":" + it.getString("id") }
        // On resume, the state event goes first, followed by the held replies in the order they
        // were produced.
        assertEquals("webActivityState", afterResume.first().substringBefore(":"))
        // The connection state kept while in the background is flushed on resume as well.
        assertEquals(listOf("uploadLogToWorkspace:u1", "uploadLogToWorkspace:u2"), afterResume.drop(1).filterNot { it.startsWith("connectStateChange") })
    }

    @Test
    fun closingTheSplashSendsTheLanguageAndReloadRebuildsTheWebView() {
        val screen = MainScreen.launch()
        // The splash covers the page from launch until the page asks to close it.
        assertEquals(View.VISIBLE, screen.activity.mBind.flSplashView.visibility)
        screen.send("closeSplashView")
        assertEquals(View.GONE, screen.activity.mBind.flSplashView.visibility)
        // Closing the splash sends exactly one setLanguage event, with en as the language in this
        // test setup.
        assertEquals("en", screen.events("setLanguage").single().getJSONObject("params").getString("language"))

        val oldWebView = screen.activity.mWebView
        screen.send("reloadWebView")
        val newWebView = screen.activity.mWebView
        // reloadWebView builds a new WebView instead of reloading the old one. The old one is
        // destroyed, and the new one gets the activity as its auboJsBridge interface and loads the
        // page again.
        assertNotSame(oldWebView, newWebView)
        assertTrue(shadowOf(oldWebView).wasDestroyCalled())
        assertSame(screen.activity, shadowOf(newWebView).getJavascriptInterface("auboJsBridge"))
        assertTrue(shadowOf(newWebView).lastLoadedUrl.startsWith("file:///android_asset/web/dist/index.html?webConfig="))
        // Bridge calls are answered through the new WebView.
        assertEquals("webview", screen.call("isNativeApp")!!.getString("htmlSource"))
    }

    @Test
    fun backPressAsksThePageAndExitReturnsToTheLauncher() {
        val screen = MainScreen.launch()
        // Back is handed to the page as onNativeBack, and the screen stays open.
        screen.activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(1, screen.events("onNativeBack").size)
        assertFalse(screen.activity.isFinishing)

        screen.send("exitAPP")
        val launcher = shadowOf(screen.activity).nextStartedActivity
        assertEquals(SearchDeviceActivity::class.java.name, launcher.component!!.className)
        // The launcher is brought back with clear-top and single-top, and this screen finishes.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, launcher.flags)
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun wifiSettingsAndTheTwoAlertsOpenWhatTheirButtonsSay() {
        val screen = MainScreen.launch()
        screen.send("goToWifiSetting")
        // Wi-Fi settings open straight away, with no confirm dialog.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)

        val alert = JSONObject().put("title", "No network").put("content", "Open the Wi-Fi settings?").put("btnTxt", "Settings")
        screen.send("showGoToWifiAlert", alert)
        // The positive button carries btnTxt, Settings, and pressing it opens the Wi-Fi settings.
        pressButtonOf(ShadowDialog.getLatestDialog())
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)

        // put changes the same JSONObject, so only the title differs, yet this alert's button
        // leads to the launcher rather than to Wi-Fi settings.
        screen.send("showExitAppAlert", alert.put("title", "Leave"))
        pressButtonOf(ShadowDialog.getLatestDialog())
        assertEquals(SearchDeviceActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity.component!!.className)
    }

    private fun pressButtonOf(dialog: Dialog) {
        // Checks the positive button's label, then clicks it and idles the looper so its action
        // runs.
        val button = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Settings", button.text)
        button.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun grantStoragePermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
    )

    private companion object {
        // Passed in by the first test, which checks it as AUBOSingle.IPAddress, in the base URL
        // and in currentConnectedDevice.
        const val ROBOT_IP = "127.0.0.1"
        // Not 127.0.0.1: other runs on this machine may hold the stand-in ports there.
        const val STAND_IN_IP = "127.0.0.44"
    }
}
