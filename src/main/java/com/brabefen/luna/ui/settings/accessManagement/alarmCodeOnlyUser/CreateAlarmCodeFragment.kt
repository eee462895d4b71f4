/*
 * Shows a Compose screen for choosing an alarm code for a code-only user, inside a Hilt fragment.
 * The user and the current alarm hub come from ManageEntryCodeViewModel, and the screen state
 * comes from AlarmCodeAccessViewModel. Both view models are activity-scoped. When no code is
 * stored yet, or the stored one is blank, it asks for a random credential for the hub. On continue
 * it stores the hub paired with the entered code and navigates on; back pops the stack.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.core.util.Pair
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController

import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.viewmodel.ManageEntryCodeViewModel

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class CreateAlarmCodeFragment : Hilt_CreateAlarmCodeFragment() {

    /**
     * Activity scope lets the stored code and device outlive this fragment after navigation.
     */
    private val manageEntryCodeViewModel: ManageEntryCodeViewModel by activityViewModels()
    internal val alarmCodeAccessViewModel: AlarmCodeAccessViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Read once when the view is created, so later changes to the user don't update the name
        // shown.
        val user = manageEntryCodeViewModel.user.value
        // Throws ClassCastException if the current device is not an AlarmHub.
        val device = manageEntryCodeViewModel.currentDevice as AlarmHub

        return ComposeView(requireActivity()).apply {
            setContent {
                val pinPair = manageEntryCodeViewModel.getAlarmCode().collectAsState()
                val alarmAccessState = alarmCodeAccessViewModel.state.collectAsState()

                // Fetch a random code when none has been chosen yet or the chosen one is blank
                if (pinPair.value == null || pinPair.value?.second?.isBlank() == true)
                    // Keyed on Unit, the request runs once while this branch stays composed, not
                    // on every recomposition.
                    LaunchedEffect(key1 = Unit) {
                        alarmCodeAccessViewModel.getRandomCredential(device.alarmId)
                    }

                // A null user shows an empty name.
                CreateAlarmCodeScreen(
                    state = alarmAccessState.value,
                    userName = user?.fullName() ?: "",
                    onClickBack = { findNavController().popBackStack() },
                    onContinuePressed = {
                        pinCode ->

                        manageEntryCodeViewModel.setAlarmCode(Pair.create(device, pinCode))
                        findNavController().navigate(
                            CreateAlarmCodeFragmentDirections.actionCreateAlarmCodeFragmentToAlarmOnlyUserAccessManagementFragment()
                        )
                    },
                    validatePinCodeFormat = { pinCode: String -> alarmCodeAccessViewModel.validatePinCodeFormat(pinCode) },
                    onCodeChange = { code -> alarmCodeAccessViewModel.setCode(code) },
                )
            }
        }
    }

}
