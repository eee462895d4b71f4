/*
 * Shows an alarm keypad's settings as a Compose view inside a fragment. It reads the current
 * device, the loading flag and the save-result flow from a view model shared at activity scope.
 * The screen's callbacks do one of three things: hand edits back to that view model, open support
 * or manual content for the keypad's serial, or move through the navigation graph to the location,
 * name, disconnect or firmware destinations.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.model.AlarmKeypad
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AlarmKeypadSettingsFragment : Fragment() {

    /**
     * Scoped to the host activity, so every fragment there that asks for it by activityViewModels
     * gets the same instance and the same current device.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The status bar colour is read once, when the view is created, and passed to the screen
        // as the banner colour.
        val statusBarColor = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                // Collecting as state makes the content recompose whenever the device or loading
                // flow emits.
                val currentDevice = viewModel.currentDevice.collectAsState()
                val isLoading = viewModel.loading.collectAsState()
                // Passed on uncollected, so the screen itself decides how to observe save results.
                val isSuccess = viewModel.changeSavedSuccessfully
                // The spinner is added alongside the settings screen while loading, not in place
                // of it.
                if (isLoading.value) {
                    ProgressSpinnerModalDefaultText()
                }
                // The current device must be an AlarmKeypad, or the cast throws. Each callback
                // re-reads currentDevice.value when it runs, so the serial used is the latest one.
                AlarmKeypadSettingsScreen(
                    model = viewModel,
                    keypad = currentDevice.value as AlarmKeypad,
                    onLocationClick = { navigateToEditDeviceLocation() },
                    onNameDone = { navigateToEditDeviceName() },
                    onDisconnectClick = { navigateToDisconnectDevice() },
                    onBack = { navigateBack() },
                    onTestClick = { openTestActivity() },
                    onKeypadChanged = { updatedDevice -> viewModel.updateAlarmDevice(updatedDevice) },
                    onFirmwareUpdateClick = { navigateWithSerialNumber((currentDevice.value as AlarmKeypad).serial) },
                    onSupportClick = {
                        AlarmCmsLauncher.launchCmsContent(
                            requireContext(),
                            (currentDevice.value as AlarmKeypad).serial,
                            CmsType.TROUBLESHOOT
                        )
                    },
                    onUserManualClick = {
                        AlarmCmsLauncher.launchCmsContent(
                            requireContext(),
                            (currentDevice.value as AlarmKeypad).serial,
                            CmsType.HOW_TO_USE
                        )
                    },
                    bannerColor = statusBarColor,
                    bannerFlow = isSuccess,
                )
            }
        }
    }

    private fun navigateToEditDeviceLocation() {
        val action =
            AlarmKeypadSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceLocation()
        findNavController().navigate(action)
    }

    private fun navigateToEditDeviceName() {
        val action =
            AlarmKeypadSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceName()
        findNavController().navigate(action)
    }

    private fun navigateWithSerialNumber(deviceSerialNumber: String) {
        // The serial travels to the details destination in the bundle under this key.
        val deviceSerialNumberKey = "deviceSerialNumber"
        val bundle = Bundle()
        bundle.putString(deviceSerialNumberKey, deviceSerialNumber)
        findNavController().navigate(
            R.id.action_alarmKeypadSettingsFragment_to_alarmKeypadDetailsFragment,
            bundle
        )
    }

    private fun navigateBack() {
        // Returns to the previous destination; with an empty back stack, popBackStack does nothing
        // and returns false.
        findNavController().popBackStack()
    }

    fun navigateToDisconnectDevice() {
        val action =
            AlarmKeypadSettingsFragmentDirections.actionGlobalDeviceSettingsDisconnectDevice()
        findNavController().navigate(action)
    }

    fun openTestActivity() {
        // Passes the activity rather than the fragment's context, so the launch has an activity to
        // start from.
        viewModel.launchTestActivity(requireActivity())
    }
}
