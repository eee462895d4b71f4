/*
 * Shows the alarm hub product selector as a Compose screen and routes its callbacks to a
 * fragment-scoped selector view model. Scanning state and device resources come from that view
 * model as Compose state. Picking a hub kit copies its serial number, alarm id and the current
 * device resources into the activity-scoped setup view model, then navigates to the house chooser.
 * Cancel finishes the activity, and help opens troubleshooting content.
 */
package com.brabefen.luna.alarms.hub_setup

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SetupAlarmViaProductSelectorFragment : Fragment() {

    /**
     * Scoped to the activity, so other fragments in the same activity share these setup values.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    /**
     * Scoped to this fragment, so its scanning and search state belong to this screen only.
     */
    val productSelectorViewModel: AlarmProductSelectorViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {

                // collectAsState recomposes the screen each time either flow emits a new value.
                val scanningState = productSelectorViewModel.scanningState.collectAsState()
                val deviceResources = productSelectorViewModel.deviceResources.collectAsState()

                // Keyed on Unit, so this runs once when the content enters composition, not on
                // every recomposition.
                LaunchedEffect(Unit) {
                    productSelectorViewModel.alarmHubResources
                }
                SetupAlarmViaProductSelectorScreen(
                    backgroundImageUrl = deviceResources.value.mainImageUrls?.productImage.orEmpty(),
                    onCancelSetupClick = requireActivity()::finish,
                    onScanForAvailableHub = productSelectorViewModel::scanForAvailableHubs,
                    onTextChangeCallback= productSelectorViewModel::onTextChange,
                    searchTextField = productSelectorViewModel::onSearchTextFieldClick,
                    scanningState = scanningState.value,
                    onHubKitClick = { serialNumber, alarmId ->
                        navigateToChooseHouse(serialNumber, alarmId, deviceResources.value)
                    },
                    launchHelpContent = this@SetupAlarmViaProductSelectorFragment::launchHelpContent
                )
            }
        }
    }

    fun launchHelpContent(){
        AlarmCmsLauncher.launchCmsContent(requireContext(),
            UniversalDeviceId.ALARM.value, CmsType.TROUBLESHOOT)
    }

    fun navigateToChooseHouse(serialNumber: String, alarmId: String, deviceResources: DeviceResourcesResponse){

        // Fills the shared setup state before navigation is requested, and replaces alarmIds with
        // a one-item list holding the selected id.
        setupDataViewModel.apply {
            alarmIds = listOf(alarmId)
            emptyAlarmDevice = serialNumber
            alarmSetupData.alarmId = alarmId
            this.deviceResources = deviceResources
        }

        findNavController().navigate(SetupAlarmViaProductSelectorFragmentDirections.actionSetupAlarmViaProductSelectorToChooseHouseForAlarmHub())
    }
}
