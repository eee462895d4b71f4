/*
 * Draws the primary submit button for entry-code input, with its label taken from a string
 * resource and its enabled state taken from a shared flag. A click runs a SubmitAction built from
 * the same states this class holds.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

class SubmitButtonComposable(
    private val onSubmitPressed: (String) -> Unit,
    private val viewModel: EntryCodeViewModel,
    private val buttonEnabled: MutableState<Boolean>,
    private val isSubmitted: MutableState<Boolean>,
    private val submitClickTime: MutableLongState,
    private val codeState: MutableState<String>,
) {

    @Composable
    fun SubmitButtonContent() {
        val buttonText = stringResource(id = R.string.entrycode_submit)
        // Reading the state during composition makes the button recompose whenever the enabled
        // flag changes.
        val isEnabled = buttonEnabled.value

        // Only onSubmitPressed and viewModel are keys, so the action is rebuilt only when one of
        // them changes. The state holders it receives are the ones from the first build, and it
        // reads their values at click time.
        val submitAction = remember(onSubmitPressed, viewModel) {
            SubmitAction(
                onSubmitPressed, // onSubmitPressed
                isSubmitted, // isSubmitted
                submitClickTime, // submitClickTime
                codeState, // codeState
                viewModel
            )
        }

        PelneTroPrimaryButton(
            text = buttonText,
            enabled = isEnabled,
            onClick = submitAction
        )
    }
}
