package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/**
 * Top bar with the device settings title. The left-arrow navigation icon calls onBack.
 */
class BackButtonTopBar(private val onBack: () -> Unit) {

    @Composable
    operator fun invoke() {
        PelneTroTopBar(
            titleText = stringResource(R.string.settings_device_settings_title),
            navigationIcon = Icons.ARROW_LEFT.resId,
            onNavigation = onBack
        )
    }
}
