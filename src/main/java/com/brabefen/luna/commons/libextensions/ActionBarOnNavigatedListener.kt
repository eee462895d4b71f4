package com.brabefen.luna.commons.libextensions

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.google.android.material.appbar.AppBarLayout

/**
 * Keeps an activity's action bar in step with its navigation graph: each destination's label becomes the bar's
 * title, and the app bar is expanded again so the new title shows.
 */
class ActionBarOnNavigatedListener(
    private val activity: AppCompatActivity,
    private val appBarLayout: AppBarLayout,
) : NavController.OnDestinationChangedListener {

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        val label = destination.label ?: return
        activity.supportActionBar?.title = label
        appBarLayout.setExpanded(true, true)
    }
}
