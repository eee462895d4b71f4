/*
 * Shows the registration-completed screen with the product image from the setup's device
 * resources. Continue opens the remove-battery-tab step.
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
import dagger.hilt.android.AndroidEntryPoint

/** A new alarm device's registration done; continuing leads to the removal of its battery tab. */
@AndroidEntryPoint
class DeviceRegistrationCompletedFragment : Fragment() {

    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // The URL is empty when the resources have no main image URLs or no product image.
                // The screen receives it unchanged.
                DeviceRegistrationCompletedScreen(setupDataViewModel.deviceResources.mainImageUrls?.productImage.orEmpty()) {
                    findNavController().navigate(DeviceRegistrationCompletedFragmentDirections.actionDeviceSetupCompletedToRemoveBatteryTab())
                }
            }
        }
}
