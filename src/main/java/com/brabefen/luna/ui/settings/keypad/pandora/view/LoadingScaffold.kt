/*
 * Shows a loading placeholder: the shared settings top bar, which keeps back navigation available,
 * above an indeterminate spinner.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.view

import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun LoadingScaffold(onBack: () -> Unit) {
    // The slot's padding keeps the spinner clear of the top bar.
    Scaffold(
        topBar = { SettingsTopBar(onBack) },
        content = { CircularProgressIndicator(Modifier.padding(it)) }
    )
}
