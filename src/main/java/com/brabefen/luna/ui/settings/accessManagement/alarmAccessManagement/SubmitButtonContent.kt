/*
 * Builds the save button's composable content, enabled only for a valid code that differs from the
 * original. For example, with original 1234, a valid input of 5678 enables it and an input of 1234
 * disables it.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal fun SubmitButtonContent(
    originalCode: String,
    onSubmit: (String) -> Unit,
    codeValidState: MutableState<Boolean>,
    personalCodeState: MutableState<String>,
    submittedState: MutableState<Boolean>
): (@Composable () -> Unit) = {
    val buttonText = stringResource(R.string.save)

    PelneTroPrimaryButton(
        // Button is enabled if the code is valid and does not match the original code
        enabled = codeValidState.value && personalCodeState.value != originalCode,
        text = buttonText,
        onClick = remember(onSubmit) {
            {
                // The submitted flag is set before onSubmit runs, so it is already true during the
                // callback.
                submittedState.value = true
                // The state is read at click time, so the latest typed code is submitted.
                onSubmit(personalCodeState.value)
            }
        })
}
