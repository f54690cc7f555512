/*
 * Tests the voice wake pieces on their own. These are VoiceWakeManager reading a fed microphone,
 * VoiceAudioArbitrator deciding when it may listen, and WebAudioPermissionDelegate answering the
 * page's capture requests. Every microphone sample takes the volatile level, so a test makes the
 * wake word by raising it and waits in real time for the manager's callbacks. The arbitrator is
 * built with lambdas that start and stop a real manager and count its other side effects. The
 * delegate gets a lambda that keeps each answer callback, so the test can answer the system prompt
 * by hand.
 */
package cn.galritra.voicewake

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import cn.galritra.waitFor
import kotlin.concurrent.thread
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VoiceWakeTest {
    private val app = RuntimeEnvironment.getApplication()

    // Every sample the microphone delivers has this value.
    @Volatile
    private var level: Short = 0

    @Before
    fun feedMicrophone() = cn.galritra.feedMicrophone { level }

    @After
    fun clearMicrophone() = ShadowAudioRecord.clearSource()

    /**
     * Records what the manager reports: each wake score, each error message, and how many frames
     * were scored.
     */
    private class Events : VoiceWakeManager.Listener {
        val wakes = mutableListOf<Float>()
        val errors = mutableListOf<String>()
        var scores = 0
        override fun onWakeWordDetected(score: Float) { wakes += score }
        override fun onScore(score: Float) { scores++ }
        override fun onError(message: String, throwable: Throwable?) { errors += message }
    }

    @Test
    fun wakeWordInTheMicrophoneReachesTheListenerAndSilenceDoesNot() {
        val events = Events()
        val manager = VoiceWakeManager(app, events)
        manager.start()
        // Without RECORD_AUDIO, start reports an error asynchronously and leaves the manager not
        // running.
        waitFor("the missing-permission error", advanceClock = false) { events.errors.isNotEmpty() }
        assertFalse(manager.isServiceRunning())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        manager.start()
        assertTrue(manager.isServiceRunning())
        // Five scored frames of silence show that the detector runs without waking.
        waitFor("scored frames", advanceClock = false) { events.scores >= 5 }
        assertTrue(events.wakes.isEmpty())
        level = 8000
        waitFor("a wake word", advanceClock = false) { events.wakes.isNotEmpty() }
        // A steady loud sample gives a wake score of exactly 1.
        assertEquals(1f, events.wakes.first(), 0f)
        manager.stop()
        assertFalse(manager.isServiceRunning())
    }

    @Test
    fun voiceWakeListensOnlyWhenEnabledInTheForegroundAndThePageIsNotCapturing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val manager = VoiceWakeManager(app, Events())
        var ttsStops = 0
        val stoppedElementTests = mutableListOf<String>()
        // The lambdas stand in for the app's side effects. The second records each string it is
        // given, and the third reports whether voice wake runs. The fourth counts speech stops and
        // returns true, and the fifth starts or stops the manager.
        val arbitrator = VoiceAudioArbitrator(
            true,
            { stoppedElementTests += it },
            { manager.isServiceRunning() },
            { ttsStops++; true },
            { if (it) manager.start() else manager.stop() },
        )
        arbitrator.setPageInForeground(true)
        // From the bridge thread the state changes at once and voice wake starts on the main thread.
        thread { arbitrator.setVoiceWakeEnabled(true) }.join()
        assertTrue(arbitrator.voiceWakeEnabled)
        assertFalse(manager.isServiceRunning())
        ShadowLooper.idleMainLooper()
        assertTrue(manager.isServiceRunning())

        // Page capture stops voice wake and stops speech once. Ending capture restarts voice wake
        // at once on this thread, with no looper idle needed.
        arbitrator.setWebAudioCaptureActive(true)
        assertFalse(manager.isServiceRunning())
        assertEquals(1, ttsStops)
        arbitrator.setWebAudioCaptureActive(false)
        assertTrue(manager.isServiceRunning())

        // Going to the background stops voice wake and calls the second lambda once, with an empty
        // string.
        arbitrator.setPageInForeground(false)
        assertFalse(manager.isServiceRunning())
        assertEquals(listOf(""), stoppedElementTests)
        arbitrator.setPageInForeground(true)
        // Disabling voice wake in the foreground stops it too.
        arbitrator.setVoiceWakeEnabled(false)
        assertFalse(manager.isServiceRunning())

        arbitrator.setVoiceWakeEnabled(true)
        // After release voice wake stays off, even though it is enabled and the page comes back to
        // the foreground.
        arbitrator.release()
        assertFalse(manager.isServiceRunning())
        arbitrator.setPageInForeground(true)
        assertFalse(manager.isServiceRunning())
    }

    private class Request(private vararg val asked: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("file:///android_asset/web/dist/index.html")
        override fun getResources(): Array<String> = arrayOf(*asked)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun pageGetsTheMicrophoneOnlyWhenRecordAudioIsGranted() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This arbitrator starts nothing; it only holds the capture state that the delegate sets
        // through setWebAudioCaptureActive.
        val arbitrator = VoiceAudioArbitrator(false, {}, { false }, { false })
        // Each time the delegate needs the system's answer it hands over a callback, kept here, so
        // invoking the last one answers the newest prompt.
        val answers = mutableListOf<(Boolean) -> Unit>()
        val delegate = WebAudioPermissionDelegate(activity, { answers += it }, arbitrator::setWebAudioCaptureActive)

        val granted = Request(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
        delegate.onPermissionRequest(granted)
        // A yes grants only the audio resource of an audio-and-video request and marks the page as
        // capturing.
        answers.last()(true)
        assertArrayEquals(arrayOf(RESOURCE_AUDIO_CAPTURE), granted.granted)
        assertTrue(arbitrator.webAudioCaptureActive)

        val denied = Request(RESOURCE_AUDIO_CAPTURE)
        delegate.onPermissionRequest(denied)
        // A no denies the request and clears the capture state.
        answers.last()(false)
        assertTrue(denied.denied)
        assertFalse(arbitrator.webAudioCaptureActive)

        // Other resources are denied without asking.
        val camera = Request(RESOURCE_VIDEO_CAPTURE)
        delegate.onPermissionRequest(camera)
        assertTrue(camera.denied)
        assertEquals(2, answers.size)

        // A request the page cancels reports no capture, and its late answer changes nothing.
        val cancelled = Request(RESOURCE_AUDIO_CAPTURE)
        // The earlier request is asked again and granted, so capture is active before the request
        // to be cancelled arrives.
        delegate.onPermissionRequest(granted)
        answers.last()(true)
        delegate.onPermissionRequest(cancelled)
        delegate.onPermissionRequestCanceled(cancelled)
        assertFalse(arbitrator.webAudioCaptureActive)
        // The late yes goes to the cancelled request's callback but grants nothing.
        answers.last()(true)
        assertNull(cancelled.granted)
        assertFalse(arbitrator.webAudioCaptureActive)
    }
}
