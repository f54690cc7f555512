/*
 * Holds the Application for utilities. Reading it before init throws, because the property is
 * lateinit.
 */
package cn.galritra.baseframe.util

import android.app.Application

/** 保存 Application，供工具类使用。 */
object AppUtil {
    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
    }
}
