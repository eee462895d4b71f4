/*
 * Semantics block that sets the measurer as the design info provider of the node it is applied to.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSetter(val measurer: Measurer) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(provider: SemanticsPropertyReceiver) {
        provider.designInfoProvider = measurer
    }
}
