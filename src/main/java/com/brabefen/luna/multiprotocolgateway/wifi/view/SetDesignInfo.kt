/*
 * Semantics callback that sets the Measurer as the design-info provider, so tooling reads layout
 * information from the same Measurer that measures the layout.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class SetDesignInfo(private val measurer: Measurer) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}
