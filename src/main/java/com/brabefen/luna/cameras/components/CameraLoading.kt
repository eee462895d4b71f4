package com.brabefen.luna.cameras.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

/** A camera's video area while its video loads: a spinner, with [progressTitle] when given. */
@Composable
fun CameraLoading(
    modifier: Modifier = Modifier,
    progressTitle: String? = null,
) {
    Box(modifier = modifier.background(MainTheme.colors.contentPrimary), contentAlignment = Alignment.Center) {
        PelneTroProgressSpinner(text = progressTitle.orEmpty())
    }
}
