/*
 * Semantics block that exposes the given Measurer as the node's designInfoProvider whenever
 * semantics are built.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSemantics(
    private val measurer: Measurer,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Assigned on every invocation, replacing any earlier provider.
        receiver.designInfoProvider = measurer
    }
}
