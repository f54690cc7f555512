/*
 * Provides app-wide helpers: the process name, color and string lookups through the global
 * appContext, and Gson serialization of any value.
 */
package cn.galritra.baseframe.ext

import android.app.Application
import android.os.Build
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import cn.galritra.baseframe.base.appContext
import com.google.gson.Gson
import java.io.File

/** 当前进程名，读取失败时为 null。 */
val currentProcessName: String?
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        runCatching {
            // On releases before P the name is read from /proc/self/cmdline, with NUL and
            // whitespace or control characters trimmed from both ends. Any read error gives null.
            File("/proc/self/cmdline").readText().trim { it <= ' ' || it == '\u0000' }
        }.getOrNull()
    }

fun getColorExt(@ColorRes id: Int): Int = ContextCompat.getColor(appContext, id)

fun getStringExt(@StringRes id: Int): String = appContext.getString(id)

/** 转为 JSON 字符串。 */
fun Any?.toJsonStr(): String = Gson().toJson(this)
