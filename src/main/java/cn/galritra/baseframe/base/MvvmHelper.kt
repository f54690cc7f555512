/*
 * Stores the Application in the global appContext and registers lifecycle callbacks that point
 * currentActivity at the most recently created or resumed activity. When that same activity is
 * destroyed, currentActivity is cleared. init must run before appContext is read, because reading
 * a lateinit property before it is set throws.
 */
package cn.galritra.baseframe.base

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** 全局 Application，[MvvmHelper.init] 之后可用。 */
lateinit var appContext: Application

/**
 * 框架入口：保存 Application，并跟踪当前处于前台的 Activity。
 */
object MvvmHelper {
    /**
     * Volatile, so a read on any thread sees the latest value written by the lifecycle callbacks.
     */
    @Volatile
    internal var currentActivity: Activity? = null

    var isDebug = false
        private set

    fun init(application: Application, isDebug: Boolean) {
        appContext = application
        this.isDebug = isDebug
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                currentActivity = activity
            }

            override fun onActivityStarted(activity: Activity) = Unit

            // Because resume also sets the field, returning to an activity after the one above it
            // finishes makes that activity current again.
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) {
                // Only the activity that is going away is forgotten; a newer one stays current.
                if (currentActivity === activity) currentActivity = null
            }
        })
    }
}
