/*
 * Shows a full-width alert row on the theme's negative background, padded by spacing16. The row
 * holds a spacing24-sized icon, a spacing16 gap, then the text, with the icon and text in the
 * inverse primary content color. The caller's modifier comes first in the chain, ahead of these
 * settings.
 */
package com.brabefen.luna.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun EventTriggeredAlert(text: String, modifier: Modifier = Modifier, isPanic: Boolean = false) {
    // Children are start-aligned and centered vertically, so the icon stays level with the middle
    // of the text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(color = MainTheme.colors.backgroundNegative)
            .padding(MainTheme.dimens.spacing16),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PelneTroIcon(
            modifier = Modifier.size(MainTheme.dimens.spacing24),
            icon = if (isPanic) Icons.PANIC_BUTTON else Icons.EXCLAMATION_TRIANGLE,
            tint = MainTheme.colors.contentInversePrimary
        )
        Spacer(modifier = Modifier.width(MainTheme.dimens.spacing16))
        PelneTroLabelMediumText(text = text, color = MainTheme.colors.contentInversePrimary)
    }
}
