/*
 * Semantics block that sets the given measurer as the design info provider on any semantics
 * receiver it is applied to, so layout tooling can query the constraint layout.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

@PublishedApi
internal class ConstraintLayoutToolingSemantics(
    private val measurer: Measurer,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(
        receiver: SemanticsPropertyReceiver
    ) {
        receiver.designInfoProvider = measurer
    }
}
