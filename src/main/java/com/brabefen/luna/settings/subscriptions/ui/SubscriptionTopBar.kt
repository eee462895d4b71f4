package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/**
 * A composable that represents the top bar for a subscription screen.
 *
 * This top bar includes a back button and an order history button.
 *
 * @property onBackClick A lambda that is invoked when the back button is clicked.
 * @property onOrderHistoryClick A lambda that is invoked when the order history button is clicked.
 */
internal class SubscriptionTopBar(
    private val onBackClick: () -> Unit,
    private val onOrderHistoryClick: () -> Unit,
) {

    /**
     * Composes the top bar for the subscription screen.
     */
    @Composable
    operator fun invoke() {
        // The start icon (left arrow) triggers onBackClick and the end icon (order history)
        // triggers onOrderHistoryClick. Icons are passed as resource ids, so swapping them changes
        // only the artwork.
        PelneTroTopBar(
            title = stringResource(com.brabefen.luna.R.string.vehicle_subscription_top_bar_title),
            startIcon = Icons.ARROW_LEFT.resId,
            onStartIconClick = onBackClick,
            endIcon = Icons.ORDER_HISTORY.resId,
            onTrailingClick = onOrderHistoryClick,
        )
    }
}
