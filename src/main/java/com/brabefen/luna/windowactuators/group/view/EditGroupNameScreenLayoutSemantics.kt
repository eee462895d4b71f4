/*
 * Puts the `Measurer` into the layout's semantics as the design info provider, so tooling can
 * query the solved constraint layout.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class EditGroupNameScreenLayoutSemantics(
    private val measurer: Measurer,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semanticPropertyReceiver: SemanticsPropertyReceiver) {
        semanticPropertyReceiver.designInfoProvider = measurer
    }
}
