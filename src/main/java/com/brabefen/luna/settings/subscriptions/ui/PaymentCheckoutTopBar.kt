/*
 * Draws the checkout top bar with a fixed string-resource title and a left-arrow navigation icon
 * whose click calls the onBack callback given at construction.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/**
 * Customized top app bar.
 */
internal class PaymentCheckoutTopBar(private val onBack: () -> Unit) {
    @Composable
    fun Content() {
        PelneTroTopBar(
            title = stringResource(R.string.payment_winedirect),
            navigationIcon = Icons.ARROW_LEFT.resId,
            onNavigationClick = onBack,
        )
    }
}
