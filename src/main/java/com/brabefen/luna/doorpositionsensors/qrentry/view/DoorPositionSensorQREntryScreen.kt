/*
 * Shows the door position sensor setup entry screen, with a product image fetched through
 * DeviceResourceViewModel for the RABJERG device id, and asks for confirmation before leaving.
 * DoorPositionSensorQREntryScreen observes the resource result, copies its product image URL into
 * saveable state and passes it to DoorPositionSensorSingleButtonScreen, which only fills
 * SingleButtonInformationScreen with fixed strings. Begin setup calls onBeginSetup directly. The
 * close icon and the system back button both just raise isAlertShown, so onClose is reached only
 * through the alert.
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
fun DoorPositionSensorQREntryScreen(
    deviceResourceViewModel: DeviceResourceViewModel,
    onBeginSetup: () -> Unit,
    onClose: () -> Unit,
) {
    // Plain remember, so an open alert is not restored after the screen is recreated, unlike the
    // saved image URL.
    var isAlertShown by remember { mutableStateOf(false) }

    // observeAsState gives null until the LiveData emits, and a null or non-Success value leaves
    // the image URL as it was.
    val resource = deviceResourceViewModel.getResourceByUDIDorSerialNumber(UniversalDeviceId.RABJERG.value, null).observeAsState()

    // Starts as an empty string, and rememberSaveable brings back the last copied URL when the
    // screen is recreated.
    val productImageUrl = rememberSaveable {
        mutableStateOf("")
    }

    if (resource.value is ViewModelResult.Success) {
        (resource.value as ViewModelResult.Success).value.mainImageUrls?.productImage.let {
            // let is called without ?., so a Success whose mainImageUrls or productImage is null
            // also runs this and resets the URL to an empty string.
            productImageUrl.value = it ?: ""
        }
    }

    DoorPositionSensorSingleButtonScreen(
        imageUrl = productImageUrl.value,
        onBeginSetup = onBeginSetup,
        onClose = {
            isAlertShown = true
        }
    )

    // Catches system back while this screen is composed, so back opens the leave alert instead of
    // closing the screen.
    BackHandler {
        isAlertShown = true
    }

    if (isAlertShown) {
        // Both buttons hide the alert. Only the leave button also calls onClose.
        PelneTroAlert(
            header = stringResource(id = R.string.leave_setup_title),
            body = stringResource(id = R.string.leave_setup_message_new),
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
 * Stateless: it only maps fixed string resources and the given callbacks onto
 * SingleButtonInformationScreen, with the close icon turned on.
 */
@Composable
fun DoorPositionSensorSingleButtonScreen(
    imageUrl: String,
    onBeginSetup: () -> Unit,
    onClose: () -> Unit,
) {
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.door_position_sensor_qr_entry_title),
        subtitle = stringResource(id = R.string.door_position_sensor_qr_entry_subtitle),
        showCloseIcon = true,
        infoMessage = stringResource(id = R.string.door_position_sensor_qr_entry_description),
        primaryButtonText = stringResource(id = R.string.button_begin_setup),
        onPrimaryButtonClick = onBeginSetup,
        onCloseClick = onClose,
        productImageUrl = imageUrl,
    )
}
