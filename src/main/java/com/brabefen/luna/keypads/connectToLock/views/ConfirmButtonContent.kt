/*
 * Draws the primary confirm button, which is enabled only while getSelectedLockId returns a
 * non-empty ID for the shared selection state; a click passes the selected lock's name to the view
 * model and then calls onConfirm.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

class ConfirmButtonContent(
    private val model: KeypadConnectToLockViewModel,
    private val onConfirm: () -> Unit,
    private val selectedLockId: MutableState<String>,
    private val selectedLockName: MutableState<String>,
) {
    /**
     * setSelectedLock runs before onConfirm, so whatever the callback starts comes after the model
     * update.
     */
    @Composable
    fun drawConfirmButton() = PelneTroPrimaryButton(
        title = stringResource(id = R.string.button_confirm),
        enabled = getSelectedLockId(selectedLockId).isNotEmpty(),
        onClick = {
            model.setSelectedLock(getSelectedLockName(selectedLockName))
            onConfirm()
        },
    )
}
