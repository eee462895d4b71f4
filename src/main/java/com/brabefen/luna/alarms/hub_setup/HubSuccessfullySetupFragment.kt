package com.brabefen.luna.alarms.hub_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.R
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.ui.premium.SubscriptionViewModel
import com.brabefen.luna.ui.setup.SetupDeviceUtils
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * The new hub online: its setup is done (the monitoring subscription is offered once, after the next device test
 * or firmware check), and the app goes to the hub's house.
 */
@AndroidEntryPoint
class HubSuccessfullySetupFragment : Fragment() {

    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    private val subscriptionViewModel: SubscriptionViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        SubscriptionsEventBus.updateAlarmRecentlySetup(true)
        // The hub's subscription page, handed on to the pages that offer it.
        lifecycleScope.launch { SubscriptionsEventBus.fetchSubscriptionsUrl(subscriptionViewModel, setupDataViewModel.currentHub.serial) }
        return ComposeView(requireContext()).apply {
            setContent {
                SingleButtonInformationScreen(
                    title = stringResource(R.string.alarm_hub_set_up_title),
                    productImageUrl = setupDataViewModel.deviceResources.mainImageUrls?.productImage.orEmpty(),
                    primaryButtonText = stringResource(R.string.done),
                    onPrimaryButtonClick = {
                        val hub = setupDataViewModel.currentHub
                        SetupDeviceUtils.setupComplete(requireActivity(), hub.ID, hub.houseId)
                    },
                )
            }
        }
    }
}
