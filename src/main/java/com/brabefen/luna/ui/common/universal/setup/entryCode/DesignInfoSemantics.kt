package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSemantics(
    private val measurer: Measurer,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(p1: SemanticsPropertyReceiver) {
        // Exposes the measurer through semantics, so tooling can query constraint layout design
        // information.
        p1.designInfoProvider = measurer
    }
}
