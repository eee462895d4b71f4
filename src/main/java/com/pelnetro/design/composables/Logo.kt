/*
 * Draws a logo's drawable resource stretched to fill the modifier's bounds, with no content
 * description.
 */
package com.pelnetro.design.composables

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.pelnetro.design.theme.Logos

@Composable
public fun PelneTroLogo(
  modifier: Modifier = Modifier,
  logo: Logos,
  enabled: Boolean = true
) {
  // Disabled logos are drawn at half opacity, enabled ones at full.
  Image(
    painter = painterResource(logo.resId),
    contentDescription = null,
    modifier = modifier,
    contentScale = ContentScale.FillBounds,
    alpha = if (enabled) 1f else .5f
  )
}
