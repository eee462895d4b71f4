/*
 * Draws a top bar with a localized title and a left-arrow icon whose click runs the back callback
 * given at construction; Render must run inside composable code.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

internal class TopBarContent(
    private val onBack: () -> Unit,
) {
    @Composable
    internal fun Render() {
        PelneTroTopBar(
            title = stringResource(R.string.drawerBottomItemLabel),
            icon = Icons.ARROW_LEFT.resId,
            iconClick = onBack,
        )
    }
}
