/*
 * Draws the settings top bar with a left-arrow navigation icon, and tapping the icon calls onBack.
 * An instance is called like a composable lambda, as in EditDeviceNameContent's Scaffold topBar.
 */
package com.brabefen.luna.ui.common.universal.setting

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

internal class BackTopBar(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PelneTroTopBar(
            title = stringResource(R.string.dashboard_setting_title),
            navIcon = Icons.ARROW_LEFT.resId,
            onNavClick = { onBack() },
        )
    }
}
