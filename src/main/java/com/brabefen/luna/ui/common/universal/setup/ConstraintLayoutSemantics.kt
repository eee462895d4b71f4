/*
 * A semantics callback that sets the Measurer as the node's designInfoProvider, exposing its
 * layout information through semantics.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class ConstraintLayoutSemantics(@Suppress("MemberVisibilityCanBePrivate") val measurer: Measurer) :
    (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}
