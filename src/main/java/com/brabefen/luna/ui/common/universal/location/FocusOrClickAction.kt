/*
 * A tap action that runs onClick only while the shared flag says the field is focused. Otherwise
 * it requests focus, so the first tap just focuses the field.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class FocusOrClickAction(
    private val onClick: () -> Unit,
    private val requester: FocusRequester,
    private val focused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (focused.value) onClick() else requester.requestFocus()
    }
}
