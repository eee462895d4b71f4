/*
 * Semantics block that registers the measurer as the layout's design-info provider, so tools
 * reading this node's semantics can ask the measurer for layout details.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

/**
 * Exposes the measurer's design info to tooling through semantics.
 */
class ConstraintLayoutDesignInfo(
    private val measurer: Measurer
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        with(semantics) {
            setDesignInfoProvider(measurer)
        }
    }
}
