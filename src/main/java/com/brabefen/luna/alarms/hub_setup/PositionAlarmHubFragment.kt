/*
 * Shows where to place the hub, with the product picture taken from the shared setup resources.
 * The back arrow pops to the previous page, and continuing moves on to the house choice, where the
 * hub is created.
 */
package com.brabefen.luna.alarms.hub_setup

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

/** The new hub's place in the home, after its introduction; continuing leads to the choice of its house. */
@AndroidEntryPoint
class PositionAlarmHubFragment : Fragment() {

    /**
     * Shared with the whole setup activity, so the product picture here matches the other setup
     * pages.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // Static information only; the page holds no state and makes no calls beyond
                // navigation.
                SingleButtonInformationScreen(
                    title = stringResource(R.string.alarm_position_hub_title),
                    infoMessage = stringResource(R.string.alarm_position_hub_body),
                    productImageUrl = setupDataViewModel.deviceResources.mainImageUrls?.productImage.orEmpty(),
                    showBackIcon = true,
                    onBackClick = { findNavController().popBackStack() },
                    primaryButtonText = stringResource(R.string.continue_button),
                    onPrimaryButtonClick = { findNavController().navigate(R.id.action_positionAlarmHub_to_chooseHouseForAlarmHub) },
                )
            }
        }
}
