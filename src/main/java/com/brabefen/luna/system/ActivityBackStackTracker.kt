/*
 * Tracks the classes of activities that have been created and not yet destroyed, fed by lifecycle
 * callbacks that install registers on an Application, and exposes them as a single stack.
 */
package com.brabefen.luna.system

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlin.reflect.KClass

class ActivityBackStackTracker: Application.ActivityLifecycleCallbacks {

    companion object {
        private val activityClasses = mutableListOf<KClass<out Activity>>()

        @JvmStatic
        fun install(app: Application) {
            app.registerActivityLifecycleCallbacks(ActivityBackStackTracker())
        }
        fun getCurrentActivityStack(): List<List<KClass<out Activity>>> {
            return listOf(activityClasses)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A class created twice is listed twice, in creation order.
        activityClasses.add(activity::class)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Removes only the first matching class, so one duplicate survives per destroy.
        activityClasses.remove(activity::class)
    }

    override fun onActivityPaused(activity: Activity) { }

    override fun onActivityResumed(activity: Activity) { }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

    override fun onActivityStarted(activity: Activity) { }

    override fun onActivityStopped(activity: Activity) { }
}
