/*
 * Robolectric tests of DownloadManager and the upgrade screen against a RobotStandIn HTTP server
 * on loopback port 8090. URLs with a dotted-quad host go through DownloadForegroundService, whose
 * start requests the tests deliver by hand; other hosts go to the system downloader, which
 * playSystemDownloader acts out on the shadow request. Each download records its listener
 * callbacks as strings in a Recorder, and the tests compare those lists, the saved path under
 * Downloads/00RLogs and the bytes written.
 */
package cn.galritra

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import cn.galritra.robotstub.OfferedApp
import cn.galritra.robotstub.RobotStandIn
import cn.galritra.ui.activity.AppUpgradeActivity
import cn.galritra.util.DownloadForegroundService
import cn.galritra.util.DownloadManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import android.app.DownloadManager as SystemDownloadManager

/** Downloads through both routes from the stand-in on this machine, and the app-update screen. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test gets its own started server, which
     * stopStandIn stops.
     */
    private val standIn = RobotStandIn().start()
    /**
     * Bytes follow the pattern 0..127, -128..-1 repeated, so a misplaced or truncated chunk fails
     * the content comparison.
     */
    private val bytes = ByteArray(20_000) { it.toByte() }
    private val logs = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "00RLogs")

    @Before
    fun deviceStorageAndAFreshDownloadManager() {
        useDeviceStorage()
        // Every test starts with robot.log served with that byte pattern.
        standIn.files.files["robot.log"] = bytes
    }

    @After
    fun stopStandIn() = standIn.stop()

    @Test
    fun serviceRouteWritesTheFileWhereItsNameWasReservedAndReportsA404() {
        val ok = download("t1", "http://127.0.0.1:8090/files/robot.log", "/Download")
        val missing = download("t2", "http://127.0.0.1:8090/files/none.log", null)
        // A blank method is a GET, and the query is not part of the file's name.
        val query = download("t3", "http://127.0.0.1:8090/files/robot.log?v=2", "/Download", "")
        // Nothing downloads until the recorded service starts are run here.
        runStartedServices()
        waitFor("the download", advanceClock = false) { ok.done && missing.done && query.done }
        // Progress events are dropped because their count depends on how reads are chunked; the
        // start event carries the 20000 total from the response.
        assertEquals(listOf("start 20000 robot.log", "success 20000/20000 robot.log"), ok.events.filterNot { it.startsWith("progress") })
        assertEquals(File(logs, "robot.log").absolutePath, ok.path)
        assertArrayEquals(bytes, File(ok.path).readBytes())
        assertTrue(missing.events.toString(), missing.events.single().startsWith("failed HTTP 404"))
        // robot.log is already taken by the first download, so this one gets the next free name,
        // robot_1.log.
        assertEquals(File(logs, "robot_1.log").absolutePath, query.path)
    }

    @Test
    fun serviceRunsATaskOnceDropsACancelledOneAndStopsWhenNoneIsLeft() {
        // Restarted by the system with no intent, the service has nothing to do and stops.
        val restarted = Robolectric.buildService(DownloadForegroundService::class.java).create().get()
        // A null intent models a system restart; the service must stop itself.
        restarted.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(restarted).isStoppedBySelf)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val requested = ConcurrentLinkedQueue<String>()
        val release = CountDownLatch(1)
        standIn.stop()
        // The stand-in answers one request at a time: "held" sends half, then waits for the test.
        standIn.http.route("/count/") { ex ->
            val name = ex.requestURI.path.removePrefix("/count/").also { requested += it }
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.apply { write(bytes, 0, 10_000); flush() }
            if (name == "held.log") release.await(10, TimeUnit.SECONDS)
            ex.responseBody.write(bytes, 10_000, 10_000)
        }
        standIn.start()
        val service = Robolectric.buildService(DownloadForegroundService::class.java).create().get()
        // Drains every start the app recorded, hands each to this one service instance and returns
        // them in order.
        fun deliverStarts() = generateSequence { shadowOf(app).nextStartedService }.toList().onEach { service.onStartCommand(it, 0, 0) }
        // Three run at once: held, then two waiting behind it at the stand-in; the fourth waits in the queue.
        download("held", "http://127.0.0.1:8090/count/held.log", null)
        deliverStarts()
        // Waiting until part of held.log is on disk makes sure held's request is being served
        // before the others are queued.
        waitFor("half of the held file", advanceClock = false) { File(logs, "held.log").length() > 0 }
        val others = listOf("b", "c", "queued").map { download(it, "http://127.0.0.1:8090/count/$it.log", null) }
        // b's start arrives twice; the second is dropped.
        service.onStartCommand(deliverStarts().first(), 0, 0)
        // queued is cancelled before it reaches the server, held in mid-transfer; with b and c
        // still pending the service must keep running.
        DownloadManager.get().cancelDownload(app, "queued")
        DownloadManager.get().cancelDownload(app, "held")
        deliverStarts()
        assertFalse(shadowOf(service).isStoppedBySelf)

        // Releasing the latch lets held's handler finish, which frees the one-at-a-time server for
        // b and c.
        release.countDown()
        waitFor("the other two", advanceClock = false) { others[0].done && others[1].done && shadowOf(service).isStoppedBySelf }
        // The pause gives any stray request time to arrive, so the list below proves queued was
        // never fetched.
        Thread.sleep(500)
        assertEquals(listOf("b.log", "c.log", "held.log"), requested.sorted())
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notifications are keyed by the task id's hashCode; the cancelled task's text must show
        // the cancelled message.
        assertEquals("已取消", notices.getNotification("held".hashCode()).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun systemRouteReportsWhatTheSystemDownloaderDoes() {
        // 127.1 is loopback but no dotted-quad literal, so the route choice picks the system downloader.
        val ok = download("s1", "http://127.1:8090/files/robot.log", null)
        // No service start was recorded, which shows the system route was taken.
        assertEquals(null, shadowOf(app).nextStartedService)
        playSystemDownloader(0)
        // The total is -1 while the request is pending; the progress figures are 2/4 and 3/4 of
        // 20000, as playSystemDownloader reports them.
        assertEquals(listOf("start -1 robot.log", "progress 10000/20000", "progress 15000/20000", "success 20000/20000 robot.log"), ok.events)
        assertEquals(File(logs, "robot.log").absolutePath, ok.path)
        assertArrayEquals(bytes, File(ok.path).readBytes())

        val missing = download("s2", "http://127.1:8090/files/none.log", null)
        playSystemDownloader(1)
        assertEquals(listOf("start -1 none.log", "failed DM failed: 0"), missing.events)
    }

    @Test
    fun upgradeScreenShowsTheNewerVersionThenDownloadsAndInstallsIt() {
        // The version code is one above the running build, so the screen treats the offer as
        // newer.
        standIn.files.offered = OfferedApp(BuildConfig.VERSION_CODE + 1, "9.0.0", "2030-01-02", "Faster moves", bytes)
        val activity = upgradeScreen()
        clickAndWait(activity) { text(activity, R.id.tv_find_new_version) == "New version found: 9.0.0" }
        assertEquals("Release date: 2030-01-02", text(activity, R.id.tv_apk_publish_time))
        // Only the prefix is checked, since the size's units and rounding come from the app's
        // formatting.
        assertTrue(text(activity, R.id.tv_apk_size), text(activity, R.id.tv_apk_size).startsWith("Package size: 20"))
        assertEquals("Faster moves", text(activity, R.id.tv_changelog))
        assertEquals("Upgrade now", text(activity, R.id.btn_check_for_updates))

        // A package the source no longer holds: the popup says so and the message shows.
        standIn.files.files.remove("app-9.0.0.apk")
        // The package is gone from the server, so the download ends in HTTP 404 and the toast
        // carries that message.
        clickAndWait(activity) { runStartedServices(); ShadowToast.getTextOfLatestToast()?.startsWith("Download failed: HTTP 404") == true }
        val popup = ShadowDialog.getLatestDialog().requireViewById<View>(R.id.lin_download_fail)
        assertTrue(popup.isShown)
        popup.performClick()

        // Downloaded again, then installed once installing unknown apps is allowed.
        standIn.files.files["app-9.0.0.apk"] = bytes
        // With unknown-app installs disallowed, the app first opens the settings screen for that
        // permission and installs only after the result comes back.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        clickAndWait(activity) { runStartedServices(); shadowOf(activity).peekNextStartedActivityForResult() != null }
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI under the app's provider authority, not a file path.
        assertEquals("content://cn.galritra.provider/external/Download/00RLogs/app-9.0.0.apk", install.dataString)
        assertArrayEquals(bytes, File(logs, "app-9.0.0.apk").readBytes())
    }

    @Test
    fun upgradeScreenSaysLatestWhenTheOfferIsNotNewer() {
        // Same version code as the build, so nothing newer is offered.
        standIn.files.offered = OfferedApp(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "2020-01-01", "", bytes)
        val activity = upgradeScreen()
        clickAndWait(activity) { text(activity, R.id.tv_find_new_version) == "You have the latest version" }
        assertFalse(activity.requireViewById<View>(R.id.lin_version_upgrade_content).isShown)
        assertEquals("Check for updates", text(activity, R.id.btn_check_for_updates))
    }

    /**
     * Turns listener callbacks into strings such as start 20000 robot.log so whole sequences can
     * be compared; done turns true at the first success or failed event, and path keeps the file
     * path from the success callback.
     */
    private class Recorder : DownloadManager.OnDownloadListener {
        val events = mutableListOf<String>()
        var path = ""
        val done get() = events.any { it.startsWith("success") || it.startsWith("failed") }

        override fun onStart(totalSize: Long, timestamp: String, outputFileName: String) { events += "start $totalSize $outputFileName" }
        override fun onDownloading(progress: Int, downloadedSize: Long, total: Long, timestamp: String, outputFileName: String) { events += "progress $downloadedSize/$total" }
        override fun onDownloadSuccess(sum: Long, total: Long, timestamp: String, downloadFilePath: String, outputFileName: String) {
            events += "success $sum/$total $outputFileName"
            path = downloadFilePath
        }
        override fun onDownloadFailed(timestamp: String, throwable: Throwable, outputFileName: String) { events += "failed ${throwable.message}" }
    }

    private fun download(taskId: String, url: String, filePath: String?, method: String = "GET") = Recorder().also {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each download gets its own freshly set-up activity; its timestamp is ts- plus the task
        // id, and the returned Recorder is the listener.
        DownloadManager.get().downloadToExternalStorage(activity, taskId, url, "", "ts-$taskId", filePath, method, null, it)
    }

    /** Plays the system: starts each service the app asked for (Robolectric only records the request). */
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // Each recorded intent gets a new service instance, created and started with start id
            // 1.
            Robolectric.buildService(DownloadForegroundService::class.java, intent).create().startCommand(0, 1)
        }
    }

    /**
     * Plays the system downloader for request [id] (under Robolectric it downloads nothing): pending,
     * half the bytes, three quarters a second later, then success a second later, or the failure it met.
     */
    private fun playSystemDownloader(id: Long) {
        // The outer shadowOf reaches the request for id inside the shadow download manager, so its
        // status, size and progress can be set directly.
        val request = shadowOf(shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as SystemDownloadManager).getRequest(id))
        fun status(status: Int, sofar: Long) {
            request.status = status
            request.bytesSoFar = sofar
            // Notifying the download's content URI and idling the looper lets the app's observer
            // read the new state at once.
            app.contentResolver.notifyChange(Uri.parse("content://downloads/my_downloads/$id"), null)
            ShadowLooper.idleMainLooper()
        }
        // The total stays -1 while pending, so the first report carries an unknown size.
        request.totalSize = -1
        status(SystemDownloadManager.STATUS_PENDING, 0)
        val conn = URL(request.uri.toString()).openConnection() as HttpURLConnection
        // A non-200 answer is reported as a failure with nothing downloaded and no file written.
        if (conn.responseCode != 200) return status(SystemDownloadManager.STATUS_FAILED, 0)
        val body = conn.inputStream.use { it.readBytes() }
        request.totalSize = body.size.toLong()
        for (part in listOf(2, 3)) {
            // For 20,000 bytes this reports 20000*2/4 = 10000, then 20000*3/4 = 15000, each
            // followed by one second of looper time.
            status(SystemDownloadManager.STATUS_RUNNING, body.size * part / 4L)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        // The body is written to the request's destination before success is reported, so the app
        // finds the complete file.
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(body)
        status(SystemDownloadManager.STATUS_SUCCESSFUL, body.size.toLong())
    }

    private fun upgradeScreen(): AppUpgradeActivity {
        return Robolectric.buildActivity(AppUpgradeActivity::class.java).setup().get()
    }

    private fun text(activity: Activity, id: Int) = activity.requireViewById<TextView>(id).text.toString()

    private fun clickAndWait(activity: Activity, condition: () -> Boolean) {
        // Every step of the upgrade screen goes through this one button, whose label changes with
        // the screen's state.
        activity.requireViewById<View>(R.id.btn_check_for_updates).performClick()
        waitFor("the screen to change", advanceClock = false, condition = condition)
    }

}
