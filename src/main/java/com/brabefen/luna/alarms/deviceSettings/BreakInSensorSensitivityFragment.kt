package com.brabefen.luna.alarms.deviceSettings

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class BreakInSensorSensitivityFragment : Fragment() {

    /**
     * Shared with the activity, so currentDevice is the one selected on the system settings list.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            val currentDevice = viewModel.currentDevice.collectAsState()
            val currentDeviceProcessingState = viewModel.currentDeviceProcessingState.collectAsState()

            // The spinner shows while a save is in progress and hides once the state leaves
            // Processing.
            if (currentDeviceProcessingState.value is ViewModelResult.Processing) {
                PelneTroProgressSpinnerModal(
                    loadingText = stringResource(id = R.string.saving_settings),
                )
            }

            // The cast throws if the current device is not a BreakInSensor, so only that device
            // type may be selected before reaching this screen.
            BreakInSensorSensitivityScreen(
                alarmDevice = currentDevice.value as BreakInSensor,
                onNavigateBack = ::goBack,
                onSensitivityChanged = { newSensitivity ->
                    // Record the new sensitivity in the updated properties
                    viewModel.updatedProperties.addProperty("sensitivity", newSensitivity)
                    // Save the device with the updated sensitivity
                    viewModel.updateAlarmDevice(device = currentDevice.value)
                },
                currentDeviceMatchesUpdatedDevice = viewModel.changeSavedSuccessfully,
                statusBarColor = requireActivity().window.statusBarColor
            )
        }
        return composeView
    }

    fun goBack() {
        // This returns to the previous destination without finishing the activity.
        findNavController().popBackStack()
    }
}
