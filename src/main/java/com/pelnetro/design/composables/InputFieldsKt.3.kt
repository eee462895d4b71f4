package com.pelnetro.design.composables

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.theme.Icons

val InputFieldShape = RoundedCornerShape(6.dp)
val InputFieldHeight = 48.dp
val InputFieldMinWidth = 113.dp
val InputFieldIconSpacing = 10.dp

// Space between the input field and the hint text below it.
val FieldPadding = 18.dp

// Stacks an input field above a hint text.
@Composable
fun PelneTroInputHint(
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    hint: String,
    maxLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    inputField: @Composable () -> Unit,
) {
    // enabled defaults to false here, so the hint gets getHintColor's false colour unless callers
    // pass true.
    val hintColor = getHintColor(enabled = enabled)
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        inputField()
        Spacer(modifier = Modifier.height(FieldPadding))
        PelneTroParagraphSmallText(text = hint, color = hintColor, maxLines = maxLines, overflow = overflow)
    }
}

/**
 * Wraps PelneTroInputField with a hint. maxLines limits the field, while hintMaxLines limits the
 * hint text. singleLine defaults to true, so the Int.MAX_VALUE maxLines default only matters when
 * singleLine is false.
 */
@Composable
fun PelneTroInputWithHint(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    cursorSelection: CursorSelection? = CursorSelection.ANY,
    label: String? = null,
    leadingClick: (() -> Unit)? = null,
    trailingClick: (() -> Unit)? = null,
    leadingIcon: Icons? = null,
    trailingIcon: Icons? = null,
    hasError: Boolean = false,
    visualTransformation: VisualTransformation? = VisualTransformation.None,
    keyboardOptions: KeyboardOptions? = KeyboardOptions.Default,
    keyboardActions: KeyboardActions? = null,
    filters: List<InputFieldFilter>? = null,
    singleLine: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    source: MutableInteractionSource = remember { MutableInteractionSource() },
    inputModifier: Modifier = Modifier,
    hint: String,
    hintMaxLines: Int = 1,
) {
    // inputModifier goes to the hint wrapper and modifier to the inner field, the reverse of what
    // the names suggest. The same source goes to both, and the wrapper's hasFocus is passed on as
    // the field's focused state.
    InputWithHint(
        modifier = inputModifier, hasError = hasError, source = source,
        hint = hint, maxLines = hintMaxLines
    ) { hasFocus ->
        PelneTroInputField(
            modifier = modifier, value = value, onValueChange = onValueChange, enabled = enabled, readOnly = readOnly,
            cursorSelection = cursorSelection, label = label, leadingIcon = leadingIcon,
            trailingIcon = trailingIcon, focused = hasFocus, visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions, keyboardActions = keyboardActions, singleLine = singleLine,
            filters = filters, maxLines = maxLines, source = source, leadingClick = leadingClick,
            trailingClick = trailingClick
        )
    }
}
