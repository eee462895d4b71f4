package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ManageUserAlarmCodeFragment : Fragment() {

    /**
     * Scoped to the activity, so credentials loaded by other screens of that activity are visible
     * here.
     */
    private val viewModel by activityViewModels<DigitalPersonalCodeViewModel>()
    val args by navArgs<ManageUserAlarmCodeFragmentArgs>()
    private var userCredentials: CredentialsResponse? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireActivity()).apply {
            setContent {
                val statusBarColor = requireActivity().window.statusBarColor
                // Kept in a field so that saving and deleting act on the same credentials the
                // screen shows.
                userCredentials = viewModel.userCredentials
                // Not keyed, so the PIN is read only when this first composes; later changes to
                // the view model's credentials do not reset what the user has typed. It is empty
                // when there are no credentials or no PinCode entry.
                val codeValue = remember {
                    val currentPinCode =
                        userCredentials?.credentials?.find {
                            it.type == AlarmCredentialType.PinCode.value
                        }?.pin ?: ""

                    mutableStateOf(currentPinCode)
                }
                ManageUserAlarmCodeScreen(
                    viewModel = viewModel,
                    isSuperUser = userCredentials?.isSuperuser == true,
                    showBanner = args.showPositiveBanner,
                    code = codeValue.value,
                    statusBarColor = statusBarColor,
                    onSaveCode = ::onSaveCode,
                    onUpdateCode = {
                        codeValue.value = it
                    },
                    ::navigateToDigitalPersonalCode,
                    ::deleteCredentials,
                    ::finishActivity,
                    finishHost = {
                        requireActivity().finish()
                    },
                )
            }
        }
    }

    private fun onSaveCode(updatedCode: String) {
        viewModel.run {
            // This request object lives in the shared view model, so its type and PIN are set
            // again on every save.
            updateUserCredentialsRequest.apply {
                addProperty("type", AlarmCredentialType.PinCode.value)
                addProperty("pin", updatedCode)
            }
            // Empty ids are sent if no credentials were loaded.
            updateAlarmUserCredentials(
                this@ManageUserAlarmCodeFragment.userCredentials?.alarmId ?: "",
                this@ManageUserAlarmCodeFragment.userCredentials?.credentialId ?: "",
            )
        }
    }

    private fun navigateToDigitalPersonalCode() {
        findNavController().navigate(
            ManageUserAlarmCodeFragmentDirections.actionManageUserAlarmCodeToDigitalPersonalCode(
                args.deviceId,
                args.userId,
                true,
                true,
            )
        )
    }

    private fun finishActivity(){
        requireActivity().finish()
    }

    private fun deleteCredentials() {
        viewModel.deleteAlarmCredentials(
            userCredentials?.alarmId ?: "",
            userCredentials?.credentialId ?: "",
            type = AlarmCredentialType.PinCode,
        )
    }
}
