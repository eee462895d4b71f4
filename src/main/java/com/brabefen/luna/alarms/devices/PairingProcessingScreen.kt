package com.brabefen.luna.alarms.devices

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProgressScreen

/**
 * The wait while a new device pairs with its hub: its picture and a progress bar, with the back arrow quitting the
 * setup ([onDismiss]); while the hub is listening for the device ([isHioActive]) a hint says what to do.
 */
@Composable
fun PairingProcessingScreen(imageUrl: String, onDismiss: () -> Unit, isHioActive: Boolean) = ProgressScreen(
    title = stringResource(R.string.common_progress_screen_pairing_to_device_msg),
    message = if (isHioActive) stringResource(R.string.alarm_pairing_device_hint) else "",
    productImageUrl = imageUrl,
    onCancel = onDismiss,
)
