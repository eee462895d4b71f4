/*
 * Shows a Compose prompt for the activity's current hub, offering either to set up another device
 * or to stop here. The hub, device images and setup ids come from an activity-scoped setup view
 * model. The firmware-update check comes from the device settings view model, and the subscription
 * state from the SubscriptionsEventBus object. Dismissing calls navigateAfterSetup, which calls
 * SetupDeviceUtils.setupComplete and then opens the firmware update screen, the subscription page
 * or nothing more. Continuing only finishes the activity.
 */
package com.brabefen.luna.alarms.devices

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.hub_setup.SubscriptionsEventBus
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.ota.AlarmFirmwareUpdateActivity
import com.brabefen.luna.ui.premium.PremiumWebviewActivity
import com.brabefen.luna.ui.premium.SubscriptionViewModel
import com.brabefen.luna.ui.setup.SetupDeviceUtils
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.collectLatest

@AndroidEntryPoint
class SetUpAnotherDeviceFragment : Fragment() {

    /**
     * Activity-scoped, so the same instance and its hub data are shared with other fragments of
     * this activity.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    private val deviceSettingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()
    private val subscriptionViewModel: SubscriptionViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Uses the activity as the view's context; the whole UI comes from the Compose content set
        // below.
        return ComposeView(requireActivity()).apply {
            setContent {
                // remember creates this state once per composition, so the hub is read from the
                // view model only at first and later only when the bus reports a recent setup.
                val currentHubState = remember { mutableStateOf(setupDataViewModel.currentHub) }

                // Kept as a State holder so the dismiss lambda reads the current check result when
                // it runs, not the one seen at composition.
                val firmwareUpdateAvailable = deviceSettingsViewModel.firmwareUpdateAvailableProcessingState.collectAsState()

                // Uses an empty URL when the resources carry no main image URLs.
                val imageUrl = setupDataViewModel.deviceResources.mainImageUrls?.productImage ?: ""

                // The hub's own subscription page, or none, as the hub's setup and its dashboard ask for it.
                LaunchedEffect(Unit) { SubscriptionsEventBus.fetchSubscriptionsUrl(subscriptionViewModel, setupDataViewModel.currentHub.serial) }

                // Runs once while the content is shown, and collectLatest keeps it listening. A
                // false emission changes nothing, while a true one re-reads currentHub so
                // dismissal uses the newly set up hub.
                LaunchedEffect(Unit) {
                    SubscriptionsEventBus.alarmRecentlySetup.collectLatest { alarmRecentlySetup ->
                        if (!alarmRecentlySetup) return@collectLatest
                        currentHubState.value = setupDataViewModel.currentHub
                    }
                }

                // Keyed on the State holders rather than their values, so the lambda stays the
                // same across recompositions. It reads each .value only when called, so navigation
                // uses the latest hub, update check and subscription page.
                val navigateBasedOnOtaOrHavingAlreadySubscription = remember(currentHubState, firmwareUpdateAvailable) {
                    {
                        // The subscription page is offered only right after an alarm setup and
                        // only when the cloud offers the hub one. Otherwise the URL is null
                        // and that branch is skipped.
                        val subscriptionUrl = if (SubscriptionsEventBus.alarmRecentlySetup.value) {
                            // A stored empty URL becomes null and so counts as no subscription
                            // page.
                            SubscriptionsEventBus.fullSubscriptionsUrl.value.takeIf { it.isNotEmpty() }
                        } else null

                        navigateAfterSetup(currentHubState.value, firmwareUpdateAvailable.value, subscriptionUrl)
                    }
                }

                val onContinue = remember(::continueSetup) {
                    { continueSetup() }
                }

                SetUpAnotherDeviceScreen(
                    onDismissSetup = navigateBasedOnOtaOrHavingAlreadySubscription,
                    onContinue = onContinue,
                    productImageUrl = imageUrl
                )
            }
        }
    }

    // A pending firmware update takes precedence over showing the subscription page.
    internal fun navigateAfterSetup(
        currentHub: AlarmHub,
        firmwareUpdateAvailable: ViewModelResult<Boolean>,
        subscriptionUrl: String?
    ) {
        when {
            // Only a Success holding true opens the update screen; any other result moves on to
            // the subscription check.
            firmwareUpdateAvailable is ViewModelResult.Success && firmwareUpdateAvailable.value -> {
                completeSetup()
                // In each branch, setup is marked complete before any new activity is started.
                startActivity(AlarmFirmwareUpdateActivity.createIntent(requireContext(), currentHub, true))
            }
            subscriptionUrl != null -> {
                completeSetup()
                startActivity(
                    PremiumWebviewActivity.createIntent(
                        requireActivity(), subscriptionUrl, true, true, true
                    ))
                // Clears the recent-setup flag once the page is opened, so later dismissals
                // compute no subscription URL.
                SubscriptionsEventBus.updateAlarmRecentlySetup(false)
            }
            else -> {
                completeSetup()
            }
        }
    }

    private fun completeSetup() {
        // Uses the alarm id and house id held by the shared setup view model.
        SetupDeviceUtils.setupComplete(requireActivity(), setupDataViewModel.alarmSetupData.alarmId, setupDataViewModel.houseId)
    }

    internal fun continueSetup() {
        // Continuing does nothing else: setupComplete is not called on this path.
        requireActivity().finish()
    }
}
