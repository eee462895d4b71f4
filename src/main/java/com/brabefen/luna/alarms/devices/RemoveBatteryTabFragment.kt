/*
 * Shows the battery-tab step of a device setup with the device's product picture and a Continue
 * button that moves on to the pairing wait.
 */
package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import dagger.hilt.android.AndroidEntryPoint

/** A registered alarm device's battery tab pulled out, which powers it up; continuing waits for it to join its hub. */
@AndroidEntryPoint
class RemoveBatteryTabFragment : Fragment() {

    /**
     * Activity-scoped, so this page reads the same setup data as the setup's other pages.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // The picture comes from mainImageUrls; when that or its productImage is null, an
                // empty URL is passed instead. Continue uses one fixed navigation action and
                // passes no arguments to the pairing wait.
                SingleButtonInformationScreen(
                    title = stringResource(R.string.alarm_remove_battery_tab_title),
                    subtitle = stringResource(R.string.alarm_remove_battery_tab_body),
                    primaryButtonText = stringResource(R.string.core_ui_continue),
                    onPrimaryButtonClick = { findNavController().navigate(R.id.action_removeBatteryTab_to_pairingDeviceWithHub) },
                    productImageUrl = setupDataViewModel.deviceResources.mainImageUrls?.productImage.orEmpty(),
                )
            }
        }
}
