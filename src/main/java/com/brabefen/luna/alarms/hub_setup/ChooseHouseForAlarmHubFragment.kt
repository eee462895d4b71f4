/*
 * Lets the user pick or create a house for the new hub, then creates the hub there and follows
 * that creation to the next step. The chosen house id and the create-house flag live in
 * composition state. Setting the house id calls createHub, and from then on the screen follows
 * createHubState: a failure shows a retry page, anything else shows progress. A success, once a
 * house is chosen, hands the hub to the device settings view model and moves to the choice of
 * internet connection.
 */
package com.brabefen.luna.alarms.hub_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.common.universal.setup.ChooseHouseScreen
import com.brabefen.luna.ui.common.universal.setup.CreateHouseScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

/**
 * The house of the new hub (one of the user's, or one made here): the hub becomes that house's alarm, named after
 * its product, and the setup goes on to the hub's internet connection.
 */
@AndroidEntryPoint
class ChooseHouseForAlarmHubFragment : Fragment() {

    /**
     * Both view models are scoped to the activity, so the hub created here is the one the later
     * setup pages read.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    private val deviceSettingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // Stays null until a house is chosen from the list or saved on the create page; a
                // house id is what moves the screen to progress, error or navigation.
                var houseId by remember { mutableStateOf<String?>(null) }
                var newHouse by remember { mutableStateOf(false) }
                // Read before any house is chosen, but ignored until one is, since both the
                // progress branch and the navigation check need a chosen id.
                val result by setupDataViewModel.createHubState.collectAsState()
                // The delegated houseId can't be smart cast, so this local lets the failure branch
                // pass a non-null id to createHub.
                val chosen = houseId
                when {
                    // Tested before the list so the create page covers it. `id.also(::createHub)`
                    // starts the creation and then stores the id. Going back only clears newHouse,
                    // which shows the list again.
                    chosen == null && newHouse -> CreateHouseScreen(
                        onHouseSaved = { id, _ -> houseId = id.also(::createHub) },
                        onBackPressed = { newHouse = false },
                        onAttemptQuitRegistrationClicked = requireActivity()::finish,
                    )
                    chosen == null -> ChooseHouseScreen(
                        continueWithHouse = { id, _ -> houseId = id.also(::createHub) },
                        navigateToCreateHouse = { newHouse = true },
                        onQuitSetup = requireActivity()::finish,
                        onBack = { findNavController().popBackStack() },
                    )
                    // Closing clears the house so the list shows again; retrying creates the hub
                    // again in the same house.
                    result is ViewModelResult.Failure -> ErrorScreen(
                        title = stringResource(R.string.alarm_hub_creation_failed),
                        buttonText = stringResource(R.string.try_again),
                        showCloseButton = true,
                        onClose = { houseId = null },
                        onPrimaryButtonClick = { createHub(chosen) },
                    )
                    else -> ProgressScreen(stringResource(R.string.alarm_hub_creation_title), showImage = false)
                }
                // Only a successful creation carries a hub; processing and failure give null here.
                val hub = (result as? ViewModelResult.Success)?.value
                // This runs on every recomposition, so the destination check stops a second
                // navigate once the screen has left this page.
                if (chosen != null && hub != null && findNavController().currentDestination?.id == R.id.chooseHouseForAlarmHub) {
                    // Set before navigating so the connection pages start from the new hub.
                    deviceSettingsViewModel.updateCurrentDevice(hub)
                    findNavController().navigate(R.id.action_chooseHouseForAlarmHub_to_selectInternetConnectionType)
                }
            }
        }

    private fun createHub(houseId: String) {
        // The hub is named after the product's public name, or an empty string when the resources
        // give none.
        setupDataViewModel.createAlarmHub(houseId, setupDataViewModel.deviceResources.publicName.orEmpty())
    }
}
