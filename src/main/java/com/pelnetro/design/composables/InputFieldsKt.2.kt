package com.pelnetro.design.composables

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

private val FieldMinWidth = 113.dp

private val FieldPadding = 18.dp
private val fieldPadding = 10.dp
private val fieldHeight = 48.dp
private val cornerShape = RoundedCornerShape(6.dp)

/**
 * This component:
 * - uses `BasicTextField`
 * - can use left and/or right `Icons`
 * - applies a list of `InputFieldFilter`
 * - custom `visualTransformation` is supported
 *
 * @param modifier Modifier to be applied to the whole input field component
 * @param value Current value of the input field component
 * @param onTextChange Callback to be invoked when text are updated
 * @param enabled Controls the enabled state of the Input Field component. When `false`, the component will be greyed-out
 * @param readOnly controls the editable state of the Input Field component. When `true`, the text field can not be modified
 * @param selection Controls the cursor position. See `CursorSelection`
 * @param hint Placeholder of the input field component
 * @param keyboardOptions Options of keyboard see `KeyboardOptions`
 * @param keyboardActions Options of keyboard action see [KeyboardActions]
 * @param singleLine Will be a single-line input field component if it set to be `true`
 * @param moveCursorToEnd Pin the cursor to the end of the text
 * @param filters A list of `InputFieldFilter` to be applied when text are updated
 * @param maxLines The maximum height in lines for the text body to occupy. Will be set `1` if `singleLine` is `true`
 * @param visualTransformation Transforms the visual representation of the input [value]
 * @param layoutCallback Callback that is invoked when the text layout result is calculated using `TextLayoutResult`
 * @param interactionSource The interaction source object used to dispatch
 * @param cursorBrush `Brush` to paint cursor with
 * @param sanitizeInput Whether new input is sanitized
 * @param leadingIcon See `Icons`
 * @param trailingIcon See `Icons`
 * @param onLeadingIconClick An optional leading icon click action, used with `leadingIcon`
 * @param onTrailingIconClick An optional trailing icon click action, used with `trailingIcon`
 */
@Composable
internal fun BaseInputField(
    modifier: Modifier = Modifier,
    value: String,
    onTextChange: (String) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    selection: CursorSelection,
    hint: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = true,
    moveCursorToEnd: Boolean = false,
    filters: List<InputFieldFilter>? = null,
    maxLines: Int = Int.MAX_VALUE,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    layoutCallback: (TextLayoutResult) -> Unit = {},
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    cursorBrush: Brush = SolidColor(MainTheme.colors.contentPrimary),
    sanitizeInput: Boolean = false,
    leadingIcon: Icons? = null,
    trailingIcon: Icons? = null,
    onLeadingIconClick: (() -> Unit)? = null,
    onTrailingIconClick: (() -> Unit)? = null,
) {
    val isFocused = remember { mutableStateOf(false) }
    // This tracks the value passed in, not the typed text, so the hint follows what the caller
    // feeds back through onTextChange.
    val isEmpty = remember { mutableStateOf(value.isEmpty()) }

    val textColor = getTextColor(enabled = enabled)
    val textStyle = MainTheme.typography.paragraphMedium.copy(color = textColor)
    val hintColor = getTextColor(true, enabled)

    // This is remembered without keys, so it is built once from the initial value and selection.
    // Later changes to value arrive through the LaunchedEffect below.
    val textFieldValue = remember {
        mutableStateOf(createTextFieldValue(value, selection))
    }

    // Only the text is replaced. The current selection is kept, and TextFieldValue coerces it into
    // the new bounds, so a cursor at 5..5 becomes 3..3 when the text becomes "abc".
    LaunchedEffect(value) {
        textFieldValue.value = textFieldValue.value.copy(
            text = value
        )
        isEmpty.value = value.isEmpty()
    }

    // Applies the requested cursor selection once the field gains focus
    LaunchedEffect(isFocused.value) {
        if (isFocused.value && selection != CursorSelection.ANY) {
            // Clearing the flag changes this effect's key, so the selection is applied once per
            // focus gain instead of on every recomposition while focused.
            isFocused.value = false

            // With empty text there is nothing to select, so getSelectionRange is only called with
            // a length of at least 1.
            if (textFieldValue.value.text.isNotEmpty()) {
                val textLength = textFieldValue.value.text.length
                val textRange = getSelectionRange(textLength, selection)

                textFieldValue.value = TextFieldValue(
                    text = textFieldValue.value.text,
                    selection = textRange
                )
            }
        }
    }

    // This runs during composition on every recomposition, not in an effect, so while
    // moveCursorToEnd is true any cursor move by the user is replaced by the end position.
    if (moveCursorToEnd && textFieldValue.value.text.isNotEmpty()) {
        val textLength = textFieldValue.value.text.length
        val textRange = getSelectionRange(textLength, CursorSelection.END)

        textFieldValue.value = TextFieldValue(
            text = textFieldValue.value.text,
            selection = textRange
        )
    }

    val computedModifier = modifier
        .onFocusChanged {
            onFocusChanged(isFocused, it)
        }

    val remappedTextFieldScope = textFieldValue.value

    // The lambda is rebuilt only when one of these four inputs changes. The remembered state
    // holders keep the same identity across recompositions, so they need no key.
    val onValueChangeTextField = remember(filters, sanitizeInput, selection, onTextChange) {
        { newValue: TextFieldValue ->
            onValueChange(
                filters,
                sanitizeInput,
                selection,
                onTextChange,
                isFocused,
                textFieldValue,
                newValue
            )
        }
    }

    BasicTextField(
        value = remappedTextFieldScope,
        onValueChange = onValueChangeTextField,
        modifier = computedModifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        visualTransformation = visualTransformation,
        onTextLayout = layoutCallback,
        interactionSource = interactionSource,
        cursorBrush = cursorBrush,
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = MainTheme.dimens.spacing16),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (leadingIcon != null) {
                    InputIcon(
                        icon = leadingIcon,
                        enabled = enabled,
                        onClick = onLeadingIconClick
                    )
                    // The gap is added only when the icon exists, so without one the text starts
                    // right at the row padding.
                    Spacer(Modifier.width(fieldPadding))
                }
                // The weight takes all remaining width, which pushes the trailing icon to the end
                // of the row.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    innerTextField()
                    // The hint is drawn after innerTextField in the same Box, so it sits over the
                    // text area at the top start. It is shown only when the value is empty and a
                    // non-empty hint exists.
                    if (isEmpty.value && !hint.isNullOrEmpty()) {
                        PelneTroParagraphMediumText(text = hint, color = hintColor)
                    }
                }

                if (trailingIcon != null) {
                    // This gap mirrors the leading one and appears only together with the trailing
                    // icon.
                    Spacer(Modifier.width(fieldPadding))
                    InputIcon(
                        icon = trailingIcon,
                        enabled = enabled,
                        onClick = onTrailingIconClick
                    )
                }
            }
        }
    )
}
