package cn.galritra.ui.activity

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.webkit.WebChromeClient.FileChooserParams
import cn.galritra.MainScreen
import cn.galritra.RecordingWebView
import cn.galritra.robotstub.RobotStandIn
import cn.galritra.robotstub.StandInSettings
import cn.galritra.util.DownloadForegroundService
import cn.galritra.useDeviceStorage
import cn.galritra.waitFor
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The main screen's downloads, downloaded-APK list and install, and file chooser, as the page uses them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RobotMainDownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    /**
     * Downloaded logs end up in this folder, even though the request names /Download.
     */
    private val logs = File(downloads, "00RLogs")
    /**
     * Stays null in tests that need no controller; stopStandIn tolerates that.
     */
    private var standIn: RobotStandIn? = null

    @Before
    fun deviceStorageAndAFreshDownloadManager() {
        useDeviceStorage()
    }

    @After
    fun stopStandIn() {
        standIn?.stop()
    }

    @Test
    fun downloadFileReportsStartProgressAndSuccessOrAFailureToThePagesCallback() {
        // Grants all three media permissions up front so the download starts without a permission
        // prompt.
        grantStoragePermissions()
        // 20,000 bytes whose values follow their indexes, so the saved file can be compared byte
        // for byte.
        val bytes = ByteArray(20_000) { it.toByte() }
        // Released once the test has seen a progress event while the second half was held back.
        val rest = CountDownLatch(1)
        standIn = RobotStandIn(StandInSettings.parse(arrayOf("--host", STAND_IN_IP))).apply {
            // Sends half the file, then holds the rest back until the test lets it go.
            http.route("/held/robot.log") { ex ->
                ex.sendResponseHeaders(200, bytes.size.toLong())
                // The first 10,000 bytes are flushed so the client can count them before the rest
                // arrives.
                ex.responseBody.apply { write(bytes, 0, 10_000); flush() }
                // Waits at most 10 s, then writes the rest whether or not the latch was released.
                rest.await(10, TimeUnit.SECONDS)
                ex.responseBody.write(bytes, 10_000, 10_000)
            }
        }.start()
        val screen = MainScreen.launch(STAND_IN_IP)
        // The timestamp is derived from the callback name, so each download's events can be told
        // apart by it.
        fun download(path: String, callback: String) = screen.send("downloadFile", JSONObject()
            .put("url", "http://$STAND_IN_IP:8090$path").put("path", "/Download").put("timestamp", "ts-$callback")
            .put("callbackName", callback))
        fun statuses(callback: String) = screen.events(callback).map { it.getJSONObject("params") }

        download("/held/robot.log", "onRobotLog")
        // The service start may only be recorded after the page message is handled, so each poll
        // starts any newly recorded services before checking.
        waitFor("the start", advanceClock = false) { runStartedServices(); statuses("onRobotLog").isNotEmpty() }
        waitFor("the progress while the rest is held back", advanceClock = false) {
            // With advanceClock off, this poll moves the main looper's clock itself, one second
            // each time.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            // A status 2 event with a count from 1 to 19,999 of a 20,000 total proves a report
            // arrived mid-transfer.
            statuses("onRobotLog").any { it.getInt("status") == 2 && it.getLong("download") in 1 until 20_000 && it.getLong("total") == 20_000L }
        }
        rest.countDown()
        waitFor("the success", advanceClock = false) { statuses("onRobotLog").last().getInt("status") == 3 }
        val events = statuses("onRobotLog")
        // Distinct statuses in order: the start (1), then progress (2), then success (3).
        assertEquals(listOf(1, 2, 3), events.map { it.getInt("status") }.distinct())
        // Every event echoes the request's timestamp.
        assertEquals(listOf("ts-onRobotLog"), events.map { it.getString("timestamp") }.distinct())
        assertEquals("robot.log 20000/20000", events.last().run { "${getString("outputFileName")} ${getLong("download")}/${getLong("total")}" })
        assertArrayEquals(bytes, File(logs, "robot.log").readBytes())

        // No route serves this path, so the download fails.
        download("/files/none.log", "onMissing")
        waitFor("the failure", advanceClock = false) { runStartedServices(); statuses("onMissing").any { it.getInt("status") == 4 } }
        // Exactly one event: the failure, with no start or progress before it.
        assertEquals(listOf(4), statuses("onMissing").map { it.getInt("status") })
    }

    @Test
    fun downloadFileReportsARefusedStoragePermissionAndOpensTheAppSettings() {
        // No storage permission is granted here, so the request stops at the permission prompt.
        val screen = MainScreen.launch()
        screen.send("downloadFile", JSONObject().put("url", "http://$STAND_IN_IP:8090/files/a.log").put("path", "/Download")
            .put("timestamp", "t1").put("callbackName", "onA"))
        val asked = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions.first())
        // Every requested permission is refused.
        screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        ShadowLooper.idleMainLooper()
        // The refusal reaches the page as a single status 5 event.
        assertEquals(5, screen.events("onA").single().getJSONObject("params").getInt("status"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
        // No download service was asked for.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun listsTheDownloadedApksAndInstallsOneOnceInstallingUnknownAppsIsAllowed() {
        logs.mkdirs()
        // The apk files get different ages and sit in two folders; the text file must be left out
        // of the list.
        File(downloads, "arm-1.apk").apply { writeText("one"); setLastModified(1_000_000) }
        File(logs, "arm-2.apk").apply { writeText("two"); setLastModified(2_000_000) }
        File(downloads, "notes.txt").writeText("not an app")
        val screen = MainScreen.launch()
        val list = screen.call("getDownloadedApkList")!!
        assertEquals("/Download/", list.getString("downloadPath"))
        val apks = list.getJSONArray("apkList").let { a -> List(a.length()) { a.getJSONObject(it) } }
        // Newest first: arm-2 (modified at 2,000,000) before arm-1 (1,000,000), and the copy
        // inside 00RLogs is found too.
        assertEquals(listOf("arm-2.apk", "arm-1.apk"), apks.map { it.getString("apkName") })
        assertEquals(File(logs, "arm-2.apk").absolutePath, apks[0].getString("filePath"))
        // Three bytes, the length of "two".
        assertEquals(3L, apks[0].getLong("fileSize"))

        // Not allowed yet: the page hears so and the system settings open; a refusal does not reopen them.
        val activity = shadowOf(screen.activity)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // The name is given relative to external storage, as the provider URI below shows.
        val install = JSONObject().put("apkName", "Download/arm-1.apk")
        val needs = screen.call("installDownloadedApk", install)!!
        assertFalse(needs.getBoolean("success"))
        assertTrue(needs.getBoolean("needPermission"))
        // The unknown-sources settings for this package are opened for a result.
        val refused = activity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, refused.intent.action)
        assertEquals("package:cn.galritra", refused.intent.dataString)
        activity.receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        assertNull(activity.nextStartedActivityForResult)

        // Allowed in the settings: the install resumes in the package installer.
        screen.send("installDownloadedApk", install)
        val ask = activity.nextStartedActivityForResult
        // Allowed before the result arrives, so the resumed install finds the permission granted.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.receiveResult(ask.intent, Activity.RESULT_OK, null)
        val installer = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The apk is handed over through the app's content provider, with read access granted by
        // the flag checked next.
        assertEquals("content://cn.galritra.provider/external/Download/arm-1.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Once installs are allowed, the call answers success right away.
        assertTrue(screen.call("installDownloadedApk", install)!!.getBoolean("success"))
    }

    @Test
    fun fileChooserReturnsTheChosenFilesOrNoneWhenCancelled() {
        val screen = MainScreen.launch()
        val chrome = shadowOf(screen.activity.mWebView).webChromeClient!!
        val answers = mutableListOf<List<Uri>?>()
        // Each answer is recorded as a list, or as null when the callback gets none.
        fun choose() = assertTrue(chrome.onShowFileChooser(screen.activity.mWebView, { answers += it?.toList() }, imagesParams))
        val a = Uri.parse("content://media/picked/1")
        val b = Uri.parse("content://media/picked/2")

        choose()
        val pick = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The chooser uses request code 1001, so the result must come back under it.
        assertEquals(1001, pick.requestCode)
        // Both picks travel in the result's clip data.
        val two = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(screen.activity).receiveResult(pick.intent, Activity.RESULT_OK, two)

        choose()
        shadowOf(screen.activity).receiveResult(shadowOf(screen.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // The first choice got both URIs and the cancelled one got null, in that order.
        assertEquals(listOf(listOf(a, b), null), answers)
    }

    /**
     * Multiple image selection, matching the intent type and the allow-multiple extra asserted
     * above.
     */
    private val imagesParams = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
    }

    private fun grantStoragePermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
    )

    /** Plays the system: starts the download service the app asked for (Robolectric only records the request). */
    private fun runStartedServices() {
        while (true) {
            // Repeats until no recorded start remains; each start runs with flags 0 and start id
            // 1.
            val intent = shadowOf(app).nextStartedService ?: return
            Robolectric.buildService(DownloadForegroundService::class.java, intent).create().startCommand(0, 1)
        }
    }

    private companion object {
        // This class's own loopback address, apart from other runs' stand-ins.
        const val STAND_IN_IP = "127.0.0.47"
    }
}
