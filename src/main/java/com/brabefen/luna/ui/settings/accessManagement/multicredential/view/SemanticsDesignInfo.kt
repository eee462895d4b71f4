/*
 * Semantics block that exposes the Measurer as the node's design info provider, so tooling that
 * reads semantics can query the solved layout.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class SemanticsDesignInfo(
    val measurer: Measurer
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}
