/*
 * Builds the remote list destination by handing RemoteGroupListScreen the activity's view model,
 * the shared nav controller, the current status bar color and callbacks backed by the activity.
 */
package com.brabefen.luna.windowactuators.group

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brabefen.luna.windowactuators.group.view.RemoteGroupListScreen

internal class RemoteListGraphContent(
    private val activity: RemoteGroupManagementActivity,
    private val controller: NavHostController
) {

    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun RemoteListContent(scope: AnimatedVisibilityScope, entry: NavBackStackEntry) {
        // Read on each composition, so the screen gets whatever color the window has at that
        // moment.
        val color = activity.window.statusBarColor

        val viewModel = activity.viewModel
        // remember keyed on activity keeps these callback instances across recompositions and
        // rebuilds them only if a different activity is passed.
        val finishActivity = remember(activity) { FinishActivityFunction(activity) }
        val launchSettings = remember(activity) { { activity.launchSettingsActivity() } }
        // Formats a number through the activity's number_label string resource for the screen's
        // labels.
        val getIndexedString = remember(activity) { { number: Int -> activity.getIndexedString(number) } }

        RemoteGroupListScreen(
            color = color,
            model = viewModel,
            controller = controller,
            onBack = finishActivity,
            onNavigateToRemoteSetting = launchSettings,
            label = getIndexedString
        )
    }

}
