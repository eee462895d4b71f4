/*
 * Draws the body of the setup guide: a full-size ConstraintLayout filled by
 * constraintLayoutContent, followed by two optional dialogs driven by shared boolean states. Both
 * buttons of the quit dialog clear its flag, and only the quit button also calls onQuit. The
 * permission dialog clears its flag, and its confirm button launches the request for the view
 * model's PERMISSIONS through the launcher. The flags are set outside this class, so each dialog
 * appears whenever another part of the screen sets its flag to true.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R.string as Strings
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsInfo
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

internal class ScreenBodyContent(
    private val onQuit: () -> Unit,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val model: WindowActuatorSetupHubViewModel,
    private val currentStep: MutableState<HubSetupStep>,
    private val deviceFoundInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val removeBatteryInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val pressHubInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val scanInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val contentText: String?,
    private val showQuitDialog: MutableState<Boolean>,
    private val showPermissionDialog: MutableState<Boolean>
) {

    @Composable
    fun screenContent(paddingValues: PaddingValues) {
        // Padding comes before fillMaxSize, so the layout fills only the space left inside the
        // Scaffold's padding.
        ConstraintLayout(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
        ) {
            // Runs in the ConstraintLayout scope and gets the step and info states but neither
            // dialog flag.
            constraintLayoutContent(
                currentStep = currentStep,
                deviceFoundInfo = deviceFoundInfo,
                removeBatteryInfo = removeBatteryInfo,
                pressHubInfo = pressHubInfo,
                scanInfo = scanInfo,
                model = model,
                contentText = contentText
            )
        }
        // The dialog stays composed only while the flag is true; the flag is cleared before
        // onQuit, so the dialog is already closing when the caller leaves the flow.
        if (showQuitDialog.value) {
            QuitConfirmationAlertDialog.Compose(
                type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
                onCancel = { showQuitDialog.value = false },
                onQuit = {
                    showQuitDialog.value = false
                    onQuit()
                },
            )
        }
        // Confirming hides the dialog first and then asks for the permissions; the answer arrives
        // in the result callback the launcher was created with.
        if (showPermissionDialog.value) {
            PelneTroAlertDialog(
                title = stringResource(id = Strings.generic_permission_required),
                body = stringResource(id = Strings.triple_s_sign_fe_allow),
                rightButtonText = stringResource(id = Strings.generic_allow),
                leftButtonText = stringResource(id = 2132082996),
                onDismiss = { showPermissionDialog.value = false },
                onConfirm = {
                    showPermissionDialog.value = false
                    launcher.launch(WindowActuatorSetupHubViewModel.PERMISSIONS)
                },
            )
        }
    }
}
