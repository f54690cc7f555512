package cn.galritra.voicewake

import android.os.Handler
import android.os.Looper
import cn.galritra.baseframe.util.Logger

/**
 * Shares the microphone and the speaker between voice wake, the page's own audio capture and text
 * to speech:
 * - voice wake listens only while the page has it enabled, the page is in the foreground and the
 *   page is not capturing audio itself; [switchVoiceWake] starts (true) or stops (false) it whenever
 *   that differs from [isVoiceWakeRunning];
 * - when the page starts capturing, speech stops ([stopTts]), so the page does not record it;
 * - in test mode the page's element voice test stops when the page leaves the foreground or the
 *   arbitrator is released.
 *
 * The setters may be called from the JS bridge thread: the state changes at once (the bridge answers
 * with it), the callbacks run on the main thread, where the WebView and the speech engine live.
 */
class VoiceAudioArbitrator(
    private val testMode: Boolean,
    private val stopElementVoiceTest: (String) -> Unit,
    private val isVoiceWakeRunning: () -> Boolean,
    private val stopTts: () -> Boolean,
    private val switchVoiceWake: (Boolean) -> Unit = {},
) {

    companion object {
        private const val TAG = "VoiceAudioArbitrator"

        // The element id that stops the element voice test whichever element runs it.
        private const val ANY_ELEMENT = ""
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var enabled = false

    @Volatile
    private var capturing = false

    @Volatile
    private var foreground = false

    @Volatile
    private var released = false

    val voiceWakeEnabled: Boolean get() = enabled
    val webAudioCaptureActive: Boolean get() = capturing
    val pageInForeground: Boolean get() = foreground

    fun setVoiceWakeEnabled(enabled: Boolean) {
        this.enabled = enabled
        onMain { arbitrate() }
    }

    fun setWebAudioCaptureActive(active: Boolean) {
        capturing = active
        onMain {
            if (active && stopTts()) Logger.i(TAG, "TTS stopped: the page captures audio")
            arbitrate()
        }
    }

    fun setPageInForeground(inForeground: Boolean) {
        foreground = inForeground
        onMain {
            if (!inForeground && testMode) stopElementVoiceTest(ANY_ELEMENT)
            arbitrate()
        }
    }

    /** Stops voice wake for good (the screen is going away). */
    fun release() {
        released = true
        onMain {
            if (testMode) stopElementVoiceTest(ANY_ELEMENT)
            arbitrate()
        }
    }

    private fun arbitrate() {
        val listen = enabled && foreground && !capturing && !released
        if (listen == isVoiceWakeRunning()) return
        Logger.i(TAG, "voice wake ${if (listen) "start" else "stop"}: enabled=$enabled, foreground=$foreground, capturing=$capturing, released=$released")
        switchVoiceWake(listen)
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
