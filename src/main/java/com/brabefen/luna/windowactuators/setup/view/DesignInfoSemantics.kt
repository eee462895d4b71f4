/*
 * Semantics block that sets the given measurer as the node's design info provider, so semantics
 * readers can query that measurer about the layout.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSemantics(
    @JvmField val measurer: Measurer
): (SemanticsPropertyReceiver) -> Unit {
    override operator fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
        semanticsPropertyReceiver.designInfoProvider = measurer
    }
}
