package com.pelnetro.design.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.theme.MainTheme

/** A plain block shown in place of an image while it loads or when it fails to load. */
@Composable
fun PelneTroImagePlaceholder(modifier: Modifier = Modifier) {
    Box(modifier = modifier.background(MainTheme.colors.backgroundDisabled))
}
