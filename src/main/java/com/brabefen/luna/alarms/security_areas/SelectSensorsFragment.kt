/*
 * Reads all of the hub's devices once, when this page first composes, and shows each with a
 * checkbox. On the button it passes the ticked devices to addSecurityArea, which creates an area
 * named newSecurityAreaName and assigns them to it. The page goes to the hub's area home only when
 * addAreaViewState turns Success. The ticks live only in this composition, so they are lost when
 * the view is rebuilt.
 */
package com.brabefen.luna.alarms.security_areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.listItem.PelneTroCheckboxItem
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** Picks the hub's devices that go into the area being created, then creates it and goes back to the hub's areas. */
@AndroidEntryPoint
class SelectSensorsFragment : Fragment() {

    /**
     * Shared with the other area pages, which set newSecurityAreaName and alarmId before this one
     * opens.
     */
    private val viewModel: SecurityAreasViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                val devicesResult by viewModel.devicesViewState.collectAsState()
                val addResult by viewModel.addAreaViewState.collectAsState()
                // Devices are matched by equality, both for the check mark and for the toggle
                // below.
                val selected = remember { mutableStateListOf<AlarmDevice>() }
                // The Unit key makes this run once per entry into composition, not on each
                // recomposition.
                LaunchedEffect(Unit) { viewModel.getAllAlarmDevices(viewModel.alarmId) }
                LaunchedEffect(addResult) {
                    if (addResult is ViewModelResult.Success) {
                        findNavController().navigate(SelectSensorsFragmentDirections.actionSelectSensorsToSecurityAreaHome(viewModel.alarmId))
                    }
                }
                // getAllAlarmDevices sets no Processing state, so a list left by an earlier read
                // shows until the new answer replaces it.
                val devices = (devicesResult as? ViewModelResult.Success)?.value ?: emptyList()
                SecurityAreaPage(
                    title = stringResource(id = R.string.area_settings_sensors),
                    onBack = { findNavController().popBackStack() },
                ) {
                    PelneTroSectionHeader(text = viewModel.newSecurityAreaName, bodyText = "")
                    devices.forEach { device ->
                        PelneTroCheckboxItem(
                            title = device.name,
                            checkboxState = if (device in selected) CheckboxState.CHECKED else CheckboxState.UNCHECKED,
                            onClick = { if (!selected.remove(device)) selected.add(device) }
                        )
                    }
                    // The button shows its loading state for as long as the creation and the
                    // device updates that follow are under way.
                    PelneTroPrimaryButton(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = stringResource(id = R.string.create_a_security_area),
                        isLoading = addResult is ViewModelResult.Processing,
                        onClick = { viewModel.addSecurityArea(selected.toList()) }
                    )
                }
            }
        }
    }
}
