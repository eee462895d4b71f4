/*
 * Renders the subscription entrance screen for a navigation destination and wires up its two
 * callbacks. Navigating up finishes the hosting activity, and subscribing pushes a
 * SubscriptionsStatus route carrying the activity's lock id onto the shared NavHostController.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.settings.subscriptions.navigation.SubscriptionsStatus
import com.brabefen.luna.settings.subscriptions.ui.VSSubscriptionEntranceScreen

class SubscriptionEntranceContent(
    private val activity: VideoStreamingSubscriptionActivity,
    private val navController: NavHostController
) {
    @Composable
    fun renderEntrance(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onFinishActivity = remember(activity) { activity::finish }
        // Each lambda is remembered against the activity and controller, so recomposition gives
        // the screen the same callback instance instead of a new one every time.
        val onNavigateToSubscriptions = remember(activity, navController) { {
            navigateToSubscriptions(navController,activity)
        }
        }

        VSSubscriptionEntranceScreen(
            onNavigateUp = onFinishActivity,
            onNavigateToSubscriptions = onNavigateToSubscriptions
        )
    }

    private fun navigateToSubscriptions(
        navController: NavHostController,
        activity: VideoStreamingSubscriptionActivity,
    ){
        navController.navigate(SubscriptionsStatus(activity.getLockId()))
    }
}
