/*
 * Confirms removing the area marked for deletion while it still has sensors. Each filtered device
 * is listed with the name of the receiving area from the navigation arguments beside it.
 * RemoveSecurityAreaPage supplies the header, the remove button and the jump home once removal
 * succeeds. This page passes only the receiving area's id to removeSecurityArea.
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
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * Removes the area to be deleted, whose sensors go to the area [RemoveAreaFragmentArgs.securityAreaId] first, and
 * goes back to the hub's areas.
 */
@AndroidEntryPoint
class RemoveAreaFragment : Fragment() {

    private val viewModel: SecurityAreasViewModel by activityViewModels()

    /**
     * Carries the receiving area's id, which is passed to removal, and its name, which is shown on
     * every row.
     */
    private val args: RemoveAreaFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                // home receives the alarm id from RemoveSecurityAreaPage and passes it on to the
                // areas home destination.
                RemoveSecurityAreaPage(
                    viewModel,
                    onBack = { requireActivity().onBackPressedDispatcher.onBackPressed() },
                    home = { findNavController().navigate(RemoveAreaFragmentDirections.actionSecurityAreaHome(it)) },
                    onRemove = { viewModel.removeSecurityArea(args.securityAreaId) },
                ) {
                    // Every row shows the same trailing name, args.securityAreaName, because all
                    // the sensors move to that one area.
                    viewModel.filteredDevices.forEach { PelneTroListItem(title = it.name, trailingTitle = args.securityAreaName) }
                }
            }
        }
    }
}
