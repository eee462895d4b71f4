/*
 * Adapts each keypad scanner route to its screen. The scanner activity supplies the texts, read
 * from its setupResourcesResponse, and the product image; the caller supplies the navigation
 * callbacks. Every route sets one shared MutableState<Boolean> to true where the user asks to
 * close. The private productImage helper takes appDevices' main product image, then
 * deviceBrandedImageURL, then an empty string. For example, a response with appDevices null and a
 * branded URL yields that URL.
 */
package com.brabefen.luna.keypads.keypadScanSetup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brabefen.ble2.BrabeFenScanResult
import com.brabefen.luna.R
import com.brabefen.luna.keypads.keypadScanSetup.views.LinkedKeypadFoundScreen
import com.brabefen.luna.keypads.keypadScanSetup.views.MultipleKeypadsScannedScreen
import com.brabefen.luna.keypads.keypadScanSetup.views.NoKeypadsScannedScreen
import com.brabefen.luna.keypads.keypadScanSetup.views.NoUnpairedLocksFoundScreen
import com.brabefen.luna.keypads.keypadScanSetup.views.RegisterDeviceScreen
import com.brabefen.luna.keypads.keypadScanSetup.views.ScanningForDeviceScreen
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.ui.common.ErrorScreen

/*
 * The keypad scanner's routes: each shows its screen with the texts the scanner picks for the keypad's version;
 * the close icon asks whether to quit (the scanner draws that dialog over every route).
 */

private fun KeypadScannerActivity.productImage(): String =
    setupResourcesResponse.appDevices?.mainImageUrls?.productImage ?: setupResourcesResponse.deviceBrandedImageURL.orEmpty()

/**
 * This route's primary button leaves the setup instead of retrying. It takes no texts from the
 * resources, only the product image.
 */
@Composable
fun NoUnpairedLockRouteComposable(
    keypadScannerActivity: KeypadScannerActivity,
    showAlertDialog: MutableState<Boolean>,
    onExitSetup: () -> Unit,
    onGetHelp: () -> Unit,
) = NoUnpairedLocksFoundScreen(
    onPrimaryButton = onExitSetup,
    onSecondaryButton = onGetHelp,
    onCloseIcon = { showAlertDialog.value = true },
    productImageUrl = keypadScannerActivity.productImage(),
)

/**
 * with makes the activity the receiver, so the text getters and setupResourcesResponse below
 * resolve against that activity.
 */
@Composable
fun NoKeypadFoundRouteComposable(
    keypadScannerActivity: KeypadScannerActivity,
    showAlertDialog: MutableState<Boolean>,
    onRetry: () -> Unit,
    onGetHelp: () -> Unit,
) = with(keypadScannerActivity) {
    // Retry is the primary button and help the tertiary one; no secondary button is passed.
    NoKeypadsScannedScreen(
        title = getErrorTitleText(setupResourcesResponse),
        primaryButtonText = getRetryText(setupResourcesResponse),
        onPrimaryButton = onRetry,
        onTertiaryButton = onGetHelp,
        onCloseIcon = { showAlertDialog.value = true },
        message = getNoDeviceText(setupResourcesResponse),
    )
}

/**
 * Unlike the no-keypad route, no title is passed, and the message comes from the body text rather
 * than the no-device text.
 */
@Composable
fun MultipleKeypadsFoundComposable(
    keypadScannerActivity: KeypadScannerActivity,
    showAlertDialog: MutableState<Boolean>,
    onRetry: () -> Unit,
    onGetHelp: () -> Unit,
) = with(keypadScannerActivity) {
    // The retry and help callbacks are wired the same way as on the no-keypad screen.
    MultipleKeypadsScannedScreen(
        primaryButtonText = getRetryText(setupResourcesResponse),
        onPrimaryButton = onRetry,
        onTertiaryButton = onGetHelp,
        onCloseIcon = { showAlertDialog.value = true },
        message = getBodyText(setupResourcesResponse),
    )
}

/**
 * Among the result routes here, this is the one whose primary button moves the setup forward
 * instead of retrying.
 */
@Composable
fun RegisterDeviceRouteComposable(
    keypadScannerActivity: KeypadScannerActivity,
    showAlertDialog: MutableState<Boolean>,
    onContinue: () -> Unit,
    onGetHelp: () -> Unit,
) = with(keypadScannerActivity) {
    // Title, info message and button label all come from the resources, and the product image is
    // shown with them.
    RegisterDeviceScreen(
        title = getTitleText(setupResourcesResponse),
        infoMessage = getSubtitleText(setupResourcesResponse),
        primaryButtonText = getPrimaryButtonText(setupResourcesResponse),
        onPrimaryButton = onContinue,
        onTertiaryButton = onGetHelp,
        onCloseIcon = { showAlertDialog.value = true },
        productImageUrl = productImage(),
    )
}

/**
 * Passes every scan outcome straight on to the caller. A scan failure is reported as
 * onBleConnectionError. An initialization error has no route of its own: it raises the quit dialog
 * instead.
 */
@Composable
fun KeypadAScannerRouteComposable(
    keypadScannerActivity: KeypadScannerActivity,
    showAlertDialog: MutableState<Boolean>,
    onKeypadFound: (BrabeFenScanResult) -> Unit,
    onNoKeypadFound: () -> Unit,
    onLinkedKeypadFound: (String) -> Unit,
    onMultipleKeypadsFound: () -> Unit,
    onBleConnectionError: () -> Unit,
    onRegisteredToCurrentUser: (SetupResourcesResponse) -> Unit,
    onRegisteredToAnotherUser: (SetupResourcesResponse) -> Unit,
) = ScanningForDeviceScreen(
    model = keypadScannerActivity.scanKeypadViewModel,
    onKeypadFound = onKeypadFound,
    onNoKeypadFound = onNoKeypadFound,
    onLinkedKeypadFound = onLinkedKeypadFound,
    onMultipleKeypadsFound = onMultipleKeypadsFound,
    onScanFailed = onBleConnectionError,
    onCurrentUserError = onRegisteredToCurrentUser,
    onAnotherUserError = onRegisteredToAnotherUser,
    onInitializationError = { showAlertDialog.value = true },
    productImageUrl = keypadScannerActivity.productImage(),
)

/**
 * Reached when the scan finds a keypad that is already linked; the String passed to
 * onLinkedKeypadFound is not read here.
 */
@Composable
fun LinkedKeypadFoundComposable(
    keypadScannerActivity: KeypadScannerActivity,
    showAlertDialog: MutableState<Boolean>,
    onRetry: () -> Unit,
    onGetHelp: () -> Unit,
) = with(keypadScannerActivity) {
    // The message is built from the resources together with the activity's resetCode.
    LinkedKeypadFoundScreen(
        title = getErrorTitleText(setupResourcesResponse),
        primaryButtonText = getRetryText(setupResourcesResponse),
        onPrimaryButton = onRetry,
        onTertiaryButton = onGetHelp,
        onCloseIcon = { showAlertDialog.value = true },
        message = getResetCodeMessage(setupResourcesResponse, resetCode),
    )
}

/**
 * onBack returns a Boolean, as NavController.popBackStack does. Here it is wrapped in a Unit
 * lambda and its result is dropped, so "try again" just goes back one screen.
 */
@Composable
fun NoNetworkRouteComposable(
    keypadScannerActivity: KeypadScannerActivity,
    showAlertDialog: MutableState<Boolean>,
    onBack: () -> Boolean,
) = ErrorScreen(
    title = keypadScannerActivity.getErrorTitleText(keypadScannerActivity.setupResourcesResponse),
    message = stringResource(R.string.keypad_setup_no_network),
    primaryButtonText = stringResource(R.string.tryAgainButton),
    onPrimaryButtonClick = { onBack() },
    showCloseButton = true,
    onClose = { showAlertDialog.value = true },
)

/**
 * Unlike the no-network route, "try again" here goes on to the register-device route rather than
 * back. Both error routes take the title from the resources and the message from the app's
 * strings.
 */
@Composable
fun NoBleConnectionComposable(
    keypadScannerActivity: KeypadScannerActivity,
    showAlertDialog: MutableState<Boolean>,
    onNavigateToRegisterDevice: () -> Unit,
) = ErrorScreen(
    title = keypadScannerActivity.getErrorTitleText(keypadScannerActivity.setupResourcesResponse),
    message = stringResource(R.string.keypad_setup_no_bluetooth),
    primaryButtonText = stringResource(R.string.tryAgainButton),
    onPrimaryButtonClick = onNavigateToRegisterDevice,
    showCloseButton = true,
    onClose = { showAlertDialog.value = true },
)
