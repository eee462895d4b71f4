package com.pelnetro.design.composables

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.theme.Icons

// A selector and an input field laid out in one row.
@Composable
fun PelneTroSelectorInputField(
    modifier: Modifier = Modifier,
    inputFieldModifier: Modifier = Modifier,
    selectorValue: String,
    value: String,
    onValueChange: (String) -> Unit,
    isEnabled: Boolean = true,
    isReadOnly: Boolean = false,
    textCursorSelection: CursorSelection = CursorSelection.ANY,
    hint: String? = null,
    isError: Boolean = false,
    isInputError: Boolean = false,
    isSingleLine: Boolean = false,
    filters: List<InputFieldFilter>? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    isPassword: Boolean = false,
    onSelectorQuery: () -> Unit = {},
    onAction: () -> Unit = {},
) {
    // Focus is tracked here rather than passed in. It starts false, so no clear icon shows until
    // the field is focused, and it resets whenever this row leaves composition.
    var hasFocus by remember { mutableStateOf(false) }

    // Tops are aligned because the field is multi-line by default and can grow taller than the
    // selector.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {

        // The selector only turns red for isError, never for isInputError. It ignores isReadOnly,
        // so a read-only field still lets the selector be queried.
        Selector(
            text = selectorValue,
            isEnabled = isEnabled,
            isError = isError,
            onQuery = onSelectorQuery
        )

        // The selector is measured first, so fillMaxWidth here takes only the width left over
        // beside it.
        PelneTroInputField(
            inputFieldModifier
                .fillMaxWidth()
                .onFocusChanged {
                    hasFocus = it.isFocused
                },
            value,
            onValueChange,
            isEnabled,
            isReadOnly,
            textCursorSelection,
            hint,
            // The clear accessory is only shown while the field has focus.
            accessory = if (hasFocus) Icons.XMARK_CIRCLE_FILLED else null,
            isError = isError || isInputError,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            isSingleLine = isSingleLine,
            filters = filters,
            interactionSource = interactionSource,
            isPassword = isPassword,
            onAction = onAction
        )
    }
}
