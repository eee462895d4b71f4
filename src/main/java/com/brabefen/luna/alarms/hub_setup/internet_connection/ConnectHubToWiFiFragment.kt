package com.brabefen.luna.alarms.hub_setup.internet_connection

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
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import dagger.hilt.android.AndroidEntryPoint

/**
 * The hub joining the Wi-Fi network it was given: continuing goes back to the choice of the hub's connection, which
 * reads the hub again and goes on when it is online.
 */
@AndroidEntryPoint
class ConnectHubToWiFiFragment : Fragment() {

    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                SingleButtonInformationScreen(
                    title = stringResource(R.string.alarm_hub_joining_wifi),
                    productImageUrl = setupDataViewModel.deviceResources.mainImageUrls?.productImage.orEmpty(),
                    primaryButtonText = stringResource(R.string.continue_button),
                    onPrimaryButtonClick = { findNavController().popBackStack() },
                )
            }
        }
}
