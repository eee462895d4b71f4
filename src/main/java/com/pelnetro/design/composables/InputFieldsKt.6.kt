package com.pelnetro.design.composables

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.inputField.InputFieldFilter

private val cornerShape = RoundedCornerShape(6.dp)

val FieldMinWidth = 113.dp
private val fieldPadding = 10.dp
private val fieldSpacing = 18.dp

/**
 * Selector input wrapped by InputWithHint. The field's withHint flag comes from InputWithHint's
 * callback, not straight from hintActive, so the wrapper decides what the field gets.
 */
@Composable
fun PelneTroSelectorInputWithHint(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    selectorValue: String,
    enabled: Boolean = true,
    isError: Boolean = false,
    selection: CursorSelection = CursorSelection.ANY,
    errorText: String? = null,
    hintActive: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    filters: List<InputFieldFilter>? = null,
    hintModifier: Modifier = Modifier,
    hint: String,
    maxLines: Int = 1,
    onLeadingIconClick: () -> Unit = {},
    onTrailingIconClick: () -> Unit = {}
) {
    // The same interactionSource instance goes to both InputWithHint and the field, so both
    // observe one interaction stream. A separate source for either would split them. maxLines
    // reaches only InputWithHint, not the field.
    InputWithHint(hintModifier, hintActive, interactionSource, hint, maxLines) { withHint ->
        PelneTroSelectorInputField(
            modifier = modifier,
            selectorValue = selectorValue,
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            isError = isError,
            selection = selection,
            errorText = errorText,
            withHint = withHint,
            filters = filters,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            interactionSource = interactionSource,
            onLeadingIconClick = onLeadingIconClick,
            onTrailingIconClick = onTrailingIconClick
        )
    }
}
