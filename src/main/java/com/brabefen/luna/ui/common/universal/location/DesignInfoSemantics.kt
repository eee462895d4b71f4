/*
 * Sets the Measurer as the designInfoProvider semantics property, so tooling can query constraint
 * design information through the node's semantics.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSemantics(
    private val measurer: Measurer,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        properties.designInfoProvider = measurer
    }
}
