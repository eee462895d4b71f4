/*
 * Click handler for a text field's trailing icon that either clears the text or requests focus,
 * depending on two flags.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

private class TrailingIconClickAction(
    private val enabled: Boolean,
    private val focusRequester: FocusRequester,
    private val emptyState: State<Boolean>,
    private val textState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // The first true branch wins. When emptyState is true, the text is cleared even if enabled
        // is true. Otherwise, focus is requested only when enabled is true, and nothing happens if
        // neither condition holds.
        when {
            emptyState.value -> textState.value = ""
            enabled -> focusRequester.requestFocus()
        }
    }
}
