/*
 * Shows the house's locations through ChooseLocationNavHost and acts on the one picked, in one of
 * two modes set by the inDeviceSettings argument. In device settings, it adds the location to the
 * settings view model's pending properties, saves the current device and goes back. During setup,
 * it writes the location onto the setup data and moves on to naming the device.
 */
package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.universal.location.ChooseLocationNavHost
import dagger.hilt.android.AndroidEntryPoint

/**
 * Where in the house an alarm device is, picked from the house's locations: a new device's setup step, or, opened from
 * a device's settings (`inDeviceSettings`), the device's location saved to the cloud.
 */
@AndroidEntryPoint
class DeviceLocationFragment : Fragment() {

    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    private val settingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()
    /**
     * A missing argument or missing bundle counts as false, which means setup mode.
     */
    private val inDeviceSettings: Boolean get() = arguments?.getBoolean("inDeviceSettings") == true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // The house comes from the settings hub in settings mode, otherwise from the
                // setup's houseId, which updateUserHouse or createAlarmHub sets.
                ChooseLocationNavHost(
                    houseId = if (inDeviceSettings) settingsViewModel.currentHub.value.houseId else setupDataViewModel.houseId,
                    onAttemptQuitRegistrationClicked = requireActivity()::finish,
                    onLocationSelected = ::onLocationSelected,
                    onNavigateBack = { findNavController().popBackStack() },
                )
            }
        }

    private fun onLocationSelected(location: UniversalDeviceLocation) {
        if (inDeviceSettings) {
            // The property has to be added before updateAlarmDevice is called so the new location
            // is part of that update. The screen goes back without waiting for the result.
            settingsViewModel.updatedProperties.addProperty("location", location.locationName)
            settingsViewModel.updateAlarmDevice(settingsViewModel.currentDevice.value)
            findNavController().popBackStack()
            return
        }
        // addDeviceToHouse later reads this location into its registration request.
        setupDataViewModel.alarmSetupData.location = location.locationName
        findNavController().navigate(DeviceLocationFragmentDirections.actionDeviceLocationFragmentToNameDeviceFragment())
    }
}
