/*
 * Builds the design system's text input fields on top of Compose's BasicTextField. Most public
 * variants (search, name, password, selector) configure PelneTroInputField. It draws the
 * background and a border that reflects focus and errors, then hands off to the internal
 * BaseInputField. BaseInputField owns the TextFieldValue, runs each edit through the private
 * onValueChange (filters, digit check, cursor handling) and lays out the icons and the empty-text
 * hint. The ...WithHint wrappers go through InputWithHint and PelneTroInputHint to place a hint
 * line under the field, and they read focus from the same MutableInteractionSource the field
 * receives, so one source has to be threaded through both for the hint to follow the field. Edits
 * reach the caller through a String callback, and the caller's value is copied back into the
 * field's state whenever it changes.
 */
package com.pelnetro.design.composables

import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.gray500
import com.pelnetro.design.theme.red400

/**
 * Rounded 6dp corners shared by the field's background and border and by Selector, so the outlines
 * of both match.
 */
val cornerShape = RoundedCornerShape(Dp(6f))
/**
 * Border stroke for the field and Selector; the border is always drawn at this width, just in a
 * transparent colour when there is nothing to signal.
 */
private val borderWidth = Dp(2f)

/**
 * Disabled wins over focus: isEnabled false gives contentDisabled whatever isFocused is; otherwise
 * focus picks the secondary colour over the primary one.
 */
@Composable
fun getTextColor(isFocused: Boolean = false, isEnabled: Boolean): Color =
    if (!isEnabled) MainTheme.colors.contentDisabled
    else if (isFocused) MainTheme.colors.contentSecondary
    else MainTheme.colors.contentPrimary

/**
 * Background for the field box and Selector: the secondary background when enabled, the disabled
 * one otherwise.
 */
@Composable
private fun getBackgroundColor(isEnabled: Boolean): Color =
    if (isEnabled) MainTheme.colors.backgroundSecondary
    else MainTheme.colors.backgroundDisabled

/**
 * Called with error-like flags: true gives contentNegative, false gives contentPrimary.
 */
@Composable
private fun getHintColor(isError: Boolean) =
    if (isError) MainTheme.colors.contentNegative else MainTheme.colors.contentPrimary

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
        // A collapsed range at the text length puts the cursor after the last character, e.g.
        // "abc" gives TextRange(3); any other placement keeps TextFieldValue's default selection.
        CursorSelection.END -> TextFieldValue(value, TextRange(value.length))
        else -> TextFieldValue(value)
    }

// Cursor range for the given text length; any other selection covers the whole text
private fun getSelectionRange(textLength: Int, selection: CursorSelection): TextRange =
    when (selection) {
        CursorSelection.START -> TextRange.Zero
        // Example with length 4: START gives TextRange(0), END gives TextRange(4), and anything
        // else gives TextRange(0, 4).
        CursorSelection.END -> TextRange(textLength)
        else -> TextRange(0, textLength)
    }


@Composable
@JvmName("BaseInputFieldWithHint")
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
            .height(fieldHeight)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.height(fieldHeight)
        ) {
            leadingIcon?.let { InputIcon(icon = it, enabled = enabled, onClick = onLeadingClick) }
            InputWithHint(
                Modifier.weight(1f, true),
                enabled = isFocused.value,
                hint = hint,
                interactionSource = interactionSource
            ) {
                CompositionLocalProvider(
                    LocalTextSelectionColors provides TextSelectionColors(
                        handleColor = MainTheme.colors.contentAccent,
                        backgroundColor = Color.Transparent
                    )
                ) {
                    BasicTextField(
                        modifier = Modifier.onKeyEvent {
                            if (it.key == Key.Backspace && (fieldValue.value.selection.min <= 0 && fieldValue.value.selection.max <= 0) && !isBorderless) {
                                onValueChange(
                                    when (selection) {
                                        CursorSelection.END -> fieldValue.value.text.dropLast(1)
                                        CursorSelection.START -> fieldValue.value.text.drop(1)
                                        else -> value.dropLast(1)
                                    }
                                )
                                true
                            } else {
                                false
                            }
                        }
                            .onFocusChanged {
                                setFocusedFlag(isFocused, it.isFocused)
                            }
                            .padding(end = MainTheme.dimens.spacing4),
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
                        minLines = 1,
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
                        cursorBrush = SolidColor(cursorBrush),
                        textStyle = MainTheme.typography.paragraphLarge.copy(color = textColor),
                        enabled = getFocusedFlag(isFocused) || enabled,
                        maxLines = 1,
                        decorationBox = {
                            if (value.isNotEmpty() || getFocusedFlag(isFocused))
                                it()
                            else {
                                Text(
                                    modifier = Modifier.padding(start = 2.dp),
                                    text = hint,
                                    style = MainTheme.typography.paragraphSmall,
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
                                passwordVisible = !passwordVisible
                            }
                            .padding(end = MainTheme.dimens.spacing16),
                        icon = if (passwordVisible) Icons.Visible else Icons.Invisible,
                        tint = MainTheme.colors.contentSecondary
                    )
            }
            trailingIcon?.let { InputIcon(icon = it, enabled = enabled, onClick = onTrailingClick) }
        }
    }
    if (hint.isNotBlank() && hasIcon) {
        Text(
            style = MainTheme.typography.paragraphExtraSmall,
            text = hint,
            modifier = Modifier.padding(MainTheme.dimens.spacing8),
            color = hintColor
        )
    }
}

/**
 * Tints the icon from enabled, using the disabled colour when false. With a click handler the icon
 * sits in an IconButton spacing24 wide that is disabled along with the field; without one it is
 * drawn plain and takes no clicks.
 */
@Composable
private fun InputIcon(icon: Icons, enabled: Boolean, onClick: (() -> Unit)?) {
    val tint = getTextColor(isEnabled = enabled)
    val iconComposable = @Composable {
        PelneTroIcon(
            icon = icon,
            tint = tint
        )
    }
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
 * Applies one edit coming from BasicTextField. An edit rejected by a filter's skip, or one
 * containing a non-digit when numerals is set, is dropped silently, so neither the field state nor
 * the caller sees it. Otherwise, while the focus flag is set and a START or END placement was
 * requested, only the caller is told and the local TextFieldValue keeps its old content. In every
 * other case the new TextFieldValue, cursor included, is stored before the caller is notified.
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
    // With filters null the ?. chain yields null, which is not == true, so no filter applies; a
    // single filter returning true from skip is enough to drop the edit.
    if (filters?.any { inputFieldFilter -> inputFieldFilter.skip(it) } == true) return

    // Checks the whole new text, so an empty string passes; e.g. "12" passes and "1.2" is dropped.
    if (numerals && it.text.any { digit ->
            !digit.isDigit()
        }) return

    // BaseInputField clears this flag as soon as it has placed the cursor after focus, so this
    // branch covers only edits that arrive while the flag is still set. The caller's value then
    // returns through the value effect, which copies the text but keeps the old selection.
    if (getFocusedFlag(isFocused) && initialCursorPlacement != CursorSelection.ANY) {
        onValueChange(
            it.text
        )
    } else {
        // Storing first lets the field show the edit, cursor position included, before the
        // caller's value comes back.
        setTextFieldValue(fieldValue, it)
        onValueChange(it.text)
    }
}

/**
 * Reads focus from interactionSource and passes the resulting flag both to PelneTroInputHint and
 * to content, so the wrapped field can react to it too. The flag is true only when enabled is set
 * and the source reports no focus; the public wrappers pass their error or required flag as
 * enabled, not the field's enabled state.
 */
@Composable
private fun InputWithHint(
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    interactionSource: MutableInteractionSource = remember {
        // With a source nobody else uses, no focus interaction is ever emitted here, so showHint
        // reduces to enabled.
        MutableInteractionSource()
    },
    hint: String,
    maxLines: Int = 1,
    content: @Composable (Boolean) -> Unit
) {
    // The hint shows only while the field is unfocused
    val showHint = !interactionSource.collectIsFocusedAsState().value && enabled
    // PelneTroInputHint always draws the hint text under the field; showHint only decides whether
    // that text is drawn in the negative colour.
    PelneTroInputHint(
        modifier,
        showHint,
        hint,
        maxLines
    ) {
        content(showHint)
    }
}


/**
 * Height of the field box and of Selector, so the two line up when placed in one selector row.
 */
val fieldHeight = 48.dp

/**
 * Styles the field box and delegates the rest to BaseInputField. The box is full width and
 * fieldHeight tall, with a background based on the enabled state and a borderWidth border coloured
 * from isError and the tracked focus.
 */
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
    // The other names callers give enabled and the hint.
    enableElement: Boolean? = null,
    placeholder: String? = null,
) {
    // enableElement overrides enabled when given, e.g. enabled = true with enableElement = false
    // gives a disabled field.
    val enabled = enableElement ?: enabled
    // hint takes precedence; placeholder is used only when hint is null.
    val hint = hint ?: placeholder
    // Local to this composable and used only for the border colour; BaseInputField keeps its own
    // separate focus flag.
    val isFocused = remember { mutableStateOf(false) }
    // Reading isFocused.value here recomposes on focus changes, e.g. focused with isError true
    // still gives red400, while focused without error gives gray500.
    val borderColor = getBorderColor(isError = isError, isFocused = isFocused.value)
    val bgColor = if (enabled) {
        MainTheme.colors.backgroundSecondary
    } else MainTheme.colors.backgroundDisabled
    val currentFocusManager = LocalFocusManager.current
    // Without caller-supplied actions, any keyboard action is handled by the focus manager
    val keyboardActions = keyboardActions ?: KeyboardActions { currentFocusManager.clearFocus() }
    // The caller's modifier comes first, so whatever it sets sits outside this styling. The whole
    // chain ends up on BaseInputField's BasicTextField, so this background and border frame the
    // text, icons and hint that its decoration box lays out.
    val selectedModifier = modifier
        .fillMaxWidth()
        .height(fieldHeight)
        .background(color = bgColor, shape = cornerShape)
        .border(borderWidth, borderColor, cornerShape)
        .onFocusChanged { isFocused.value = it.isFocused }
    // isFilled becomes moveCursorToEnd, which pins the cursor to the end on each recomposition
    // while it is true. No layout callback, cursor brush or sanitizeInput is passed, so
    // BaseInputField's defaults apply and no digit-only check runs.
    BaseInputField(
        modifier = selectedModifier,
        value = value,
        onTextChange = onValueChange,
        enabled = enabled,
        readOnly = readOnly,
        selection = cursorSelection,
        hint = hint,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        moveCursorToEnd = isFilled,
        filters = filters,
        maxLines = maxLines,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        onLeadingIconClick = onLeadingIconClick,
        onTrailingIconClick = onTrailingIconClick,
    )
}


/**
 * Search variant with a magnifying-glass leading icon that takes no clicks, since no leading
 * handler is passed. A clear icon appears on the right only while the field is focused;
 * onClearClick is its handler, and changing the text is left to the caller.
 */
@Composable
fun PelneTroSearchInputField(
	modifier: Modifier = Modifier,
	value: String,
	onValueChange: (String) -> Unit,
	enabled: Boolean = true,
	isReadOnly: Boolean = false,
	cursorSelection: CursorSelection = CursorSelection.ANY,
	supportingText: String? = null,
	isErrored: Boolean = false,
	keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
	keyboardActions: KeyboardActions? = null,
	interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
	filters: List<InputFieldFilter>? = null,
	onClearClick: () -> Unit = {},
) {
	// Focus tracked here, independent of the flag PelneTroInputField keeps for its border.
	val hasFocus = remember { mutableStateOf(false) }
	// remember keeps one lambda instance across recompositions, so the modifier's focus callback
	// stays the same object between them.
	val onFocusChanged: (FocusState) -> Unit = remember {
		{ hasFocus.value = it.isFocused }
	}
	// This handler is added to the caller's modifier before PelneTroInputField appends its own,
	// and both end up on the same text field, so both see the same focus changes.
	PelneTroInputField(
		modifier = modifier.onFocusChanged(onFocusChanged),
		value = value,
		onValueChange = onValueChange,
		enabled = enabled,
		readOnly = isReadOnly,
		cursorSelection = cursorSelection,
		hint = supportingText,
		leadingIcon = Icons.MAGNIFYING_GLASS,
		trailingIcon = if (hasFocus.value) Icons.XMARK_CIRCLE_FILLED else null,
		isError = isErrored,
		keyboardOptions = keyboardOptions,
		keyboardActions = keyboardActions,
		interactionSource = interactionSource,
		filters = filters,
		onTrailingIconClick = onClearClick
	)
}

/**
 * Places the search field inside InputWithHint with one interaction source for both, so the hint
 * follows the search field's focus. The hint turns to the negative colour only while isErrored is
 * set and the field is unfocused. modifier styles the field, and modifierHint styles the
 * surrounding column.
 */
@Composable
fun PelneTroSearchInputWithHint(
	modifier: Modifier = Modifier,
	value: String,
	onValueChange: (String) -> Unit,
	onClearClick: () -> Unit = {},
	enabled: Boolean = true,
	isReadOnly: Boolean = false,
	cursorSelection: CursorSelection = CursorSelection.ANY,
	supportingText: String? = null,
	isErrored: Boolean = false,
	keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
	keyboardActions: KeyboardActions? = null,
	interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
	filters: List<InputFieldFilter>? = null,
	modifierHint: Modifier = Modifier,
	hint: String,
	maxLines: Int = 1,
) {
	InputWithHint(
		hint = hint,
		modifier = modifierHint,
		enabled = isErrored,
		interactionSource = interactionSource,
		maxLines = maxLines
	) {
		// The wrapper hands its own error state down to the field.
		PelneTroSearchInputField(
			modifier = modifier,
			value = value,
			onValueChange = onValueChange,
			enabled = enabled,
			isReadOnly = isReadOnly,
			cursorSelection = cursorSelection,
			supportingText = supportingText,
			isErrored = isErrored,
			keyboardOptions = keyboardOptions,
			keyboardActions = keyboardActions,
			interactionSource = interactionSource,
			filters = filters,
			onClearClick = onClearClick
		)
	}
}



/**
 * Gap between an icon and the text area in BaseInputField's decoration box, and the space Selector
 * leaves on its end side.
 */
val fieldPadding = 10.dp

val fieldLargePadding = 18.dp

/**
 * Used by Selector as its exact width.
 */
val FieldMinWidth = 113.dp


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
    // Set by the input's focus callback below and read to choose its trailing icon.
    var hasFocus by remember { mutableStateOf(false) }

    // Top alignment lines up the tops of the selector and the field, which are both fieldHeight
    // tall.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {

        // Selector takes its fixed width plus its end padding, and the field that follows fills
        // what is left of the row.
        Selector(
            label = selectorValue,
            enabled = isEnabled,
            isError = isError,
            onClick = onSelectorQuery
        )

        // The arguments up to hint are positional and must stay in PelneTroInputField's parameter
        // order: modifier, value, onValueChange, enabled, readOnly, cursorSelection, hint.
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
            trailingIcon = if (hasFocus) Icons.XMARK_CIRCLE_FILLED else null,
            isError = isError || isInputError,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = isSingleLine,
            filters = filters,
            interactionSource = interactionSource,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            onTrailingIconClick = onAction
        )
    }
}


@get:JvmName("getFieldPaddingLarge")
val FieldPadding: Dp = 18.dp

// Mirrors the field's focus into the given state
fun onFocusStateChanged(isFocused: MutableState<Boolean>, focusState: FocusState) {
    // Called from BaseInputField's onFocusChanged; the cursor-placement effect there reacts to the
    // value written here.
    isFocused.value = focusState.isFocused
}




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
    // Written on every focus change. With START or END placement, the cursor-placement effect sets
    // it back to false right after focus is gained; with ANY it follows focus. onValueChange reads
    // it to decide whether to store an edit locally.
    val isFocused = remember { mutableStateOf(false) }
    // Follows the caller's value, not local edits: only the value effect updates it, and it
    // decides whether the hint overlay is drawn.
    val isEmpty = remember { mutableStateOf(value.isEmpty()) }

    val textColor = getTextColor(isEnabled = enabled)
    val textStyle = MainTheme.typography.paragraphMedium.copy(color = textColor)
    // Passing isFocused = true just picks the secondary content colour (or the disabled one), so
    // the hint is drawn apart from the primary text colour.
    val hintColor = getTextColor(true, enabled)

    // Created once per entry into composition from the initial value and selection; later changes
    // to selection do not rebuild it.
    val textFieldValue = remember {
        mutableStateOf(createTextFieldValue(value, selection))
    }

    // Runs on the first composition and whenever the caller's value changes; copy replaces the
    // text but keeps the current selection and composition.
    LaunchedEffect(value) {
        textFieldValue.value = textFieldValue.value.copy(
            text = value
        )
        isEmpty.value = value.isEmpty()
    }

    // Applies the requested cursor selection once the field gains focus
    LaunchedEffect(isFocused.value) {
        // Example: with selection END and text "hello", gaining focus clears the flag and sets
        // TextRange(5), putting the cursor after the last character; START would put it at 0.
        if (isFocused.value && selection != CursorSelection.ANY) {
            // Clearing the flag restarts this effect with false, which does nothing, so the cursor
            // is placed once per focus gain; it also sends later edits down onValueChange's
            // store-locally branch.
            isFocused.value = false

            // With empty text there is nothing to place, though the flag has already been cleared.
            if (textFieldValue.value.text.isNotEmpty()) {
                val textLength = textFieldValue.value.text.length
                val textRange = getSelectionRange(textLength, selection)

                // A new TextFieldValue also drops any IME composition range along with the old
                // selection.
                textFieldValue.value = TextFieldValue(
                    text = textFieldValue.value.text,
                    selection = textRange
                )
            }
        }
    }

    // Runs in the composition body, so while moveCursorToEnd is true every recomposition moves the
    // cursor back to the end, e.g. text "abc" gets TextRange(3) each time; empty text is skipped.
    if (moveCursorToEnd && textFieldValue.value.text.isNotEmpty()) {
        val textLength = textFieldValue.value.text.length
        val textRange = getSelectionRange(textLength, CursorSelection.END)

        textFieldValue.value = TextFieldValue(
            text = textFieldValue.value.text,
            selection = textRange
        )
    }

    // The caller's modifier keeps its order, and this focus handler is appended last, nearest the
    // text field.
    val computedModifier = modifier
        .onFocusChanged {
            onFocusStateChanged(isFocused, it)
        }

    val remappedTextFieldScope = textFieldValue.value

    // Rebuilt only when one of the keys changes; isFocused and textFieldValue are remembered
    // states, so the references captured in the lambda stay current. sanitizeInput is handed on as
    // the digits-only flag, and a caller passing a new onTextChange lambda on each recomposition
    // gets a new handler each time.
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

    // Border and background come from modifier, while the decoration box below supplies the inner
    // padding, the icons and the hint around innerTextField.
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
                // Icons are part of the decoration box, so they sit inside the text field's own
                // layout; a leading icon is followed by a fieldPadding gap before the text.
                if (leadingIcon != null) {
                    InputIcon(
                        icon = leadingIcon,
                        enabled = enabled,
                        onClick = onLeadingIconClick
                    )
                    Spacer(Modifier.width(fieldPadding))
                }
                // weight(1f) gives the text area whatever width the icons leave; TopStart anchors
                // the hint at the same corner as the inner text field.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    innerTextField()
                    // Drawn after innerTextField, so it paints on top of it; it disappears once
                    // the caller's value becomes non-empty, and typing alone does not hide it
                    // until that value comes back.
                    if (isEmpty.value && !hint.isNullOrEmpty()) {
                        PelneTroParagraphMediumText(text = hint, color = hintColor)
                    }
                }

                // Mirrors the leading side: a fieldPadding gap, then the icon at the end of the
                // row.
                if (trailingIcon != null) {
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


val InputFieldShape = RoundedCornerShape(6.dp)
val InputFieldHeight = 48.dp
val InputFieldMinWidth = 113.dp
val InputFieldIconSpacing = 10.dp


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
    // enabled true gives the negative content colour; otherwise the primary one.
    val hintColor = getHintColor(enabled)
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        inputField()
        // FieldPadding (18dp) separates the field from the hint.
        Spacer(modifier = Modifier.height(FieldPadding))
        // Always drawn, even for an empty hint; maxLines and overflow cap long hints, with an
        // ellipsis by default.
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
    // The lambda's flag is InputWithHint's showHint, true only while hasError is set and the field
    // is unfocused, and not the focus itself; it feeds isFilled, so in that state the cursor is
    // pinned to the end. The nullable cursorSelection, visualTransformation and keyboardOptions
    // fall back to their defaults when null.
    InputWithHint(
        modifier = inputModifier, enabled = hasError, interactionSource = source,
        hint = hint, maxLines = hintMaxLines
    ) { hasFocus ->
        PelneTroInputField(
            modifier = modifier, value = value, onValueChange = onValueChange, enabled = enabled, readOnly = readOnly,
            cursorSelection = cursorSelection ?: CursorSelection.ANY, hint = label, leadingIcon = leadingIcon,
            trailingIcon = trailingIcon, isFilled = hasFocus, visualTransformation = visualTransformation ?: VisualTransformation.None,
            keyboardOptions = keyboardOptions ?: KeyboardOptions.Default, keyboardActions = keyboardActions, singleLine = singleLine,
            filters = filters, maxLines = maxLines, interactionSource = source, onLeadingIconClick = leadingClick,
            onTrailingIconClick = trailingClick
        )
    }
}


/** A file contains different implementation of the PelneTroInputField
 */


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
    // Updated by the field's focus callback and used only to choose the trailing icon.
    var hasFocus by remember { mutableStateOf(false) }
    // True only for non-empty text while focused.
    val hasValue = hasFocus && value.isNotEmpty()
    // Full width is applied to the caller's modifier before the focus handler; a null
    // keyboardActions falls back to PelneTroInputField's clear-focus default.
    PelneTroInputField(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged {
                hasFocus = it.isFocused
            },
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        readOnly = readOnly,
        cursorSelection = selection,
        hint = label,
        trailingIcon = when {
            // Example: focused with "Ann" shows the clear icon, focused and empty shows no icon,
            // and unfocused shows the pencil whatever the text; every icon calls the same onClick.
            hasValue -> Icons.XMARK_CIRCLE_FILLED
            !hasFocus -> Icons.PENCIL
            else -> null
        },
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
    onClick: () -> Unit = {},
    // The other names callers give the cursor placement, and the keyboard's done action.
    selection: CursorSelection? = null,
    onDone: (() -> Unit)? = null,
) {
    // selection, when given, takes precedence over cursorSelection. Keyboard actions resolve in
    // this order: keyboardActions; then a KeyboardActions whose onDone calls onDone; then null, so
    // PelneTroInputField's clear-focus default applies. The lambda's flag is InputWithHint's
    // showHint, i.e. isRequired while the field is unfocused.
    InputWithHint(
        modifier = outerModifier,
        interactionSource = interactionSource, hint = hint, enabled = isRequired, maxLines = maxLines
    ) { enableHintText ->
        PelneTroNameInputField(
            modifier = modifier,
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            readOnly = readOnly,
            selection = selection ?: cursorSelection,
            label = label,
            isRequired = enableHintText,
            filters = filters,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions ?: onDone?.let { done -> KeyboardActions(onDone = { done() }) },
            interactionSource = interactionSource,
            onClick = onClick
        )
    }
}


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
    value: String = "",
    onValueChange: (String) -> Unit = {},
    enabled: Boolean = true,
    readOnly: Boolean = false,
    selection: CursorSelection = CursorSelection.ANY,
    label: String? = null,
    isError: Boolean = false,
    options: KeyboardOptions = KeyboardOptions.Default,
    actions: KeyboardActions? = null,
    source: MutableInteractionSource = remember { MutableInteractionSource() },
    filters: List<InputFieldFilter>? = null,
    // The other names callers give the value, its change, the label and the keyboard options.
    text: String? = null, state: String? = null, onTextChange: ((String) -> Unit)? = null,
    labelText: String? = null, keyboardOptions: KeyboardOptions? = null,
) {
    // Alias precedence: text, then state, then value; e.g. text null and state "abc" gives "abc".
    // onTextChange, labelText and keyboardOptions likewise override their counterparts when
    // non-null.
    val value = text ?: state ?: value
    val onValueChange = onTextChange ?: onValueChange
    val label = labelText ?: label
    val options = keyboardOptions ?: options
    // Whether the password is shown in plain text
    var show by remember { mutableStateOf(value = false) }
    // While hidden, PasswordVisualTransformation masks the characters only on screen, and the
    // caller still receives the plain text. The eye icon always takes clicks because
    // onTrailingIconClick is always set, and each tap flips show.
    PelneTroInputField(
        modifier = modifier,
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        readOnly = readOnly,
        cursorSelection = selection,
        hint = label,
        isError = isError,
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = options,
        keyboardActions = actions,
        interactionSource = source,
        filters = filters,
        trailingIcon = if (show) Icons.STATE_EYE else Icons.STATE_EYE_SLASH,
        onTrailingIconClick = { show = !show }
    )
}

/**
 * Password field under a hint line; the hint turns to the negative colour only while isError is
 * set and the field is unfocused.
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
    // The field's error state is the caller's isError. One source is passed to both the wrapper and
    // the field, so they share one interaction stream.
    InputWithHint(
        modifier = containerModifier,
        enabled = isError,
        interactionSource = source,
        hint = hint,
        maxLines = maxLines
    ) {
        PelneTroPasswordInputField(
            modifier = modifier,
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            readOnly = readOnly,
            selection = selection,
            label = label,
            isError = isError,
            options = options,
            actions = actions,
            source = source,
            filters = filters
        )
    }
}



private val fieldSpacing = 18.dp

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
    // Positional arguments follow InputWithHint's order: modifier, enabled, interactionSource,
    // hint, maxLines. The resulting showHint flag becomes isInputError, so while hintActive holds
    // and the field is unfocused the field's border turns red too. errorText is shown inside the
    // field as its hint.
    InputWithHint(hintModifier, hintActive, interactionSource, hint, maxLines) { withHint ->
        PelneTroSelectorInputField(
            modifier = modifier,
            selectorValue = selectorValue,
            value = value,
            onValueChange = onValueChange,
            isEnabled = enabled,
            isError = isError,
            textCursorSelection = selection,
            hint = errorText,
            isInputError = withHint,
            filters = filters,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            interactionSource = interactionSource,
            onSelectorQuery = onLeadingIconClick,
            onAction = onTrailingIconClick
        )
    }
}



/**
 * Fixed-size, bordered field showing [label] followed by a chevron; the whole field is clickable.
 */
@Composable
fun Selector(
    modifier: Modifier = Modifier,
    label: String,
    enabled: Boolean,
    isError: Boolean,
    onClick: () -> Unit,
) {
    val backgroundColor = getBackgroundColor(enabled)
    // Focus is passed as false, so the border is red400 on error and transparent otherwise.
    val borderColor = getBorderColor(isError, false)
    // With focus false this is the primary colour when enabled and the disabled colour otherwise.
    val textColor = getTextColor(false, enabled)

    // Padding comes before width, so the 10dp end gap lies outside the fixed 113dp box and outside
    // the background and border applied after it.
    val buttonModifier = Modifier
        .padding(
            end = fieldPadding,
        )
        .width(FieldMinWidth)
        .height(fieldHeight)

    // The clickable comes after the horizontal padding and has no ripple because indication is
    // null; its own remembered source keeps its presses apart from the text field's interactions.
    Column(
        modifier = modifier
            .then(buttonModifier)
            .background(backgroundColor, shape = cornerShape)
            .border(borderWidth, borderColor, shape = cornerShape)
            .padding(horizontal = MainTheme.dimens.spacing16)
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                enabled = enabled,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ConstraintLayout(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The createRefs destructuring yields two references, used to constrain the label and
            // the chevron relative to each other.
            val (labelText, chevronIcon) = createRefs()

            PelneTroParagraphMediumText(
                modifier = Modifier.constrainAs(labelText) {
                    // Centring the label vertically on the chevron lines up the text and the icon.
                    centerVerticallyTo(chevronIcon)
                },
                text = label,
                color = textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            PelneTroIcon(
                icon = Icons.CHEVRON_DOWN,
                color = textColor,
                modifier = Modifier.constrainAs(chevronIcon) {
                    // The chevron starts 12dp after the label's end, so its position follows the
                    // label's width.
                    start.linkTo(labelText.end, margin = 12.dp)
                },
            )
        }
    }
}

private val InputFieldSize = 113.dp
