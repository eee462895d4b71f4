/*
 * Hosts a Compose screen for managing an alarm-code-only user and turns its navigation callbacks
 * into Navigation component actions. The three view models are activity-scoped, so their state is
 * shared across fragments of the host activity rather than owned by this fragment. onCreateView
 * returns a ComposeView whose content builds the screen. Each callback passed to the screen either
 * navigates from this fragment or pops the back stack.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.devices.ChooseSecurityAreaViewModel
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.viewmodel.ManageEntryCodeViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AlarmOnlyUserAccessManagementFragment : Hilt_AlarmOnlyUserAccessManagementFragment() {
    /**
     * activityViewModels gives this fragment the host activity's instances, so values set
     * elsewhere in that activity, such as currentDevice, are visible here.
     */
    private val alarmCodeAccessViewModel: AlarmCodeAccessViewModel by activityViewModels()
    private val manageEntryCodeViewModel: ManageEntryCodeViewModel by activityViewModels()
    private val chooseSecurityAreaViewModel: ChooseSecurityAreaViewModel  by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The ComposeView uses the activity as its context; Content() runs when the view composes,
        // not during this call.
        return ComposeView(requireActivity()).apply { setContent { Content() } }
    }

    @Composable
    private fun Content() {
        // Requires currentDevice to be an AlarmHub; the cast throws otherwise, including on null,
        // and it is re-evaluated on every composition of Content.
        val alarmHub = manageEntryCodeViewModel.currentDevice as AlarmHub
        // The SMS route receives the second element of alarmCodePair, or an empty string when the
        // pair is null, plus the hub's houseId. The security-area route receives the hub's
        // alarmId. The remaining routes take no arguments.
        AlarmOnlyUserAccessManagementScreen(
            viewModel = alarmCodeAccessViewModel,
            manageEntryCodeViewModel = manageEntryCodeViewModel,
            chooseSecurityAreaViewModel = chooseSecurityAreaViewModel,
            navigateToSendCodeViaSms = {
                val action = AlarmOnlyUserAccessManagementFragmentDirections.actionAlarmOnlyUserAccessManagementFragmentToSendCodeViaSMSFragment(
                    manageEntryCodeViewModel.alarmCodePair?.second as String? ?: "",
                    alarmHub.houseId)
                findNavController().navigate(action)
            },
            navigateBack = { findNavController().popBackStack() },
            navigateToErrorSavingAlarmCode = {
                val action = AlarmOnlyUserAccessManagementFragmentDirections.actionAlarmOnlyUserAccessManagementFragmentToErrorSavingAlarmCodeFragment()
                findNavController().navigate(action)
            },
            navigateToCreateAlarmCode = {
                val action = AlarmOnlyUserAccessManagementFragmentDirections.actionAlarmOnlyUserAccessManagementFragmentToCreateAlarmCodeFragment()
                findNavController().navigate(action)
            },
            navigateToAccessSchedule = {
                val action = AlarmOnlyUserAccessManagementFragmentDirections.actionAlarmOnlyUserAccessManagementFragmentToAccessScheduleFragment()
                findNavController().navigate(action)
            },
            navigateToChooseUserSecurityArea = {
                val action = AlarmOnlyUserAccessManagementFragmentDirections.actionAlarmOnlyUserAccessManagementFragmentToChooseUserAlarmSecurityAreaFragment(alarmHub.alarmId)
                findNavController().navigate(action)
            }
        )
    }
}
