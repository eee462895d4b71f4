/*
 * Wraps a back callback so a composable can draw a top bar with a left-arrow button that invokes
 * it.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

class BackTopBarContent(
    private val onBack: () -> Unit,
) {
    @Composable
    public fun content() {
        // The title text is read from a string resource when this composes.
        PelneTroTopBar(stringResource(2132086931), Icons.ARROW_LEFT.resId, onBackClick = onBack)
    }
}
