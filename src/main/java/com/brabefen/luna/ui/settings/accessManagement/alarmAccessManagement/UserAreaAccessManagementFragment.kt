/*
 * Builds a Compose screen for assigning a user's alarm credential to a security area, and sends
 * area changes to two activity-scoped view models. onCreateView reads the user's credentials from
 * DigitalPersonalCodeViewModel, takes the key fob id from them and, on first composition, requests
 * the alarm's security areas and device details. The starting selection comes from the
 * credential's areaArm list and is handed to ChooseSecurityArea; a credential picked there
 * replaces both the held credentials and the selection. onSecurityAreaChanged writes the chosen
 * area into the shared update request, sends it, then passes the area to the device settings view
 * model with the selected key fob.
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
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.alarms.model.SecurityArea
import com.google.gson.JsonArray
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class UserAreaAccessManagementFragment : Fragment() {

    /**
     * Both view models are scoped to the host activity, so their state is shared with other
     * fragments of that activity.
     */
    private val alarmDeviceSettingsViewModel: AlarmDeviceSettingsViewModel
            by activityViewModels()

    private val digitalPersonalCodeViewModel: DigitalPersonalCodeViewModel
            by activityViewModels()

    /**
     * Reassigned on every composition and by onCredentialsResponseSelected; onSecurityAreaChanged
     * reads whichever value was set last.
     */
    private var userCredentials: CredentialsResponse? = null

    /**
     * Null whenever the device currently shown is not a KeyFob.
     */
    private var selectedKeyFob: KeyFob? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireActivity()).apply {
            setContent {
                val updateUserCredentials by digitalPersonalCodeViewModel.updateCredentials.collectAsState()
                val currentAlarmDevice by alarmDeviceSettingsViewModel.currentDevice.collectAsState()
                val statusBarColor = requireActivity().window.statusBarColor
                userCredentials = digitalPersonalCodeViewModel.getUserCredentials()
                // Id of the first credential of key fob type, falling back to an empty string when
                // there is none.
                val keyFobId = this@UserAreaAccessManagementFragment.userCredentials?.credentials?.firstOrNull {
                    it.type == AlarmCredentialType.KeyFob.value
                }?.keyFobId ?: ""

                this@UserAreaAccessManagementFragment.selectedKeyFob = currentAlarmDevice as? KeyFob

                // Keyed on Unit, so the requests run once when the content enters composition, not
                // on each recomposition; nothing is requested if alarmId is null.
                LaunchedEffect(Unit) {
                    this@UserAreaAccessManagementFragment.userCredentials?.alarmId?.let {
                        digitalPersonalCodeViewModel.getSecurityAreas(it)
                        alarmDeviceSettingsViewModel.getAlarmDeviceDetails(it, keyFobId)
                    }
                }

                // Computed only on first composition and kept across recompositions. For example,
                // ["ALL_AREAS"] or null gives an empty list, while ["A1"] gives ["A1"].
                val selectedSecurityAreaIds = remember {
                    mutableStateOf<List<String>?>(
                        when {
                            // Checked before first() so an empty list never reaches it.
                            this@UserAreaAccessManagementFragment.userCredentials?.areaArm?.isEmpty() == true -> emptyList<String>()
                            this@UserAreaAccessManagementFragment.userCredentials?.areaArm?.first() == "ALL_AREAS" -> emptyList()
                            this@UserAreaAccessManagementFragment.userCredentials?.areaArm != null -> this@UserAreaAccessManagementFragment.userCredentials?.areaArm!!
                            else -> emptyList()
                        }
                    )
                }

                ChooseSecurityArea(
                    commsUniqueIDs = selectedSecurityAreaIds.value ?: emptyList(),
                    result = updateUserCredentials,
                    onGoBack = {
                        requireActivity().finish()
                    },
                    onSecurityAreaSelected = this@UserAreaAccessManagementFragment::onSecurityAreaChanged,
                    brand = statusBarColor,
                    digitalPersonalCodeViewModel = digitalPersonalCodeViewModel,
                    onCredentialsResponseSelected = {
                        this@UserAreaAccessManagementFragment.userCredentials = it
                        selectedSecurityAreaIds.value = this@UserAreaAccessManagementFragment.userCredentials?.areaArm
                    }
                )
            }
        }
    }

    /**
     * Example with areaArm ["A1"]: choosing A1 returns without sending; choosing A2 sends ["A2"].
     * A null area with empty areaArm also returns early.
     */
    private fun onSecurityAreaChanged(securityArea: SecurityArea?) {
        val selectedSecurityArea = JsonArray()
        when {
            securityArea == null && userCredentials?.areaArm?.isEmpty() == true -> {
                return
            }
            securityArea == null -> {
                // No area given: the update goes out with an empty selection
            }
            // From here securityArea is non-null, since the null case was handled above.
            userCredentials?.areaArm?.isEmpty() == true -> {
                selectedSecurityArea.add(securityArea.areaId)
            }
            // Only the first stored area is compared.
            userCredentials?.areaArm?.first() == securityArea.areaId -> {
                return
            }
            else -> {
                selectedSecurityArea.add(securityArea.areaId)
            }
        }
        // Both keys receive the same array instance.
        digitalPersonalCodeViewModel.updateUserCredentialsRequest.add("areaArm", selectedSecurityArea)
        digitalPersonalCodeViewModel.updateUserCredentialsRequest.add("areaDisarm", selectedSecurityArea)
        digitalPersonalCodeViewModel.updateAlarmUserCredentials(
            userCredentials?.alarmId ?: "",
            userCredentials?.credentialId ?: ""
        )
        // Called after the update is requested; selectedKeyFob may be null here.
        alarmDeviceSettingsViewModel.updateSecurityAreaIfNotAlreadySelected(
            selectedKeyFob,
            securityArea
        )
    }
}
