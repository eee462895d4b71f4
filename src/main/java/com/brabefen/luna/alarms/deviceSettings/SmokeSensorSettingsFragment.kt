/*
 * Hosts the smoke sensor settings screen in a ComposeView. It feeds state from the shared view
 * model and the integrations event bus into SmokeSensorSettingsScreen, and turns that screen's
 * callbacks into navigation, activity launches and device updates. The current device, the loading
 * flag and the integration events are collected as Compose state, so the screen recomposes when
 * any of them emits. The camera connection status is recomputed only when the event list changes.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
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
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.SmokeSensor
import com.brabefen.luna.sharedUseCases.integrations.IntegrationActionType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationEventType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationsEventBus
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SmokeSensorSettingsFragment : Fragment() {

    /**
     * activityViewModels ties the model to the hosting activity, so it outlives this fragment's
     * view and is shared with other fragments of that activity that obtain it the same way.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // The status bar colour is read once, before composition, and passed down unchanged.
        val statusBarColor = requireActivity().window.statusBarColor

        return ComposeView(requireContext()).apply {
            setContent {
                val smokeSensorSerial by viewModel.currentDevice.collectAsState()
                val loading by viewModel.loading.collectAsState()
                val integrationEvents by IntegrationsEventBus.events.collectAsState()
                // Re-evaluated whenever the integration events change
                val isConnectedToCamera = remember(integrationEvents) {
                    // The lookup uses the device id from the composition in which the events last
                    // changed. A new currentDevice on its own does not recompute it.
                    mutableStateOf(IntegrationsEventBus.isCameraConnectedToSmokeSensor(smokeSensorSerial.id))
                }
                val disconnectedIntegration = IntegrationsEventBus.disconnectedIntegration
                val changeSavedSuccessfully = viewModel.changeSavedSuccessfully

                // The spinner is composed in addition to the screen, which is still drawn beneath
                // it while loading.
                if (loading) ProgressSpinnerModalDefaultText()

                // This cast throws if currentDevice holds any other AlarmDevice type, so the
                // fragment requires that the current device is a smoke sensor.
                SmokeSensorSettingsScreen(
                    viewModel = viewModel,
                    smokeSensor = smokeSensorSerial as SmokeSensor,
                    isConnectedToCamera = isConnectedToCamera.value,
                    statusBarColor = statusBarColor,
                    disconnectedIntegration = disconnectedIntegration,
                    navigateToEditLocation = ::navigateToEditLocation,
                    navigateToEditName = ::navigateToEditName,
                    navigateToDisconnectDevice = ::navigateToDisconnectDevice,
                    navigateBack = ::navigateBack,
                    launchTestActivity = ::launchTestActivity,
                    launchConnectToCamera = { launchConnectToCamera(isConnectedToCamera) },
                    updateDevice = ::updateDevice,
                    openDeviceDetails = { openDeviceDetails(smokeSensorSerial) },
                    openTroubleshooter = { launchTroubleshootCms(smokeSensorSerial) },
                    state = changeSavedSuccessfully
                )
            }
        }
    }

    /**
     * Passes the current connection flag with the smoke-triggered event and the start-recording
     * action. Hub, house and device ids are read from the view model when the callback runs, not
     * when the screen was composed.
     */
    private fun launchConnectToCamera(isConnectedToCamera: MutableState<Boolean>) =
        AlarmDeviceSettingsActivity.launchConnectToCameraActivity(
            requireContext(),
            isConnectedToCamera.value,
            IntegrationEventType.ALARM_SMOKE_SENSOR_TRIGGERED,
            IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING,
            viewModel.currentHub.value.id,
            viewModel.currentHub.value.houseId,
            viewModel.currentDevice.value.id
        )

    private fun updateDevice(device: AlarmDevice) = viewModel.updateAlarmDevice(device)

    /**
     * The cast throws on null or on a device that is not a SmokeSensor.
     */
    private fun openDeviceDetails(smokeSensor: AlarmDevice?) =
        navigateToDeviceDetails((smokeSensor as SmokeSensor).serial)

    private fun navigateToEditName() {
        findNavController().navigate(SmokeSensorSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceName())
    }

    private fun navigateToDeviceDetails(deviceSerialNumber: String) {
        // Navigates by raw action id, so the destination must read the serial under exactly the
        // "deviceSerialNumber" key.
        findNavController().navigate(R.id.action_global_deviceDetailsFragment,
            Bundle().apply {
                putString("deviceSerialNumber", deviceSerialNumber)
            })
    }

    private fun navigateToEditLocation() {
        findNavController().navigate(SmokeSensorSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceLocation())
    }

    private fun navigateToDisconnectDevice() {
        findNavController().navigate(SmokeSensorSettingsFragmentDirections.actionGlobalDeviceSettingsDisconnectDevice())
    }

    private fun navigateBack() {
        // The Boolean result of popBackStack is ignored.
        findNavController().popBackStack()
    }

    private fun launchTestActivity() {
        // Receives the activity rather than the fragment context.
        viewModel.launchTestActivity(requireActivity())
    }

    private fun launchTroubleshootCms(smokeSensor: AlarmDevice?) {
        // Opens troubleshooting content keyed by the sensor's serial. The same cast rule as in
        // openDeviceDetails applies.
        AlarmCmsLauncher.launchCmsContent(
            context = requireContext(),
            serialNumber = (smokeSensor as SmokeSensor).serial,
            cmsType = CmsType.TROUBLESHOOT
        )
    }
}
