package com.pelnetro.design.composables

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.theme.Icons

/** A file contains different implementation of the PelneTroInputField
 */

internal val cornerShape = RoundedCornerShape(6.dp)
internal val fieldHeight = 48.dp
private val FieldMinWidth = 113.dp
internal val fieldPadding = 10.dp
private val FieldPadding = 18.dp

/**
 * This implementation of the composable function
 * show an PelneTroInputField with edit icon
 *
 * @param modifier: used by the PelneTroInputField
 * @param value the input [String] text to be shown in the text field
 * @param onValueChange the callback that is triggered when the input service updates the text. An
 * updated text comes as a parameter of the callback
 * @param enabled controls the enabled state of the [PelneTroInputField].
 * @param readOnly controls the editable state of the [PelneTroInputField].
 * @param selection specifies the quantity of characters to select
 * @param label the optional label to be displayed with this text field.
 * @param isRequired marks the field as required. Default value is set as false
 * @param filters list of filters which will work for [PelneTroInputField] as well as for [PelneTroNameInputWithHint].
 * @param keyboardOptions software keyboard options that contains configuration such as [KeyboardType]
 * @param keyboardActions when the input service emits an IME action, the corresponding
 * callback is called. Note that this IME action may be different from what you specified in
 * [KeyboardOptions.imeAction].
 * @param interactionSource the [MutableInteractionSource] representing the stream of [Interaction]s
 * for this TextField. You can create and pass in your own `remember`ed instance to observe
 * [Interaction]s and customize the appearance / behavior of this TextField in different states.
 * @param onClick callback to be called when the trailing icon is clicked. Default value is set to empty handler
 */
@Composable
fun PelneTroNameInputField(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    selection: CursorSelection = CursorSelection.ANY,
    label: String? = null,
    isRequired: Boolean = false,
    filters: List<InputFieldFilter>? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    onClick: () -> Unit = {}
) {
    // Focus is tracked here rather than taken from interactionSource, and it starts false. Until
    // the first focus event arrives, the field shows the pencil.
    var hasFocus by remember { mutableStateOf(false) }
    // Both conditions are needed so that a non-empty field keeps the pencil once focus leaves. For
    // example, "abc" focused gives the clear icon, while "abc" unfocused gives the pencil.
    val hasValue = hasFocus && value.isNotEmpty()
    // onClick is wired to whichever trailing icon is showing. This function never clears the value
    // itself, so the caller must do that through onValueChange.
    PelneTroInputField(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged {
                // This fires on every focus change, so the trailing icon follows focus without any
                // caller involvement.
                hasFocus = it.isFocused
            },
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        readOnly = readOnly,
        cursorSelection = selection,
        label = label,
        trailingIcon = when {
            // The clear icon shows only while the field is focused and holds text. Focused and
            // empty shows no icon. Unfocused always shows the pencil, even when there is text.
            hasValue -> Icons.XMARK_CIRCLE_FILLED
            !hasFocus -> Icons.PENCIL
            else -> null
        },
        isRequired = isRequired,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        filters = filters,
        interactionSource = interactionSource,
        onTrailingIconClick = onClick
    )
}

/**
 * Wraps [PelneTroNameInputField] in [InputWithHint], which shows [hint] for it.
 */
@Composable
fun PelneTroNameInputWithHint(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    cursorSelection: CursorSelection =
        CursorSelection.ANY,
    label: String? = null,
    isRequired: Boolean = false,
    keyboardOptions: KeyboardOptions =
        KeyboardOptions.Default,
    keyboardActions: KeyboardActions? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    filters: List<InputFieldFilter>? = null,
    outerModifier: Modifier = Modifier,
    hint: String,
    maxLines: Int = 1,
    onClick: () -> Unit = {}
) {
    // The same interactionSource goes to both InputWithHint and the inner field, so the hint sees
    // the field's own interactions. The inner field's isRequired comes from the lambda's
    // enableHintText, so InputWithHint decides whether the required marker shows.
    InputWithHint(
        modifier = outerModifier,
        source = interactionSource, hint = hint, isRequired = isRequired, lines = maxLines
    ) { enableHintText ->
        PelneTroNameInputField(
            modifier = modifier,
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            readOnly = readOnly,
            selection = cursorSelection,
            label = label,
            isRequired = enableHintText,
            filters = filters,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            interactionSource = interactionSource,
            onClick = onClick
        )
    }
}
