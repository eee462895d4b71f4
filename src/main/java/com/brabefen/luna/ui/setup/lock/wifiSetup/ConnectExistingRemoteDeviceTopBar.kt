/*
 * Wraps the shared top bar with the existing-device title string, and exposes one reusable
 * instance through the companion object for screens to render.
 */
package com.brabefen.luna.ui.setup.lock.wifiSetup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar

internal class ConnectExistingRemoteDeviceTopBar {
    @Composable
    fun renderTopBar() {
        PelneTroTopBar(title = stringResource(id = R.string.lock_setup_choose_wifi_option_existing_device_title))
    }

    companion object {
        internal val instance = ConnectExistingRemoteDeviceTopBar()
    }
}
