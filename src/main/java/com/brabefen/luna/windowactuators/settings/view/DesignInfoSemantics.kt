/*
 * Hands a Measurer to a node's semantics as its design-info provider, so tools reading semantics
 * can query the layout's constraint data.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSemantics(private val measurer: Measurer) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsReceiver: SemanticsPropertyReceiver) {
        semanticsReceiver.designInfoProvider = measurer
    }
}
