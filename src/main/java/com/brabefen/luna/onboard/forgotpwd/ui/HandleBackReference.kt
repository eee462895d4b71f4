package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.runtime.MutableState

/**
 * Function reference to handleBack, bound to the given dialog state.
 */
class HandleBackReference(
    private val dialogState: MutableState<Boolean>
) : () -> Unit {

    /**
     * Each call runs handleBack with the dialog state captured at construction.
     */
    override fun invoke() {
        handleBack(dialogState)
    }
}

/** Back on the reset screens asks first: it shows the quit confirmation. */
private fun handleBack(dialogState: MutableState<Boolean>) {
    dialogState.value = true
}
