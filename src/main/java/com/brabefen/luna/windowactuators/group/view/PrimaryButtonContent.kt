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
