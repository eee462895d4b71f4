/*
 * Top bar for the update screen's error case, with its own error title string.
 */
package com.brabefen.luna.ui.ota

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar

/**
 * Provides another TopBar of the LockFirmwareUpdateScreen
 */
object LockFirmwareUpdateScreenErrorTopBar {
    val Content = @Composable {
        // Only a title is passed, so the other PelneTroTopBar parameters keep their defaults.
        PelneTroTopBar(
            title = stringResource(id = R.string.lock_firmware_update_screen_top_bar_title_error),
        )
    }
}
