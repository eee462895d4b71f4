/*
 * Draws an empty strip as wide as its parent, filled with the primary background colour, whose
 * height is a 24 dp spacer plus the caller's padding.
 */
package com.pelnetro.design.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnetro.design.theme.MainTheme

/** A plain header strip for a Scaffold's top bar: the screen's background colour inside the given padding. */
@Composable
fun PelneTroHeader(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
) {
    // The background is applied before the padding, so the colour also covers the padded area;
    // e.g. 16 dp top padding gives a 40 dp coloured strip.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(MainTheme.colors.backgroundPrimary)
            .padding(contentPadding)
    ) {
        Spacer(Modifier.height(24.dp))
    }
}
