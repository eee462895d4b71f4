/*
 * Renders the page shown while the credential is being registered, from the fragment's shared view
 * model and credential type. Its back action goes to the fragment's navigateBackOrFinish, which
 * works on the fragment's own navigation or listener rather than on the in-page back stack.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view.RegisterInteractiveCredentialRegisteringScreen

internal class RegisteringScreenContent(private val fragment: RegisterInteractiveCredentialAccessFragment){
    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun Content(
        scope: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry
    ){

        RegisterInteractiveCredentialRegisteringScreen(
            viewModel = fragment.viewModel,
            onBackClick = remember(fragment) { {onBack(fragment)} },
            credentialType = fragment.credentialType
        )
    }

    companion object {
        private fun onBack(fragment: RegisterInteractiveCredentialAccessFragment) {
            fragment.navigateBackOrFinish()
        }
    }
}
