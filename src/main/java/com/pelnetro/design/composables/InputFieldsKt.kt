package com.pelnetro.design.composables

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val cornerShape: RoundedCornerShape = RoundedCornerShape(6.dp)
private val borderWidth: Dp = 2.dp
private val fieldHeight: Dp = 48.dp
val FieldMinWidth: Dp = 113.dp
private val fieldPadding: Dp = 10.dp
/**
 * Separate from the private 10.dp fieldPadding; changing one leaves the other unchanged.
 */
val FieldPadding: Dp = 18.dp

// Mirrors the field's focus into the given state
fun onFocusStateChanged(isFocused: MutableState<Boolean>, focusState: FocusState) {
    // Overwrites the state on every event, so it also turns false when focus leaves.
    isFocused.value = focusState.isFocused
}
