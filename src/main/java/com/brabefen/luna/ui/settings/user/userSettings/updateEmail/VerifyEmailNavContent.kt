/*
 * Composes the email update navigation host with the activity's view model and current email. It
 * turns the host's finish callback into the activity result by passing the verified address to
 * finishWithEmail.
 */
package com.brabefen.luna.ui.settings.user.userSettings.updateEmail

import androidx.compose.runtime.Composable

import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.navigation.UpdateEmailNavHost
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm.UpdateEmailViewModel

class VerifyEmailNavContent(private val activity: VerifyEmailActivity) {
    @Composable
    fun compose() {
        // The view model comes from the activity's viewModels delegate, so it outlives
        // recompositions and configuration changes.
        val viewModel: UpdateEmailViewModel = activity.viewModel

        UpdateEmailNavHost(
            viewModel = viewModel,
            onUpdateFinish = {
                onEmailVerified(activity, it)
            },
            currentEmail = activity.userEmail
        )
    }

    companion object {
        @JvmStatic
        private fun onEmailVerified(activity: VerifyEmailActivity, verifiedEmail: String) {
            activity.finishWithEmail(verifiedEmail)
        }
    }
}
