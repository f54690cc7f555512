package cn.galritra.baseframe.ext

import android.app.Activity
import cn.galritra.baseframe.base.MvvmHelper

/** 当前处于前台（最近创建或恢复）的 Activity，没有时为 null。 */
val currentActivity: Activity?
    get() = MvvmHelper.currentActivity
