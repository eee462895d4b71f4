/*
 * Draws a flat circular button with an icon and, when a label is given, a text caption centered
 * under it. The two public overloads differ only in where the icon comes from: a drawable resource
 * id or an Icons value. Each wraps its icon in a composable lambda and hands it, with the shared
 * colors, label and click handler, to RoundColorButtonInternal, which does all the layout.
 */
package com.brabefen.luna.cameras.livestream.view

import androidx.annotation.DrawableRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer8
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * contentDescription defaults to label, so a labeled button is described by its caption unless a
 * caller overrides it. The iconTint default is evaluated where this function is called, outside
 * the Button, so it takes the caller's content color and alpha rather than the button's
 * contentInversePrimary.
 */
@Composable
fun RoundColorButton(
    modifier: Modifier = Modifier,
    spacing: Dp = MainTheme.dimens.spacing64,
    label: String? = null,
    @DrawableRes icon: Int,
    backgroundColor: Color,
    labelColor: Color? = null,
    iconTint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    contentDescription: String? = label,
    onClick: () -> Unit
) {
    RoundColorButtonInternal(
        modifier, spacing, label, backgroundColor, labelColor, onClick,
        iconComposition = {
            Icon(
                painterResource(id = icon),
                contentDescription = contentDescription,
                modifier = Modifier,
                tint = iconTint
            )
        }
    )
}

@Composable
fun RoundColorButton(
    modifier: Modifier = Modifier,
    spacing: Dp = 64.dp,
    label: String? = null,
    icon: Icons,
    backgroundColor: Color,
    labelColor: Color? = null,
    iconTint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    contentDescription: String? = label,
    onClick: () -> Unit
) {
    // The icon is fixed at 36.dp whatever spacing is passed; the semantics block sets a
    // description only when one is non-null, leaving the node without one otherwise.
    RoundColorButtonInternal(
        modifier, spacing, label, backgroundColor, labelColor, onClick,
        iconComposition = {
            PelneTroIcon(
                modifier = Modifier.size(36.dp).semantics { contentDescription?.let { this.contentDescription = it } },
                icon = icon,
                tint = iconTint
            )
        },
    )
}

/**
 * spacing sets the button's width and height, not a gap; with 64.dp the circle is 64 by 64.
 */
@Composable
fun RoundColorButtonInternal(
    modifier: Modifier = Modifier,
    spacing: Dp = 64.dp,
    label: String? = null,
    backgroundColor: Color,
    labelColor: Color? = null,
    onClick: () -> Unit,
    iconComposition: @Composable RowScope.() -> Unit
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Elevation 0 keeps the button flat, and the interaction source is remembered so it
        // survives recomposition.
        Button(
            onClick = onClick,
            modifier = Modifier.size(spacing),
            interactionSource = remember { MutableInteractionSource() },
            elevation = ButtonDefaults.elevation(0.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                backgroundColor = backgroundColor,
                contentColor = MainTheme.colors.contentInversePrimary
            ),
            content = iconComposition
        )
        // With a null label neither the spacer nor the text is emitted, so the column holds only
        // the button.
        label?.let {
            PelneTroVerticalSpacer8()
            // A null labelColor falls back to contentInversePrimary, the same color the button
            // gives its content.
            PelneTroLabelMediumText(
                text = it,
                color = labelColor ?: MainTheme.colors.contentInversePrimary
            )
        }
    }
}
