/*
 * Hosts the hub-pairing confirmation screen in a ComposeView and picks the next setup step when
 * the user continues. The fragment and the screen both read from a view model scoped to the
 * hosting activity, so earlier steps must fill in the setup data and device resources first.
 */
package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class DeviceSuccessfullyPairedToTheHubFragment : Fragment() {

    private val alarmSetupViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    /**
     * Chooses the destination from the paired device's serial: shock sensors go to break-in sensor
     * type configuration, keypads go to code creation with the alarm id and current user id, and
     * all others go to the installation guide. The shock sensor check runs first, so a serial
     * matching both goes there.
     */
    private fun navigateAfterPairing() {
        if (with(SerialNumberCollectorUtil) { alarmSetupViewModel.alarmSetupData.serial.isShockSensor })
            findNavController().navigate(
                DeviceSuccessfullyPairedToTheHubFragmentDirections
                    .actionDeviceSuccessfullyPairedToTheHubToBreakInSensorTypeConfigurationFragment()
            )
        else if (with(SerialNumberCollectorUtil) { alarmSetupViewModel.alarmSetupData.serial.isKeypad })
            findNavController().navigate(
                DeviceSuccessfullyPairedToTheHubFragmentDirections
                    .actionDeviceSuccessfullyPairedWithHubToCreateACodeFragment(
                        alarmSetupViewModel.alarmSetupData.alarmId,
                        User.currentUser().userID,
                        false,
                        false
                    )
            )
        else
            findNavController().navigate(
                DeviceSuccessfullyPairedToTheHubFragmentDirections
                    .actionDeviceSuccessfullyPairedToInstallationGuideFragment()
            )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return ComposeView(requireContext()).apply {
            setContent {
                // A missing image set or product image becomes an empty URL rather than null.
                DeviceSuccessfullyConnectedToTheHubScreen(
                    alarmSetupViewModel.deviceResources.mainImageUrls?.productImage.orEmpty(),
                    onContinue = ::navigateAfterPairing)
            }
        }
    }
}
