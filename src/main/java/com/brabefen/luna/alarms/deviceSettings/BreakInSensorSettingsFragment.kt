/*
 * Hosts a Compose settings screen for a break-in sensor inside a fragment. It reads the device,
 * hub, loading flag and security-area result from an activity-scoped view model, and integration
 * state from IntegrationsEventBus. Each callback handed to BreakInSensorSettingsScreen does one of
 * three things: navigates with the navigation controller, launches an activity or CMS content, or
 * forwards a change to the view model. While the screen composes, the current device must be
 * non-null and a BreakInSensor, because the code uses !! and hard casts on it.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.sharedUseCases.integrations.IntegrationActionType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationEventType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationsEventBus
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.map

@AndroidEntryPoint
class BreakInSensorSettingsFragment : Fragment() {

    /**
     * Scoping the view model to the activity shares it with the hosting activity and sibling
     * destinations, so the device and hub selected elsewhere are the ones shown and edited here.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // The status bar colour is read once, when the view is created, and passed to the screen
        // as its requestCode argument.
        val statusBarColor = requireActivity().window.statusBarColor

        return ComposeView(requireContext()).apply {

            setContent {

                // collectAsState turns each flow into Compose state, so the content recomposes
                // whenever the device, the loading flag or the security-area result changes.
                val device = viewModel.currentDevice.collectAsState()
                val deviceLoading = viewModel.loading.collectAsState()
                val securityAreasState =
                    viewModel.securityAreasProcessingState.collectAsState()

                val integrations = IntegrationsEventBus.events.collectAsState()

                // Re-evaluated whenever the integration events change
                val isRecordingCamera = remember(integrations.value) {
                    // The !! throws if no device is current. The remember key is only the
                    // integration events value, so a change of device alone does not recompute
                    // this flag.
                    val sensorId = device.value!!.id
                    mutableStateOf(
                        IntegrationsEventBus.hasSensorActivatedAndCameraRecordingIntegration(
                            sensorId
                        )
                    )
                }

                val disconnectIntegrations =
                    IntegrationsEventBus.disconnectedIntegration

                val changeSavedSuccessfully =
                    viewModel.changeSavedSuccessfully

                // The spinner is drawn in addition to the screen, not instead of it; the settings
                // screen below is still composed while loading.
                if (deviceLoading.value) {
                    ProgressSpinnerModalDefaultText()
                }

                // For areas, only a Success result supplies the list; a loading or failed result
                // shows an empty list. sensorStateFlow emits true while a disconnected integration
                // is present and false when it is null.
                BreakInSensorSettingsScreen(
                    model = viewModel,
                    sensor = device.value as BreakInSensor,
                    sensorEnabled = isRecordingCamera.value,
                    requestCode = statusBarColor,
                    sensorStateFlow = disconnectIntegrations.map { it != null },
                    areas = when (val securityAreas = securityAreasState.value) {
                        is ViewModelResult.Success -> securityAreas.value
                        else -> emptyList()
                    },
                    onModesClick = ::onNavigateBack,
                    onSensitivityClick = ::onChangeSensorSensitivity,
                    onContactModeChange = ::onChangeContactMode,
                    onUtilitiesClick = ::onTestDeviceSignal,
                    onRemoveDeviceClick = ::onDisconnectDevice,
                    onDeviceNameClick = ::navigateToEditDeviceName,
                    onAreaClick = ::navigateToSecurityAreas,
                    onBannerClick = ::navigateToEditDeviceLocation,
                    onIntegrationsClick = {
                        launchCameraRecording(isRecordingCamera, device)
                    },
                    onNotificationsChange = ::updateDevice,
                    onChimeClick = ::onChangeChimeTone,
                    onFirmwareClick = { navigateToItemDetails(device) },
                    onUpdateClick = { navigateToLearnMore(device) },
                    bannerFlow = changeSavedSuccessfully
                )
            }
        }
    }

    /**
     * The launched activity receives the current recording flag but never writes it back here. The
     * hub cast throws if the current hub is another type, and each !! throws if the hub or device
     * is null.
     */
    private fun launchCameraRecording(
        isRecordingCamera: MutableState<Boolean>,
        device: State<AlarmDevice?>
    ) {
        AlarmDeviceSettingsActivity.launchConnectToCameraActivity(
            context = requireContext(), isRecordingCamera = isRecordingCamera.value,
            eventType = IntegrationEventType.ALARM_SENSOR_ACTIVATED,
            recordingCommand = IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING,
            sourceHubId = (viewModel.currentHub.value as AlarmHub?)!!.id,
            houseId = (viewModel.currentHub.value as AlarmHub?)!!.houseId,
            sensorId = device.value!!.id,
        )
    }

    /**
     * Notification toggles from the screen are handed to the view model unchanged.
     */
    private fun updateDevice(updatedDevice: AlarmDevice) {
        viewModel.updateAlarmDevice(updatedDevice)
    }

    private fun navigateToItemDetails(device: State<AlarmDevice?>) {
        // The cast throws if the current device is not a BreakInSensor.
        navigateToDeviceSerial((device.value as BreakInSensor).serial)
    }

    private fun navigateToLearnMore(device: State<AlarmDevice?>) {
        // The CMS content depends on the sensor's mode. With reedEnabled true, the contact-testing
        // page opens; with it false, the vibration-testing page opens. Both use the sensor's
        // serial.
        AlarmCmsLauncher.launchCmsContent(
            context = requireContext(),
            serialNumber = (device.value as BreakInSensor).serial,
            cmsType = if ((device.value as BreakInSensor).reedEnabled) {
                CmsType.TESTING_CONTACT_NO_CONNECTION
            } else {
                CmsType.TESTING_VIBRATION_NO_CONNECTION
            },
        )
    }

    fun onNavigateBack() {
        // Pops only the top destination, returning to whichever screen opened these settings.
        findNavController().popBackStack()
    }

    fun onChangeSensorSensitivity() {
        // Directions come from the navigation graph, so a missing action there fails at build time
        // rather than at runtime.
        findNavController().navigate(BreakInSensorSettingsFragmentDirections.actionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDeviceSettingsBreakInSensorSensitivity())
    }

    fun navigateToEditDeviceLocation() {
        findNavController().navigate(BreakInSensorSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceLocation())
    }

    fun navigateToEditDeviceName() {
        findNavController().navigate(BreakInSensorSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceName())
    }

    /**
     * This destination is reached by id with a hand-built Bundle. The key string must match what
     * the item details destination reads, because no generated argument checks it.
     */
    private fun navigateToDeviceSerial(serial: String) {
        val bundle = Bundle()
        bundle.putString("deviceSerialNumber", serial)
        findNavController().navigate(R.id.alarmItemDetailsFragment, bundle)
    }

    fun navigateToSecurityAreas() {
        findNavController().navigate(
            BreakInSensorSettingsFragmentDirections.actionGlobalDeviceSettingsMoveDeviceToAnotherSecurityArea()
        )
    }

    fun onChangeChimeTone() {
        findNavController().navigate(BreakInSensorSettingsFragmentDirections.actionAlarmDeviceSettingsBreakInSensorSettingsToDeviceSettingsChangeChimeTones())
    }

    /**
     * The current contact mode travels as a navigation argument, so the contact-mode screen opens
     * showing the sensor's present setting.
     */
    fun onChangeContactMode(sensorContactMode: SensorContactMode) {
        findNavController().navigate(
            BreakInSensorSettingsFragmentDirections.actionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDoorContactModeFragment(
                sensorContactMode
            )
        )
    }

    fun onDisconnectDevice() {
        findNavController().navigate(BreakInSensorSettingsFragmentDirections.actionGlobalDeviceSettingsDisconnectDevice())
    }

    /**
     * requireActivity throws if the fragment is no longer attached when the test is requested.
     */
    fun onTestDeviceSignal() {
        viewModel.launchTestActivity(requireActivity())
    }
}
