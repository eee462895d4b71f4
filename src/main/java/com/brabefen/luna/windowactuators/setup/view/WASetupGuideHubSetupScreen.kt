/*
 * Shows the no-hub notice in the multi-device setup, whose button hands off to the hub setup
 * through the caller's launchSetupHub. Both the system back and the back icon open a quit
 * confirmation instead of leaving at once. Confirming ends the multi-device ViewModel and then
 * closes through closeWithResult.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel

/** No hub yet when adding several window actuators: the hub is set up first, or the setup is left. */
@Composable
fun WASetupGuideHubSetupScreen(
    viewModel: WindowActuatorSetupMultiDeviceViewModel,
    navController: NavController,
    launchSetupHub: () -> Unit,
    closeWithResult: () -> Unit,
) {
    // Kept with remember, so the dialog survives recomposition but not a configuration change.
    var showQuitDialog by remember { mutableStateOf(false) }
    // Intercepts system back, so back never pops this screen directly.
    BackHandler { showQuitDialog = true }

    SingleButtonInformationScreen(
        title = stringResource(id = R.string.wa_blinds_hub_setup_lets_setup_text),
        infoMessage = stringResource(id = R.string.wa_blinds_hub_setup_guide_description),
        primaryButtonText = stringResource(id = R.string.wa_blinds_hub_setup_guide_go_text),
        onPrimaryButtonClick = launchSetupHub,
        showBackIcon = true,
        onBackClick = { showQuitDialog = true }
    )

    // On quit, the dialog is hidden first, then the ViewModel is ended, and only then does the
    // caller close the flow.
    if (showQuitDialog) {
        QuitConfirmationAlertDialog.Compose(
            type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            onCancel = { showQuitDialog = false },
            onQuit = {
                showQuitDialog = false
                viewModel.end()
                closeWithResult()
            }
        )
    }
}
