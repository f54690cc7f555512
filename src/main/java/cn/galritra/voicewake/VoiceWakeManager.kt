// Placeholder until issue 8 lands.
package cn.galritra.voicewake

import android.content.Context

class VoiceWakeManager(context: Context, listener: Listener) {
    interface Listener {
        fun onWakeWordDetected(score: Float)
        fun onScore(score: Float)
        fun onError(message: String, throwable: Throwable?)
    }

    fun start() = Unit

    fun stop() = Unit

    fun isServiceRunning(): Boolean = false
}
