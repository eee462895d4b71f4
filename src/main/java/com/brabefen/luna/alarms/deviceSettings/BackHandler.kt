package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.Composable

/**
 * The system back handler of the app's Compose screens: while [enabled], a back press calls
 * [onBack] instead of leaving the screen. Hands on to the activity library's BackHandler.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.activity.compose.BackHandler(enabled = enabled, onBack = onBack)
}
