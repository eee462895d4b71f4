/*
 * Renders the first registration page, the start destination of the in-page graph. Unlike the
 * other pages, its back action ignores the user type. It asks the ComposeView for a NavController
 * and finishes the activity when none is found.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.navigation.NavBackStackEntry
import androidx.navigation.findNavController
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view.RegisterInteractiveCredentialPrepareScreen

internal class PrepareScreenContent(private val fragment: RegisterInteractiveCredentialAccessFragment,
                                   private val view: ComposeView){
    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun Content(
        scope: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry
    ){
        RegisterInteractiveCredentialPrepareScreen(
            viewModel = fragment.viewModel,
            backOnClick = remember(view, fragment) { { popBackOrFinish(view, fragment) } },
            credentialType = fragment.credentialType
        )
    }

    companion object {
        private fun popBackOrFinish(view: ComposeView, fragment: RegisterInteractiveCredentialAccessFragment) {
                try {
                    // View.findNavController searches this view and its ancestors for a
                    // NavController set on them. It therefore reaches the controller that hosts
                    // this fragment, not the in-page AnimatedNavHost controller, and it throws
                    // when there is none.
                    view.findNavController().popBackStack()
                } catch (e: Exception) {
                    // Without a NavController, finish the hosting activity.
                    fragment.activity?.finish()
                }
        }
    }
}
