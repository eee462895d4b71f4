/*
 * Shows a progress screen while the activity-scoped setup view model adds a device to a house,
 * then navigates to a completion or an error screen. The fragment starts the request and observes
 * addDeviceState as Compose state. The composable shows ProgressScreen while the result is
 * Processing and calls the success or failure callback otherwise. Those callbacks run during
 * composition, so navigateOnce filters out repeated calls.
 */
package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

/**
 * This is the progress screen for when the device is added to a house.
 */
@Composable
fun AddingDeviceToHouseScreen(result: ViewModelResult<AlarmDevice>, serialNumber: String,
                              deviceName: String, onSuccess: (AlarmDevice)->Unit, onFailure: (String)->Unit) {
    // Success and Failure call their callback directly in the composition body, so each
    // recomposition in those states calls it again.
    when (result) {
        is ViewModelResult.Processing -> {
            val title = stringResource(R.string.alarms_adding_to_house_title)
            val context = LocalContext.current
            // The serial number fills the message's format placeholder.
            val message = context.getString(R.string.alarms_adding_to_house_message, serialNumber)
            ProgressScreen(title, message)
        }
        is ViewModelResult.Success -> {
            val device = result.value
            onSuccess(device)
        }
        is ViewModelResult.Failure -> {
            val error = result.message.toString()
            onFailure(error)
        }
    }
}

/** A new alarm device's registration on its hub's alarm, under the name the setup gave it ("deviceName"). */
@AndroidEntryPoint
class AddingDeviceToHouseFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment sees the setup data gathered earlier and the
     * request state survives its recreation.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing argument becomes an empty name rather than failing.
        val deviceName = requireArguments().getString("deviceName").orEmpty()
        // A null savedInstanceState means first creation, so the device is added once and not
        // again after a configuration change.
        if (savedInstanceState == null) setupDataViewModel.addDeviceToHouse(deviceName)
        return ComposeView(requireContext()).apply {
            setContent {
                val result by setupDataViewModel.addDeviceState.collectAsState()
                AddingDeviceToHouseScreen(result, setupDataViewModel.alarmSetupData.serial, deviceName,
                    onSuccess = { navigateOnce(AddingDeviceToHouseFragmentDirections.actionSettingUpDeviceFragmentToDeviceSetupCompleted()) },
                    onFailure = { navigateOnce(AddingDeviceToHouseFragmentDirections.actionSettingUpDeviceFragmentToErrorAddingDeviceToHouses()) })
            }
        }
    }

    /** The screen reports its outcome on each recomposition; only the first report, made here, moves on. */
    private fun navigateOnce(directions: NavDirections) {
        val navController = findNavController()
        // After the first navigation the destination is no longer settingUpDeviceFragment, so
        // later calls do nothing.
        if (navController.currentDestination?.id == R.id.settingUpDeviceFragment) navController.navigate(directions)
    }
}
