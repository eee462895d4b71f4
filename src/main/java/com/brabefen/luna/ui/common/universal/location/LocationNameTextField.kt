/*
 * A single-line location name entry built on PelneTroInputField. Focus changes are written into
 * the caller's hasFocus and reported through onFocusedChanged, and hasFocus is read back to decide
 * whether the clear icon shows.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.theme.Icons

/**
 * The new location's name field: the clear icon shows while the field has focus and a name, the
 * keyboard's done creates the location. [layoutKey] is the longest name the field takes.
 */
@Composable
fun LocationNameTextField(
    modifier: Modifier,
    focusRequester: FocusRequester,
    onFocusedChanged: (Boolean) -> Unit,
    hasFocus: MutableState<Boolean>,
    layoutKey: Int,
    locationName: String,
    onLocationNameChange: (String) -> Unit,
    isNameEnabled: Boolean,
    interactionSource: MutableInteractionSource,
    label: String,
    onDoneClick: () -> Unit,
    onClearClick: () -> Unit,
) {
    // Edits longer than layoutKey are dropped whole, not cut. With layoutKey 20 and a 19-character
    // name, pasting 5 characters leaves the old name unchanged.
    PelneTroInputField(
        modifier = modifier.focusRequester(focusRequester).onFocusChanged {
            // This is written before the callback, so the caller already sees the new focus in
            // hasFocus, and the same state drives the trailing icon on the next composition.
            hasFocus.value = it.isFocused
            onFocusedChanged(it.isFocused)
        },
        value = locationName,
        onValueChange = { if (it.length <= layoutKey) onLocationNameChange(it) },
        enabled = isNameEnabled,
        hint = label,
        trailingIcon = if (hasFocus.value && locationName.isNotEmpty()) Icons.XMARK else null,
        onTrailingIconClick = onClearClick,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDoneClick() }),
        interactionSource = interactionSource,
    )
}
