package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement.UserAlarmCodeScreen
import dagger.hilt.android.AndroidEntryPoint

/**
 * The new-code page of the alarm credentials flow: the user's code entered and saved as the PIN of the credentials
 * the flow loaded; the flow ends once it is saved. Back (or a code too short or long) leaves with nothing saved.
 * Opened by a keypad's setup (not from the access management), it loads the user's credentials on the alarm itself,
 * and the setup goes on to the keypad's installation page instead of ending.
 */
@AndroidEntryPoint
class DigitalPersonalCodeFragment : Fragment() {

    private val viewModel: DigitalPersonalCodeViewModel by activityViewModels()

    private val fromAccessManagement get() = arguments?.getBoolean("fromAccessManagement", true) ?: true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        if (!fromAccessManagement) {
            viewModel.getAlarmUserCredentials(requireArguments().getString("alarmId")!!, requireArguments().getString("userId")!!)
        }
        return ComposeView(requireActivity()).apply {
            setContent {
                var code by remember { mutableStateOf("") }
                UserAlarmCodeScreen(
                    viewModel = viewModel,
                    showSecondary = false,
                    initialCodeEntryEnabled = true,
                    initialPersonalCode = "",
                    codeLength = DigitalPersonalCodeViewModel.MAX_CODE_LENGTH,
                    onPersonalCodeChanged = { code = it },
                    onCredentialsUpdated = { done() },
                    onDeleteConfirmed = {},
                    onSubmitted = { done() },
                    onSecondaryAction = {},
                    onBack = { if (DigitalPersonalCodeViewModel.isValidPersonalCode(code)) save(code) else done() },
                )
            }
        }
    }

    private fun done() {
        if (fromAccessManagement) requireActivity().finish()
        else findNavController().navigate(R.id.action_createACodeFragment_to_installationGuide)
    }

    private fun save(code: String) {
        val credentials = viewModel.userCredentials ?: return
        viewModel.updateUserCredentialsRequest.apply {
            addProperty("type", AlarmCredentialType.PinCode.value)
            addProperty("pin", code)
        }
        viewModel.updateAlarmUserCredentials(credentials.alarmId, credentials.credentialId)
    }
}
