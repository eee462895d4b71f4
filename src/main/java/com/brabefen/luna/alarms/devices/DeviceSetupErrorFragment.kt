package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

/**
 * An alarm device setup's error page: trying again goes back to the step that failed, which runs
 * again; closing quits the setup.
 */
open class DeviceSetupErrorFragment(@StringRes private val title: Int, @StringRes private val message: Int) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                ErrorScreen(
                    title = stringResource(title),
                    message = stringResource(message),
                    showCloseButton = true,
                    buttonText = stringResource(R.string.try_again),
                    onPrimaryButtonClick = { findNavController().popBackStack() },
                    onClose = { requireActivity().finish() },
                )
            }
        }
}

/** The hub's alarm is armed (on the hub chooser, or as the device was registered): no device joins it then. */
class ErrorAlarmIsArmedFragment : DeviceSetupErrorFragment(
    R.string.alarm_setup_error_alarm_armed_title, R.string.alarm_setup_error_alarm_armed_body)

/** The device's registration on the hub's alarm failed. */
class ErrorAddingDeviceToHousesFragment : DeviceSetupErrorFragment(
    R.string.alarm_setup_error_adding_device_title, R.string.alarms_common_error_generic_message)

/** The device did not come online on its hub. */
class ErrorPairingDeviceToHubFragment : DeviceSetupErrorFragment(
    R.string.alarm_setup_error_pairing_title, R.string.alarms_common_error_generic_message)
