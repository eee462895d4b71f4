/*
 * Displays the subscription contact-us screen as a navigation destination; the route keeps only
 * the nav controller.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.settings.subscriptions.ui.SubscriptionContactUsScreen

internal class SubscriptionContactUsRoute(
    private val controller: NavHostController
) {

    @Composable
    fun AnimatedContentScope.Content(
        it: NavBackStackEntry,
    ) {
        // The screen's callback pops the back stack, returning to the previous destination.
        SubscriptionContactUsScreen { controller.popBackStack() }
    }
}
