/*
 * Draws a top bar showing the title given at construction, with a left-arrow navigation icon and
 * an order-history trailing icon.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/**
 * Customized top app bar.
 * @property title the title String.
 */
internal class LoadingTopBar(private val title: String) {
    @Composable
    fun Content() {
        // Only icon resource ids are supplied here, with no click callbacks for either icon.
        PelneTroTopBar(
            title = title,
            navigationIcon = Icons.ARROW_LEFT.resId,
            trailingIcon = Icons.ORDER_HISTORY.resId
        )
    }
}
