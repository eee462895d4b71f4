/*
 * Shows the hub-setup guide step of single-device window actuator registration as an information
 * screen whose primary button hands off to the hub setup flow. On first composition it asks the
 * view model for the hub registration resource. Each view state the view model then emits is
 * inspected, and a HubImageUrl success fills in the product image. The back icon raises a quit
 * confirmation dialog through local state, and confirming it finishes the activity.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WaSetupSingleGuideHubSetupScreen")

@Composable
fun WaSetupSingleGuideHubSetupScreen(
    activityViewModel: WindowActuatorSetupSingleDeviceViewModel,
    controller: NavController? = rememberNavController(),
    onGotoSetupHubFlow: () -> Unit,
    onFinishActivity: () -> Unit,
) {
    val viewModelResult = activityViewModel.viewState.collectAsState()
    // Starts empty and changes only when a HubImageUrl success arrives; it is passed to the screen
    // unchanged.
    var imageUrl by remember { mutableStateOf("") }
    var showQuitDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the request runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        activityViewModel.getRegistrationResourceForHub()
    }

    // Consumes the system back gesture and only logs it, so the screen can be left only through
    // the back icon and the quit dialog.
    BackHandler { logger.debug("back handler at WaSetupSingleGuideHubSetupScreen") }

    // React to each new view model result
    LaunchedEffect(viewModelResult.value) {
        // Processing and Failure only log, so imageUrl keeps whatever value it last had.
        when (val result = viewModelResult.value) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail " + result.error)
            }
            is ViewModelResult.Success -> {
                // Success values other than HubImageUrl are ignored, so an unrelated state cannot
                // clear an image already shown.
                when (val viewState = result.value) {
                    is WindowActuatorSetupSingleDeviceViewModel.ViewState.HubImageUrl -> {
                        imageUrl = viewState.productImage
                    }
                    else -> logger.debug("Types that do not need to be processed")
                }
            }
        }
    }

    SingleButtonInformationScreen(
        title = stringResource(id = R.string.wa_blinds_hub_setup_lets_setup_text),
        infoMessage = stringResource(id = R.string.wa_blinds_hub_setup_guide_description),
        primaryButtonText = stringResource(id = R.string.wa_blinds_hub_setup_guide_go_text),
        onPrimaryButtonClick = onGotoSetupHubFlow,
        productImageUrl = imageUrl,
        productImageContentScale = ContentScale.FillWidth,
        showBackIcon = true,
        onBackClick = { showQuitDialog = true }
    )

    if (showQuitDialog) {
        // Both buttons clear the flag; Quit clears it before calling onFinishActivity.
        QuitConfirmationAlertDialog.Compose(
            type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            onCancel = { showQuitDialog = false },
            onQuit = {
                showQuitDialog = false
                onFinishActivity()
            }
        )
    }
}
