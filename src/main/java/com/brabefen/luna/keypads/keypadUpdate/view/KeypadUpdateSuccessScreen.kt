/*
 * Shows the confirmation screen after a keypad update succeeds, with the product image taken from
 * KeypadResourcesViewModel. KeypadUpdateSuccessScreen collects the image URL flow as Compose
 * state, so the screen recomposes whenever the URL changes. It passes that URL to showSuccessInfo,
 * which fills a single-button information screen.
 */
package com.brabefen.luna.keypads.keypadUpdate.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.keypads.common.viewmodel.KeypadResourcesViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

@Composable
fun KeypadUpdateSuccessScreen(
    keypadResourcesViewModel: KeypadResourcesViewModel,
    onContinue: () -> Unit,
    showInfo: Boolean,
    onCloseIcon: () -> Unit,
) {
    showSuccessInfo(
        keypadResourcesViewModel.productImageUrl.collectAsState().value,
        onContinue,
        showInfo,
        onCloseIcon
    )
    // Back navigation is swallowed on this screen
    BackHandler {}
}

@Composable
fun showSuccessInfo(
    productImageUrl: String?,
    onContinue: () -> Unit,
    showInfo: Boolean,
    onCloseIcon: () -> Unit,
) {
    // The close icon is always shown, and the close icon and the primary button each call back to
    // the caller. When showInfo is false, the description is set to an empty string instead of
    // being omitted.
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.keypads_update_success_title),
        infoMessage = if (showInfo) stringResource(id = R.string.keypads_update_success_description) else "",
        primaryButtonText = stringResource(id = R.string.keypads_invitation_keypad_set_up_button),
        showCloseIcon = true,
        onCloseClick = onCloseIcon,
        onPrimaryButtonClick = onContinue,
        productImageUrl = productImageUrl
    )
}
