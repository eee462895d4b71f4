/*
 * When applied to a SemanticsPropertyReceiver, sets the given Measurer as its designInfoProvider,
 * so it can serve as a semantics block.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoProviderSetter(private val measurer: Measurer) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Every receiver gets the same measurer instance.
        receiver.designInfoProvider = measurer
    }
}
