// Stand-in for MMKV: the real library is served, but its native library cannot load on the JVM host.
// It keeps the members this app calls on SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/** Key-value store. */
class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    companion object {
        @Volatile
        private var context: Context? = null

        /** Sets the store up; returns its root directory. */
        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.applicationContext.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            val ctx = checkNotNull(context) { "MMKV.initialize(context) was not called" }
            return MMKV(ctx.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
        }
    }
}
