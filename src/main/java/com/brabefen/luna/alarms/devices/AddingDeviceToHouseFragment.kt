package com.brabefen.luna.alarms.devices

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult

/**
 * This is the progress screen for when the device is added to a house.
 */
@Composable
fun AddingDeviceToHouseScreen(result: ViewModelResult<AlarmDevice>, serialNumber: String,
                              deviceName: String, onSuccess: (AlarmDevice)->Unit, onFailure: (String)->Unit) {
    when (result) {
        is ViewModelResult.Processing -> {
            val title = stringResource(R.string.alarms_adding_to_house_title)
            val context = LocalContext.current
            // The serial number fills the format argument of the message string.
            val message = context.getString(R.string.alarms_adding_to_house_message, serialNumber)
            ProgressScreen(title, message)
        }
        is ViewModelResult.Success -> {
            val device = result.value
            // This runs during composition, so onSuccess fires again on every recomposition while
            // the result stays Success and must tolerate repeated calls.
            onSuccess(device)
        }
        is ViewModelResult.Failure -> {
            val error = result.message.toString()
            // Like onSuccess, this is invoked from composition and can repeat on recomposition.
            onFailure(error)
        }
    }
}
