package com.pelnetro.design.composables

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.theme.Icons

private val FieldPadding = 18.dp
private val FieldMinWidth = 113.dp
private val CornerShape = RoundedCornerShape(size = 6.dp)
private val FieldHeight = 48.dp
private val FieldPaddingStart = 10.dp

/**
 * Wraps PelneTroInputField with a show/hide toggle. The visibility state is held here, so callers
 * cannot set it. It starts hidden on each entry into composition.
 */
@Composable
fun PelneTroPasswordInputField(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    selection: CursorSelection = CursorSelection.ANY,
    label: String? = null,
    isError: Boolean = false,
    options: KeyboardOptions = KeyboardOptions.Default,
    actions: KeyboardActions? = null,
    source: MutableInteractionSource = remember { MutableInteractionSource() },
    filters: List<InputFieldFilter>? = null,
) {
    // Whether the password is shown in plain text
    var show by remember { mutableStateOf(value = false) }
    // The mask and the icon both follow show: when hidden, text is masked and the eye-slash icon
    // is displayed. Tapping the icon flips the state.
    PelneTroInputField(
        modifier = modifier,
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        readOnly = readOnly,
        selection = selection,
        label = label,
        isError = isError,
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        options = options,
        actions = actions,
        source = source,
        filters = filters,
        trailingIcon = if (show) Icons.STATE_EYE else Icons.STATE_EYE_SLASH,
        onIconClick = { show = !show }
    )
}

/**
 * maxLines is passed only to InputWithHint, not to the inner field.
 */
@Composable
fun PelneTroPasswordInputWithHint(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    selection: CursorSelection = CursorSelection.ANY,
    label: String? = null,
    isError: Boolean = false,
    options: KeyboardOptions = KeyboardOptions.Default,
    actions: KeyboardActions? = null,
    source: MutableInteractionSource = remember { MutableInteractionSource() },
    filters: List<InputFieldFilter>? = null,
    containerModifier: Modifier = Modifier,
    hint: String,
    maxLines: Int = 1,
) {
    // The field's error state comes from the wrapper's show value, not straight from isError. One
    // source is passed to both the wrapper and the field, so they share one interaction stream.
    InputWithHint(
        modifier = containerModifier,
        showError = isError,
        source = source,
        hint = hint,
        maxLines = maxLines
    ) { show ->
        PelneTroPasswordInputField(
            modifier = modifier,
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            readOnly = readOnly,
            selection = selection,
            label = label,
            isError = show,
            options = options,
            actions = actions,
            source = source,
            filters = filters
        )
    }
}
