package com.brabefen.luna.ui.main.keychain

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.theme.MainTheme

/**
 * Asks the user, in the house list's alert view, to complete the account's phone number and email;
 * the primary button opens the user settings, the secondary one closes the alert.
 */
class SecureAccountAlertUseCase {
    operator fun invoke(composeView: ComposeView, onOpenSettings: () -> Unit) {
        composeView.setContent {
            var shown by remember { mutableStateOf(true) }
            if (shown) {
                MainTheme {
                    PelneTroAlert(
                        title = stringResource(R.string.secure_account_alert_title),
                        text = stringResource(R.string.secure_account_alert_text),
                        primaryText = stringResource(R.string.secure_account_alert_button),
                        onPrimaryClick = {
                            shown = false
                            onOpenSettings()
                        },
                        secondaryText = stringResource(R.string.later),
                        onSecondaryClick = { shown = false },
                        onDismiss = { shown = false },
                    )
                }
            }
        }
    }
}
