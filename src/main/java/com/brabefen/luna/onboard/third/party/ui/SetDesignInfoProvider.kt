package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

/**
 * Lambda that registers the measurer as the design info provider
 * of the semantics receiver via [designInfoProvider].
 */
internal class SetDesignInfoProvider(
    private val measurer: Measurer
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Registers the measurer as the design info provider, so semantics-based tooling can query the
     * measured layout.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}
