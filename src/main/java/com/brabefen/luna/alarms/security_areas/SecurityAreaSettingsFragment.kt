package com.brabefen.luna.alarms.security_areas

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SecurityAreaSettingsFragment : Fragment() {
    /**
     * Scoped to the activity, so the selected area, alarm id and filtered device list are shared
     * with the other security-area screens this fragment navigates to.
     */
    private val viewModel: SecurityAreasViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The superclass result is discarded; the view returned is a ComposeView that builds the
        // whole screen in Compose.
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                val devicesResult by viewModel.devicesViewState.collectAsState()
                // This sits directly in the composable body rather than in an effect, so it runs
                // on every recomposition and repeatedly marks the currently selected area as the
                // one a removal would target.
                viewModel.setSecurityAreaToBeDeleted(viewModel.selectedSecurityArea)
                // Keyed on Unit, so the device fetch runs once when the content enters
                // composition; its result arrives later through devicesViewState and triggers
                // recomposition.
                LaunchedEffect(Unit) {
                    viewModel.getAllAlarmDevices(viewModel.alarmId)
                }
                // Any state other than Success, such as loading or an error, yields an empty list,
                // so a sensor click made before the devices arrive takes one of the no-sensor
                // routes.
                val filteredDevices = if (devicesResult is ViewModelResult.Success) {
                    // Called for its side effect; the filtered result is then read back from the
                    // view model's filteredDevices on the next line.
                    viewModel.getFilteredDevices((devicesResult as ViewModelResult.Success<List<AlarmDevice>>).value)
                    viewModel.filteredDevices
                } else {
                    emptyList()
                }
                SecurityAreasSettingsScreen(
                    securityArea = viewModel.selectedSecurityArea,
                    onModeSettingsClicked = ::onModeSettingsClicked,
                    onAreaSensorsClicked = { navigateBySensorPresence(filteredDevices.isNotEmpty()) },
                    onNavigateToEditAreaName = ::navigateToEditAreaName,
                    onDisarmConfirmationVolume = ::navigateToDisarmConfirmationSettings,
                    onRemoveSecurityAreaClicked = ::navigateToRemoveArea,
                    onNavigateBack = ::goBack
                )
            }
        }
    }

    // Area 1 without sensors gets its own screen; other areas without sensors go to the remove flow
    fun navigateBySensorPresence(hasSensors: Boolean) {
        if (viewModel.selectedSecurityArea.hubFirmwareAreaId == AreaId.AREA_1 && !hasSensors) {
            findNavController().navigate(
                SecurityAreaSettingsFragmentDirections.actionSecurityAreaSettingsToNoSensors(
                    false
                )
            )
        } else {
            // Worked cases: area 1 with no devices goes to the no-sensors screen with false,
            // another area with no devices goes to the removal route with true, and any area with
            // devices goes to the sensors screen with false.
            if (hasSensors) {
                findNavController().navigate(
                    SecurityAreaSettingsFragmentDirections.actionSecurityAreaSettingsToSensors(
                        false
                    )
                )
            } else {
                findNavController().navigate(
                    SecurityAreaSettingsFragmentDirections.actionRemoveAreaNoSensors(
                        true
                    )
                )
            }
        }
    }

    fun navigateToDisarmConfirmationSettings() {
        findNavController().navigate(
            SecurityAreaSettingsFragmentDirections.actionSecurityAreaSettingsToSecurityAreaVolumeSettings(
                VolumeSettings.DISARM_CONFIRMATION,
                ModeSettings.NONE
            )
        )
    }

    fun onModeSettingsClicked(modeSettings: ModeSettings) {
        findNavController().navigate(
            SecurityAreaSettingsFragmentDirections.actionSecurityAreaSettingsToSecurityAreaModeSettings(
                modeSettings
            )
        )
    }

    fun navigateToEditAreaName() {
        findNavController().navigate(SecurityAreaSettingsFragmentDirections.actionEditAreaName())
    }

    fun navigateToRemoveArea() {
        // The shared view model is flagged before navigating, so the area-selection screen opens
        // with the removal flow already set.
        viewModel.setRemoveSecurityAreaFlow(true)
        findNavController().navigate(
            SecurityAreaSettingsFragmentDirections.actionSelectSecurityArea(
                false
            )
        )
    }

    private fun goBack() {
        // Goes through the activity's back dispatcher, so any registered back callbacks run just
        // as they would for a system back press.
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }
}
