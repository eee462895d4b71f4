/*
 * Draws the design library's top bar with the bridge setup registration title from string
 * resources, and keeps no state.
 */
package com.brabefen.luna.ui.setup.bridgeV2

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar

object BridgeSetupRegisterTopBar {
    @Composable
    fun TopBarContent() {
        PelneTroTopBar(
            stringResource(R.string.register_bridge_setup_title)
        )
    }
}
