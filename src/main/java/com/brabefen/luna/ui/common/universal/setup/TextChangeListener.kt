/*
 * Value-change callback that writes each new string straight into the text state, with no
 * filtering.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState

private class TextChangeListener(private val textState: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        textState.value = value
    }
}
