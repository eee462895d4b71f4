package com.brabefen.luna.ui.settings.keypad.pandora.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable

/** A page of the keypad reset: its top bar over its content, which is given the bar's padding. */
@Composable
fun ScaffoldWithTopBar(
    topBar: @Composable () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(topBar = topBar, content = content)
}
