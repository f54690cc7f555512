package cn.galritra.util

import android.content.Context
import android.os.Build
import android.provider.Settings

/** 本机信息。 */
object LocalNet {
    /** 用户设置的设备名称，没有时为机型名。 */
    fun getDeviceName(context: Context): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)?.takeIf { it.isNotBlank() }
            ?: Build.MODEL
}
