/*
 * Works as a semantics block that stores the given Measurer in the receiver's designInfoProvider
 * property, so anything reading that semantics property gets this Measurer.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSetter(
    private val measurer: Measurer
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}
