/*
 * Focus-change callback that copies whether the element is focused into a Boolean state,
 * overwriting it on every change.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class FocusStateChangeListener(
    private val focused: MutableState<Boolean>
) : Function1<FocusState, Unit> {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
    }
}
