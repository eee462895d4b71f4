package com.pelnetro.design.utils

import android.app.Activity
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Window helpers of the design system's screens. */
object UiUtils {

    /** The space the system bars take over the activity's window (none before the window is laid out). */
    fun getOsInsets(activity: Activity): Insets =
        ViewCompat.getRootWindowInsets(activity.window.decorView)?.getInsets(WindowInsetsCompat.Type.systemBars()) ?: Insets.NONE

    /** Draws the activity under the system bars, its content kept clear of them by [insets]. */
    fun setEdgeToEdge(activity: Activity, insets: Insets, useDarkIcons: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).run {
            isAppearanceLightStatusBars = useDarkIcons
            isAppearanceLightNavigationBars = useDarkIcons
        }
        activity.findViewById<View>(android.R.id.content).setPadding(insets.left, insets.top, insets.right, insets.bottom)
    }
}
