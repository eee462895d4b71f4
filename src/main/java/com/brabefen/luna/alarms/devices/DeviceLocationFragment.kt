package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.universal.location.ChooseLocationNavHost
import dagger.hilt.android.AndroidEntryPoint

/** A new alarm device's setup: where in the chosen house the device is, picked from the house's locations. */
@AndroidEntryPoint
class DeviceLocationFragment : Fragment() {

    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                ChooseLocationNavHost(
                    houseId = setupDataViewModel.houseId,
                    onAttemptQuitRegistrationClicked = requireActivity()::finish,
                    onLocationSelected = ::onLocationSelected,
                    onNavigateBack = { findNavController().popBackStack() },
                )
            }
        }

    private fun onLocationSelected(location: UniversalDeviceLocation) {
        setupDataViewModel.alarmSetupData.location = location.locationName
        findNavController().navigate(DeviceLocationFragmentDirections.actionDeviceLocationFragmentToNameDeviceFragment())
    }
}
