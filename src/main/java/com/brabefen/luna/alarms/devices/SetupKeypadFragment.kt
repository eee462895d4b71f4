/*
 * Hosts the keypad step of alarm device setup as a Compose screen and wires its three exits. Setup
 * data comes from a view model shared with the activity, so values collected by earlier steps are
 * read here. A second view model, scoped to this fragment, loads the default keypad resources. Its
 * product image URL is passed to the screen once loading succeeds. Quitting finishes the activity,
 * "later" moves to the another-device step, and setup hands the alarm and house ids to
 * setupComplete.
 */
package com.brabefen.luna.alarms.devices

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.common.DeviceSetupInitViewModel
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.setup.SetupDeviceUtils.setupComplete
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SetupKeypadFragment : Fragment() {

    /**
     * Activity-scoped, so every fragment in the same activity sees the same setup data instance.
     */
    private val alarmSetupDataLazy = activityViewModels<AlarmDeviceSetupDataViewModel>()
    private val alarmSetupDataViewModel get() = alarmSetupDataLazy.value

    /**
     * Fragment-scoped, so the loaded resource state is discarded along with this fragment.
     */
    private val deviceSetupInitLazy = viewModels<DeviceSetupInitViewModel>()
    private val deviceSetupInitViewModel get() = deviceSetupInitLazy.value

    /**
     * Expects alarmSetupData to already hold the alarm id and a hub with a house id when the
     * primary button is tapped.
     */
    private fun completeSetup() = alarmSetupDataViewModel.run {
        setupComplete(requireActivity(), alarmSetupData.alarmId, alarmSetupData.asAlarmHub.houseId)
    }

    private fun finishActivity() = requireActivity().finish()

    fun navigateToAnotherDevice() = findNavController().navigate(
        SetupKeypadFragmentDirections.actionSetupKeypadFragmentToSetupAnotherDeviceFragment()
    )

    fun onSetupLater() = navigateToAnotherDevice()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                val deviceResourceState by deviceSetupInitViewModel.deviceResourcesViewState.collectAsState()
                // Keyed on Unit, so the request runs once when the content enters composition, not
                // again when the state it updates triggers recomposition.
                LaunchedEffect(Unit) {
                    deviceSetupInitViewModel.getDefaultDeviceResources(AAEDeviceType.ALARM_KEYPAD)
                }

                // While loading, on failure, or when any nested field is null, the URL falls back
                // to an empty string.
                val url = (deviceResourceState as? ViewModelResult.Success)
                    ?.value
                    ?.mainImageUrls
                    ?.productImage ?: ""

                SetupKeypadScreen(
                    ::finishActivity,
                    ::navigateToAnotherDevice,
                    ::completeSetup,
                    url
                )
            }
        }
    }
}
