package com.brabefen.luna.alarms.deviceSettings

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.PirAlarmDevice
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.sharedUseCases.integrations.IntegrationActionType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationEventType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationsEventBus
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MotionSensorSettingsFragment : Fragment() {
    /**
     * Scoped to the activity, so this screen shares one view model, with its current device and
     * hub, with the other device-settings screens it navigates to.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Read once when the view is created; later changes to the window's status bar colour do
        // not reach the composition.
        val statusBarColor = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                Content(statusBarColor)
            }
        }
    }

    @Composable
    private fun Content(statusBarColorArg: Int) {
        // Any result other than Success, such as loading or failure, is passed on as an empty list
        // of security areas.
        val securityAreasResult by viewModel.securityAreasProcessingState.collectAsState()
        val currentDevice by viewModel.currentDevice.collectAsState()
        val isLoading by viewModel.loading.collectAsState()
        val integrations by IntegrationsEventBus.events.collectAsState()
        // Re-evaluated whenever the list of integration events changes
        val isCameraIntegrationEnabled = remember(integrations) {
            // The device id is read only when the integrations list changes, so a new current
            // device alone does not refresh this flag.
            mutableStateOf(IntegrationsEventBus.hasSensorActivatedAndCameraRecordingIntegration(currentDevice.id))
        }
        val disconnectIntegration =
            IntegrationsEventBus.disconnectedIntegration
        val isChangedSavedState = viewModel.changeSavedSuccessfully
        // The spinner is shown in addition to the settings screen, not instead of it.
        if (isLoading == true) {
            ProgressSpinnerModalDefaultText()
        }

        // The cast throws if the current device is not a PirAlarmDevice, so this screen must only
        // be opened for motion sensors. Remembering the function references keeps the same
        // callback objects across recompositions.
        motionSensorSettingsScreen(
            viewModel = viewModel,
            device = currentDevice as PirAlarmDevice,
            isCameraIntegrationEnable = isCameraIntegrationEnabled.value,
            statusBarColor = statusBarColorArg,
            disconnectIntegration = disconnectIntegration,
            onNavigateBackAction = remember(this) { ::onNavigateBack },
            onChangeChimeToneAction = remember(this) { ::onChangeChimeTone },
            onChangeContactModeAction = remember(this) { ::onChangeContactMode },
            testDeviceSignalAction = remember(this) { ::onTestDeviceSignal },
            disconnectDeviceAction = remember(this) { ::onDisconnectDevice },
            editDeviceNameAction = remember(this) { ::navigateToEditDeviceName },
            editDeviceLocationAction = remember(this) { ::navigateToEditDeviceLocation },
            openMotionSensitivitySettingsAction = remember(this) { ::navigateToMotionSensitivity },
            securityAreasAction = remember(this) { ::navigateToSecurityAreas },
            onPairNewCameraAction = {
                launchCameraActivity(
                    this,
                    isCameraIntegrationEnabled
                )
            },
            onDeviceUpdated = {
                onDeviceUpdated(this, it)
            },
            securityAreas = when (securityAreasResult) {
                is ViewModelResult.Success -> {
                    (securityAreasResult as ViewModelResult.Success<List<SecurityArea>>).value
                }
                else -> listOf()
            },
            onOpenCameraSettingsAction = { openDeviceDetails(this, currentDevice) },
            onOpenCmsContent = {
                launchTestCmsContent(this, currentDevice)
            },
            isSuccess = isChangedSavedState
        )

    }

    private fun onDeviceUpdated(fragment: MotionSensorSettingsFragment, updatedDevice: PirAlarmDevice) {
        fragment.viewModel.updateAlarmDevice(updatedDevice)
    }

    private fun launchTestCmsContent(fragment: MotionSensorSettingsFragment, currentDevice: AlarmDevice) {
        AlarmCmsLauncher.launchCmsContent(
            fragment.requireContext(),
            currentDevice.serial,
            CmsType.TESTING_NO_MOTION
        )
    }

    private fun openDeviceDetails(fragment: MotionSensorSettingsFragment, currentDevice: AlarmDevice) {
        fragment.navigateToDeviceDetails(currentDevice.serial)
    }

    private fun launchCameraActivity(
        fragment: MotionSensorSettingsFragment,
        isCameraIntegrationEnabled: MutableState<Boolean>
    ) {
        // Hub and device ids are read from the view model when the user taps, not when the screen
        // was composed.
        AlarmDeviceSettingsActivity.launchConnectToCameraActivity(
            fragment.requireContext(),
            isCameraIntegrationEnabled.value,
            IntegrationEventType.ALARM_SENSOR_ACTIVATED,
            IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING,
            fragment.viewModel.currentHub.value.id,
            fragment.viewModel.currentHub.value.houseId,
            fragment.viewModel.currentDevice.value.id
        )
    }

    private fun onChangeChimeTone() {
        findNavController().navigate(
            MotionSensorSettingsFragmentDirections
                .actionAlarmDeviceSettingsMotionSensorSettingsToDeviceSettingsChangeChimeTones()
        )
    }

    private fun onChangeContactMode(contactMode: SensorContactMode) {
        findNavController().navigate(
            MotionSensorSettingsFragmentDirections
                .actionAlarmDeviceSettingsMotionSensorSettingsToAlarmDoorContactModeFragment(contactMode)
        )
    }

    private fun onTestDeviceSignal() {
        // Takes the activity rather than the fragment's context, so the fragment must still be
        // attached.
        viewModel.launchTestActivity(requireActivity())
    }

    private fun onDisconnectDevice() = findNavController().navigate(
        MotionSensorSettingsFragmentDirections.actionGlobalDeviceSettingsDisconnectDevice()
    )

    private fun onNavigateBack() {
        findNavController().popBackStack()
    }

    private fun navigateToEditDeviceName() = findNavController().navigate(
        MotionSensorSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceName()
    )

    /**
     * Navigates by destination id rather than a generated direction, so the bundle key must match
     * the argument name declared by that destination.
     */
    private fun navigateToDeviceDetails(deviceSerialNumber: String) = findNavController().navigate(
        R.id.deviceDetailsFragment,
        bundleOf("deviceSerialNumber" to deviceSerialNumber)
    )

    private fun navigateToSecurityAreas() {
        findNavController().navigate(
            MotionSensorSettingsFragmentDirections.actionGlobalDeviceSettingsMoveDeviceToAnotherSecurityArea()
        )
    }

    fun navigateToMotionSensitivity() {
        findNavController().navigate(
            MotionSensorSettingsFragmentDirections
                .actionAlarmDeviceSettingsMotionSensorSettingsToAlarmDeviceSettingsMotionDetectionSensitivity()
        )
    }

    private fun navigateToEditDeviceLocation() {
        findNavController().navigate(
            MotionSensorSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceLocation()
        )
    }
}
