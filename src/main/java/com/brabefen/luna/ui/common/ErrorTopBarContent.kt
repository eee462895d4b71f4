/*
 * Renders an error screen's top bar from constructor values: showBackIcon adds the left-arrow
 * navigation icon and showCloseIcon adds the trailing XMARK icon, with null hiding either one.
 * Both click handlers are passed whatever the flags say.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

class ErrorTopBarContent(
    private val showCloseIcon: Boolean,
    private val showBackIcon: Boolean,
    private val title: String,
    private val onNavigationClick: () -> Unit,
    private val onActionClick: () -> Unit,
) {

    @Composable
    fun composeTopBar() {
        PelneTroTopBar(
            title = title,
            navIcon = if (showBackIcon) Icons.ARROW_LEFT.resId else null,
            onNavClick = onNavigationClick,
            trailingIcon = if (showCloseIcon) Icons.XMARK.resId else null,
            onTrailingClick = onActionClick
        )
    }
}
