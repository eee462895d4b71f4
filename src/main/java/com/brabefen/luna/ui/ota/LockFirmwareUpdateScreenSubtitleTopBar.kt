package com.brabefen.luna.ui.ota

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar

/**
 * Provides a second TopBar of the LockFirmwareUpdateScreen with the same title
 */
object LockFirmwareUpdateScreenSubtitleTopBar {
    /**
     * Shows the same title string as LockFirmwareUpdateScreenTopBar; changing one leaves the
     * other unchanged.
     */
    val Content = @Composable {
        PelneTroTopBar(
            title = stringResource(id = R.string.lock_firmware_update_screen_top_bar_title_updating)
        )
    }
}
