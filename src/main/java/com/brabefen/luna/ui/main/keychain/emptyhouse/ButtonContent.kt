package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * A class responsible for constructing the apply button
 * @property visible A [MutableState] that is set to true when the button is clicked
 */
class ButtonContent(private val enabled: Boolean, private val visible: MutableState<Boolean>) {
    //region Button content
    @Composable
    fun ButtonContent() {
        // A click only sets visible to true and never resets it, so whoever owns the state must
        // set it back to false.
        PelneTroPrimaryButton(
            text = stringResource(id = R.string.scanCardApplyButtonText),
            enabled = enabled,
            onClick = { visible.value = true },
        )
    }
    //endregion
}
