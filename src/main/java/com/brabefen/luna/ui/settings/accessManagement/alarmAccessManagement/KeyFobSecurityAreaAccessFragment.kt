/*
 * Shows a Compose screen for choosing which security areas a key fob belongs to. The current
 * device and its processing state come from the activity-scoped AlarmDeviceSettingsViewModel, and
 * the list of areas comes from DigitalPersonalCodeViewModel. The keyFob field is shared between
 * composition and the callbacks. Area changes go back to the settings view model together with
 * whichever fob the field holds at that moment.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.alarms.model.SecurityArea
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class KeyFobSecurityAreaAccessFragment : Fragment() {

    /**
     * Written both during composition and by onKeyFobSelected, then read by onSecurityAreaChanged;
     * it stays null when the current device is not a KeyFob.
     */
    private var keyFob: KeyFob? = null

    /**
     * Both view models are scoped to the activity, so their state is shared with other fragments
     * of the same activity.
     */
    private val digitalPersonalCodeViewModel: DigitalPersonalCodeViewModel by activityViewModels()
    private val alarmDeviceSettingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = ComposeView(requireActivity())
        view.setContent {
            val currentDeviceProcessingState = alarmDeviceSettingsViewModel.currentDeviceProcessingState.collectAsState()
            val securityAreas = digitalPersonalCodeViewModel.updateCredentials.collectAsState()

            val currentDeviceState = alarmDeviceSettingsViewModel.currentDevice.collectAsState()
            // Each recomposition re-reads currentDevice and replaces any fob set by
            // onKeyFobSelected.
            keyFob = currentDeviceState.value as? KeyFob
            val statusBarColor = requireActivity().window.statusBarColor
            // Because of remember, later currentDevice emissions do not refresh this list; only
            // onKeyFobSelected does.
            val currentAreasState = remember {
                mutableStateOf(keyFob?.deviceAreaId ?: listOf())
            }

            // The Unit key fetches the areas once while this content stays composed, not on every
            // recomposition.
            LaunchedEffect(Unit){
                digitalPersonalCodeViewModel.getSecurityAreas(keyFob?.alarmId ?: "")
            }



            ChooseSecurityArea(
                currentAreasState.value,
                securityAreas.value,
                onBack = ::navigateBack,
                onKeyFobSelected = {
                    keyFob = it
                    currentAreasState.value = keyFob?.deviceAreaId ?: listOf()
                },
                index = statusBarColor,
                deviceResult = currentDeviceProcessingState.value,
                onSecurityAreaChanged = ::onSecurityAreaChanged,
                viewModel = alarmDeviceSettingsViewModel,
            )
        }
        return view
    }

    /**
     * The fob passed here is whatever the field holds, which may be null.
     */
    private fun onSecurityAreaChanged(securityArea: SecurityArea?) {
        alarmDeviceSettingsViewModel.updateSecurityAreaIfNotAlreadySelected(keyFob, securityArea)
    }

    private fun navigateBack() {
        findNavController().popBackStack()
    }
}
