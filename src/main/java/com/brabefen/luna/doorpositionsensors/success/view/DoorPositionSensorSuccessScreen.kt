package com.brabefen.luna.doorpositionsensors.success.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

/** The door position sensor is set up: its picture, and a button that ends the setup. Back does nothing here. */
@Composable
fun DoorPositionSensorSuccessScreen(viewModel: DoorPositionSensorViewModel, onDone: () -> Unit) {
    val productImageUrl = viewModel.productImageUrl.collectAsState().value
    SingleButtonInformationScreen(
        title = stringResource(R.string.dps_added),
        infoMessage = stringResource(R.string.dps_title),
        primaryButtonText = stringResource(R.string.dps_add_to_dashboard_button),
        onPrimaryButtonClick = onDone,
        productImageUrl = productImageUrl
    )
    BackHandler { }
}
