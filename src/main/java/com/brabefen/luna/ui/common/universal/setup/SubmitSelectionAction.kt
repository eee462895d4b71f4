/*
 * Click action for confirming that reads the selection at click time, not at construction, and
 * passes it to onConfirm.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState

class SubmitSelectionAction(
    private val selectedNetwork: MutableState<String?>,
    private val onConfirm: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val network = getSelectedNetwork(selectedNetwork)
        // With no selection the click does nothing.
        if (network != null) {
            onConfirm(network)
        }
    }

}
