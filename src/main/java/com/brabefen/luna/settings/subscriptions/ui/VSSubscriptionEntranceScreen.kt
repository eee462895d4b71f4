package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

/** The introduction of the lock's video subscriptions, shown on the first visit: back, or on to them. */
@Composable
fun VSSubscriptionEntranceScreen(
    onNavigateUp: () -> Unit,
    onNavigateToSubscriptions: () -> Unit,
) {
    SingleButtonInformationScreen(
        title = stringResource(R.string.SmartLuna_Settings_Subscriptions_Btn_SubscriptionDetails),
        infoMessage = stringResource(R.string.SmartLuna_subscription_advertise_plans),
        showBackIcon = true,
        primaryButtonText = stringResource(R.string.SmartLuna_ServiceCenter_Btn_Subscribe),
        onBackClick = onNavigateUp,
        onPrimaryButtonClick = onNavigateToSubscriptions,
    )
}
