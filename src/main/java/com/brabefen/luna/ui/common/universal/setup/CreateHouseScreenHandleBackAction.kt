/*
 * Adapts the screen's back handling to a plain () -> Unit so it can be passed as a click callback;
 * each call forwards its four captured values to handleBack.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState

internal class CreateHouseScreenHandleBackAction(
    private val isEditable: Boolean,
    private val onBack: () -> Unit,
    private val nameState: MutableState<String>,
    private val visibleState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        handleBack(
            isEditable = isEditable,
            onBack = onBack,
            nameState = nameState,
            visibleState = visibleState
        )
    }
}
