package cn.galritra.voicewake

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import cn.galritra.baseframe.util.Logger
import wakeword.WakeWordDetector

/**
 * Listens to the microphone on a worker thread and feeds each frame to the wake-word detector.
 * The listener's callbacks run on the main thread.
 */
class VoiceWakeManager(context: Context, private val listener: Listener) {

    interface Listener {
        fun onWakeWordDetected(score: Float)
        fun onScore(score: Float)
        fun onError(message: String, throwable: Throwable?)
    }

    companion object {
        private const val TAG = "VoiceWakeManager"

        // A frame scoring at least this counts as the wake word.
        private const val WAKE_THRESHOLD = 0.5f

        // A read blocks for at most one frame (80 ms), so stop() waits about that long.
        private const val STOP_JOIN_MS = 500L
    }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    // The listening thread; null while stopped. A thread that is no longer this one ends its loop.
    @Volatile
    private var worker: Thread? = null

    @SuppressLint("MissingPermission")
    @Synchronized
    fun start() {
        if (worker != null) return
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            post { listener.onError("语音唤醒缺少录音权限", null) }
            return
        }
        val record = try {
            val minBuffer = AudioRecord.getMinBufferSize(
                WakeWordDetector.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                WakeWordDetector.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, WakeWordDetector.FRAME_SAMPLES * 2 * 2)
            )
        } catch (e: Exception) {
            post { listener.onError("语音唤醒打开麦克风失败", e) }
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            post { listener.onError("语音唤醒打开麦克风失败", null) }
            return
        }
        val thread = Thread({ listen(record, WakeWordDetector()) }, "voice-wake")
        worker = thread
        thread.start()
        Logger.i(TAG, "voice wake started")
    }

    fun stop() {
        val thread = synchronized(this) { worker.also { worker = null } } ?: return
        // Waiting for the thread releases the microphone before whoever asked for it opens it.
        if (thread !== Thread.currentThread()) thread.join(STOP_JOIN_MS)
        Logger.i(TAG, "voice wake stopped")
    }

    fun isServiceRunning(): Boolean = worker != null

    private fun listen(record: AudioRecord, detector: WakeWordDetector) {
        val frame = ShortArray(WakeWordDetector.FRAME_SAMPLES)
        try {
            record.startRecording()
            while (worker === Thread.currentThread()) {
                val read = record.read(frame, 0, frame.size)
                if (read < 0) {
                    post { listener.onError("语音唤醒读取麦克风失败: $read", null) }
                    break
                }
                if (read == 0) continue
                val score = detector.predict(frame, read)
                post { listener.onScore(score) }
                if (score >= WAKE_THRESHOLD) post { listener.onWakeWordDetected(score) }
            }
        } catch (e: Exception) {
            post { listener.onError("语音唤醒监听异常", e) }
        } finally {
            runCatching { record.stop() }
            record.release()
            // A loop that ended by itself reports not running; a later start() opens a new one.
            synchronized(this) { if (worker === Thread.currentThread()) worker = null }
        }
    }

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }
}
