/*
 * Holds a string and draws it as small label text in the theme's secondary color. Content is a
 * RowScope extension, so it can only be called inside a Row.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.MainTheme

internal class SecondaryLabelText(private val text: String) {
    @Composable
    fun RowScope.Content() {
        PelneTroLabelSmallText(
            text = text,
            color = MainTheme.colors.materialColors.secondary,
        )
    }
}
