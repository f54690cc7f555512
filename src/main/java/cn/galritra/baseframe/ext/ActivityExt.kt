/*
 * Provides activity-level helpers: reading the foreground activity tracked by MvvmHelper, starting
 * an activity from any Context, and changing the navigation bar and status bar through
 * WindowCompat's insets controller.
 */
package cn.galritra.baseframe.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.ColorInt
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import cn.galritra.baseframe.base.MvvmHelper

/** 当前处于前台（最近创建或恢复）的 Activity，没有时为 null。 */
fun getCurrentActivity(): Activity? = MvvmHelper.currentActivity

/** 打开 [clz] 指定的页面；非 Activity 的 Context 会新开任务栈。 */
fun Context.toStartActivity(clz: Class<*>) {
    val intent = Intent(this, clz)
    // Starting an activity from a non-Activity Context, such as the Application, requires
    // FLAG_ACTIVITY_NEW_TASK; without it the platform throws.
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/** 显示或隐藏导航栏；隐藏后从屏幕边缘滑动可临时唤出。 */
fun setNavigationBar(activity: Activity, enabled: Boolean) {
    val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    if (enabled) {
        controller.show(WindowInsetsCompat.Type.navigationBars())
    } else {
        // The swipe behavior is set before hiding, so an edge swipe shows the bars only
        // temporarily.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
    }
}

/** 沉浸式状态栏：状态栏设为 [color]，[darkMode] 为 true 时状态栏图标用深色。 */
@Suppress("DEPRECATION")
fun immersive(activity: Activity, @ColorInt color: Int, darkMode: Boolean) {
    val window = activity.window
    // Lets the content draw behind the system bars, so it extends under the colored status bar.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = color
    // A light status-bar appearance means dark icons, so darkMode maps directly onto it.
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = darkMode
}
