/*
 * Renders the guide page from the fragment's shared view model and credential type. Exiting
 * backward is handed to the fragment's navigateBackOrFinish: existing users pop the fragment's own
 * navigation, and invited users end through the listener.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view.RegisterInteractiveCredentialGuideScreen

internal class GuideScreenContent(private val fragment: RegisterInteractiveCredentialAccessFragment) {
    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun Content(
        scope: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry
    ){
        RegisterInteractiveCredentialGuideScreen(
            viewModel = fragment.viewModel,
            onBackExit = remember(fragment) { { onBack(fragment) } },
            credentialType = fragment.credentialType
        )
    }

    companion object {
        private fun onBack(fragment: RegisterInteractiveCredentialAccessFragment) {
            fragment.navigateBackOrFinish()
        }
    }
}
