/*
 * Runs the first step of alarm device setup on a Compose screen. It checks the scanned serial
 * against whether the user came from key fob setup, then loads the device's resources. Next it
 * shows the device setup result and routes the user according to whether the device already
 * exists. The serial and the setup data come from an activity-scoped view model that other setup
 * screens also use, while this fragment's own view model supplies the resource and setup results
 * as flows. The composables below turn each ViewModelResult state into a progress, error or setup
 * screen. They report back to the fragment only through the callbacks it passes in.
 */
package com.brabefen.luna.alarms.common

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.brabefen.luna.alarms.data.dto.DeviceSetupResponse
import com.brabefen.luna.alarms.devices.QuitDeviceSetUpConfirmationDialog
import com.brabefen.luna.alarms.hub_setup.QuitHubSetUpConfirmationDialog
import com.brabefen.luna.ui.common.ProgressScreen

/**
 * Hilt injection lets both view models be created by delegate, and the alarm setup data lives in
 * the hosting activity's view model so it outlives this fragment.
 */
@AndroidEntryPoint
class DeviceSetupInitFragment : Fragment() {

    /**
     * Scoped to this fragment; its two flows drive which screen is composed.
     */
    val deviceSetupInitViewModel: DeviceSetupInitViewModel by viewModels()
    /**
     * Scoped to the hosting activity, so setup data written here stays there after this fragment
     * is left and other fragments of the same activity can read it.
     */
    private val alarmSetupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    /**
     * Set during composition from the shared setup data; reading it before the first composition
     * throws UninitializedPropertyAccessException.
     */
    lateinit var serialNumber: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base result is discarded, because the view returned is a ComposeView built here.
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireActivity()).apply {
            setContent {
                // Combined below with the key fob check on the serial to catch an entry path that
                // does not match the device type.
                val fromKeyFobSetup: Boolean by alarmSetupDataViewModel.fromKeyFobSetup.collectAsState()
                // Starts as Processing, so the progress screen shows until the view model emits
                // its first result.
                val deviceResourceViewModel by
                    deviceSetupInitViewModel.deviceResourcesViewState.collectAsState(
                        ViewModelResult.Processing.forEvent()
                    )
                val deviceSetupState by deviceSetupInitViewModel.deviceSetupViewState.collectAsState(
                    ViewModelResult.Processing.forEvent())

                // Reassigned on every recomposition, so the field tracks the shared serial rather
                // than a value captured once.
                serialNumber = alarmSetupDataViewModel.alarmSetupData.serial

                // Keyed on Unit, so the request runs once when the content enters composition and
                // not again on recomposition. It runs before the mismatch checks below, so the
                // request is made even when an error screen is shown.
                LaunchedEffect(Unit) {
                    deviceSetupInitViewModel.getDeviceResourcesBySerialNumber(serialNumber)
                }

                when {
                    // A key fob serial entered outside key fob setup (isKeyfob true,
                    // fromKeyFobSetup false) gets an error whose retry action closes the whole
                    // setup.
                    with(SerialNumberCollectorUtil) { serialNumber.isKeyfob } && !fromKeyFobSetup ->
                        ErrorScreen(
                            title = stringResource(id = R.string.device_setup_devices_error_title),
                            subtitle = stringResource(id = R.string.device_setup_init_keyfob_wrong_direct_entry_body),
                            showRetry = true,
                            onRetry = ::closeSetup)

                    // The opposite mismatch, a non key fob serial scanned during key fob setup,
                    // offers to scan again or to close setup.
                    !with(SerialNumberCollectorUtil) { serialNumber.isKeyfob } && fromKeyFobSetup -> {
                        ErrorScreen(
                            title = stringResource(R.string.device_setup_devices_error_title),
                            subtitle = stringResource(R.string.device_setup_init_keyfob_wrong_scan_body),
                            message = stringResource(R.string.device_setup_init_keyfob_wrong_scan_title),
                            description = stringResource(id = R.string.scan_barcode_again),
                            onMessageClick = ::returnFromBarcodeScanner,
                            onTertiaryButton = ::closeSetup,
                        )
                    }

                    else -> DeviceResourcesScreen(
                        serialNumber = serialNumber,
                        deviceResourcesResult = deviceResourceViewModel,
                        deviceSetupResult = deviceSetupState,
                        onLoaded = ::onDeviceResourcesFound,
                        onContinue = ::openProductSupport,
                        onDismiss = ::finishActivity,
                        onCancel = ::closeSetup,
                        onDeviceSetUpResponse = ::onDeviceExistResponse
                    )
                }
            }
        }
    }

    /**
     * Reads the serial from the shared setup data rather than from the lateinit field.
     */
    private fun openProductSupport() {
        AlarmCmsLauncher.launchCmsContent(
            requireContext(),
            serialNumber = alarmSetupDataViewModel.alarmSetupData.serial,
            CmsType.PRODUCT_SUPPORT
        )
    }

    /**
     * The flag is written before popping, so the shared view model already holds it when the
     * previous destination is shown again.
     */
    fun returnFromBarcodeScanner(){
        alarmSetupDataViewModel.updateAutoNavigateToBarcodeScanner(true)
        findNavController().popBackStack()
    }

    /**
     * Ends the hosting activity, which leaves the setup flow entirely; used as the dismiss and
     * quit-confirm action.
     */
    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * Behaves the same as finishActivity; used for the cancel and wrong-entry error paths.
     */
    private fun closeSetup() {
        requireActivity().finish()
    }

    /**
     * Called from composition on each recomposition that shows a loaded or default resource, so
     * the shared data may be set more than once with the same value.
     */
    fun onDeviceResourcesFound(deviceResources: DeviceResourcesResponse) {
        alarmSetupDataViewModel.setDeviceResources(deviceResources)
    }

    /**
     * true leads to the already-set-up screen. false resets the shared device data for this serial
     * and then picks the next screen by device type.
     */
    fun onDeviceExistResponse(deviceExist: Boolean) {
        if (deviceExist) {
            findNavController().navigate(
                DeviceSetupInitFragmentDirections.actionDeviceSetupInitToAlarmDeviceAlreadySetup()
            )
        } else {
            // Preserve alarmId across setEmptyAlarmDevice
            val alId = alarmSetupDataViewModel.alarmSetupData.alarmId
            // Resets the device entry in the shared data, keeping only the serial passed here.
            alarmSetupDataViewModel.setEmptyAlarmDevice(
                serialNumber = alarmSetupDataViewModel.alarmSetupData.serial
            )
            // Writes back the alarmId saved before the reset.
            alarmSetupDataViewModel.alarmSetupData.alarmId = alId

            // Read after the reset, so it reflects whatever setEmptyAlarmDevice left in the shared
            // data.
            if (alarmSetupDataViewModel.alarmSetupData.deviceType == AAEDeviceType.KEYFOB) {
                findNavController().navigate(
                    DeviceSetupInitFragmentDirections.actionDeviceSetupInitialStateToRegisterKeyFobFragment()
                )
            } else {
                findNavController().navigate(
                    DeviceSetupInitFragmentDirections.actionDeviceSetupInitToDeviceIntro()
                )
            }
        }
    }

    /** A callback that does nothing. */
    fun onNoop() {}
}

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
    // Once resource loading is no longer Processing, both Failure and Success lead on to the
    // device setup screen. A failed lookup therefore does not stop setup.
    when (deviceResourcesResult) {
        is ViewModelResult.Failure -> {
            // no resources found for this device, create a default one named after the serial number
            val resource = DeviceResourcesResponse.default().copy(
                publicName = nameFromSerialNumber(serialNumber)
            )
            // Invoked during composition, so it repeats on each recomposition of this branch.
            onLoaded(resource)
            // The same arguments as the Success branch, so both outcomes share one setup flow.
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
                showImage = false
            )
        }
        is ViewModelResult.Success -> {
            // Success carries the loaded resource, which is passed up unchanged.
            val resource = deviceResourcesResult.value
            // Repeats on every recomposition of this branch, like the Failure path.
            onLoaded(resource)
            // In the fragment, onDismiss reaches DeviceSetupScreen as onClose, which the error
            // screen runs after a confirmed quit.
            DeviceSetupScreen(
                serialNumber, deviceSetupResult, onDeviceSetUpResponse,
                onRetry, onCancel, onContinue, onDismiss
            )
        }
    }
}

/**
 * Turns the setup result into an error screen, a progress screen or a call to
 * onDeviceSetUpResponse. The Success branch draws nothing itself.
 */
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
    // While processing, this repeats the progress screen used for resource loading, so the user
    // sees a single loading view across both steps.
    when (result) {
        is ViewModelResult.Failure -> {
            // All four actions are forwarded, and onClose is what a confirmed quit in the error
            // screen runs.
            DeviceSetupErrorScreen(serialNumber, onRetry, onCancel, onContinue, onClose)
        }
        is ViewModelResult.Processing -> {
            /**
             * Uses a progress screen to display that content is loading.
             */
            ProgressScreen(
                progressTitle = stringResource(R.string.alarms_default_progress_title),
                progressMessage = stringResource(R.string.alarms_default_progress_message, serialNumber),
                showImage = false
            )
        }
        is ViewModelResult.Success -> {
            // send the response value of the call
            val response = result.value
            // Called from composition, so in the fragment it navigates straight away and may run
            // again if this branch recomposes before navigation takes effect.
            onDeviceSetUpResponse(response.exists)
        }
    }
}

/**
 * Keeps a local flag that decides whether a quit confirmation dialog is shown on top of the
 * generic error screen.
 */
@Composable
fun DeviceSetupErrorScreen(
    serialNumber: String,
    onRetry: () -> Unit = ::onErrorRetryClick,
    onCancel: () -> Unit = ::onErrorCancelClick,
    onContinue: () -> Unit = ::onErrorContinueClick,
    onClose: () -> Unit = ::onErrorCloseClick
) {
    // Kept across recompositions only; it starts again as false whenever this composable re-enters
    // composition.
    val showQuitDialog = remember { mutableStateOf(false) }

    // Reading the state's value during composition subscribes this composable, so flipping the
    // flag recomposes it and shows or hides the dialog.
    if (getShowQuitDialog(showQuitDialog)) {
        // Hub serials get the hub quit dialog and every other serial the device quit dialog. In
        // both, dismiss clears the flag and confirm runs onClose.
        if (with(SerialNumberCollectorUtil) { serialNumber.isAlarmHub }) {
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

/**
 * Reads the flag; used inside composition so the caller recomposes when it changes.
 */
private fun getShowQuitDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Every change to the dialog flag goes through this setter.
 */
private fun setShowQuitDialog(state: MutableState<Boolean>, showDialog: Boolean) {
    state.value = showDialog
}

/**
 * Triggered by the error screen's close button instead of quitting directly.
 */
private fun openQuitDialog(state: MutableState<Boolean>) {
    setShowQuitDialog(state, true)
}

/**
 * Clears the flag, which removes the hub dialog on the next recomposition.
 */
private fun dismissHubQuitDialog(state: MutableState<Boolean>) {
    setShowQuitDialog(state, false)
}

/**
 * Runs the exit callback without resetting the flag, because exit is expected to leave the screen.
 */
private fun onHubQuitConfirmed(exit: () -> Unit) {
    exit()
}

/**
 * Behaves the same as the hub variant, for the device dialog.
 */
private fun dismissDeviceQuitDialog(state: MutableState<Boolean>) {
    setShowQuitDialog(state, false)
}

/**
 * Runs the exit callback without resetting the flag, like the hub variant.
 */
private fun onDeviceQuitConfirmed(exit: () -> Unit) {
    exit()
}

/**
 * Checks the serial against each device category in order, and the first match picks the localized
 * name. A serial matching none yields an empty string. It is Composable only because
 * stringResource needs a composition.
 */
@Composable
fun nameFromSerialNumber(serialNumber: String): String {
    val name = when {
        // Order matters: if a serial satisfied two checks, the earlier branch would win.
        with(SerialNumberCollectorUtil) { serialNumber.isSmokeSensor } -> {
            stringResource(R.string.alarms_device_name_smoke_sensor)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isAlarmHub } -> {
            stringResource(R.string.alarms_device_name_alarm_hub)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isIndoorMotionSensor } -> {
            stringResource(R.string.alarms_device_name_indoor_motion_sensor)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isOutdoorMotionSensor } -> {
            stringResource(R.string.alarms_device_name_outdoor_motion_sensor)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isKeypad } -> {
            stringResource(R.string.alarms_device_name_key_pad)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isOutdoorSiren } -> {
            stringResource(R.string.alarms_device_name_outdoor_siren)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isIndoorSiren } -> {
            stringResource(R.string.alarms_device_name_indoor_siren)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isKeyfob } -> {
            stringResource(R.string.alarms_device_name_key_fob)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isPanicButton } -> {
            stringResource(R.string.alarms_device_name_panic_button)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isIndoorContact } -> {
            stringResource(R.string.alarms_device_name_indoor_contact)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isOutdoorContact } -> {
            stringResource(R.string.alarms_device_name_outdoor_contact)
        }
        with(SerialNumberCollectorUtil) { serialNumber.isShockSensor } -> {
            stringResource(R.string.alarms_device_name_shock_sensor)
        }
        else -> ""
    }
    // Used as publicName for the default resource built when loading fails.
    return name
}

// default callbacks for parameters

private fun onDeviceResourcesLoaded(resource: DeviceResourcesResponse) {
    // nothing here
}

/**
 * Defaults apply only where a caller omits the argument. The fragment omits onRetry, so the
 * resource screen passes onDeviceResourcesRetry on to the setup screen and error screen.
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

/**
 * DeviceSetupScreen is called here only from DeviceResourcesScreen, which passes every callback,
 * so these setup defaults are not reached by that path.
 */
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

/**
 * DeviceSetupErrorScreen is called here only from DeviceSetupScreen with every callback passed, so
 * these error defaults are not reached by that path.
 */
private fun onErrorRetryClick() {
    // nothing here
}

private fun onErrorCancelClick() {
    // nothing here
}

private fun onErrorContinueClick() {
    // nothing here
}

/**
 * Not run by the quit dialogs here, because DeviceSetupScreen always passes its own onClose.
 */
private fun onErrorCloseClick() {
    // nothing here
}
