/*
 * Opens QRCodeScanActivity with evokeScanCode 2 and passes grey-scale frames straight to
 * decodeFrame: one blank frame, and one holding a QR code drawn by ZXing. Around each test the
 * class registers itself on the default EventBus and collects every ScanResultEvent. With these,
 * the tests check that a decoded code posts one event carrying the text and the extra's value and
 * closes the screen, and that pressing back closes it with no event.
 */
package cn.galritra.ui.activity

import android.content.Intent
import cn.galritra.data.event.ScanResultEvent
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The scan screen as RobotMainActivity opens it; camera frames are fed as luminance bytes. */
@RunWith(RobolectricTestRunner::class)
class QRCodeScanActivityTest {
    private val events = mutableListOf<ScanResultEvent>()

    @Subscribe
    fun onScanResultEvent(event: ScanResultEvent) {
        events += event
    }

    @Before
    fun register() = EventBus.getDefault().register(this)

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    private fun openScanScreen() = Robolectric.buildActivity(
        QRCodeScanActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), QRCodeScanActivity::class.java).putExtra("evokeScanCode", 2),
    ).setup().get()

    @Test
    fun aFrameWithAQrCodePostsTheResultAndCloses() {
        val activity = openScanScreen()
        // The byte -1 is 0xFF, full brightness, so a frame of all -1 is plain white and holds no
        // code.
        assertFalse(activity.decodeFrame(ByteArray(SIZE * SIZE) { -1 }, SIZE, SIZE))
        assertFalse(activity.isFinishing)

        val code = QRCodeWriter().encode("robot:R-1", BarcodeFormat.QR_CODE, SIZE, SIZE)
        // Frame bytes are in row-major order, with x = it % SIZE and y = it / SIZE, so byte 301 is
        // module (1, 1); dark modules become 0, black, and all others white.
        val frame = ByteArray(SIZE * SIZE) { if (code[it % SIZE, it / SIZE]) 0 else -1 }
        assertTrue(activity.decodeFrame(frame, SIZE, SIZE))
        // The event and the finish show up after the main looper is idled.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(ScanResultEvent("robot:R-1", 2)), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesWithoutAResult() {
        val activity = openScanScreen()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertTrue(events.isEmpty())
    }

    private companion object {
        const val SIZE = 300
    }
}
