/*
 * Adds click modifiers that drop rapid repeat taps. Each modified element remembers its own
 * limiter across recompositions, and the limiter accepts a click only when enough time has passed
 * since the last accepted one.
 */
package cn.galritra.util

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/** 点击间隔过滤：距上次被接受的点击不足 [minDuration] 毫秒的点击被忽略。 */
private class ClickLimiter(private val minDuration: Long) {
    private var lastClickAt = 0L

    fun accept(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A zero lastClickAt means there has been no click yet, so the first click always passes.
        // For example, with minDuration 500, clicks at 1000, 1300 and 1600 ms are accepted,
        // rejected (300 < 500) and accepted (600).
        if (lastClickAt != 0L && now - lastClickAt < minDuration) return false
        lastClickAt = now
        return true
    }
}

/** 防连点的点击（无按压水波纹）。 */
fun Modifier.fastClick(minDuration: Long, onClick: () -> Unit): Modifier = composed {
    // Keyed on minDuration, so a new interval gets a fresh limiter that has forgotten the last
    // click.
    val limiter = remember(minDuration) { ClickLimiter(minDuration) }
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
        if (limiter.accept()) onClick()
    }
}

/** 防连点的点击（带默认按压效果）。 */
fun Modifier.clickableLimit(minDuration: Long, onClick: () -> Unit): Modifier = composed {
    val limiter = remember(minDuration) { ClickLimiter(minDuration) }
    clickable {
        if (limiter.accept()) onClick()
    }
}
