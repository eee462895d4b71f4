/*
 * Adapts a Measurer into a semantics block: applying it to a receiver registers that measurer as
 * the node's design-info provider.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

internal class ConstraintLayoutDesignInfoProvider(
    private val measurer: Measurer,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.setDesignInfoProvider(measurer)
    }
}
