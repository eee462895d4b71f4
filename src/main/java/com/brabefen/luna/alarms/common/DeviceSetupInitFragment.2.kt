package com.brabefen.luna.alarms.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.alarms.data.dto.DeviceSetupResponse
import com.brabefen.luna.alarms.devices.QuitDeviceSetUpConfirmationDialog
import com.brabefen.luna.alarms.hub_setup.QuitHubSetUpConfirmationDialog
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.viewmodel.ViewModelResult

/**
 * The root Composable for the Device Setup Flow
 * serves as the base state composable in what is determined by the result of the ViewModelResult object
 */

@Composable
fun DeviceResourcesScreen(
    serialNumber: String,
    deviceResourcesResult: ViewModelResult<DeviceResourcesResponse>,
    deviceSetupResult: ViewModelResult<DeviceSetupResponse>,
    onLoaded: (resource: DeviceResourcesResponse) -> Unit = ::onDeviceResourcesLoaded,
    onRetry: () -> Unit = ::onDeviceResourcesRetry,
    onCancel: () -> Unit = ::onDeviceResourcesCancel,
    onContinue: () -> Unit = ::onDeviceResourcesContinue,
    onDismiss: () -> Unit = ::onDeviceResourcesDismiss,
    onDeviceSetUpResponse: (response: Boolean) -> Unit
) {
    when (deviceResourcesResult) {
        is ViewModelResult.Failure -> {
            // no resources found for this device, create a default one named after the serial number
            val resource = DeviceResourcesResponse.default().copy(
                name = nameFromSerialNumber(serialNumber)
            )
            // This runs during composition, so onLoaded fires again on every recomposition while
            // the result stays Failure. Callers must tolerate repeated calls with an equal
            // resource.
            onLoaded(resource)
            // A missing resource does not stop setup. The flow goes on with the default resource,
            // just as it does on Success.
            DeviceSetupScreen(
                serialNumber, deviceSetupResult, onDeviceSetUpResponse,
                onRetry, onCancel, onContinue, onDismiss
            )
        }
        is ViewModelResult.Processing -> {
            /**
             * Uses a progress screen to display that content is loading.
             */
            ProgressScreen(
                progressTitle = stringResource(R.string.alarms_default_progress_title),
                progressMessage = stringResource(R.string.alarms_default_progress_message, serialNumber),
                false
            )
        }
        is ViewModelResult.Success -> {
            val resource = deviceResourcesResult.value
            // As in the Failure branch, this call repeats on each recomposition of a Success
            // result, not once per load.
            onLoaded(resource)
            DeviceSetupScreen(
                serialNumber, deviceSetupResult, onDeviceSetUpResponse,
                onRetry, onCancel, onContinue, onDismiss
            )
        }
    }
}

@Composable
fun DeviceSetupScreen(
    serialNumber: String,
    result: ViewModelResult<DeviceSetupResponse>,
    onDeviceSetUpResponse: (response: Boolean) -> Unit,
    onRetry: () -> Unit = ::onSetupRetryClick,
    onCancel: () -> Unit = ::onSetupCancelClick,
    onContinue: () -> Unit = ::onSetupContinueClick,
    onClose: () -> Unit = ::onSetupCloseClick
) {
    // Setup is only shown after resources have resolved, so a Processing result here follows a
    // finished resource lookup.
    when (result) {
        is ViewModelResult.Failure -> {
            DeviceSetupErrorScreen(serialNumber, onRetry, onCancel, onContinue, onClose)
        }
        is ViewModelResult.Processing -> {
            /**
             * Uses a progress screen to display that content is loading.
             */
            ProgressScreen(
                progressTitle = stringResource(R.string.alarms_default_progress_title),
                progressMessage = stringResource(R.string.alarms_default_progress_message, serialNumber),
                false
            )
        }
        is ViewModelResult.Success -> {
            // send the response value of the call
            val response = result.value
            // Success draws nothing and reports the flag from composition, so
            // onDeviceSetUpResponse can be called several times for one response. The caller is
            // expected to move the flow on.
            onDeviceSetUpResponse(response.exists)
        }
    }
}

@Composable
fun DeviceSetupErrorScreen(
    serialNumber: String,
    onRetry: () -> Unit = ::onErrorRetryClick,
    onCancel: () -> Unit = ::onErrorCancelClick,
    onContinue: () -> Unit = ::onErrorContinueClick,
    onClose: () -> Unit = ::onErrorCloseClick
) {
    // remember keeps the flag across recompositions but not across a configuration change, so a
    // rotation closes the quit dialog.
    val showQuitDialog = remember { mutableStateOf(false) }

    // The dialog is composed alongside the error screen, not in place of it, so the error screen
    // stays behind it.
    if (getShowQuitDialog(showQuitDialog)) {
        // Hub serials get the hub wording. Every other serial, recognised or not, gets the device
        // dialog.
        if (SerialNumberCollectorUtil.isAlarmHub(serialNumber)) {
            // Dismissing only clears the flag. Confirming calls onClose and leaves the flag as it
            // is.
            QuitHubSetUpConfirmationDialog({ dismissHubQuitDialog(showQuitDialog) }, { onHubQuitConfirmed(onClose) })
        } else {
            QuitDeviceSetUpConfirmationDialog({ dismissDeviceQuitDialog(showQuitDialog) }, { onDeviceQuitConfirmed(onClose) })
        }
    }

    /**
     * Uses an error screen to display an error message.
     * Closing it asks for confirmation before quitting the setup.
     */
     ErrorScreen(
        errorTitle = stringResource(R.string.alarms_common_error_generic_title),
        errorMessage = stringResource(R.string.alarms_common_error_generic_message),
        secondaryButtonText = stringResource(R.string.alarms_common_error_cancel_label),
        primaryButtonText = stringResource(R.string.alarms_common_error_next_label),
        tertiaryButtonText = stringResource(R.string.alarms_common_error_retry_label),
        onCancel = onCancel,
        onRetry = onRetry,
        onPrimaryButtonClick = onContinue,
        onClose = { openQuitDialog(showQuitDialog) },
        showPrimaryButton = true,
        showSecondaryButton = false,
        showRetry = true,
        showClose = true
    )
}

private fun getShowQuitDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing the state value is what triggers recomposition and shows or hides the dialog.
 */
private fun setShowQuitDialog(state: MutableState<Boolean>, showDialog: Boolean) {
    state.value = showDialog
}

private fun openQuitDialog(state: MutableState<Boolean>) {
    setShowQuitDialog(state, true)
}

private fun dismissHubQuitDialog(state: MutableState<Boolean>) {
    setShowQuitDialog(state, false)
}

private fun onHubQuitConfirmed(exit: () -> Unit) {
    exit()
}

private fun dismissDeviceQuitDialog(state: MutableState<Boolean>) {
    setShowQuitDialog(state, false)
}

private fun onDeviceQuitConfirmed(exit: () -> Unit) {
    exit()
}

/**
 * This is composable only because stringResource needs a composition, so it cannot be called from
 * a ViewModel or a plain callback.
 */
@Composable
fun nameFromSerialNumber(serialNumber: String): String {
    // Branches are tested in order and the first matching check names the device. A serial that
    // matches none gets an empty name.
    val name = when {
        SerialNumberCollectorUtil.isSmokeSensor(serialNumber) -> {
            stringResource(R.string.alarms_device_name_smoke_sensor)
        }
        SerialNumberCollectorUtil.isAlarmHub(serialNumber) -> {
            stringResource(R.string.alarms_device_name_alarm_hub)
        }
        SerialNumberCollectorUtil.isIndoorMotionSensor(serialNumber) -> {
            stringResource(R.string.alarms_device_name_indoor_motion_sensor)
        }
        SerialNumberCollectorUtil.isOutdoorMotionSensor(serialNumber) -> {
            stringResource(R.string.alarms_device_name_outdoor_motion_sensor)
        }
        SerialNumberCollectorUtil.isKeypad(serialNumber) -> {
            stringResource(R.string.alarms_device_name_key_pad)
        }
        SerialNumberCollectorUtil.isOutdoorSiren(serialNumber) -> {
            stringResource(R.string.alarms_device_name_outdoor_siren)
        }
        SerialNumberCollectorUtil.isIndoorSiren(serialNumber) -> {
            stringResource(R.string.alarms_device_name_indoor_siren)
        }
        SerialNumberCollectorUtil.isKeyfob(serialNumber) -> {
            stringResource(R.string.alarms_device_name_key_fob)
        }
        SerialNumberCollectorUtil.isPanicButton(serialNumber) -> {
            stringResource(R.string.alarms_device_name_panic_button)
        }
        SerialNumberCollectorUtil.isIndoorContact(serialNumber) -> {
            stringResource(R.string.alarms_device_name_indoor_contact)
        }
        SerialNumberCollectorUtil.isOutdoorContact(serialNumber) -> {
            stringResource(R.string.alarms_device_name_outdoor_contact)
        }
        SerialNumberCollectorUtil.isShockSensor(serialNumber) -> {
            stringResource(R.string.alarms_device_name_shock_sensor)
        }
        else -> ""
    }
    return name
}

// default callbacks for parameters

private fun onDeviceResourcesLoaded(resource: DeviceResourcesResponse) {
    // nothing here
}

/**
 * The default callbacks below do nothing, so leaving a parameter unset turns that action into a
 * no-op.
 */
private fun onDeviceResourcesContinue() {
    // nothing here
}

private fun onDeviceResourcesCancel() {
    // nothing here
}

private fun onDeviceResourcesRetry() {
    // nothing here
}

private fun onDeviceResourcesDismiss() {
    // nothing here
}

private fun onSetupRetryClick() {
    // nothing here
}

private fun onSetupCancelClick() {
    // nothing here
}

private fun onSetupContinueClick() {
    // nothing here
}

private fun onSetupCloseClick() {
    // nothing here
}

private fun onErrorRetryClick() {
    // nothing here
}

private fun onErrorCancelClick() {
    // nothing here
}

private fun onErrorContinueClick() {
    // nothing here
}

private fun onErrorCloseClick() {
    // nothing here
}
