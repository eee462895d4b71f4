package com.brabefen.luna.ui.settings.keypad.pandora.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/** The keypad settings page's top bar: its title and a back arrow that leaves the settings. */
@Composable
fun SettingsTopBar(onBack: () -> Unit) {
    PelneTroTopBar(
        title = stringResource(id = R.string.title_setting_keypad),
        navigationIcon = Icons.ARROW_LEFT.resId,
        onNavigationClick = onBack
    )
}
