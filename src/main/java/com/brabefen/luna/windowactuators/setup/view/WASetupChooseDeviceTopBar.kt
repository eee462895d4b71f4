/*
 * Draws the choose-device top bar with a title and a close icon; clicking the icon sets
 * showDialogState to true, which the body reads to show the quit dialog.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

class WASetupChooseDeviceTopBar(
    private val showDialogState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PelneTroTopBar(
            title = stringResource(R.string.wa_device_operation_type_dialog_title),
            trailingIcon = Icons.XMARK.resId,
            onTrailingIconClick = ::showDialog,
        )
    }

    fun showDialog() {
        showDialogState.value = true
    }
}
