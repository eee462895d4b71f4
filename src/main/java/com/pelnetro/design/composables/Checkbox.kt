package com.pelnetro.design.composables

import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import com.pelnetro.design.composables.listItem.toggled
import com.pelnetro.design.theme.MainTheme

/**
 * The design check box, showing a [CheckboxState]; a tap reports the toggled state. Callers name the state
 * checkboxState or state, and the callback onCheckStateChange, onStateChanged or onClick.
 */
@Composable
fun Checkbox(
    modifier: Modifier = Modifier,
    checkboxState: CheckboxState? = null,
    state: CheckboxState? = null,
    enabled: Boolean = true,
    onCheckStateChange: ((CheckboxState) -> Unit)? = null,
    onStateChanged: ((CheckboxState) -> Unit)? = null,
    onClick: ((CheckboxState) -> Unit)? = null,
) {
    val current = checkboxState ?: state ?: CheckboxState.UNCHECKED
    val onChange = onCheckStateChange ?: onStateChanged ?: onClick
    TriStateCheckbox(
        modifier = modifier,
        state = if (current == CheckboxState.CHECKED) ToggleableState.On else ToggleableState.Off,
        onClick = onChange?.let { { it(current.toggled()) } },
        enabled = enabled,
        colors = CheckboxDefaults.colors(
            checkedColor = MainTheme.colors.contentAccent,
            uncheckedColor = MainTheme.colors.contentSecondary,
        ),
    )
}
