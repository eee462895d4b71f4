/*
 * Shows that a keypad's firmware is up to date. The screen composable collects the product image
 * URL from the view model, passes it to a stateless content composable and routes system back to
 * onNavigateBack. The content builds its title, info message, subtitle and message style from
 * string resources, choosing between two text sets by isCompact. It then hands everything to
 * DynamicButtonInformationScreen.
 */
package com.brabefen.luna.keypads.keypadUpdate.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.keypads.common.viewmodel.KeypadResourcesViewModel
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen
import com.brabefen.luna.ui.common.InfoMessageStyle

@Composable
fun KeypadUpToDateScreen(
    keypadResourcesViewModel: KeypadResourcesViewModel,
    firmwareVersion: String,
    isCompact: Boolean = false,
    onNavigateBack: () -> Unit,
    onContinue: () -> Unit,
    isPrimaryButtonEnabled: Boolean,
    onCloseIcon: () -> Unit
) {
    // Collecting as state recomposes the screen whenever productImageUrl emits a new URL.
    val imageUrl by keypadResourcesViewModel.productImageUrl.collectAsState()
    KeypadUpToDateContent(
        imageUrl,
        firmwareVersion,
        isCompact,
        onNavigateBack,
        onContinue,
        isPrimaryButtonEnabled,
        onCloseIcon
    )

    // System back and the on-screen back action both go to onNavigateBack.
    BackHandler { onNavigateBack() }
}

/**
 * isCompact defaults to false, which selects the post-install texts.
 */
@Composable
fun KeypadUpToDateContent(
    imageUrl: String,
    firmwareVersion: String,
    isCompact: Boolean = false,
    onNavigateBack: () -> Unit,
    onContinue: () -> Unit,
    isPrimaryButtonEnabled: Boolean,
    onCloseIcon: () -> Unit
) {
    // With isCompact set, the title, info string, subtitle and PARAGRAPH style are the settings
    // variants. Otherwise the installed-successfully texts are used with LABEL_MEDIUM.
    // firmwareVersion is the format argument of either info string, and the enabled flag is passed
    // on rather than checked here.
    DynamicButtonInformationScreen(
        title = stringResource(id = if (isCompact) R.string.keypad_settings_compact else R.string.keypad_installed_successfully),
        infoMessage = stringResource(
            id = if (isCompact) R.string.keypad_settings_firmware_version else R.string.keypad_version_installed,
            firmwareVersion
        ),
        primaryButtonEnabled = isPrimaryButtonEnabled,
        primaryButtonText = stringResource(R.string.continueButton),
        subtitle = if (isCompact) stringResource(R.string.keypad_is_up_to_date) else stringResource(R.string.keypad_settings_firmware_version),
        onClose = onCloseIcon,
        onNavigateBack = onNavigateBack,
        onPrimaryButtonClick = onContinue,
        infoMessageStyle = if (isCompact) InfoMessageStyle.PARAGRAPH else InfoMessageStyle.LABEL_MEDIUM,
        imageUrl = imageUrl,
    )
}
