/*
 * Renders the screen shown after a subscription is activated and routes its three actions.
 * Completing moves to the subscription details destination, keyed by the activity's lock id, the
 * plan name and the inventory code. Getting help opens the contact-us destination, and closing
 * finishes the hosting activity. The helpers live in the companion object and take the controller
 * as a parameter, so navigateToSubscriptionDetails can also be called outside this composable.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.settings.subscriptions.navigation.SubscriptionContactUs
import com.brabefen.luna.settings.subscriptions.navigation.VsSubscriptionDetails
import com.brabefen.luna.settings.subscriptions.ui.SubscriptionActivatedScreen
import com.brabefen.luna.settings.subscriptions.vm.SubscriptionActivatedViewModel

class SubscriptionActivatedRoute(
    private val controller: NavHostController,
    private val activity: VideoStreamingSubscriptionActivity
) {
    companion object {
        fun navigateToSubscriptionDetails(
            controller: NavHostController,
            activity: VideoStreamingSubscriptionActivity,
            name: String?,
            inventoryCode: String
        ) {
            // The name may be null and is passed to the details destination unchanged, while the
            // inventory code is always present.
            controller.navigate(
                VsSubscriptionDetails(
                    activity.lockId,
                    name,
                    inventoryCode,
                )
            )
        }
        private fun navigateToContactUs(
            controller: NavHostController
        ) {
            // The contact-us destination is a single object, so it carries no arguments.
            controller.navigate(SubscriptionContactUs)
        }
    }

    @Composable
    fun AnimatedContentScope.renderSubscriptionActivated(navBackStackEntry: NavBackStackEntry) {
        val viewModel: SubscriptionActivatedViewModel = hiltViewModel()
        SubscriptionActivatedScreen(onCompleteClicked = { name, inventoryCode ->
            navigateToSubscriptionDetails(controller, activity, name, inventoryCode)
        }, viewModel = viewModel, onGetHelp = {
            navigateToContactUs(controller)
        }, onClose = {
            activity.finish()
        })
    }

}
