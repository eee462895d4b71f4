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
            iconNavigation = if (showBackIcon) Icons.ARROW_LEFT.resId else null,
            onClickNavigation = onNavigationClick,
            iconAction = if (showCloseIcon) Icons.XMARK.resId else null,
            onClickAction = onActionClick
        )
    }
}
