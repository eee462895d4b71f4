/*
 * Builds the error page from the error type carried in the ERROR route. It picks a message
 * resource for the fragment's credential type and hands it to the error screen together with a
 * retry flag. Closing finishes the hosting activity directly rather than navigating back.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.RegisterInteractiveCredentialErrorType
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.getErrorPageResData
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view.RegisterInteractiveCredentialErrorScreen

internal class ErrorPageContent(private val fragment: RegisterInteractiveCredentialAccessFragment){

    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun Content(
        scope: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        // A missing argument falls back to BLE, the same default the route declares. valueOf
        // throws for any string that is not the name of an enum constant.
        val errorString = navBackStackEntry.arguments?.getString("register_credential_error_type") ?: "BLE"
        val errorType = RegisterInteractiveCredentialErrorType.valueOf(errorString)

        // Example: ERROR/NETWORK resolves to networkErrorMsg and, below, to canRetry false. BLE
        // and GENERAL both allow a retry.
        val errorMsgId = when(errorType) {
            RegisterInteractiveCredentialErrorType.BLE -> getErrorPageResData(fragment.credentialType).bluetoothDisabledErrorMsg
            RegisterInteractiveCredentialErrorType.NETWORK -> getErrorPageResData(fragment.credentialType).networkErrorMsg
            RegisterInteractiveCredentialErrorType.GENERAL -> getErrorPageResData(fragment.credentialType).generalErrorMsg
        }
        val msg = fragment.getString(errorMsgId)

        RegisterInteractiveCredentialErrorScreen(
            errorMessage = msg,
            canRetry = errorType != RegisterInteractiveCredentialErrorType.NETWORK,
            viewModel = fragment.viewModel,
            onClosePressed = remember(fragment) { { finishActivity(fragment)} }
        )
    }

    companion object {
        /**
         * Finishes only the hosting activity, and does nothing once the fragment is detached and
         * activity is null.
         */
        private fun finishActivity(fragment: RegisterInteractiveCredentialAccessFragment) {
            fragment.activity?.finish()
        }
    }
}
