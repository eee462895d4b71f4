package com.pelnetro.design.composables

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.theme.Icons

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
	onClearClick: () -> Unit = ::noOpDismissHandler,
) {
	// This flag decides the trailing icon: the clear icon shows only while
	// readVisibilityFlag(hasFocus) is true, and the focus callback below is what updates it.
	val hasFocus = remember { mutableStateOf(false) }
	// A remember with no keys keeps one lambda for the life of this composable, so the modifier
	// chain stays the same across recompositions. The lambda reaches hasFocus, which is remembered
	// too, so it never holds a stale state.
	val onFocusChanged: (FocusState) -> Unit = remember {
		{ onVisibilityFocusChanged(hasFocus, it) }
	}
	// Tapping the trailing icon calls onClearClick; by default that does nothing.
	PelneTroInputField(
		modifier = modifier.onFocusChanged(onFocusChanged),
		value = value,
		onValueChange = onValueChange,
		enabled = enabled,
		isReadOnly = isReadOnly,
		cursorSelection = cursorSelection,
		supportingText = supportingText,
		leadingIcon = Icons.MAGNIFYING_GLASS,
		trailingIcon = if (readVisibilityFlag(hasFocus)) Icons.XMARK_CIRCLE_FILLED else null,
		isErrored = isErrored,
		keyboardOptions = keyboardOptions,
		keyboardActions = keyboardActions,
		interactionSource = interactionSource,
		filters = filters,
		onTrailingIconClick = onClearClick
	)
}

@Composable
fun PelneTroSearchInputWithHint(
	modifier: Modifier = Modifier,
	value: String,
	onValueChange: (String) -> Unit,
	onClearClick: () -> Unit = ::noOpValueChangeHandler,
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
	// The same interactionSource goes to both the wrapper and the field, so the hint sees the
	// field's own focus and press events.
	InputWithHint(
		hint = hint,
		modifier = modifierHint,
		isErrored = isErrored,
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
			isErrored = it,
			keyboardOptions = keyboardOptions,
			keyboardActions = keyboardActions,
			interactionSource = interactionSource,
			filters = filters,
			onClearClick = onClearClick
		)
	}
}

val cornerShape: RoundedCornerShape = RoundedCornerShape(6.dp)

val fieldHeight = 48.dp

val fieldPadding = 10.dp

val fieldLargePadding = 18.dp

val FieldMinWidth = 113.dp
