/*
 * Renders the completion page of the registration flow from the hosting fragment's shared view
 * model and credential type. Its back action goes to the fragment's navigateBackOrFinish. That
 * method works on the fragment's own navigation or listener, not on the in-page AnimatedNavHost,
 * so back does not return to the registering page.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view.RegisterInteractiveCredentialCompleteScreen

internal class CompleteScreenContent(private val fragment: RegisterInteractiveCredentialAccessFragment) {
    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun Content(
        scope: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry
    ){

        RegisterInteractiveCredentialCompleteScreen(
            viewModel = fragment.viewModel,
            onBackClicked = remember(fragment) { {onBack(fragment)} },
            credentialType = fragment.credentialType
        )
    }

    companion object {
    private fun onBack(fragment: RegisterInteractiveCredentialAccessFragment)  {
        fragment.navigateBackOrFinish()
    }
}
}
