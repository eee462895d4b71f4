package com.brabefen.luna.orchestra.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.pelnetro.design.theme.MainTheme

/** A service provider's logo cut to a circle; without a logo (or until it loads) a plain circle. */
@Composable
fun RoundImage(url: Uri?, modifier: Modifier = Modifier) {
    AsyncImage(
        model = url,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier.clip(CircleShape).background(MainTheme.colors.backgroundSecondary)
    )
}
