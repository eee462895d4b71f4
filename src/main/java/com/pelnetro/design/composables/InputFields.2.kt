package com.pelnetro.design.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

private val borderWidth = 2.dp
private val fieldHeight = 48.dp
/**
 * Background and border both use this shape, so their rounded corners line up.
 */
private val cornerShape = RoundedCornerShape(6.dp)

@Composable
fun PelneTroInputField(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    cursorSelection: CursorSelection = CursorSelection.ANY,
    hint: String? = null,
    leadingIcon: Icons? = null,
    trailingIcon: Icons? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions? = null,
    singleLine: Boolean = true,
    isFilled: Boolean = false,
    filters: List<InputFieldFilter>? = null,
    maxLines: Int = Int.MAX_VALUE,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    isCompact: Boolean = false,
    onLeadingIconClick: (() -> Unit)? = null,
    onTrailingIconClick: (() -> Unit)? = null,
) {
    // Starts unfocused and is kept across recompositions; the focus callback below updates it,
    // which recolours the border.
    val isFocused = remember { mutableStateOf(false) }
    val borderColor = getBorderColor(isError = isError, isFocused = isFocused.getStateValue())
    val bgColor = if (enabled) {
        MainTheme.colors.backgroundSecondary
    } else MainTheme.colors.backgroundDisabled
    // Read here because composition locals are only available during composition, not inside the
    // action lambda below.
    val currentFocusManager = LocalFocusManager.current
    // Without caller-supplied actions, any keyboard action is handled by the focus manager
    val keyboardActions = keyboardActions ?: KeyboardActions { clearFocusOnAction(currentFocusManager, this) }
    // The caller's modifier comes first, so its own size constraints bound the full width and
    // fixed height set here.
    val selectedModifier = modifier
        .fillMaxWidth()
        .height(fieldHeight)
        .background(color = bgColor, shape = cornerShape)
        .border(borderWidth, borderColor, cornerShape)
        .onFocusChanged { isFocused.updateFocusState(it) }
    BaseInputField(
        modifier = selectedModifier,
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        readOnly = readOnly,
        cursorSelection = cursorSelection,
        hint = hint,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        isFilled = isFilled,
        filters = filters,
        maxLines = maxLines,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        isCompact = isCompact,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        onLeadingIconClick = onLeadingIconClick,
        onTrailingIconClick = onTrailingIconClick,
    )
}
