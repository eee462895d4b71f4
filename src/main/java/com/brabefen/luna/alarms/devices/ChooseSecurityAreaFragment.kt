/*
 * Lets a new alarm device's setup pick one security area of the current hub. It loads the hub's
 * areas through the shared area view model, then shows a spinner, an error with retry, or the
 * list, depending on the result state. Choosing an area stores it in the area view model and on
 * the device being set up. It then opens the location step in setup mode.
 */
package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.security_areas.SecurityAreaPage
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.listItem.PelneTroListItem
import dagger.hilt.android.AndroidEntryPoint

/** A new alarm device's setup on a hub with several areas: the area the device guards, then its location. */
@AndroidEntryPoint
class ChooseSecurityAreaFragment : Fragment() {

    /**
     * Both view models are scoped to the activity, so the hub, the setup data and the area choice
     * are the ones the other setup fragments see.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    private val areasViewModel: ChooseSecurityAreaViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                val areas by areasViewModel.viewState.collectAsState()
                // Keyed on Unit, it loads the areas once when this content first composes, not on
                // every recomposition.
                LaunchedEffect(Unit) { loadAreas() }
                when (val result = areas) {
                    is ViewModelResult.Processing -> ProgressSpinnerModalDefaultText()
                    is ViewModelResult.Failure -> ErrorScreen(
                        title = stringResource(R.string.settings_choose_user_alarm_security_area_error),
                        buttonText = stringResource(R.string.try_again),
                        showBackButton = true,
                        onBackClick = { findNavController().popBackStack() },
                        onPrimaryButtonClick = ::loadAreas,
                    )
                    is ViewModelResult.Success -> SecurityAreaPage(
                        stringResource(R.string.settings_device_details_security_area_title),
                        onBack = { findNavController().popBackStack() },
                    ) {
                        // One list item per area, in the order the repository returned them.
                        result.value.forEach { area -> PelneTroListItem(title = area.areaName, onClick = { onAreaChosen(area) }) }
                    }
                }
            }
        }

    /**
     * Uses the current hub's ID as the alarm id, so setCurrentHub or getAlarmDetails must have run
     * beforehand for the right areas to load.
     */
    private fun loadAreas() = areasViewModel.getSecurityAreas(setupDataViewModel.currentHub.ID)

    private fun onAreaChosen(area: SecurityArea) {
        areasViewModel.updateSelectedSecurityArea(area)
        // The single chosen area is given to the device as a one-item list of area ids.
        setupDataViewModel.alarmSetupData.setAreaId(listOf(area.areaId))
        // inDeviceSettings is false here, so the location fragment writes the location into the
        // setup data rather than into the cloud.
        findNavController().navigate(
            ChooseSecurityAreaFragmentDirections.actionSecurityAreaFragmentToDeviceLocationFragment().setInDeviceSettings(false)
        )
    }
}
