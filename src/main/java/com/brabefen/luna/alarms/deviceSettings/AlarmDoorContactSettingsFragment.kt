package com.brabefen.luna.alarms.deviceSettings

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.model.DoorContact
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.sharedUseCases.integrations.IntegrationActionType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationEventType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationsEventBus
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import kotlin.collections.emptyList

/**
 * Door contact settings screen rendered with Compose, with each user action wired to a navigation
 * action or a call on the shared view model.
 */
@AndroidEntryPoint
class AlarmDoorContactSettingsFragment : Fragment() {

    /**
     * Scoped to the activity, so the current device, hub and loading state are shared with the
     * other device settings screens in the same activity.
     */
    val viewModel by activityViewModels<AlarmDeviceSettingsViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base view is discarded; the Compose view below is the fragment's view.
        super.onCreateView(inflater, container, savedInstanceState)

        // Read once when the view is created; the screen receives this value and does not see
        // later status bar changes.
        val currentColor: Int = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                val isLoading by viewModel.loading.collectAsState()
                val securityAreasProcessingState by viewModel.securityAreasProcessingState.collectAsState()
                val currentDevice by viewModel.currentDevice.collectAsState()
                val connectedCameraDevices by IntegrationsEventBus.events.collectAsState()

                // Re-evaluated whenever the integration events change
                val isSensorActivatedEventCameraRecording by remember(connectedCameraDevices) {
                    // The lookup uses the device id current at the time the integration events
                    // change.
                    mutableStateOf(
                        IntegrationsEventBus.hasSensorActivatedAndCameraRecordingIntegration(
                            currentDevice.id
                        )
                    )
                }

                // Read as a plain value rather than collected, so changes to it alone do not
                // trigger recomposition.
                val disconnectedIntegration = IntegrationsEventBus.disconnectedIntegration
                val changeSavedSuccessfully = viewModel.changeSavedSuccessfully

                // Not an else branch: the spinner is drawn over the settings screen, which is
                // still composed underneath while loading.
                if (isLoading) {
                    ProgressSpinnerModalDefaultText()
                }

                // Throws ClassCastException unless the current device is a DoorContact, so this
                // screen must only be reached for door contacts.
                doorContactSettingsScreen(
                    viewModel = viewModel,
                    device = currentDevice as DoorContact,
                    isSensorActivatedEventCameraRecording = isSensorActivatedEventCameraRecording,
                    currentColor = currentColor,
                    disconnectedIntegration = disconnectedIntegration,
                    navigateBack = this@AlarmDoorContactSettingsFragment::onNavigateBack,
                    changeChimeTone = this@AlarmDoorContactSettingsFragment::onChangeChimeTone,
                    changeContactMode = this@AlarmDoorContactSettingsFragment::onChangeContactMode,
                    testDeviceSignal = this@AlarmDoorContactSettingsFragment::onTestDeviceSignal,
                    disconnectDevice = this@AlarmDoorContactSettingsFragment::onDisconnectDevice,
                    editDeviceName = this@AlarmDoorContactSettingsFragment::navigateToEditDeviceName,
                    securityAreas = this@AlarmDoorContactSettingsFragment::navigateToSecurityAreas,
                    editDeviceLocation = this@AlarmDoorContactSettingsFragment::navigateToEditDeviceLocation,
                    launchCameraRecording = {
                        AlarmDeviceSettingsActivity.launchConnectToCameraActivity(
                            requireContext(),
                            isSensorActivatedEventCameraRecording,
                            IntegrationEventType.ALARM_SENSOR_ACTIVATED,
                            IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING,
                            viewModel.currentHub.value.id,
                            viewModel.currentHub.value.houseId,
                            viewModel.currentDevice.value.id
                        )
                    },
                    updateDoorContact = { updatedDevice ->
                        viewModel.updateAlarmDevice(
                            updatedDevice
                        )
                    },
                    securityAreaList = if (securityAreasProcessingState is ViewModelResult.Success) {
                        (securityAreasProcessingState as ViewModelResult.Success<List<SecurityArea>>).value
                    } else {
                        // Any state other than Success, such as loading or failure, shows no
                        // security areas rather than stale ones.
                        emptyList()
                    },
                    navigateToDeviceSettings = {
                        navigateToDeviceSettings((currentDevice as DoorContact).serial)
                    },
                    launchCmsFilmInstallment = {
                        AlarmCmsLauncher.launchCmsContent(
                            requireContext(),
                            (currentDevice as DoorContact).serial,
                            CmsType.TROUBLESHOOT
                        )
                    },
                    changeSavedSuccessfully = changeSavedSuccessfully
                )
            }
        }
    }

    fun onNavigateBack() {
        findNavController().popBackStack()
    }

    fun onChangeChimeTone() {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionAlarmDeviceSettingsDoorContactSettingsToDeviceSettingsChangeChimeTones()
        findNavController().navigate(direction)
    }

    /**
     * The current mode is passed as a navigation argument so the next screen can show it.
     */
    fun onChangeContactMode(sensorContactMode: SensorContactMode) {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment(
                sensorContactMode
            )
        findNavController().navigate(direction)
    }

    fun onDisconnectDevice() {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionGlobalDeviceSettingsDisconnectDevice()
        findNavController().navigate(direction)
    }

    fun onTestDeviceSignal() {
        // requireActivity throws if the fragment is no longer attached to an activity.
        viewModel.launchTestActivity(this.requireActivity())
    }

    fun navigateToEditDeviceName() {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceName()
        findNavController().navigate(direction)
    }

    fun navigateToSecurityAreas() {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionGlobalDeviceSettingsMoveDeviceToAnotherSecurityArea()
        findNavController().navigate(direction)
    }

    fun navigateToEditDeviceLocation() {
        val direction =
            AlarmDoorContactSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceLocation()
        findNavController().navigate(direction)
    }

    fun navigateToDeviceSettings(deviceSerialNumber: String?) {
        val bundle =
            Bundle().apply {
                // The key must match the argument name the destination reads; a null serial is
                // stored as null.
                putString("deviceSerialNumber", deviceSerialNumber)
            }
        findNavController().navigate(
            R.id.action_alarmDoorContactSettingsFragment_to_alarmDeviceSettingsFragment,
            bundle)
    }

}
