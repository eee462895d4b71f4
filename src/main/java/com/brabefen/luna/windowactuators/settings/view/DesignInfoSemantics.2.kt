package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

/**
 * Publishes the measurer as the design info provider in this node's semantics.
 */
class DesignInfoSemantics(private val measurer: Measurer) : SemanticsPropertyReceiver.() -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}
