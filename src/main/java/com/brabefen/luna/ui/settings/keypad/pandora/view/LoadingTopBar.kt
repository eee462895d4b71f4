/*
 * Wraps SettingsTopBar, passing on only the back callback.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.view

import androidx.compose.runtime.Composable

@Composable
fun LoadingTopBar(onBack: () -> Unit) {
    SettingsTopBar(onBack)
}
