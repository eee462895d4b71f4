package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

/**
 * Sets the measurer as design info provider in the semantics of the ConstraintLayout.
 */
internal class ConstraintDesignInfo(
    private val measurer: Measurer,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Puts the measurer into this layout's semantics so its design info can be read from the
        // semantics tree.
        receiver.designInfoProvider = measurer
    }
}
