package com.brabefen.luna.alarms.security_areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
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

    private val args: RemoveAreaFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                val removeResult by viewModel.removeAreaViewState.collectAsState()
                LaunchedEffect(removeResult) {
                    if (removeResult is ViewModelResult.Success) {
                        findNavController().navigate(RemoveAreaFragmentDirections.actionSecurityAreaHome(viewModel.alarmId))
                    }
                }
                SecurityAreaPage(
                    title = stringResource(id = R.string.security_system_settings_remove),
                    onBack = { requireActivity().onBackPressedDispatcher.onBackPressed() },
                ) {
                    PelneTroSectionHeader(
                        text = viewModel.securityAreaToBeDeleted?.name.orEmpty(),
                        bodyText = viewModel.securityAreaToBeDeleted?.hubFirmwareAreaId?.areaName.orEmpty(),
                    )
                    viewModel.filteredDevices.forEach { PelneTroListItem(title = it.name, trailingTitle = args.securityAreaName) }
                    PelneTroPrimaryButton(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = stringResource(id = R.string.security_system_settings_remove),
                        isLoading = removeResult is ViewModelResult.Processing,
                        onClick = { viewModel.removeSecurityArea(args.securityAreaId) }
                    )
                }
            }
        }
    }
}
