/*
 * Shows the confirmation screen after a door position sensor firmware update succeeds. It pulls
 * the product image from the shared sensor view model and offers a single continue button whose
 * action the caller supplies. Back presses do nothing, so onContinue is the only way forward.
 */
package com.brabefen.luna.doorpositionsensors.ota.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

@Composable
fun DoorPositionSensorFirmwareUpdateSuccessScreen(
    doorPositionSensorViewModel: DoorPositionSensorViewModel,
    onContinue: () -> Unit,
    isAlternate: Boolean
) {
    // The image URL is collected as state, so the screen redraws if the view model emits a new
    // URL.
    SuccessContent(
        productImageUrl = doorPositionSensorViewModel.productImageUrl.collectAsState().value,
        onContinue = onContinue,
        isAlternate = isAlternate
    )
    BackHandler(enabled = true) { /* Explicitly ignore back */ }
}

@Composable
private fun SuccessContent(productImageUrl: String, onContinue: () -> Unit, isAlternate: Boolean) {
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.success_message),
        infoMessage = stringResource(R.string.your_vsm_is_updated),
        subtitle = stringResource(id = if (isAlternate) R.string.update_success_alt else R.string.thank_you),
        productImageUrl = productImageUrl,
        primaryButtonText = stringResource(R.string.continue_button),
        onPrimaryButtonClick = { onContinue() }
    )
}
