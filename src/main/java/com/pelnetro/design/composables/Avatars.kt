/*
 * Draws circular avatars in two sizes, either from a theme icon or from an image painter, and
 * falls back to text in a circle when no painter is given. The icon and text paths end in
 * CircleBackground, and the image path ends in CircleImage. The enabled flag is passed down each
 * path and selects the disabled colors, half alpha or greyscale. Small avatars use spacing48 and
 * large ones use spacing96.
 */
package com.pelnetro.design.composables

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun PelneTroSmallAvatar(
  modifier: Modifier = Modifier,
  icon: Icons,
  enabled: Boolean = true
) {
  // IconAvatar draws its own unsized CircleBackground, which wraps the icon with the same fill.
  // This outer box is the one that fixes the visible diameter.
  CircleBackground(
      modifier = modifier.size(MainTheme.dimens.spacing48),
      enabled = enabled) {
    IconAvatar(
        icon = icon,
        enabled = enabled)
  }
}

@Composable
fun PelneTroLargeAvatar(
  modifier: Modifier = Modifier,
  icon: Icons,
  enabled: Boolean = true
) {
  CircleBackground(
      modifier = modifier.size(MainTheme.dimens.spacing96),
      enabled = enabled) {
    // The icon is raised from the default spacing24 to spacing48, so it keeps half of the 96
    // diameter.
    IconAvatar(
        icon = icon,
        iconSize = MainTheme.dimens.spacing48,
        enabled = enabled)
  }
}

@Composable
fun CircleImage(modifier: Modifier = Modifier, painter: Painter, enabled: Boolean) {
  // Disabled images are drawn at half opacity, and the greyscale filter below is applied as well.
  val alpha = if (enabled) {
    1f
  } else {
    0.5f
  }

  // Disabled images are drawn in greyscale
  val filter = if (enabled) {
    null
  } else {
    // A saturation of 0 turns each pixel into its grey equivalent.
    ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
  }

  Image(
      painter = painter,
      contentDescription = null,
      modifier = modifier.clip(CircleShape),
      contentScale = ContentScale.FillBounds,
      alpha = alpha,
      colorFilter = filter)
}

@Composable
fun IconAvatar(
    modifier: Modifier = Modifier,
    icon: Icons,
    iconSize: Dp = MainTheme.dimens.spacing24,
    enabled: Boolean = true) {

  val color = if (enabled) {
    MainTheme.colors.contentPrimary
  } else {
    MainTheme.colors.contentDisabled
  }

  // The caller's modifier sizes the circle, not the icon, so the icon stays at iconSize whatever
  // the circle's size is.
  CircleBackground(modifier, enabled) {
    PelneTroIcon(
        modifier = Modifier.size(iconSize),
        icon = icon,
        color = color)
  }
}

@Composable
fun PelneTroLargeAvatar(
    modifier: Modifier = Modifier,
    painter: Painter?,
    placeholderText: String,
    enabled: Boolean = true
) {
  // The let block returns Unit, which is not null, so the elvis branch runs only when painter is
  // null. LargeImage adds its own size, so modifier is passed to it unsized.
  painter?.let {
    LargeImage(
        modifier = modifier,
        painter = it,
        enabled = enabled)
  } ?: InitialAvatar(
      modifier = modifier.size(MainTheme.dimens.spacing96),
      informantText = placeholderText,
      textStyle = MainTheme.typography.headerLarge,
      enabled = enabled)
}

@Composable
fun PelneTroSmallAvatar(
    modifier: Modifier = Modifier,
    painter: Painter?,
    placeholderText: String,
    enabled: Boolean = true,
    showPlaceholder: Boolean = true
) {
  painter?.let {
    SmallImage(
        modifier = modifier,
        painter = it,
        enabled = enabled)
  } ?: run {
    // With no painter and showPlaceholder set to false, nothing is emitted and the avatar takes up
    // no space.
    if (showPlaceholder) InitialAvatar(
      modifier = modifier.size(MainTheme.dimens.spacing48),
      informantText = placeholderText,
      enabled = enabled)
  }
}

@Composable
fun CircleBackground(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    content: @Composable BoxScope.() -> Unit) {

  // The clip comes before background, so the fill is painted only inside the circle.
  Box(
      modifier = modifier
          .clip(CircleShape)
          .background(color = if (enabled) {
            MainTheme.colors.backgroundSecondary
          } else {
            MainTheme.colors.backgroundDisabled
          }),
      contentAlignment = Alignment.Center,
      content = content)
}

@Composable
fun InitialAvatar(
    modifier: Modifier = Modifier,
    informantText: String,
    textStyle: TextStyle = MainTheme.typography.labelLarge,
    enabled: Boolean = true
) {
  CircleBackground(
      modifier = modifier,
      enabled = enabled
  ) {
    // The text is shown exactly as given, and nothing here shortens it to initials.
    Title(
        text = informantText,
        color = if (enabled) {
          MainTheme.colors.contentSecondary
        } else {
          MainTheme.colors.contentDisabled
        },
        textStyle = textStyle
    )
  }
}

@Composable
fun LargeImage(
    modifier: Modifier = Modifier,
    painter: Painter,
    enabled: Boolean
) {
  CircleImage(
      modifier = modifier.size(MainTheme.dimens.spacing96),
      painter = painter,
      enabled = enabled)
}

@Composable
fun SmallImage(
    modifier: Modifier = Modifier,
    painter: Painter,
    enabled: Boolean
) {
  CircleImage(
    modifier = modifier.size(MainTheme.dimens.spacing48),
    painter = painter,
    enabled = enabled
  )
}
