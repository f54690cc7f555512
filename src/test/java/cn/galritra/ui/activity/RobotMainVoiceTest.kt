/*
 * Drives the main screen through its page bridge under Robolectric to check text-to-speech, voice
 * wake and the page's own microphone requests. Each test launches a MainScreen, sends bridge calls
 * or messages, and reads both the replies and the events the screen pushes back to the page. The
 * wake word is simply a loud level on the fed microphone. A heard wake shows up as a
 * toggleCommandDialog event, so the wake helpers compare event counts before and after a loud
 * spell. The screen must be launched before any helper runs, and close tears the activity down and
 * clears the audio source between tests.
 */
package cn.galritra.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.webkit.PermissionRequest
import cn.galritra.MainScreen
import cn.galritra.RecordingWebView
import cn.galritra.waitFor
import java.util.Locale
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** Speech, voice wake and the page's microphone as the page drives them (issue 8). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RobotMainVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until a test launches the screen. The helpers use !! and so need a launched screen,
     * while close skips teardown when it is still null.
     */
    private var screen: MainScreen? = null

    // Every sample the microphone delivers has this value; a loud one is the wake word.
    @Volatile
    private var level: Short = 0

    /**
     * Installed before each test; close clears the same ShadowAudioRecord source afterwards, so no
     * test inherits another's microphone.
     */
    @Before
    fun feedMicrophone() = cn.galritra.feedMicrophone { level }

    @After
    fun close() {
        // Runs the activity through pause, stop and destroy so that work tied to its lifecycle
        // ends before the next test. The safe calls make this do nothing for a test that never
        // launched a screen.
        screen?.controller?.pause()?.stop()?.destroy()
        ShadowAudioRecord.clearSource()
    }

    /**
     * Counts the toggleCommandDialog events the page has received so far; the helpers compare this
     * count before and after to tell whether a wake reached the page.
     */
    private fun wakes() = screen!!.events("toggleCommandDialog").size

    /** Says the wake word and waits for the page to be told. */
    private fun sayWakeWord() {
        val before = wakes()
        // A sample of 8000 counts as the wake word. advanceClock = false waits in real time and
        // leaves the looper clock alone.
        level = 8000
        waitFor("a wake word", advanceClock = false) { wakes() > before }
        // Back to silence straight after the wake so later frames do not wake again; the newest
        // event must carry active = true.
        level = 0
        assertTrue(screen!!.events("toggleCommandDialog").last().getJSONObject("params").getBoolean("active"))
    }

    /** Says the wake word while voice wake must not listen. */
    private fun sayWakeWordUnheard() {
        // Idling first delivers events already posted, so they fall into the baseline and are not
        // taken for a new wake.
        ShadowLooper.idleMainLooper()
        val before = wakes()
        level = 8000
        // 300 ms of loud samples in real time gives a listening detector time to fire. The second
        // idle delivers any wake it posted before the count is compared.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        level = 0
        assertEquals(before, wakes())
    }

    /**
     * Sends a textToSpeech message with the text added to the given params and returns the message
     * id; its reply arrives only once speech has an outcome.
     */
    private fun speak(text: String, params: JSONObject = JSONObject()) = screen!!.send("textToSpeech", params.put("text", text))

    /**
     * The params of the reply to a message id; the !! fails the test if no reply has come yet.
     */
    private fun result(id: String) = screen!!.reply(id)!!.getJSONObject("params")

    @Test
    fun speechWaitsForTheEngineFailsAfterTheInitTimeoutAndUsesTheGivenLanguageRateAndQueueMode() {
        // Registers a TTS engine service with the package manager so TextToSpeech finds an engine.
        // Its init is then reported by hand through onInit.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("android.intent.action.TTS_SERVICE"),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "tts.engine"; name = "tts.engine.Service" } },
        )
        screen = MainScreen.launch()
        val unanswered = speak("hello")
        assertNull(screen!!.reply(unanswered))
        // Advancing the main looper by 5 s passes the engine's init timeout. This fails the
        // waiting request with success = false and shuts that engine down.
        ShadowLooper.idleMainLooper(5000, MILLISECONDS)
        assertFalse(result(unanswered).getBoolean("success"))
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)

        // This request makes a new engine instance, which is fetched right after. The spaces at
        // both ends of the text show that it gets trimmed.
        val waiting = speak(" Joint 1 at 30 degrees ", JSONObject().put("language", "en-GB").put("speechRate", 1.5))
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertNull(screen!!.reply(waiting))
        // A successful init lets the waiting request speak; idling then delivers its reply.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowLooper.idleMainLooper()
        assertTrue(result(waiting).getBoolean("success"))
        assertEquals("Joint 1 at 30 degrees", shadowOf(tts).lastSpokenText)
        // en-GB becomes Locale.UK and, with no queueMode given, earlier speech is flushed.
        assertEquals(Locale.UK, shadowOf(tts).currentLanguage)
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).queueMode)
        // TextToSpeech keeps its per-call parameters in the private mParams bundle, so it is read
        // by reflection. A speechRate of 1.5 reaches the engine as rate 150, 100 times the given
        // rate, and audio attributes are set as well.
        val engineParams = ReflectionHelpers.getField<Bundle>(tts, "mParams")
        assertEquals(150, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        assertNotNull(engineParams.get(TextToSpeech.Engine.KEY_PARAM_AUDIO_ATTRIBUTES))

        // The ready engine speaks at once, queued after the text before when the page asks; empty text is refused.
        assertTrue(result(speak("second", JSONObject().put("language", "ja").put("queueMode", 1))).getBoolean("success"))
        // ja maps to Locale.JAPAN, and queueMode 1 is QUEUE_ADD.
        assertEquals(Locale.JAPAN, shadowOf(tts).currentLanguage)
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).queueMode)
        // Two spaces count as empty once trimmed.
        assertFalse(result(speak("  ")).getBoolean("success"))
    }

    @Test
    fun voiceWakeAsksForTheMicrophoneAndTellsThePageOfTheWakeWordWhileTheScreenIsShown() {
        screen = MainScreen.launch()
        // Enabling voice wake replies with the new state at once. Because RECORD_AUDIO is not yet
        // granted, the activity asks the system for it.
        val enabled = screen!!.call("isAiAssistantVoiceWakeupSupported", JSONObject().put("voiceWakeup", true))!!
        assertTrue(enabled.getBoolean("voiceWakeup"))
        val asked = shadowOf(screen!!.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        // The shadow grant comes before the result callback, because that callback alone does not
        // change what permission checks return.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        screen!!.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        sayWakeWord()

        // A call without params only asks.
        assertTrue(screen!!.call("isAiAssistantVoiceWakeupSupported")!!.getBoolean("voiceWakeup"))
        // Pausing the activity stops wake detection and resuming brings it back.
        screen!!.controller.pause()
        sayWakeWordUnheard()
        screen!!.controller.resume()
        sayWakeWord()
        // Turning voice wake off replies false and stops detection, even with the screen in the
        // foreground.
        assertFalse(screen!!.call("isAiAssistantVoiceWakeupSupported", JSONObject().put("voiceWakeup", false))!!.getBoolean("voiceWakeup"))
        sayWakeWordUnheard()
    }

    /**
     * A fake page microphone request that records whether the app granted or denied it; it asks
     * only for audio capture, from the bundled page.
     */
    private class Request : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("file:///android_asset/web/dist/index.html")
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun thePageGetsTheMicrophoneOnlyWithRecordAudioAndVoiceWakeLetsGoWhileItCaptures() {
        screen = MainScreen.launch()
        // The chrome client the activity installed on its web view, recorded by the
        // RecordingWebView shadow so the test can feed it requests.
        val chromeClient = shadowOf(screen!!.activity.mWebView).webChromeClient!!
        val denied = Request()
        // Without RECORD_AUDIO, the page's request makes the activity ask the system, and denying
        // that prompt denies the page.
        chromeClient.onPermissionRequest(denied)
        ShadowLooper.idleMainLooper()
        val asked = shadowOf(screen!!.activity).lastRequestedPermission
        screen!!.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertTrue(denied.denied)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Sent rather than called, since the reply is not needed here.
        screen!!.send("isAiAssistantVoiceWakeupSupported", JSONObject().put("voiceWakeup", true))
        sayWakeWord()
        val granted = Request()
        // With the permission held and voice wake listening, the page is granted just the audio
        // resource, and voice wake no longer hears the wake word while the page captures.
        chromeClient.onPermissionRequest(granted)
        ShadowLooper.idleMainLooper()
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted.granted)
        sayWakeWordUnheard()

        // When the page reports that its capture has ended, the reply echoes the inactive state
        // and the wake word is heard again.
        val state = screen!!.call("setWebAudioCaptureState", JSONObject().put("active", false))!!
        assertFalse(state.getBoolean("active"))
        sayWakeWord()
    }
}
