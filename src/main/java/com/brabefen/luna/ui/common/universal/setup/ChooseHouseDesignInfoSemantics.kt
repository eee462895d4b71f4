/*
 * Used as a semantics block, it sets the receiver's designInfoProvider to the given measurer,
 * which exposes the measurer through the node's semantics properties.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class ChooseHouseDesignInfoSemantics(
    private val measurer: Measurer,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}
