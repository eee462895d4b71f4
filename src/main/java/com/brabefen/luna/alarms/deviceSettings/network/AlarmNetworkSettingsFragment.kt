/*
 * Hosts a Compose UI with its own navigation graph of three screens: a network settings overview,
 * a Wi-Fi screen and a cellular screen. Hub and network state come from a view model shared across
 * the activity, so they match what other fragments in that activity see. When the UI first appears
 * it asks for the hub's network information, and it asks for the subscription URL whenever the hub
 * serial changes. The screens get callbacks that open the subscription web view or start the Wi-Fi
 * setup activity. That activity's result is then written back into the shared view model, or a
 * fresh fetch is started.
 */
package com.brabefen.luna.alarms.deviceSettings.network

import base.BaseFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.alarms.AlarmWifiSetupActivity
import com.brabefen.luna.alarms.data.dto.NetworkInformationResponse
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.hub_setup.SubscriptionsEventBus
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.premium.PremiumWebviewActivity
import com.brabefen.luna.ui.premium.SubscriptionViewModel
import com.brabefen.luna.utils.Compatibility.getParcelableCompat
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AlarmNetworkSettingsFragment : BaseFragment() {

    /**
     * Scoped to the activity, so hub, network information and device resources are shared with any
     * other fragment in it; the result callback and launchWifiSetup also read this instance.
     */
    private val viewModel by activityViewModels<AlarmDeviceSettingsViewModel>()

    /**
     * Scoped to this fragment only; it is passed to the event bus so the subscription URL can be
     * fetched.
     */
    private val subscriptionViewModel: SubscriptionViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                val currentHub by viewModel.currentHub.collectAsStateWithLifecycle()
                val networkInformation by viewModel.networkInformation.collectAsStateWithLifecycle()
                val isMultipleAreasEnabled = currentHub.isMultipleAreasEnabled
                // Keyed on Unit, this runs once when the composition starts and uses the hub value
                // at that moment; if the ID is empty then, no fetch is made here even after the
                // hub loads later.
                LaunchedEffect(Unit) {
                    if (currentHub.ID.isNotEmpty()) {
                        viewModel.getAlarmNetworkInformation(currentHub.ID)
                    }
                }

                // The hub's subscription page, asked for once the hub is loaded, as the dashboard does.
                LaunchedEffect(currentHub.serial) {
                    // Keyed on the serial, so a new hub serial fetches again; an empty serial is
                    // skipped.
                    currentHub.serial.takeIf { it.isNotEmpty() }?.let { SubscriptionsEventBus.fetchSubscriptionsUrl(subscriptionViewModel, it) }
                }

                // Remembered so navigation state survives recomposition while this ComposeView
                // lives.
                val navController = rememberNavController()

                // Each Routes entry's name is used as its destination string.
                NavHost(navController = navController, startDestination = Routes.AlarmNetworkSettings.name) {
                    defaultTransitionComposable(Routes.AlarmNetworkSettings.name) {
                        AlarmNetworkSettingsScreen(
                            popBackStack = navController::popBackStack,
                            launchSubscriptions = ::launchSubscriptionsWebview,
                            isMultipleAreasEnabled = isMultipleAreasEnabled,
                            networkInformation = networkInformation,
                            navigateToWifi = { navController.navigate(Routes.AlarmWifi.name) },
                            navigateToCellular = { navController.navigate(Routes.AlarmCellular.name) },
                        )
                    }
                    defaultTransitionComposable(Routes.AlarmWifi.name) {
                        AlarmWifiScreen(
                            networkInformation = networkInformation,
                            launchWifiReconnect = ::launchWifiSetup,
                            popBackStack = navController::popBackStack,
                            currentHub = currentHub
                        )
                    }

                    defaultTransitionComposable(Routes.AlarmCellular.name) {
                        AlarmCellularScreen(
                            networkInformation = networkInformation,
                            launchWifiReconnect = ::launchWifiSetup,
                            popBackStack = navController::popBackStack,
                            launchSubscriptions = ::launchSubscriptionsWebview,
                            currentHub = currentHub,
                        )
                    }
                }
            }
        }
    }

    /** Opens the hub's subscription page; a hub the cloud offers none ([url] empty) opens nothing. */
    private fun launchSubscriptionsWebview(url: String) {
        // An empty URL means there is nothing to show, so no activity starts.
        if (url.isEmpty()) return
        startActivity(
            PremiumWebviewActivity.createIntent(
                requireContext(), url, includeAuth = true, presentAsModal = true, showCtaButton = true
            )
        )
    }

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the fragment reaches STARTED. Any result code other than RESULT_SENT is ignored.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == AlarmWifiSetupActivity.RESULT_SENT) {
            val networkInformationResponse = result.data?.getParcelableCompat(
                "wifi_response", NetworkInformationResponse::class.java
            )
            // A returned response replaces the view model's state directly. Without one, a fresh
            // fetch runs using the hub ID current when the result arrives.
            networkInformationResponse?.let { response ->
                viewModel.updateNetworkInformation(response)
            } ?: run {
                // No network information was returned, re-check the network status
                viewModel.getAlarmNetworkInformation(viewModel.currentHub.value.ID)
            }
        }
    }

    private fun launchWifiSetup(alarmHub: AlarmHub, networkInformation: NetworkInformationResponse?) {
        val resources = viewModel.deviceResources.value.mainImageUrls
        // isWifiActive is true only when the primary connection is WIFI; null network information
        // gives false. A missing product image is passed as an empty string.
        val intent = AlarmWifiSetupActivity.createIntent(
            context = requireContext(),
            alarmHub = alarmHub,
            imageUrl = resources?.productImage ?: "",
            isSetup = false,
            isWifiActive = networkInformation?.primaryConnection == NetworkConnectionType.WIFI,
            false
        )
        // The outcome reaches resultLauncher's callback above.
        resultLauncher.launch(intent)
    }

    /**
     * Routes that name the three destinations in the graph.
     */
    enum class Routes {
        AlarmNetworkSettings,
        AlarmWifi,
        AlarmCellular
    }
}
