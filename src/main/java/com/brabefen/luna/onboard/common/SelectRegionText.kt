/*
 * Draws a full-width, fixed-height rounded box that shows a text value at the left and an icon
 * button at the right. Tapping the box or the icon calls the same onClick. Colors, spacing and
 * typography come from MainTheme, and the icon defaults to a down chevron.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Sets the box's height; the text and the icon are both centered vertically inside it.
 */
private val headerHeight = 48.dp
private val cornerRadius = 6.dp
private val borderWidth = 2.dp

@Composable
fun SelectRegionText(
    modifier: Modifier = Modifier,
    value: String,
    icons: Icons = Icons.CHEVRON_DOWN,
    onClick: () -> Unit
) {
    // The border is drawn, but its transparent color makes it invisible.
    val borderColor = Color.Transparent
    val valueTextStyle =
        MainTheme.typography.paragraphMedium.copy(color = MainTheme.colors.contentSecondary)

    // Both children set their own alignment, which overrides contentAlignment for them.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(headerHeight)
            .background(
                color = MainTheme.colors.backgroundSecondary,
                shape = RoundedCornerShape(cornerRadius)
            )
            .border(
                width = borderWidth,
                color = borderColor,
                shape = RoundedCornerShape(cornerRadius)
            )
            .clickable { onClick.invoke() },
        contentAlignment = Alignment.TopStart
    ) {
        // Text uses contentPrimary because an explicit color argument takes precedence over the
        // color in valueTextStyle.
        Text(
            text = value,
            color = MainTheme.colors.contentPrimary,
            style = valueTextStyle,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = MainTheme.dimens.spacing16)
        )

        // The icon handles its own taps with the same callback, so a tap on it fires onClick once
        // instead of reaching the Box's clickable.
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = MainTheme.dimens.spacing16)
                .width(MainTheme.dimens.spacing24)
        ) {
            PelneTroIcon(icons = icons)
        }
    }
}
