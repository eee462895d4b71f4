package com.brabefen.luna.alarms_cameras_common.geofence.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms_cameras_common.R
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen

/** Tells what the house location is for and that it needs the location permission; set up goes on to pick it. */
@Composable
fun GeoFenceIntroductionScreen(onCloseClick: () -> Unit, onSetupClick: () -> Unit) {
    DynamicButtonInformationScreen(
        title = stringResource(R.string.geofence_introduction_title),
        infoMessage = stringResource(R.string.geofence_introduction_message),
        primaryButtonText = stringResource(R.string.geofence_introduction_set_up),
        onPrimaryButtonClick = onSetupClick,
        onClose = onCloseClick,
    )
}
