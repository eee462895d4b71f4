/*
 * Top bar for the firmware check screen, titled from a string resource.
 */
package com.brabefen.luna.ui.ota

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar

/**
 * Provides the TopBar Composable for the LockFirmwareCheckScreen
 */
object LockFirmwareCheckScreenTopBar {
    /**
     * Kept as a composable lambda value, so callers can pass it straight into a slot argument.
     */
    val Content = @Composable {
        PelneTroTopBar(
            title = stringResource(id = R.string.lock_firmware_update_screen_top_bar_title),
        )
    }
}
