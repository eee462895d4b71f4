/*
 * Shows a placeholder settings screen: one fixed line of text centered in a column that fills the
 * space left inside the theme padding.
 */
package com.brabefen.luna.main.home.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelnetro.design.theme.MainTheme

@Composable
fun MenuSettingsScreen () {
    // Padding comes before fillMaxSize, so the text is centered within the area inside the
    // spacing24 margin on every side.
    Column(
        modifier = Modifier
            .padding(MainTheme.dimens.spacing24)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "This is Menu Settings Screen")
    }
}
