/*
 * Renders the body of the choose-device screen as a composable function object: a lazy list of
 * devices above a three-button dock, laid out with ConstraintLayout inside the scaffold padding,
 * plus a quit confirmation dialog. The dialog is driven by the shared showDialogState, which the
 * top bar sets to true; cancelling sets it back to false, and quitting clears it and then calls
 * onConfirm. Selection is not held here: the list is given selectedDevice and reports taps through
 * onDeviceSelected, so the caller has to recompose with the new selection for it to show.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout

import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.windowactuators.model.setup.DeviceDisplayInfo
import com.pelnetro.design.composables.button.PelneTroTripleButtonDock

class WASetupChooseDeviceBodyContent(
    private val onConfirm: () -> Unit,
    private val devices: List<DeviceDisplayInfo>,
    private val selectedDevice: DeviceDisplayInfo?,
    private val onDeviceSelected: (DeviceDisplayInfo) -> Unit,
    private val onNext: () -> Unit,
    private val onSkip: () -> Unit,
    private val onBack: () -> Unit,
    private val showDialogState: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(
        paddingValues: PaddingValues
    ) {
        // The device kinds the hub found above the dock: done registers the chosen kind, cancel
        // searches again, back opens the help page.
        ConstraintLayout(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
        ) {
            // Both references are created in one call so the list can be constrained against the
            // dock and the dock against the parent.
            val (list, buttonRef) = createRefs()
            LazyColumn(
                modifier = Modifier.constrainAs(list, DeviceListConstraints(buttonRef)),
                content = DeviceListContent(devices, this, list, selectedDevice, onDeviceSelected),
            )
            PelneTroTripleButtonDock(
                Modifier.constrainAs(buttonRef, ParentEdgesConstraint),
                stringResource(R.string.layline_start_general_done),
                onNext,
                stringResource(R.string.layline_start_general_cancel),
                onSkip,
                stringResource(R.string.layline_start_general_back),
                onBack,
            )
        }
        // Reading value during composition subscribes this call to the state, so a change made by
        // the top bar recomposes it and shows or hides the dialog.
        if (showDialogState.value) {
            QuitConfirmationAlertDialog.Compose(
                type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
                onCancel = { showDialogState.value = false },
                onQuit = ::dismissDialogAndConfirm,
            )
        }
    }

    /**
     * The flag is cleared before onConfirm runs, so the dialog is already marked closed even if
     * onConfirm navigates away or throws.
     */
    fun dismissDialogAndConfirm() {
        showDialogState.value = false
        onConfirm()
    }
}
