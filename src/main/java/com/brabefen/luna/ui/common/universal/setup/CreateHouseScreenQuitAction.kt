/*
 * Wraps onClickQuit as a () -> Unit object; the dialog type, visibility flag and quit callback are
 * fixed at construction, and every call forwards those same three.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog

internal class CreateHouseScreenQuitAction(
    private val type: QuitConfirmationAlertDialog.Type,
    private val visibleState: MutableState<Boolean>,
    private val onQuit: () -> Unit
) : () -> Unit {

    override fun invoke() {
        onClickQuit(
            type = type,
            visibleState = visibleState,
            onQuit = onQuit
        )
    }
}
