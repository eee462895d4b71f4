package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroTertiaryButton

/**
 * A composable that represents a tertiary button for a subscription.
 *
 * This button is intended to be used with the [onClick] callback to handle user interactions.
 *
 * @property onClick A lambda that is invoked when the button is clicked.
 */
internal class SubscriptionTertiaryButton(
    private val onClick: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        // Shows the dismiss label and forwards each click to onClick; the button itself holds no
        // state.
        PelneTroTertiaryButton(
            text = stringResource(com.brabefen.luna.R.string.dismiss),
            onClick = { onClick() },
        )
    }
}
