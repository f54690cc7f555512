/*
 * Sets the target view's bottom padding to the keyboard's bottom inset on each frame of an inset
 * animation, so the content follows the keyboard while left, top and right padding stay as they
 * were.
 */
package cn.galritra.ui.activity

import android.view.View

import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

class ImePaddingCallback(private val target: View) :
    WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
    override fun onProgress(
        insets: WindowInsetsCompat,
        running: List<WindowInsetsAnimationCompat>
    ): WindowInsetsCompat {
        val insetsImeBottom =
            insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        target.setPadding(
            target.paddingLeft,
            target.paddingTop,
            target.paddingRight,
            insetsImeBottom
        )
        return insets
    }
}
