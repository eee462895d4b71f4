/*
 * Provides a Compose modifier that hides or shows the activity window's system bars when the
 * screen orientation changes, and returns the modifier unchanged.
 */
package com.brabefen.luna.cameras

import android.app.Activity
import android.content.res.Configuration
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Hides the phone's status and navigation bars while the screen is in landscape, and shows them again in portrait. */
fun Modifier.hideSystemBarInLandscape(): Modifier = composed {
    // Outside an Activity context the cast yields null, and the effect below then does nothing.
    val activity = LocalContext.current as? Activity
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Keyed on the orientation, the effect runs again only when the orientation flips, not on
    // every recomposition.
    LaunchedEffect(isLandscape) {
        val window = activity?.window ?: return@LaunchedEffect
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (isLandscape) {
            // In landscape, a swipe from the edge brings the bars back for a moment without
            // undoing the hide.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    this
}
