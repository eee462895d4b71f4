/*
 * Shows the confirmation after a successful reset, with the title, success message, product image
 * and a single Done button. The image URL comes from the shared DoorPositionSensorViewModel. Done
 * calls the caller's onDone, and system back is disabled.
 */
package com.brabefen.luna.doorpositionsensors.reset.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

@Composable
fun DoorPositionSensorResetSuccessScreen(
    doorPositionSensorViewModel: DoorPositionSensorViewModel,
    onDone: () -> Unit
) {
    // collectAsState subscribes to the URL flow, so the screen recomposes whenever the image URL
    // changes.
    val productImageUrl = doorPositionSensorViewModel.productImageUrl.collectAsState().value
    SuccessContent(productImageUrl, onDone)
    // With back consumed, the Done button's onDone is this screen's way to move on.
    BackHandler(onBack = {})
}

@Composable
private fun SuccessContent(productImageUrl: String, onDone: () -> Unit) {
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.dps_title),
        infoMessage = stringResource(id = R.string.dps_reset_success_message),
        primaryButtonText = stringResource(id = R.string.done_button_title),
        onPrimaryButtonClick = { onDone() },
        productImageUrl = productImageUrl
    )
}
