package com.brabefen.luna.onboard.login.ui

import androidx.compose.runtime.MutableState

import com.brabefen.luna.onboard.login.vm.LoginScreenUIState
import com.brabefen.luna.utils.isChinaApp
import com.pelnetro.design.composables.CheckboxState

/**
 * Runs [onProceed] once the privacy terms are accepted, otherwise shows the privacy prompt.
 *
 * In non-China builds the user can proceed immediately; in China builds
 * the user must agree to the privacy terms before proceeding.
 */
internal class PrivacyCheckedClickAction(
    private val uiState: LoginScreenUIState,
    private val onProceed: () -> Unit,
    private val privacyChecked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Outside China builds this always proceeds. In China builds it proceeds only when the
        // captured checkbox state is CHECKED; every other state shows the prompt.
        if (!isChinaApp() || (isChinaApp() && uiState.privacyCheckState == CheckboxState.CHECKED)) {
            onProceed()
        } else {
            // onProceed is not called here, so the user has to click again after accepting.
            setPrivacyPromptVisible(privacyChecked, true)
        }
    }
}

/** Shows (or hides) the prompt asking the user to accept the privacy terms first. */
private fun setPrivacyPromptVisible(prompt: MutableState<Boolean>, visible: Boolean) {
    prompt.value = visible
}
