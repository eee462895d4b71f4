/*
 * Shows a no-internet error for the firmware update check, with a single retry button and a close
 * action.
 */
package com.brabefen.luna.ui.ota

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

@Composable
fun LockFirmwareNetworkErrorScreen(
    onClose:()->Unit,
    onRetry:()->Unit,
){
    // Only the primary button is enabled, and it calls onRetry; onClose is handed to ErrorScreen
    // unchanged, so the caller decides what closing does.
    ErrorScreen(
        title = stringResource(R.string.error_title_main_custom_screen_with_shake_animation),
        message = stringResource(R.string.error_message_check_firmware_updates_no_internet),
        messageTextAlign = TextAlign.Center,
        primaryButtonText = stringResource(R.string.action_try_again),
        hasPrimaryButton = true,
        hasSecondaryButton = false,
        hasTertiaryButton = false,
        onClose = onClose,
        onPrimaryButtonClick = onRetry
    )
}
