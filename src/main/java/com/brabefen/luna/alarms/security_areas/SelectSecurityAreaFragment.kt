/*
 * Lists the hub's other areas from the activity-wide view model and acts on the one picked. In the
 * remove flow it only hands the pick to the removal page, which later passes it to
 * removeSecurityArea. Otherwise it starts moveSensors at once and waits for moveSensorsViewState
 * to turn Success before it goes to the hub's area home. selectedSecurityArea is lateinit, so an
 * earlier screen must set it before this one composes, or reading it throws.
 */
package com.brabefen.luna.alarms.security_areas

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
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.listItem.PelneTroListItem
import dagger.hilt.android.AndroidEntryPoint

/**
 * The area that the sensors of the selected area go to: in the remove flow, those of the area to be deleted, on the
 * removal page; else, those picked on the move page, moved at once.
 */
@AndroidEntryPoint
class SelectSecurityAreaFragment : Fragment() {

    /**
     * Scoped to the activity, so what earlier pages set (selectedSecurityArea, sensorsToMove,
     * isRemoveSecurityAreaFlow) is seen here.
     */
    private val viewModel: SecurityAreasViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                val areasResult by viewModel.securityAreasViewState.collectAsState()
                val moveResult by viewModel.moveSensorsViewState.collectAsState()
                // Keyed on the move answer, so it runs again each time that answer changes;
                // Processing and Failure leave the user on this page.
                LaunchedEffect(moveResult) {
                    if (moveResult is ViewModelResult.Success) {
                        findNavController().navigate(R.id.action_securityAreaHome, SecurityAreaHomeFragmentArgs.Builder(viewModel.alarmId).build().toBundle())
                    }
                }
                // Loading, Processing and Failure all give an empty list, so no rows show until
                // the areas have been read.
                val areas = (areasResult as? ViewModelResult.Success)?.value.orEmpty()
                SecurityAreaPage(
                    title = stringResource(id = R.string.security_group_selector_title),
                    onBack = { requireActivity().onBackPressedDispatcher.onBackPressed() },
                ) {
                    PelneTroSectionHeader(text = viewModel.selectedSecurityArea.name, bodyText = viewModel.selectedSecurityArea.hubFirmwareAreaId.areaName)
                    // The selected area is left out, so sensors cannot be sent to the area they
                    // are already in.
                    areas.filter { it.areaId != viewModel.selectedSecurityArea.areaId }.forEach {
                        PelneTroListItem(title = it.name, subtitle = it.hubFirmwareAreaId.areaName, onClick = { onAreaSelected(it) })
                    }
                }
            }
        }
    }

    private fun onAreaSelected(area: SecurityArea) {
        if (viewModel.isRemoveSecurityAreaFlow) {
            // Nothing moves yet: the removal page gets the target's name and id and passes the id
            // on as moveSensorsTo.
            findNavController().navigate(R.id.action_removeArea, RemoveAreaFragmentArgs.Builder(area.name, area.areaId).build().toBundle())
        } else {
            // The answer comes back through moveSensorsViewState, which the effect above watches.
            viewModel.moveSensors(area.areaId)
        }
    }
}
