/*
 * Renders a one-button privacy alert into a caller-supplied ComposeView while a shared boolean
 * flow is true. The caller owns the flow and controls the alert by setting its value; the button
 * press only runs the given callback.
 */
package com.brabefen.luna.ui.firstRun

import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R.string as Strings
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelnetro.design.composables.alerts.PelneTroAlert
import kotlinx.coroutines.flow.MutableStateFlow

@Deprecated(
    message = "Starting from version 2024.11.0, please use the file located in \"com.brabefen.luna.onboard\" for related features.",
)
class LoginPrivacyAlertCV {
    /**
     * Each call replaces the view's content. The default onClick does nothing, and here visibility
     * depends only on the flow value.
     */
    operator fun invoke(
        composeView: ComposeView,
        showPrivacyPolicy: MutableStateFlow<Boolean>,
        onClick: () -> Unit = {},
    ) {
        composeView.setContent {
            // Collection pauses while the lifecycle is below STARTED, so the alert reflects the
            // latest value when the screen returns.
            val showPrivacyPolicyState by showPrivacyPolicy.collectAsStateWithLifecycle()
            if (showPrivacyPolicyState) {
                PelneTroAlert(
                    title = stringResource(Strings.login_privacy_title),
                    description = stringResource(Strings.privacy_policy_update),
                    buttonLabel = stringResource(Strings.button_okay_capital),
                    onButtonPress = onClick,
                )
            }
        }
    }
}
