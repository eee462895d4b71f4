/*
 * Renders a top bar whose button click is gated by a code check. Calling the instance runs
 * BackButtonContent, which wires the bar's click to Clicker. Clicker then either runs the back
 * callback or writes the shared error state. Any composable reading these constructor states sees
 * the writes.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

class BackButtonLambda(
    private val personalCodeInput: String,
    private val onBack: () -> Unit,
    private val personalCodeState: MutableState<String>,
    private val codeErrorVisible: MutableState<Boolean>
) {
    @Composable
    fun BackButtonContent() {
        PelneTroTopBar(
            title = stringResource(R.string.title_access),
            onButtonClick = remember(key1 = personalCodeInput, key2 = onBack) {
                {
                    Clicker(
                        enteredCode = personalCodeInput,
                        onSuccess = onBack,
                        codeState = personalCodeState,
                        errorVisible = codeErrorVisible
                    )
                }
            }
        )
    }

    @Composable
    operator fun invoke() {
        BackButtonContent()
    }

    // Goes back only when the entered code matches the stored one, otherwise shows the error.
    private fun Clicker(
        enteredCode: String,
        onSuccess: () -> Unit,
        codeState: MutableState<String>,
        errorVisible: MutableState<Boolean>
    ) {
        // This is exact string equality, so a difference in case or a trailing space counts as a
        // mismatch.
        if (enteredCode == getPersonalCode(codeState)) {
            onSuccess()
        } else {
            setCodeErrorVisible(errorVisible, true)
        }
    }
}
