/*
 * Confirms removing an area that has no sensors, showing a no-devices message between the shared
 * header and the remove button. Unlike RemoveAreaFragment, it calls removeSecurityArea with no
 * arguments through a function reference, so no receiving area is given. Success still leads home
 * through RemoveSecurityAreaPage.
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
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** Removes the area to be deleted, which has no sensors to move, and goes back to the hub's areas. */
@AndroidEntryPoint
class RemoveAreaNoSensorsFragment : Fragment() {

    private val viewModel: SecurityAreasViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                // The header, loading state and navigation home on success all come from
                // RemoveSecurityAreaPage; this page supplies only the body and the removal call.
                RemoveSecurityAreaPage(
                    viewModel,
                    onBack = { requireActivity().onBackPressedDispatcher.onBackPressed() },
                    home = { findNavController().navigate(RemoveAreaNoSensorsFragmentDirections.actionSecurityAreaHome(it)) },
                    onRemove = viewModel::removeSecurityArea,
                ) {
                    // The text replaces the device list of RemoveAreaFragment, because there is
                    // nothing to move.
                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = stringResource(id = R.string.alarm_devices_no_devices_listed)
                    )
                }
            }
        }
    }
}
