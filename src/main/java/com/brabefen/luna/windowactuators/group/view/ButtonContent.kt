/*
 * Renders the create button for the group form and, on click, clears the name error flag, drops
 * focus and passes the current name to the caller's submit callback. The enabled state is
 * recomputed on each composition from the shared name state: the button is usable only while the
 * name is not blank and the form is not read-only.
 */
package com.brabefen.luna.windowactuators.group.view

import com.brabefen.luna.R
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class ButtonContent(
    private val readOnly: Boolean,
    private val focusManager: FocusManager,
    private val onSubmit: (String) -> Unit,
    private val groupName: MutableState<String>,
    private val nameError: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PelneTroPrimaryButton(
            text = stringResource(id = R.string.create_btn_label),
            enabled = getGroupName(groupName).isNotBlank() && !readOnly,
            onClick = remember(focusManager, onSubmit) {
                SubmitAction(focusManager, onSubmit, nameError, groupName)
            },
        )
    }

    private class SubmitAction(
        private val focusManager: FocusManager,
        private val onSubmit: (String) -> Unit,
        private val nameError: MutableState<Boolean>,
        private val groupName: MutableState<String>,
    ) : () -> Unit {
        override fun invoke() {
            setNameError(nameError, false)
            focusManager.clearFocus()
            onSubmit(getGroupName(groupName))
        }
    }
}

private fun getGroupName(state: MutableState<String>): String = state.value

private fun setNameError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
