/*
 * Composes the error screens shown when a serial-number check fails. The generic screen hands its
 * title, message and up to three buttons to ErrorScreen. The two already-registered screens share
 * a private layout with a product image, a message and one button. Their messages take the serial
 * number as a format argument, and every action is only passed out through the callbacks.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * A serial number the cloud could not check: scan again, enter it by hand (where offered), get help
 * picking the device, or close.
 */
@Composable
fun ErrorValidatingSerialNumberScreen(
    modifier: Modifier = Modifier,
    onDismissClicked: () -> Unit,
    onGetHelpClicked: () -> Unit,
    onScanAgain: () -> Unit,
    onEnterManually: () -> Unit,
    hasEnterSerialNumberManuallyButton: Boolean,
) {
    // Close, scan again and get help are always shown; manual entry is shown only when
    // hasEnterSerialNumberManuallyButton is true.
    ErrorScreen(
        modifier = modifier,
        title = stringResource(R.string.error_validating_serial_number_generic_title),
        message = stringResource(R.string.error_validating_serial_number_generic_message),
        showCloseButton = true,
        onClose = onDismissClicked,
        showPrimaryButton = true,
        primaryButtonText = stringResource(R.string.geo_likely_not_compatible_into_help_scan_again_button_text),
        onPrimaryButtonClick = onScanAgain,
        showSecondaryButton = hasEnterSerialNumberManuallyButton,
        secondaryButtonText = stringResource(R.string.enter_manually),
        onSecondaryButtonClick = onEnterManually,
        showTertiaryButton = true,
        tertiaryButtonText = stringResource(R.string.get_help),
        onTertiaryButton = onGetHelpClicked,
    )
}

/** The serial number belongs to a device already on this account: show it, or close. */
@Composable
fun ErrorValidatingSerialNumberAlreadyRegisteredToSelfScreen(
    modifier: Modifier = Modifier,
    deviceImageUrl: String?,
    deviceSerialNumber: String,
    onShowDeviceDetailsClicked: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The serial fills the message's format argument; the button and closing go to separate
    // callbacks.
    AlreadyRegisteredScreen(
        modifier = modifier,
        title = stringResource(R.string.error_validating_serial_number_registered_to_self_title),
        message = stringResource(R.string.error_validating_serial_number_registered_to_self_message, deviceSerialNumber),
        deviceImageUrl = deviceImageUrl,
        buttonText = stringResource(R.string.error_validating_serial_number_registered_to_self_button),
        onButtonClick = onShowDeviceDetailsClicked,
        onClose = onDismiss,
    )
}

/** The serial number belongs to a device on another account: the user can only go on without it. */
@Composable
fun ErrorValidatingSerialNumberAlreadyRegisteredToSomeoneElseScreen(
    modifier: Modifier = Modifier,
    deviceImageUrl: String?,
    deviceSerialNumber: String,
    onContinue: () -> Unit,
) {
    // Both the button and the close icon call onContinue, so dismissing and going on lead to the
    // same place.
    AlreadyRegisteredScreen(
        modifier = modifier,
        title = stringResource(R.string.error_validating_serial_number_registered_to_other_title),
        message = stringResource(R.string.error_validating_serial_number_registered_to_other_message, deviceSerialNumber),
        deviceImageUrl = deviceImageUrl,
        buttonText = stringResource(R.string.error_validating_serial_number_registered_to_other_button),
        onButtonClick = onContinue,
        onClose = onContinue,
    )
}

@Composable
private fun AlreadyRegisteredScreen(
    modifier: Modifier,
    title: String,
    message: String,
    deviceImageUrl: String?,
    buttonText: String,
    onButtonClick: () -> Unit,
    onClose: () -> Unit,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The close icon sits in the top bar's nav slot, and tapping it calls onClose.
        PelneTroTopBar(title = title, navIcon = R.drawable.ic_close, onNavClick = onClose)
        // weight(1f) lets the image and text fill the height between the bar and the button, which
        // keeps the button at the bottom.
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The fixed 200 dp height keeps the layout steady; deviceImageUrl may be null and is
            // passed on unchanged.
            ProductImage(modifier = Modifier.fillMaxWidth().height(200.dp), imageUrl = deviceImageUrl)
            Text(text = message, textAlign = TextAlign.Center)
        }
        // Full width with 24 dp of padding on every side.
        PelneTroPrimaryButton(modifier = Modifier.fillMaxWidth().padding(24.dp), text = buttonText, onClick = onButtonClick)
    }
}
