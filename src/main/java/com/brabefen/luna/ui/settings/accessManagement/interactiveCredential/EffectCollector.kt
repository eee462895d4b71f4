/*
 * Turns one-shot effects from the registration view model into actions. Most of them move the
 * in-page NavHostController between the PREPARE, GUIDE, REGISTER, COMPLETED and ERROR routes. Help
 * links and the rename step leave through the fragment instead. The fragment builds a collector
 * with the controller it remembers, so these route strings must match the ones its AnimatedNavHost
 * registers.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential

import androidx.navigation.NavHostController
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.RegisterInteractiveCredentialViewModel
import com.brabefen.luna.ui.settings.accessManagement.multicredential.RegistrationOnFinishActivity
import kotlinx.coroutines.flow.FlowCollector

class EffectCollector(
    private val fragment: RegisterInteractiveCredentialAccessFragment,
    private val controller: NavHostController
): FlowCollector<RegisterInteractiveCredentialViewModel.Effect> {
    override suspend fun emit(value: RegisterInteractiveCredentialViewModel.Effect) {
        handleEffect(value)
    }

    /**
     * The when is the expression body with no else branch, so each Effect case needs its own
     * branch here.
     */
    private suspend fun handleEffect(effect: RegisterInteractiveCredentialViewModel.Effect) = when (effect) {
        is RegisterInteractiveCredentialViewModel.Effect.StartGetHelpActivity -> {
            fragment.openUri(effect.uri)
        }

        RegisterInteractiveCredentialViewModel.Effect.StartPreparePage -> {
            // Popping up to PREPARE inclusive leaves a single PREPARE on the stack: PREPARE,
            // GUIDE, REGISTER, ERROR/BLE becomes just PREPARE.
            controller.navigate("PREPARE") {
                popUpTo("PREPARE") { inclusive = true }
            }
        }

        RegisterInteractiveCredentialViewModel.Effect.StartGuidePage -> {
            controller.navigate("GUIDE")
        }

        RegisterInteractiveCredentialViewModel.Effect.StartRegisteringPage -> {
            controller.navigate("REGISTER")
        }

        RegisterInteractiveCredentialViewModel.Effect.StartCompletePage -> {
            controller.navigate("COMPLETED")
        }
        is RegisterInteractiveCredentialViewModel.Effect.StartRenamePage -> {
            val context = fragment.requireContext()
            // The rename step runs in a separate activity, and the in-page back stack is left as
            // it is.
            val intent = RegistrationOnFinishActivity.createIntent(
                context = context,
                slot = effect.slot,
                lockId = effect.lockId,
                userIdHex = effect.userId,
                credentialType = fragment.credentialType
            )
            fragment.startActivity(intent)
        }

        is RegisterInteractiveCredentialViewModel.Effect.StartRegisterErrorPage -> {
            // The enum name fills the route argument. For example, NETWORK gives ERROR/NETWORK,
            // which ErrorPageContent turns back into the enum with valueOf.
            controller.navigate("ERROR/${effect.type.name}")
        }
    }
}
