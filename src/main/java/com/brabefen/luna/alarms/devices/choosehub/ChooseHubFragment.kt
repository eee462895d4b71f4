/*
 * Hosts the hub-selection step of an alarm device setup flow as a Compose screen inside a
 * fragment. The activity-scoped setup view model holds the device being set up, the chosen house
 * and the chosen hub across setup steps. The fragment-scoped view model loads the user's alarms
 * and adds the device to a hub. Screen callbacks pass the chosen house to both view models. Once
 * the device uses a hub, the fragment picks the next destination from the hub's arm state, its
 * number of areas and the device type.
 */
package com.brabefen.luna.alarms.devices.choosehub

import androidx.fragment.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ChooseHubFragment : Fragment() {

    /**
     * Activity-scoped, so the setup data is shared with the other setup fragments, while the hub
     * view model below lives only as long as this fragment.
     */
    private val setupDataViewModel by activityViewModels<AlarmDeviceSetupDataViewModel>()
    private val chooseHubViewModel by viewModels<ChooseHubViewModel>()
    private lateinit var setupAlarmDevice: AlarmDevice

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Read once per view creation, and the lambda below uses this field, so a device is added
        // to whatever was set here.
        setupAlarmDevice = setupDataViewModel.alarmSetupData

        return ComposeView(requireContext()).apply {
            setContent {
                // Recomposes the screen each time the view model's state flow emits.
                val viewState by chooseHubViewModel.viewState.collectAsState()
                ChooseHubScreen(
                    viewState = viewState,
                    onBackClicked = ::onBackClicked,
                    onAddHubClicked = ::openKeychain,
                    reloadAlarms = ::reloadUserAlarms,
                    onAddDeviceToAlarmHub = { house ->
                        setupDataViewModel.updateUserHouse(house)
                        addDeviceToHouse(setupAlarmDevice, house)
                    },
                    onAddedDeviceUsesHub = ::navigateToChooseDeviceLocation,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the user's alarms are loaded again each time the fragment
        // returns to the foreground.
        chooseHubViewModel.loadUserAlarms()
    }

    private fun onBackClicked() {
        // Set before popping so the setup data records that the user went back.
        setupDataViewModel.updateUserClickedBack(true)
        findNavController().popBackStack()
    }

    private fun openKeychain() {
        LunaIntents.clearStackAndStartKeychainActivity(requireActivity())
    }

    private fun reloadUserAlarms() = chooseHubViewModel.loadUserAlarms()

    private fun addDeviceToHouse(device: AlarmDevice, house: UserHouse) {
        setupDataViewModel.updateUserHouse(house)
        // Only the house id is sent; the full house is kept in the shared setup data for later
        // steps.
        chooseHubViewModel.addDeviceToAlarmHub(device, house.id)
    }

    private fun navigateToChooseDeviceLocation(hub: AlarmHub) {
        chooseHubViewModel.resetViewState()
        // Starts with every area of the hub; the branches below may narrow this or leave the
        // choice to the security area screen.
        setupDataViewModel.alarmSetupData.setAreaId(hub.areas)
        setupDataViewModel.setCurrentHub(hub)

        var navigation: NavDirections

        val securityAreaRequiredDeviceTypes = listOf(
            AAEDeviceType.INDOOR_CONTACT,
            AAEDeviceType.OUTDOOR_CONTACT,
            AAEDeviceType.BREAK_IN_SENSOR,
            AAEDeviceType.ALARM_PIR_INDOOR,
            AAEDeviceType.ALARM_PIR_OUTDOOR,
        )

        // Navigates only while this fragment is the current destination, because navigating with
        // this fragment's action from another destination would throw.
        if (findNavController().currentDestination?.id == R.id.chooseHubFragment) {
            // Any area whose state is not ARM_STATE_UNSET blocks setup; for example, if one of two
            // areas is armed, the error screen opens with the hub ID.
            navigation = if (hub.status.areaArmState.any { it.state != ArmState.ARM_STATE_UNSET }) {
                ChooseHubFragmentDirections.actionChooseHubFragmentToErrorAlarmIsArmed(hub.ID)
            } else if (hub.areas.size > 1 && setupDataViewModel.alarmSetupData.deviceType in securityAreaRequiredDeviceTypes) {
                ChooseHubFragmentDirections.actionChooseHubFragmentToChooseSecurityAreaFragment()
            } else {
                if (setupDataViewModel.alarmSetupData.deviceType == AAEDeviceType.BUTTON ||
                    setupDataViewModel.alarmSetupData.deviceType == AAEDeviceType.SMOKE_SENSOR
                ) {
                    // A button or smoke sensor is assigned to the hub's first area only.
                    setupDataViewModel.alarmSetupData.setAreaId(listOf(hub.areas.first()))
                }
                ChooseHubFragmentDirections.actionChooseHubFragmentToDeviceLocationFragment()
            }
            findNavController().navigate(navigation)
        }
    }
}
