/*
 * Composables that draw design-system icons. The three BaseIcon overloads wrap the Material3 Icon
 * for three sources: an Icons value (through its resId), a raw drawable id, or a Painter. Each
 * passes its modifier, description and tint straight through. The PelneTroIcon overloads pick one
 * source from several optional parameters and always pass a null description.
 * PelneTroDeviceItemIcon puts that icon in a rounded tile with the secondary background colour.
 */
package com.pelnetro.design.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Inset between the device item tile's edge and its icon. It is applied on both sides, so a tile
 * 40dp tall gets a 30dp icon.
 */
val iconPadding = 5.dp

/**
 * Default tints copy the current content colour at this alpha, which makes them fully opaque.
 */
private val fullAlpha = 1f

@Composable
fun BaseIcon(
    modifier: Modifier = Modifier,
    icon: Icons,
    contentDescription: String? = null,
    tint: Color
) {
    Icon(
        painter = painterResource(id = icon.resId),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint
    )
}

@Composable
fun PelneTroDeviceItemIcon(
    modifier: Modifier = Modifier,
    icons: Icons? = null,
    integer: Int? = null,
    painter: Painter? = null,
    tint: Color = LocalContentColor.current.copy(alpha = fullAlpha)
) {
    // Clip comes before background so the fill takes the rounded shape. Padding comes after, so it
    // shrinks the constraints the content sees without shrinking the tile.
    BoxWithConstraints(
        modifier = modifier
            .clip(RoundedCornerShape(MainTheme.dimens.spacing8))
            .background(MainTheme.colors.backgroundSecondary)
            .padding(iconPadding),
        contentAlignment = Alignment.Center
    ) {
        // Using maxHeight for both width and height keeps the icon square and fitted to the padded
        // height.
        PelneTroIcon(
            modifier = Modifier.size(maxHeight),
            icons = icons,
            integer = integer,
            painter = painter,
            tint = tint
        )
    }
}

@Composable
fun PelneTroIcon(
    modifier: Modifier = Modifier,
    icons: Icons? = null,
    integer: Int? = null,
    painter: Painter? = null,
    tint: Color = LocalContentColor.current.copy(alpha = fullAlpha),
    // The other name callers give the drawable resource.
    drawableRes: Int? = null,
) {
    // When both ids are given, integer is used and drawableRes is ignored.
    val integer = integer ?: drawableRes
    // First non-null source wins: icons, then integer, then painter. If all three are null,
    // nothing is drawn.
    when {
        icons != null -> {
            BaseIcon(
                modifier = modifier,
                icon = icons,
                contentDescription = null,
                tint = tint
            )
        }
        integer != null -> {
            BaseIcon(
                modifier = modifier,
                resId = integer,
                contentDescription = null,
                tint = tint
            )
        }
        painter != null -> {
            BaseIcon(
                modifier = modifier,
                painter = painter,
                contentDescription = null,
                tint = tint
            )
        }
    }
}

@Composable
fun BaseIcon(
    modifier: Modifier = Modifier,
    resId: Int,
    contentDescription: String? = null,
    tint: Color
) {
    Icon(
        painter = painterResource(id = resId),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint
    )
}

@Composable
fun BaseIcon(
    modifier: Modifier = Modifier,
    painter: Painter,
    contentDescription: String? = null,
    tint: Color
) {
    Icon(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint
    )
}

/** Draws one of the design system's icons; color, when given, wins over tint. */
@Composable
fun PelneTroIcon(
    modifier: Modifier = Modifier,
    icon: Icons? = null,
    tint: Color = LocalContentColor.current.copy(alpha = fullAlpha),
    color: Color? = null,
    // The other names callers give the icon and its colour.
    resource: Icons? = null, resIcon: Icons? = null, id: Icons? = null, image: Icons? = null, iconId: Icons? = null, img: Icons? = null,
    iconDescriptor: Icons? = null, imageVector: Icons? = null, iconColor: Color? = null, tintColor: Color? = null, dynamicTint: Color? = null,
) {
    // Takes the first non-null icon in this parameter order. If none is given, it returns early
    // and draws nothing.
    val icon = icon ?: resource ?: resIcon ?: id ?: image ?: iconId ?: img ?: iconDescriptor ?: imageVector ?: return
    // Colour parameters are tried in this order, and tint is used only when all of them are null.
    BaseIcon(modifier = modifier, icon = icon, contentDescription = null, tint = color ?: iconColor ?: tintColor ?: dynamicTint ?: tint)
}
