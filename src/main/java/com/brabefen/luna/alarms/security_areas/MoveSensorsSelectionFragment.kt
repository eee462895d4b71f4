/*
 * Lets the user tick sensors from the view model's filtered device list and hands the chosen ones
 * to the shared view model before moving on to pick a target area. The ticked set exists only in
 * Compose state inside setContent. It is copied into viewModel.sensorsToMove only when Next is
 * pressed. In the same click, setRemoveSecurityAreaFlow(false) is called before navigating, so the
 * next page already sees both values.
 */
package com.brabefen.luna.alarms.security_areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.padding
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
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.listItem.PelneTroCheckboxItem
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** The sensors of the selected area to move to another area, which the next page picks. */
@AndroidEntryPoint
class MoveSensorsSelectionFragment : Fragment() {

    /**
     * Scoped to the activity, so the area chosen on an earlier page and the sensors chosen here
     * stay visible to the pages that follow.
     */
    private val viewModel: SecurityAreasViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                // Held with remember, so ticks survive recomposition but not a rebuilt
                // ComposeView. A device is never held twice, because a second tap removes it.
                val selected = remember { mutableStateListOf<AlarmDevice>() }
                SecurityAreaPage(
                    title = stringResource(id = R.string.area_settings_sensors),
                    onBack = { requireActivity().onBackPressedDispatcher.onBackPressed() },
                ) {
                    PelneTroSectionHeader(text = viewModel.selectedSecurityArea.name, bodyText = viewModel.selectedSecurityArea.hubFirmwareAreaId.areaName)
                    // Each tap toggles the device: remove returns true when the device was
                    // present, so only an absent device gets added. Membership is decided by
                    // AlarmDevice equality.
                    viewModel.filteredDevices.forEach { device ->
                        PelneTroCheckboxItem(
                            title = device.name,
                            checkboxState = if (device in selected) CheckboxState.CHECKED else CheckboxState.UNCHECKED,
                            onClick = { if (!selected.remove(device)) selected.add(device) }
                        )
                    }
                    // Disabled until at least one sensor is ticked. toList stores a snapshot, so
                    // later edits to the state list do not reach viewModel.sensorsToMove.
                    PelneTroPrimaryButton(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = stringResource(id = R.string.next),
                        enabled = selected.isNotEmpty(),
                        onClick = {
                            viewModel.sensorsToMove = selected.toList()
                            viewModel.setRemoveSecurityAreaFlow(false)
                            findNavController().navigate(MoveSensorsSelectionFragmentDirections.actionSelectSecurityArea(false))
                        }
                    )
                }
            }
        }
    }
}
