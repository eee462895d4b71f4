/*
 * Builds the keypad setup prompt as a two-button information screen, with a quit confirmation
 * dialog shown on back navigation, plus a design-time preview.
 */
@file:JvmName("SetupKeypadFragmentKt")

package com.brabefen.luna.alarms.devices

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen

@Composable
fun SetupKeypadScreen(
    onDismissSetup: () -> Unit,
    onSetupLater: () -> Unit,
    onSetup: () -> Unit,
    productImageUrl: String
) {
    // Kept across recompositions only; the flag resets when the composable leaves composition.
    val isQuitDialogShown = remember { mutableStateOf(false) }
    if (isQuitDialogShown.value) {
        // Drawn on top of the screen while the flag is true; cancelling clears the flag, and
        // confirming calls onDismissSetup.
        QuitDeviceSetUpConfirmationDialog(
            onDismissClicked = { isQuitDialogShown.value = false },
            onConfirmClicked = onDismissSetup
        )
    }

    DoubleButtonInformationScreen(
        title = stringResource(id = R.string.setup_keypad),
        message = stringResource(id = R.string.setup_keypad_subtext),
        primaryButtonText = stringResource(id = R.string.setup_keypad),
        secondaryButtonText = stringResource(id = R.string.later),
        onNavigateBack = { isQuitDialogShown.value = true },
        onPrimaryButtonClick = onSetup,
        onSecondaryButtonClick = onSetupLater,
        productImageUrl = productImageUrl
    )
}

@Preview
@Composable
fun SetupKeypadScreenPreview() {
    // Empty callbacks and URL let the layout render without a fragment or loaded resources.
    SetupKeypadScreen(
        onDismissSetup = { /* no-op */ },
        onSetupLater = { /* no-op */ },
        onSetup = { /* no-op */ },
        productImageUrl = ""
    )
}
