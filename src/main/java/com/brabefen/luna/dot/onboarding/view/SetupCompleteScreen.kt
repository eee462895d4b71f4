/*
 * Shows the final onboarding screen with the Dot's product image taken from the view model. The
 * done button and back both call onDone.
 */
package com.brabefen.luna.dot.onboarding.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.dot.onboarding.viewmodel.DotViewModel
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen

/** The last onboarding step: the Dot is paired and installed; the button ends the Dot's onboarding. */
@Composable
fun SetupCompleteScreen(viewModel: DotViewModel, onDone: () -> Unit) {
    // The image URL is "" until the view model has loaded the product image.
    DynamicButtonInformationScreen(
        title = stringResource(R.string.dot_onboarding_setup_complete_title),
        infoMessage = stringResource(R.string.dot_onboarding_setup_complete_description),
        primaryButtonText = stringResource(R.string.done),
        onPrimaryButtonClick = onDone,
        imageUrl = viewModel.productImageUrl.collectAsState().value,
    )
    // onDone doubles as the back action, so going back also finishes onboarding.
    BackHandler(onBack = onDone)
}
