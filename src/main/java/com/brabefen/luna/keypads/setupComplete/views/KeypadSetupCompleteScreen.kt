package com.brabefen.luna.keypads.setupComplete.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen

/**
 * The keypad setup's last screen: the keypad's image and two ways on, sharing the keypad with guests or going to
 * the lock's house. Back does nothing here.
 */
@Composable
fun KeypadSetupCompleteScreen(
    imageUrl: String?,
    onShareKeypadClicked: () -> Unit,
    onGoToHomeClicked: () -> Unit,
    doNothing: () -> Unit,
) {
    DoubleButtonInformationScreen(
        title = stringResource(R.string.setup_complete_screen_title),
        message = stringResource(R.string.keypad_installed_successfully),
        productImageUrl = imageUrl,
        primaryButtonText = stringResource(R.string.keypad_setup_share_keypad),
        secondaryButtonText = stringResource(R.string.keypad_setup_go_to_home),
        onPrimaryButtonClick = onShareKeypadClicked,
        onSecondaryButtonClick = onGoToHomeClicked,
    )
    BackHandler(onBack = doNothing)
}
