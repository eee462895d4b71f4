/*
 * Wraps statusContent in a class that captures its two click callbacks, failure flag, optional
 * icon resource and message, then forwards them unchanged whenever the instance is invoked.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.Composable

internal class StatusContentLambda(
    private val onPrimaryClick: () -> Unit,
    private val onSecondaryClick: () -> Unit,
    private val isFailure: Boolean,
    private val iconRes: Int?,
    private val message: String
) {
    @Composable
    operator fun invoke() {
        statusContent(
            onPrimaryClick = onPrimaryClick,
            onSecondaryClick = onSecondaryClick,
            isFailure = isFailure,
            iconRes = iconRes,
            message = message
        )
    }
}
