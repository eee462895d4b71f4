/*
 * Shows the name of the selected area, its hub area name and the devices in filteredDevices, and
 * offers a button to the move page. These values are plain properties of the shared view model,
 * not flows. The page therefore draws them as they were when it composed, and later changes do not
 * redraw it.
 */
package com.brabefen.luna.alarms.security_areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** The sensors of the selected area, as the area's settings filtered them from the hub's devices. */
@AndroidEntryPoint
class SensorsFragment : Fragment() {

    /**
     * Scoped to the activity, so selectedSecurityArea and filteredDevices are the values an
     * earlier page set.
     */
    private val viewModel: SecurityAreasViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                SecurityAreaPage(
                    title = stringResource(id = R.string.area_settings_sensors),
                    onBack = { requireActivity().onBackPressedDispatcher.onBackPressed() },
                ) {
                    // selectedSecurityArea is lateinit and must already be set, or this read
                    // throws.
                    PelneTroSectionHeader(
                        text = viewModel.selectedSecurityArea.name,
                        bodyText = "${stringResource(id = R.string.area_settings_sensors_desc)} ${viewModel.selectedSecurityArea.hubFirmwareAreaId.areaName}",
                    )
                    // The rows are for display only, so their click does nothing.
                    viewModel.filteredDevices.forEach { PelneTroListItem(title = it.name, onClick = {}) }
                    // Picking the sensors and their target area happens on the pages this button
                    // leads to.
                    PelneTroPrimaryButton(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = stringResource(id = R.string.area_assignment),
                        onClick = { findNavController().navigate(SensorsFragmentDirections.actionMoveSensors()) }
                    )
                }
            }
        }
    }
}
