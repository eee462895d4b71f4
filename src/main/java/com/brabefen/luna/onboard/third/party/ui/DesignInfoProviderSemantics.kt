/*
 * Puts the Measurer into a node's semantics as its design info provider, packaged as a function
 * applied to a semantics property receiver.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoProviderSemantics(
    private val measurer: Measurer
) : Function1<SemanticsPropertyReceiver, Unit> {
        override fun invoke(receiver: SemanticsPropertyReceiver) {
            receiver.designInfoProvider = measurer
        }
    }
