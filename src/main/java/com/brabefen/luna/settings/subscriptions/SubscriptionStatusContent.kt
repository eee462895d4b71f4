/*
 * Renders the subscription status screen with a Hilt-provided SubscriptionStatusViewModel and
 * turns its three user actions into activity or navigation calls. Back finishes the activity,
 * subscribe pushes VsOverviewSubscriptions, and picking a subscription pushes
 * VsSubscriptionDetails with that item's inventory code. Both routes carry the activity's lock id,
 * so each destination reached from here works on the same lock.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.settings.subscriptions.navigation.VsOverviewSubscriptions
import com.brabefen.luna.settings.subscriptions.navigation.VsSubscriptionDetails
import com.brabefen.luna.settings.subscriptions.ui.SubscriptionStatusScreen
import com.brabefen.luna.settings.subscriptions.vm.SubscriptionStatusViewModel

class SubscriptionStatusContent(
    private val activity: VideoStreamingSubscriptionActivity,
    private val navController: NavHostController
) {
    @Composable
    fun renderStatus(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {

        // hiltViewModel() uses the current ViewModelStoreOwner, which inside a NavHost is the back
        // stack entry, so the view model outlives recomposition while this destination stays on
        // the stack.
        val subscriptionStatusViewModel: SubscriptionStatusViewModel = hiltViewModel()

        val onFinishActivity = remember(activity) { activity::finish }

        SubscriptionStatusScreen(
            viewModel = subscriptionStatusViewModel,
            onBackPressed = onFinishActivity,
            onOverviewSubscribe = remember(activity, navController) { {
                navigateToOverview(
                    navController,
                    activity
                )
            }
            },
            onSubscriptionDetail = remember(activity, navController) { { inventoryCode: String ->
                navigateToDetails(
                    navController,
                    activity,
                    inventoryCode
                )
            }
            }
        )
    }

    private fun navigateToOverview(
        navController: NavHostController,
        activity: VideoStreamingSubscriptionActivity,
    ){
        navController.navigate(VsOverviewSubscriptions(activity.getLockId()))
    }

    private fun navigateToDetails(
        navController: NavHostController,
        activity: VideoStreamingSubscriptionActivity,
        inventoryCode: String
    ){
        navController.navigate(VsSubscriptionDetails(activity.getLockId(), inventoryCode = inventoryCode))
    }

}
