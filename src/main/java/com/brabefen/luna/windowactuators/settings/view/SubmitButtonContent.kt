/*
 * Draws the primary submit button and wires its click to a SubmitAction, which is built from the
 * same focus manager, callback, draft name state and error state that this class receives.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.windowactuators.R
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class SubmitButtonContent(
    private val focusManager: FocusManager,
    private val onSubmit: (String) -> Unit,
    private val draftName: MutableState<String>,
    private val errorVisible: MutableState<Boolean>,
) {

    @Composable
    fun content() {
        PelneTroPrimaryButton(
            title = stringResource(id = R.string.wa_create_custom_submit),
            enabled = draftName.value.isNotBlank(),
            onClick = SubmitAction(
                focusManager = focusManager,
                onSubmit = onSubmit,
                setErrorVisible = errorVisible,
                draftName = draftName,
            )::submit,
        )
    }
}
