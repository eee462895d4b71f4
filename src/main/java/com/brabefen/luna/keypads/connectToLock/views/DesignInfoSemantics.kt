/*
 * Semantics block that publishes the given Measurer as the receiver's design-info provider, so
 * ConstraintLayout design information is exposed through semantics.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSemantics(private val measurer: Measurer) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}
