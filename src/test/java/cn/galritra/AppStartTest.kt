/*
 * Robolectric checks of what App sets up at start: the key-value store, toasts and the default
 * refresh header must work once the application exists, and the day's log file must get an
 * APP_START line. A second test checks that LogHousekeeper deletes only logs older than the day
 * count it is given.
 */
package cn.galritra

import android.app.Application
import android.widget.FrameLayout
import cn.galritra.baseframe.util.LogFileHelper
import cn.galritra.data.AUBOSingle
import cn.galritra.util.LogHousekeeper
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mmkv.MMKV
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun startRunsTheStartTasksAndWritesTheDaysLog() {
        assertTrue(app is App)
        // task "3": the key-value store is usable
        MMKV.defaultMMKV().encode("k", "v")
        assertEquals("v", MMKV.defaultMMKV().decodeString("k", null))
        // task "1": toasts show
        ToastUtils.show("hello")
        // Draining the main looper lets any posted toast run before its text is read.
        ShadowLooper.idleMainLooper()
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        // task "2": refresh layouts get the default header
        val activity = Robolectric.setupActivity(android.app.Activity::class.java)
        val refresh = SmartRefreshLayout(activity).apply { addView(FrameLayout(activity)) }
        activity.setContentView(refresh)
        // Runs posted work so the layout has finished attaching its header before the check.
        ShadowLooper.idleMainLooper()
        assertTrue(refresh.refreshHeader is ClassicsHeader)

        // Locale.US keeps the formatted day in ASCII digits whatever the device locale, so the
        // name matches the one the logger builds.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val log = File(LogFileHelper.getOrCreateLogDir("00RLogs/${AUBOSingle.LOG_DIR}", app), "${AUBOSingle.LOG_FILE_NAME_PRE}_$day.log")
        // The start line may be written after startup returns, so the file is polled every 50 ms
        // for up to 10 s before the final assertion.
        val deadline = System.currentTimeMillis() + 10_000
        while (!(log.exists() && log.readText().contains("APP_START")) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue("expected the start line in $log", log.readText().contains("APP_START"))
    }

    @Test
    fun housekeeperDeletesOnlyLogsOlderThanTheGivenDays() {
        val dir = LogFileHelper.getOrCreateLogDir("00RLogs/${AUBOSingle.LOG_DIR}", app)
        // Ages of 31 and 29 days sit on either side of the 30-day cutoff passed below, so each
        // file's fate shows which side of the boundary the comparison falls on.
        val old = File(dir, "old.log").apply { writeText("x"); setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)) }
        val recent = File(dir, "recent.log").apply { writeText("x"); setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29)) }
        // The housekeeper reports completion through its callback; the latch turns that into a
        // wait of at most 10 s.
        val done = CountDownLatch(1)
        LogHousekeeper.cleanOldAuboStudioLogs(app, 30) { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }
}
