/*
 * Shows the smart opener setup entry screen, with a product image fetched through
 * DeviceResourceViewModel for the SAHARA device id, and asks for confirmation before leaving.
 * SmartOpenerQREntryScreen observes the resource result, keeps its product image URL in saveable
 * state and hands it to SmartOpenerSingleButtonScreen, which only fills
 * SingleButtonInformationScreen. The primary button calls onSetupDevice directly. The close icon
 * and system back both only set isAlertShown, so the caller's onClose runs just from the alert's
 * leave button.
 */
package com.brabefen.luna.doorpositionsensors.qrentry.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.alerts.PelneTroAlert

@Composable
fun SmartOpenerQREntryScreen(
    deviceResourceViewModel: DeviceResourceViewModel,
    onSetupDevice: () -> Unit,
    onClose: () -> Unit,
) {
    // Held with plain remember, so the alert closes if the screen is recreated while it is open.
    var isAlertShown by remember { mutableStateOf(false) }
    // Until the LiveData emits, resource.value is null and the image stays at its saved value.
    val resource = deviceResourceViewModel.getResourceByUDIDorSerialNumber(UniversalDeviceId.SAHARA.value, null).observeAsState()
    // rememberSaveable keeps the copied URL across recreation. Before any Success it is an empty
    // string.
    val productImageUrl = rememberSaveable { mutableStateOf("") }

    if (resource.value is ViewModelResult.Success) {
        (resource.value as ViewModelResult.Success).value.mainImageUrls?.productImage.let {
            // Because let runs even on a null receiver, a Success with no mainImageUrls or no
            // productImage replaces any earlier URL with an empty string.
            productImageUrl.value = it ?: ""
        }
    }

    SmartOpenerSingleButtonScreen(
        imageUrl = productImageUrl.value,
        onSetupDevice = onSetupDevice,
        onClose = { isAlertShown = true }
    )

    // While composed, this takes over the system back press and shows the alert rather than
    // leaving.
    BackHandler {
        isAlertShown = true
    }

    if(isAlertShown) {
        // Only leaving calls onClose. Keeping on setting up just hides the alert.
        PelneTroAlert(
            header = stringResource(id = R.string.leave_setup_title),
            body = stringResource(id = R.string.smart_opener_qr_entry_alert_description),
            confirmBtnTitle = stringResource(R.string.keep_setting_up_button),
            dismissButtonTitle = stringResource(R.string.leave_setup_button),
            onDismissClicked = {
                isAlertShown = false
                onClose()
            },
            onConfirmClicked = {
                isAlertShown = false
            }
        )
    }
}

/**
 * Holds no state: it passes fixed string resources, the image URL and the callbacks through to
 * SingleButtonInformationScreen, with the close icon shown.
 */
@Composable
fun SmartOpenerSingleButtonScreen(
    imageUrl: String,
    onSetupDevice: () -> Unit,
    onClose: () -> Unit,
) {
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.smart_opener_qr_entry_title),
        subtitle = stringResource(id = R.string.smart_opener_qr_entry_subtitle),
        showCloseIcon = true,
        infoMessage = stringResource(id = R.string.smart_opener_qr_entry_title),
        primaryButtonText = stringResource(id = R.string.button_begin_setup),
        onPrimaryButtonClick = onSetupDevice,
        onCloseClick = onClose,
        productImageUrl = imageUrl
    )
}
