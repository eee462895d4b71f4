/*
 * Semantics block that registers the Measurer as the node's design-info provider, so tools reading
 * the semantics can ask it for layout information.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

private class ConstraintLayoutSemantics(val measurer: Measurer) : SemanticsPropertyReceiver.() -> Unit {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.setDesignInfoProvider(measurer)
    }
}
