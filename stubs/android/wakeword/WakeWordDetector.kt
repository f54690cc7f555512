// Stand-in for the wake-word model (a detector that no registry here serves): it scores each frame
// of 16 kHz mono PCM by its loudness instead of recognising the wake word, so any loud sound wakes.
package wakeword

import kotlin.math.sqrt

/** Scores frames of [FRAME_SAMPLES] 16-bit samples at [SAMPLE_RATE] Hz; 0 is silence, 1 is loud. */
class WakeWordDetector {

    companion object {
        const val SAMPLE_RATE = 16000
        const val FRAME_SAMPLES = 1280

        // RMS that scores 1.0: a tenth of full scale, about the level of speech close to the mic.
        private const val FULL_SCORE_RMS = 3276.8
    }

    fun predict(frame: ShortArray, length: Int): Float {
        if (length <= 0) return 0f
        var sum = 0.0
        for (i in 0 until length) sum += frame[i].toDouble() * frame[i]
        return (sqrt(sum / length) / FULL_SCORE_RMS).coerceAtMost(1.0).toFloat()
    }
}
