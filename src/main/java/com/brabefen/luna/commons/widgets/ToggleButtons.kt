/*
 * Renders a toggle button that shows one of two icons depending on the checked flag, with one tint
 * for both. The caller owns the checked state and must flip it inside onClick, or the icon never
 * changes.
 */
package com.brabefen.luna.commons.widgets

import androidx.compose.material.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import app.interaction.EmptyInteractionSource

import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.theme.Icons

@Composable
fun TwoIconToggleButton(
    modifier: Modifier = Modifier,
    tint: Color,
    checkedIcon: Icons,
    uncheckedIcon: Icons,
    checked: Boolean,
    onClick: () -> Unit,
){
    // Drops the new checked value and just calls onClick; keying remember on onClick keeps the
    // same lambda until a different onClick is passed.
    val onCheckedChange = remember(onClick){{isChecked: Boolean -> onClick()}}
    // Kept across recompositions so IconToggleButton receives the same interaction source each
    // time.
    val interactions = remember { EmptyInteractionSource() }
    IconToggleButton(checked, onCheckedChange, modifier = modifier, interactionSource = interactions){
        PelneTroIcon(
            icon = if(checked) checkedIcon else uncheckedIcon,
            tint = tint,
        )
    }
}
