/*
 * Draws a primary confirm button for a network choice. The button is enabled only when
 * networkNames has entries and a selection exists. Clicks go through SubmitSelectionAction, which
 * passes the selected name to onConfirm.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

class ConfirmButtonContent(
    private val networkNames: List<String>,
    private val selectedNetwork: MutableState<String?>,
    private val onConfirm: (String) -> Unit
){
    @Composable
    fun confirmButton() {
        PelneTroPrimaryButton(
            text = stringResource(R.string.network_setup_confirm_selection),
            isEnabled = networkNames.isNotEmpty() && getSelectedNetwork(selectedNetwork) != null,
            onClick = remember(selectedNetwork, onConfirm) {
                SubmitSelectionAction(
                    selectedNetwork = selectedNetwork,
                    onConfirm = onConfirm
                )
            }
        )
    }
}
