package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.Doorbell
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The camera's firmware: the version it runs and, when [updateVersion] is not empty, the one it can update to, with
 * the button that starts the update ([updateClick]); once [isUpdateInProgress], the update is said to run instead.
 * [onDismiss] leaves the screen. [startLiveStream] and [onCheckedChange] are taken in the callers' form; this screen
 * draws nothing from them.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun CameraSubFirmwareUpdate(
    updateClick: () -> Unit,
    doorbell: Doorbell,
    updateVersion: String,
    isUpdateInProgress: Boolean,
    startLiveStream: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val hasUpdate = updateVersion.isNotEmpty()
    Scaffold(
        topBar = {
            PelneTroTopBar(title = stringResource(R.string.settings_camera_info_firmware), navIcon = Icons.ARROW_LEFT.resId, onNavClick = onDismiss)
        },
        bottomBar = {
            if (hasUpdate && !isUpdateInProgress) {
                PelneTroButtonDock {
                    PelneTroPrimaryButton(text = stringResource(R.string.firmware_update), onClick = updateClick)
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            PelneTroCompactItem(
                title = stringResource(R.string.generic_firmware_version),
                subtitle = doorbell.firmwareVersion?.split("-")?.firstOrNull(),
            )
            if (hasUpdate) {
                PelneTroCompactItem(title = stringResource(R.string.generic_firmware_update_available), subtitle = updateVersion)
            }
            when {
                isUpdateInProgress -> R.string.generic_upgrading_firmware
                !hasUpdate -> R.string.dfu_fwu_firmware_up_to_date_title
                else -> null
            }?.let { message ->
                PelneTroParagraphMediumText(modifier = Modifier.padding(MainTheme.dimens.spacing16), text = stringResource(message))
            }
        }
    }
}
