/*
 * Sets the given Measurer as the designInfoProvider semantics property of whatever semantics
 * receiver it is invoked on.
 */
package com.brabefen.luna.ui.common.universal.setting

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSemantics(private val measurer: Measurer) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(param: SemanticsPropertyReceiver) {
        param.designInfoProvider = measurer
    }
}
