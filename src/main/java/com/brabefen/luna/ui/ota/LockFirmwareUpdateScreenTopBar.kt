/*
 * Top bar for the update screen while updating, titled from the updating string.
 */
package com.brabefen.luna.ui.ota

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar

/**
 * Provides the TopBar of the LockFirmwareUpdateScreen
 */
object LockFirmwareUpdateScreenTopBar {
    /**
     * LockFirmwareUpdateScreenSubtitleTopBar shows this same string resource in its own top bar.
     */
    val Content = @Composable {
        PelneTroTopBar(
            title = stringResource(id = R.string.lock_firmware_update_screen_top_bar_title_updating)
        )
    }
}
