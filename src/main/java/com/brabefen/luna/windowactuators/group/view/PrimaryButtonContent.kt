package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * Continue button whose enabled flag goes through getContinueButtonEnabled instead of reading the
 * shared state directly.
 */
internal class PrimaryButtonContent(private val onClick: () -> Unit,
                                    private val buttonEnabled: MutableState<Boolean>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PelneTroPrimaryButton(
            text = stringResource(id = R.string.continue_text),
            enabled = getContinueButtonEnabled(buttonEnabled),
            onClick = onClick
        )
    }
}

/** Reads the shared enabled flag during composition. */
internal fun getContinueButtonEnabled(state: MutableState<Boolean>) = state.value

/**
 * Builds a primary button labelled with the confirm string. Construct it with onClick, then call
 * ConfirmButtonContent() inside a composition.
 */
class ConfirmButtonContent(
    private val onClick: () -> Unit
) {
    @Composable
    fun ConfirmButtonContent() = PelneTroPrimaryButton(
        text = stringResource(id = R.string.wa_actuator_group_native_ps_confirm),
        onClick = onClick
    )
}
