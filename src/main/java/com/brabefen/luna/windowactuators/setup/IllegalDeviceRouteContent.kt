/*
 * Renders the screen shown for an illegal device, whose only action starts an intent from
 * LunaIntents that clears the activity stack back to the keychain.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.windowactuators.setup.view.WASetupIllegalDeviceScreen

/**
 * Content of the illegal-device route.
 */
class IllegalDeviceRouteContent(
    private val activity: WindowActuatorSetupHubActivity,
) {

    @Composable
    fun IllegalDeviceScreen(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry,
    ) {
        WASetupIllegalDeviceScreen(
            onClearStackToKeychain = { clearToKeychain(activity) },
        )
    }

    companion object {
        /**
         * Takes the activity as a parameter, so it needs no instance of this class. The activity
         * both supplies the context for building the intent and launches it.
         */
        fun clearToKeychain(activity: WindowActuatorSetupHubActivity) {
            activity.startActivity(LunaIntents.clearActivityStackToKeychainIntent(activity))
        }
    }
}
