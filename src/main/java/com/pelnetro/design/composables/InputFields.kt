package com.pelnetro.design.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp

import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.theme.gray500
import com.pelnetro.design.theme.red400
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * One shape is shared by the background and the border so their corners line up.
 */
private val cornerShape = RoundedCornerShape(Dp(6f))
private val borderWidth = Dp(2f)

@Composable
fun getTextColor(isFocused: Boolean = false, isEnabled: Boolean): Color =
    if (!isEnabled) MainTheme.colors.contentDisabled
    else if (isFocused) MainTheme.colors.contentSecondary
    else MainTheme.colors.contentPrimary

@Composable
private fun getBackgroundColor(isEnabled: Boolean): Color =
    if (isEnabled) MainTheme.colors.backgroundSecondary
    else MainTheme.colors.backgroundDisabled

@Composable
private fun getHintColor(isError: Boolean) =
    if (isError) MainTheme.colors.contentNegative else MainTheme.colors.contentPrimary

/**
 * Error takes precedence over focus. With neither, the border stays 2dp wide but is invisible.
 */
private fun getBorderColor(isError: Boolean, isFocused: Boolean) =
    if (isError) red400 else if (isFocused) gray500 else Color.Transparent

private fun getFocusedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFocusedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getTextFieldValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun setTextFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

// Initial value with the cursor placed according to the requested selection
private fun createTextFieldValue(value: String, selection: CursorSelection): TextFieldValue =
    when (selection) {
        CursorSelection.START -> TextFieldValue(value, TextRange.Zero)
        // Collapsed cursor after the last character, e.g. "abc" gives TextRange(3).
        CursorSelection.END -> TextFieldValue(value, TextRange(value.length))
        else -> TextFieldValue(value)
    }

// Cursor range for the given text length; any other selection covers the whole text
private fun getSelectionRange(textLength: Int, selection: CursorSelection): TextRange =
    when (selection) {
        CursorSelection.START -> TextRange.Zero
        // For a length of 5, END gives a collapsed range at 5, and any other mode gives (0, 5).
        CursorSelection.END -> TextRange(textLength)
        else -> TextRange(0, textLength)
    }


@Composable
private fun BaseInputField(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    readOnly: Boolean,
    selection: CursorSelection,
    hint: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions(),
    keyboardActions: KeyboardActions = KeyboardActions(),
    singleLine: Boolean,
    isPassword: Boolean,
    filters: List<InputFieldFilter>?,
    maxLength: Int,
    transformation: VisualTransformation,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    interactionSource: MutableInteractionSource,
    brush: Brush,
    isBorderless: Boolean,
    leadingIcon: Icons?,
    trailingIcon: Icons?,
    onLeadingClick: (() -> Unit)?,
    onTrailingClick: (() -> Unit)?
) {
    val isFocused = remember { mutableStateOf(false) }
    // remember has no keys, so the initial text and cursor are computed once. Later changes to
    // value or selection do not reset this state.
    val fieldValue =
        remember { mutableStateOf(createTextFieldValue(value, selection)) }
    var passwordVisible by remember {
        mutableStateOf(false)
    }

    val hasIcon = listOf(leadingIcon, trailingIcon).any { it != null }
    val isError = getFocusedFlag(isFocused) && hint.isNotBlank()

    val cursorBrush =
        if (isError) MainTheme.colors.contentNegative else MainTheme.colors.contentPrimary

    val textColor =
        if (isPassword) MainTheme.colors.contentSecondary else getTextColor(isEnabled = enabled)

    val hintColor = getHintColor(isError)

    Box(
        modifier
            .background(getBackgroundColor(enabled), shape = cornerShape)
            .border(
                borderWidth,
                if (isBorderless) Color.Transparent else getBorderColor(isError, isFocused.value),
                shape = cornerShape
            )
            .height(MainTheme.dimens.baseHeight)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.height(MainTheme.dimens.baseHeight)
        ) {
            leadingIcon?.let { InputIcon(icon = it, enabled = enabled, onClick = onLeadingClick) }
            // Weight 1 with fill lets the input take all the width left between the leading and
            // trailing icons.
            InputWithHint(
                Modifier.weight(1f, true),
                enabled = isFocused.value,
                hint = hint,
                interactionSource = interactionSource
            ) {
                // Selection handles use the accent colour, and the selection background is
                // transparent, so selected text is not highlighted.
                CompositionLocalProvider(
                    LocalTextSelectionColors provides TextSelectionColors(
                        handleColor = MainTheme.colors.contentAccent,
                        backgroundColor = Color.Transparent
                    )
                ) {
                    PelneTroTextField(
                        modifier = Modifier.onKeyEvent {
                            // Runs only when the cursor is collapsed at offset 0 and the field has
                            // a border. Here the field's own Backspace would delete nothing, so
                            // one character is removed here instead. For "123" in END mode the
                            // result is "12", in START mode "23".
                            if (it.key == Key.Backspace && (fieldValue.value.selection.min <= 0 && fieldValue.value.selection.max <= 0) && !isBorderless) {
                                onValueChange(
                                    when (selection) {
                                        CursorSelection.END -> fieldValue.value.text.dropLast(1)
                                        CursorSelection.START -> fieldValue.value.text.drop(1)
                                        else -> value.dropLast(1)
                                    }
                                )
                                // Consumes the key so the text field does not also process it.
                                true
                            } else {
                                // Any other key, or Backspace with the cursor past offset 0, goes
                                // to the text field as usual.
                                false
                            }
                        }
                            .onFocusChanged {
                                // This flag drives the border colour, the decoration box and the
                                // edit routing in onValueChange.
                                setFocusedFlag(isFocused, it.isFocused)
                            }
                            .padding(end = MainTheme.dimens.margin4),
                        value = getTextFieldValue(fieldValue),
                        onValueChange = {
                            onValueChange(
                                filters,
                                it.text.all { sym -> sym.isDigit() },
                                selection,
                                onValueChange,
                                isFocused,
                                fieldValue,
                                it
                            )
                        },
                        singleLine = singleLine,
                        minLines = 0,
                        readOnly = getFocusedFlag(isFocused) || readOnly,
                        visualTransformation =
                        if (isPassword) transformation
                        else if (transformation == VisualTransformation.None) transformation
                        else {
                            transformation
                        },
                        keyboardOptions = keyboardOptions.copy(),
                        keyboardActions = keyboardActions,
                        interactionSource = interactionSource,
                        cursorBrush = cursorBrush,
                        textStyle = MainTheme.typeface.bodyBig.copy(color = textColor),
                        enabled = getFocusedFlag(isFocused) || enabled,
                        maxLines = 1,
                        decorationBox = {
                            if (value.isNotEmpty() || getFocusedFlag(isFocused))
                                it()
                            else {
                                PelneTroText(
                                    modifier = Modifier.padding(start = MainTheme.dimens.margin2),
                                    text = hint,
                                    typeface = MainTheme.typeface.bodySmall,
                                    color = hintColor
                                )
                            }
                        },
                        onTextLayout = onTextLayout
                    )
                }

                if (isPassword)
                    PelneTroIcon(
                        Modifier
                            .width(MainTheme.dimens.spacing24)
                            .clickable {
                                // Only switches which eye icon is shown.
                                passwordVisible = !passwordVisible
                            }
                            .padding(end = MainTheme.dimens.spacingM),
                        icon = if (passwordVisible) Icons.Visible else Icons.Invisible,
                        tint = MainTheme.colors.contentConstant
                    )
            }
            trailingIcon?.let { InputIcon(icon = it, enabled = enabled, onClick = onTrailingClick) }
        }
    }
    // With an icon present, the hint is also drawn beneath the box. It is shown only when it has
    // non-blank text.
    if (hint.isNotBlank() && hasIcon) {
        PelneTroInputHint(
            font = MainTheme.typeface.auxTiny,
            text = hint,
            padding = MainTheme.dimens.margin8,
            color = hintColor
        )
    }
}

@Composable
private fun InputIcon(icon: Icons, enabled: Boolean, onClick: (() -> Unit)?) {
    val tint = getTextColor(isEnabled = enabled)
    val iconComposable = @Composable {
        PelneTroIcon(
            icon = icon,
            tint = tint
        )
    }
    // A tap target is added only when there is a click handler. Otherwise the icon is drawn as
    // plain content.
    if (onClick != null) {
        IconButton(
            modifier = Modifier.width(MainTheme.dimens.spacing24),
            onClick = onClick,
            enabled = enabled
        ) {
            iconComposable()
        }
    } else iconComposable()
}

/**
 * Applies one edit from the text field. Rejected edits leave both the local state and the caller
 * untouched.
 */
private fun onValueChange(
    filters: List<InputFieldFilter>?,
    numerals: Boolean,
    initialCursorPlacement: CursorSelection,
    onValueChange: (String) -> Unit,
    isFocused: MutableState<Boolean>,
    fieldValue: MutableState<TextFieldValue>,
    it: TextFieldValue
) {
    // A single filter returning true from skip rejects the whole edit, and the caller never sees
    // it. A null list means no filtering.
    if (filters?.any { inputFieldFilter -> inputFieldFilter.skip(it) } == true) return

    if (numerals && it.text.any { digit ->
            !digit.isDigit()
        }) return

    // While focused with a START or END placement, only the caller is told about the edit. The
    // local TextFieldValue, and with it the cursor, is not replaced here.
    if (getFocusedFlag(isFocused) && initialCursorPlacement != CursorSelection.ANY) {
        onValueChange(
            it.text
        )
    } else {
        // When unfocused, or in ANY mode, the local value takes the edit, including its selection,
        // before the caller is notified.
        setTextFieldValue(fieldValue, it)
        onValueChange(it.text)
    }
}

@Composable
private fun InputWithHint(
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    interactionSource: MutableInteractionSource = remember {
        MutableInteractionSource()
    },
    hint: String,
    maxLines: Int = 1,
    content: @Composable (Boolean) -> Unit
) {
    // The hint shows only while the field is unfocused
    val showHint = !interactionSource.collectIsFocusedAsState().value && enabled
    // The content lambda receives the same flag that controls the hint.
    PelneTroInputHint(
        modifier,
        showHint,
        hint,
        maxLines
    ) {
        content(showHint)
    }
}
