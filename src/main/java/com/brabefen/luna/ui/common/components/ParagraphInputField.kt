/*
 * A paragraph text input that switches between a read-only saved view and an editable, vertically
 * scrolling field. ParagraphInputField owns the text and the expanded, editing and dialog flags.
 * Tapping the saved view's icon either opens a confirmation dialog, when a message resource is
 * given, or goes straight to editing with autofocus. The editable field keeps its own
 * TextFieldValue and the last TextLayoutResult in state. It enforces maxLength in onTextChange and
 * scrolls so the cursor's line stays in view after edits, focus gain and scroll-range changes. The
 * MutableState extensions are plain getters and setters, and any Boolean state can call any of the
 * Boolean ones.
 */
package com.brabefen.luna.ui.common.components

import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.brabefenLightColors
import com.pelnetro.design.theme.gray500
import com.pelnetro.design.theme.red400
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt

private val cornerShape = RoundedCornerShape(6.dp)
private val borderWidth = 2.dp
/**
 * Fixed height of the expanded editor; the saved view has no fixed height and grows with its text.
 */
private val fieldHeight = 134.dp

@Composable
fun ParagraphInputField(
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit = {},
    enabled: Boolean = true,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
    keyboardActions: KeyboardActions? = null,
    maxLength: Int = Int.MAX_VALUE,
    isError: Boolean = false,
    text: String = "",
    @StringRes dialogMessageRes: Int? = null
) {
    // Starts false, so the first frame always shows the saved view until the effect below runs.
    val isInputExpanded = remember { mutableStateOf(false) }
    // Set true only by a user action from the saved view, and passed on as autoFocus, so an editor
    // that is expanded from the start does not grab focus.
    val isEditing = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition; later changes to text or isError
    // do not re-evaluate it. Example: text "" with no error expands the editor, while text "abc"
    // keeps the saved view.
    LaunchedEffect(Unit) {
        val shouldShowInput = !isError && text.isEmpty()
        // Nothing in this file sets the flag back to false after this, so once expanded the editor
        // stays.
        isInputExpanded.setInputExpanded(shouldShowInput)
    }

    // Remembered once, so later values of the text parameter are ignored; an over-long start value
    // is cut, e.g. "abcdef" with maxLength 4 becomes "abcd".
    val textState = remember { mutableStateOf(if (text.length > maxLength) text.substring(0, maxLength) else text) }

    if (isInputExpanded.isInputExpanded()) {
        val focusManager = LocalFocusManager.current
        val actualModifier = modifier
            .height(fieldHeight)
            .fillMaxWidth()
        // The editor reads textState, and each accepted edit writes textState before calling the
        // caller's callback. That value then comes back as text and feeds the editor's
        // LaunchedEffect(text).
        ParagraphEditableInputField(
            modifier = actualModifier,
            text = textState.getStringValue(),
            onValueChange = { onTextValueChange(onValueChange, textState, it) },
            enabled = enabled,
            placeholder = placeholder,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions ?: KeyboardActions { clearFocusOnKeyboardAction(focusManager, this) },
            maxLength = maxLength,
            isError = isError,
            autoFocus = isEditing.isEditing()
        )
    } else {
        // Remembered inside this branch, so the flag is dropped whenever the editor is shown, and
        // the dialog starts hidden next time.
        val isDialogVisible = remember { mutableStateOf(false) }
        if (isDialogVisible.isDialogVisible()) {
            PelneTroAlertDialog(
                title = stringResource(R.string.common_confirm),
                text = dialogMessageRes?.let { stringResource(it) },
                leftButtonText = stringResource(R.string.common_action_no),
                rightButtonText = stringResource(R.string.common_action_yes),
                onDismissRequest = { isDialogVisible.dismissDialog() },
                onRightClick = { onConfirmDialog(isEditing, isInputExpanded, isDialogVisible) },
            )
        }
        // With isError the icon is hidden, so the saved view offers nothing to tap into editing.
        ParagraphSavedField(
            modifier = modifier.fillMaxWidth(),
            text = textState.getStringValue(),
            showIcon = !isError,
            onClick = { onSavedInputAction(dialogMessageRes, isDialogVisible, isEditing, isInputExpanded) }
        )
    }
}

/**
 * Clears only through the callback. The editor empties when the parent passes "" back as text.
 */
fun clearText(
    onValueChange: (String) -> Unit,
) {
    onValueChange("")
}

/**
 * Accepts newValue if it fits maxLength or is shorter than the current text, so deletions still
 * work on over-long text. Example: maxLength 5 with "abcde"; typing "f" gives 6 characters and is
 * dropped, along with its selection change and callback.
 */
fun onTextChange(
    maxLength: Int,
    onValueChange: (String) -> Unit,
    originalText: String,
    textFieldValue: MutableState<TextFieldValue>,
    scrollState: ScrollState,
    layoutResult: MutableState<TextLayoutResult?>,
    coroutineScope: CoroutineScope,
    newValue: TextFieldValue,
) {
    val newText = newValue.text
    if (newText.length <= maxLength || newText.length < textFieldValue.getFieldValue().text.length) {
        textFieldValue.setFieldValue(newValue)
        onValueChange(newText)
    }
    // originalText is the parent's text from the last composition, so a selection-only change does
    // not scroll. At this point layoutResult still holds the previous layout; the maxValue effect
    // scrolls again once the new layout changes the range.
    if (newText != originalText) {
        scrollToCursor(scrollState, layoutResult, coroutineScope, textFieldValue)
    }
}

/**
 * Maps the cursor's line to a share of the scroll range. It does nothing while the user is
 * scrolling or when the content fits (maxValue 0), and also when no layout has been reported yet.
 */
fun scrollToCursor(
    scrollState: ScrollState,
    layoutResult: MutableState<TextLayoutResult?>,
    coroutineScope: CoroutineScope,
    textFieldValue: MutableState<TextFieldValue>
) {
    val maxValue = scrollState.maxValue
    if (!scrollState.isScrollInProgress && maxValue > 0) {
        layoutResult.getLayoutResult()?.let { newText ->
            val lastIndex = newText.multiParagraph.intrinsics.annotatedString.length - 1
            // A cursor at the end sits one past the last character, so it is clamped onto the last
            // character's line; "abc" with the cursor at 3 uses offset 2.
            val cursorEnd = min(
                textFieldValue.getFieldValue().selection.end,
                lastIndex
            )
            // (line + 1) / lineCount makes the last line reach maxValue exactly. Example: cursor
            // on line index 4 of 10 with maxValue 300 gives 0.5 × 300 = 150.
            val to = (newText.multiParagraph.getLineForOffset(cursorEnd) + 1).toFloat() / newText.lineCount * maxValue
            // scrollTo suspends, so it runs in the composable's coroutine scope.
            coroutineScope.launch {
                scrollState.scrollTo(to.roundToInt())
            }
        }
    }
}

fun MutableState<String>.getStringValue() = value

fun MutableState<String>.setStringValue(value: String) {
    this.value = value
}

fun clearFocusOnKeyboardAction(
    focusManager: FocusManager,
    keyboardActionScope: KeyboardActionScope
) {
    focusManager.clearFocus()
}

/**
 * Writes the local state before notifying, so the caller sees the same value the field will show.
 */
fun onTextValueChange(
    onValueChange: (String) -> Unit,
    textState: MutableState<String>,
    value: String,
) {
    textState.setStringValue(value)
    onValueChange(value)
}

fun MutableState<Boolean>.isDialogVisible() = value

fun MutableState<Boolean>.setDialogVisible(value: Boolean) {
    this.value = value
}

fun MutableState<Boolean>.dismissDialog() {
    this.setDialogVisible(false)
}

/**
 * All three flags change in one click handler, so the next composition shows the editor with
 * autoFocus true and no dialog.
 */
fun onConfirmDialog(
    isEditing: MutableState<Boolean>,
    isInputExpanded: MutableState<Boolean>,
    isDialogVisible: MutableState<Boolean>
) {
    isEditing.setEditing(true)
    isInputExpanded.setInputExpanded(true)
    isDialogVisible.setDialogVisible(false)
}

/**
 * A message resource means the user must confirm through the dialog first; without one the editor
 * opens and focuses at once.
 */
fun onSavedInputAction(
    @StringRes dialogMessageRes: Int?,
    isDialogVisible: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    isInputExpanded: MutableState<Boolean>
) {
    if (dialogMessageRes != null) {
        isDialogVisible.setDialogVisible(true)
    } else {
        isEditing.setEditing(true)
        isInputExpanded.setInputExpanded(true)
    }
}

fun MutableState<Boolean>.isInputExpanded() = value

fun MutableState<Boolean>.setInputExpanded(value: Boolean) {
    this.value = value
}

fun MutableState<Boolean>.setEditing(value: Boolean) {
    this.value = value
}

fun MutableState<Boolean>.isEditing() = value

/**
 * Read-only view on the disabled background. The end padding grows to 48dp only when the top-right
 * icon button is shown, so the text never runs under it.
 */
@Composable
fun ParagraphSavedField(
    modifier: Modifier = Modifier,
    text: String,
    showIcon: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier.background(
            color = brabefenLightColors.backgroundDisabled,
            shape = cornerShape
        ),
    ) {
        PelneTroParagraphMediumText(
            modifier = Modifier.padding(
                start = 16.dp,
                top = 12.dp,
                end = if (showIcon) 48.dp else 16.dp,
                bottom = 12.dp
            ),
            text = text
        )

        if (showIcon) {
            // Its content is empty, so nothing is drawn inside the button here.
            IconButton(
                modifier = Modifier.align(Alignment.TopEnd),
                onClick = onClick,
                content = {},
            )
        }
    }
}

/**
 * Keeps a local TextFieldValue so selection survives recomposition, while the text itself follows
 * the text parameter.
 */
@Composable
fun ParagraphEditableInputField(
    modifier: Modifier = Modifier,
    text: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    isError: Boolean = false,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    maxLength: Int = Int.MAX_VALUE,
    autoFocus: Boolean = false,
) {
    val focusRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // Updated only from the text parameter in the effect below, so it tracks the parent's value,
    // not edits that were rejected.
    val isPlaceholderVisible = remember { mutableStateOf(text.isEmpty()) }
    val isFocused = remember { mutableStateOf(false) }
    // The clear button needs both focus and text; showing it widens the end padding of the text
    // and placeholder to 48dp.
    val showClearButton = text.isNotEmpty() && isFocused.isFocused()
    val placeholderColor = getTextColor(isPlaceholder = true, enabled = enabled)
    val textColor = getTextColor(
        enabled = enabled,
    )
    val borderColor = getBorderColor(
        isError = isError,
        isFocused = isFocused.isFocused()
    )
    val containerColor = when {
        !enabled -> MainTheme.colors.backgroundDisabled
        else -> MainTheme.colors.backgroundSecondary
    }

    // Places the cursor at the end at first, e.g. "hello" gives TextRange(5).
    val textFieldValue = remember {
        mutableStateOf(
            TextFieldValue(
                text = text,
                selection = TextRange(text.length)
            )
        )
    }
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }

    // Replaces the text but keeps the current selection and composition. When an accepted edit
    // comes back as the same text, this changes nothing.
    LaunchedEffect(text) {
        textFieldValue.setFieldValue(textFieldValue.getFieldValue().copy(text = text))
        isPlaceholderVisible.setPlaceholderVisible(text.isEmpty())
    }

    // Runs once on entry, so autoFocus turning true later does not request focus.
    LaunchedEffect(Unit) {
        if (autoFocus) {
            focusRequester.requestFocusCallback()
        }
    }

    // Reruns whenever the scroll range changes after layout, so the cursor stays visible as lines
    // are added or removed.
    LaunchedEffect(scrollState.maxValue) {
        scrollToCursor(scrollState, layoutResult, coroutineScope, textFieldValue)
    }

    // Clickable only while unfocused, so a tap anywhere in the box, padding included, focuses the
    // field; once focused, taps reach the text field.
    Box(
        modifier = modifier
            .clickable(enabled = !isFocused.isFocused()) { focusRequester.requestFocusCallback() }
            .fillMaxWidth()
            .border(
                width = borderWidth,
                color = borderColor,
                shape = cornerShape
            )
            .background(
                color = containerColor,
                shape = cornerShape
            )
    ) {
        // The scroll modifier sits on the text field inside its padding, so the text scrolls
        // within the box while the border stays fixed.
        BasicTextField(
            value = textFieldValue.getFieldValue(),
            onValueChange = {
                onTextChange(
                    maxLength = maxLength,
                    onValueChange = onValueChange,
                    originalText = text,
                    textFieldValue = textFieldValue,
                    scrollState = scrollState,
                    layoutResult = layoutResult,
                    coroutineScope = coroutineScope,
                    newValue = it
                )
            },
            modifier = Modifier
                .padding(
                    start = 16.dp,
                    top = 12.dp,
                    end = if (showClearButton) 48.dp else 16.dp,
                    bottom = 12.dp
                )
                .verticalScroll(scrollState)
                .onFocusChanged { onFocusChangedHandler(isFocused, scrollState, layoutResult, coroutineScope, textFieldValue, it) }
                .focusRequester(focusRequester),
            enabled = enabled,
            textStyle = MainTheme.typography.paragraphMedium.copy(color = textColor),
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            onTextLayout = { onLayoutChanged(layoutResult, it) },
            cursorBrush = SolidColor(MainTheme.colors.contentPrimary),
        )

        // Drawn over the text field in the same box with matching padding, only when the parent's
        // text is empty and a placeholder is given.
        if (isPlaceholderVisible.isPlaceholderVisible() && !placeholder.isNullOrEmpty()) {
            PelneTroParagraphMediumText(
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = 12.dp,
                    end = if (showClearButton) 48.dp else 16.dp,
                    bottom = 12.dp
                ),
                text = placeholder,
                color = placeholderColor
            )
        }

        // The clear button and scroll indicator exist only while focused; the padding shifts so
        // the indicator sits near the right edge in both layouts.
        if (isFocused.isFocused()) {
            Column(
                modifier = Modifier
                    .padding(
                        start = if (showClearButton) 10.dp else 0.dp,
                        end = if (showClearButton) 0.dp else 8.dp
                    )
                    .fillMaxHeight()
                    .align(Alignment.TopEnd),
            ) {
                if (showClearButton) {
                    // Goes through the parent callback rather than the local value, so the field
                    // empties only when "" comes back as text.
                    IconButton(
                        onClick = { clearText(onValueChange) },
                        content = {},
                    )
                }
                // Weight fills the height left under the clear button; the 12dp top padding
                // without the button lines the indicator up with the text's top padding.
                ScrollIndicator(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = if (showClearButton) 0.dp else 12.dp, bottom = 12.dp)
                        .fillMaxHeight()
                        .width(4.dp)
                        .align(Alignment.CenterHorizontally),
                    scrollState = scrollState
                )
            }
        }
    }
}

/**
 * Records focus for colours and buttons, and on gaining focus scrolls to the cursor using the last
 * known layout.
 */
fun onFocusChangedHandler(
    isFocused: MutableState<Boolean>,
    scrollState: ScrollState,
    layoutResult: MutableState<TextLayoutResult?>,
    coroutineScope: CoroutineScope,
    textFieldValue: MutableState<TextFieldValue>,
    focusState: FocusState
) {
    isFocused.setFocused(focusState.isFocused)
    if (focusState.isFocused) {
        scrollToCursor(
            scrollState = scrollState,
            layoutResult = layoutResult,
            coroutineScope = coroutineScope,
            textFieldValue = textFieldValue
        )
    }
}

/**
 * Stores each new layout for scrollToCursor, which needs line numbers and the line count.
 */
fun onLayoutChanged(
    layoutResult: MutableState<TextLayoutResult?>,
    it: TextLayoutResult,
) {
    layoutResult.setLayoutResult(it)
}

fun MutableState<Boolean>.isPlaceholderVisible() = value

fun MutableState<Boolean>.setPlaceholderVisible(value: Boolean) {
    this.value = value
}

fun MutableState<Boolean>.isFocused() = value

fun MutableState<Boolean>.setFocused(value: Boolean) {
    this.value = value
}

fun MutableState<TextFieldValue>.getFieldValue() = value

fun MutableState<TextFieldValue>.setFieldValue(value: TextFieldValue) {
    this.value = value
}

fun MutableState<TextLayoutResult?>.getLayoutResult() = value

fun MutableState<TextLayoutResult?>.setLayoutResult(value: TextLayoutResult?) {
    this.value = value
}

fun FocusRequester.requestFocusCallback() {
    this.requestFocus()
}

@Composable
fun ScrollIndicator(
    modifier: Modifier,
    scrollState: ScrollState,
    color: Color = MainTheme.colors.contentTertiary
) {
    // Read during composition so the indicator redraws when scrolling
    val maxValue = scrollState.maxValue
    val value = scrollState.value
    // Draws with the values read during composition rather than reading scrollState inside the
    // draw block.
    Canvas(modifier) {
        drawScrollIndicator(
            maxValue = maxValue,
            value = value,
            color = color,
            drawScope = this
        )
    }
}

/**
 * The thumb's share of the height is viewport / (viewport + maxValue), never below 0.2. Example:
 * height 100px and maxValue 300 give 0.25, a 25px thumb; value 150 gives ratio 0.5 and top 0.5 ×
 * 75 = 37.5px.
 */
fun drawScrollIndicator(
    maxValue: Int,
    value: Int,
    color: Color,
    drawScope: DrawScope
) {
    val heightPx = drawScope.size.height
    val widthPx = drawScope.size.width
    val maxValueFloat = maxValue.toFloat()
    // With maxValue 900 and height 100 the share would be 0.1, so it is raised to 0.2; with
    // maxValue 0 it is 1 and the thumb fills the track.
    val minIndicatorHeight = maxOf(0.2f, drawScope.size.height / (drawScope.size.height + maxValueFloat))
    val indicatorHeight = heightPx * minIndicatorHeight
    // Guards the division when the content fits, pinning the thumb to the top.
    val scrollRatio = if (maxValue > 0) value / maxValueFloat else 0f
    // The top moves over height minus thumb, so at full scroll the thumb ends flush with the
    // bottom.
    val indicatorTopStart = scrollRatio * (heightPx - indicatorHeight)

    // A corner radius of half the width gives fully rounded ends.
    drawScope.drawRoundRect(
        color = color,
        topLeft = Offset(0f, indicatorTopStart),
        size = drawScope.size.copy(height = indicatorHeight),
        cornerRadius = CornerRadius(widthPx / 2f, widthPx / 2f)
    )
}

/**
 * An error wins over focus; with neither, the border is transparent but still takes its 2dp width.
 */
private fun getBorderColor(isError: Boolean, isFocused: Boolean) = when {
    isError -> red400
    isFocused -> gray500
    else -> Color.Transparent
}

/**
 * Disabled wins over placeholder, so a disabled field shows its text and placeholder in the same
 * colour.
 */
@Composable
private fun getTextColor(isPlaceholder: Boolean = false, enabled: Boolean) = when {
    !enabled -> MainTheme.colors.contentDisabled
    isPlaceholder -> MainTheme.colors.contentSecondary
    else -> MainTheme.colors.contentPrimary
}
