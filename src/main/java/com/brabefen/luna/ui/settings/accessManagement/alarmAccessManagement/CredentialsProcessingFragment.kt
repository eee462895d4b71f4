/*
 * Shows only a progress spinner while it loads an alarm user's credentials, then moves to the
 * screen chosen by the route argument. On first composition it requests the alarm's security
 * areas. When the shared updateCredentials state reports a security-area response, it requests the
 * user's credentials. When a credentials response then arrives, it navigates once, using the alarm
 * id, the user id and the response data. Calls must run in that order: security areas first, then
 * credentials, then navigation.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt entry point, needed for the activity-scoped view model below to be supplied to this
 * fragment.
 */
@AndroidEntryPoint
class CredentialsProcessingFragment : Fragment() {

    /**
     * Scoped to the activity, so a state left in updateCredentials by an earlier screen is the
     * first value collected here; a credentials response is only acted on once this screen has
     * requested credentials.
     */
    private val viewModel: DigitalPersonalCodeViewModel by activityViewModels()
    /**
     * Carries alarmId, userId and route. The route string must exactly match a CredentialsRoute
     * constant name.
     */
    val args: CredentialsProcessingFragmentArgs by navArgs()

    /**
     * The result of the super call is discarded; the returned view is a ComposeView whose content
     * is driven entirely by updateCredentials.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return ComposeView(requireActivity()).apply {
            setContent {
                // Each new value emitted by updateCredentials recomposes this content and
                // re-evaluates the when below.
                val resultState = viewModel.updateCredentials.collectAsState()
                // Held with remember, so it resets to false whenever the composition is recreated.
                // Until this screen sends its own credentials request, any credentials response it
                // sees is left unhandled.
                var credentialsRequested by remember { mutableStateOf(false) }
                // valueOf throws IllegalArgumentException for a name that is not a
                // CredentialsRoute constant, so a bad route argument fails here during
                // composition.
                val route = AlarmUserCredentialsManagementActivity.CredentialsRoute.valueOf(args.route)

                // Keyed on Unit, so it runs once when the content first composes, not on later
                // recompositions.
                LaunchedEffect(Unit) {
                    viewModel.getSecurityAreas(args.alarmId)
                }

                // Always composed, so the spinner stays visible behind every state, including
                // ignored ones.
                ProgressSpinnerModalDefaultText()

                // Loading or error results fall to the outer else and are ignored, which leaves
                // the user on the spinner.
                when (val result = resultState.value) {
                    is ViewModelResult.Success -> {
                        when (val data = result.value) {
                            is DigitalPersonalCodeViewModel.DigitalCodeViewModelState.CredentialsResponseState -> {
                                // This effect starts only when the branch enters composition with
                                // the flag set. It stays active while the state remains a
                                // credentials response, so it does not navigate a second time for
                                // the same state.
                                if (credentialsRequested) LaunchedEffect(Unit) {
                                    when (route) {
                                        AlarmUserCredentialsManagementActivity.CredentialsRoute.CREATE_ALARM_CODE -> {
                                            // Skips navigation if the back stack is already
                                            // showing the digital personal code screen.
                                            if (findNavController().currentDestination?.id !=
                                                R.id.digitalPersonalCode) {
                                                findNavController().navigate(
                                                    CredentialsProcessingFragmentDirections.actionCredentialsProcessingFragmentToDigitalPersonalCode(
                                                        args.alarmId, args.userId, true, false
                                                    )
                                                )
                                            }
                                        }
                                        // The generated action takes userId before alarmId, the
                                        // reverse of the other actions.
                                        AlarmUserCredentialsManagementActivity.CredentialsRoute.MANAGE_ALARM_CODE -> {
                                            val action = CredentialsProcessingFragmentDirections.actionCredentialsProcessingFragmentToManageUserAlarmCode(
                                                args.userId, args.alarmId, false)
                                            findNavController().navigate(action)
                                        }
                                        AlarmUserCredentialsManagementActivity.CredentialsRoute.CHANGE_SECURITY_AREA -> {
                                            // Same guard as the create route, against the area
                                            // access setup destination.
                                            if (findNavController().currentDestination?.id !=
                                                R.id.userAreaAccessSetupFragment) {
                                                findNavController().navigate(
                                                    CredentialsProcessingFragmentDirections.
                                                        actionCredentialsProcessingFragmentToUserAreaAccessManagement()
                                                )
                                            }
                                        }
                                        // Passes the credential id and the armed areas from the
                                        // response. The areas are converted to an array for the
                                        // navigation argument.
                                        AlarmUserCredentialsManagementActivity.CredentialsRoute.REGISTER_KEY_FOB -> {
                                            findNavController().navigate(
                                                CredentialsProcessingFragmentDirections.
                                                    actionCredentialsProcessingFragmentToKeyFobSetupFragment(
                                                        data.userCredentialsResponse.credentialId,
                                                        args.alarmId,
                                                        data.userCredentialsResponse.areaArm.toTypedArray()))
                                        }
                                        AlarmUserCredentialsManagementActivity.CredentialsRoute.MANAGE_KEY_FOB -> {
                                            findNavController().navigate(
                                                CredentialsProcessingFragmentDirections.
                                                    actionCredentialsProcessingFragmentToKeyFobDetailsFragment())
                                        }
                                        AlarmUserCredentialsManagementActivity.CredentialsRoute.SEND_ALARM_CODE -> {
                                            // Falls back to an empty string when there are no
                                            // credentials or the first one has no pin.
                                            val code = data.userCredentialsResponse.credentials?.firstOrNull()?.pin ?: ""
                                            findNavController().navigate(
                                                CredentialsProcessingFragmentDirections.
                                                    actionCredentialsProcessingFragmentToSendAlarmCode(
                                                        code, args.alarmId))
                                        }
                                    }
                                }
                            }
                            is DigitalPersonalCodeViewModel.DigitalCodeViewModelState.AlarmHubSecurityAreaResponseState -> {
                                // The flag is set before the request so that the credentials
                                // response it triggers passes the check above. For example, when
                                // the security areas arrive, the flag flips to true and
                                // getAlarmUserCredentials runs; its response then navigates.
                                LaunchedEffect(Unit) {
                                    credentialsRequested = true
                                    viewModel.getAlarmUserCredentials(
                                        alarmId = args.alarmId, userId = args.userId
                                    )
                                }
                            }
                            else -> {
                                // Ignore
                            }
                        }
                    }
                    else -> {
                        // Ignore
                    }
                }
            }
        }
    }
}
