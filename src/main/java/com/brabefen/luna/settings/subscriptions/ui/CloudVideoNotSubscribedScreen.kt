/*
 * Two full-screen error states of the cloud video page, both drawn by the shared ErrorScreen with
 * the same title, system-bar padding, a back button and one primary button. They differ in
 * message, button text and which callbacks are wired, and keep no state of their own.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

/** The lock that records the house's videos has no subscription: learning more leads to the plans. */
@Composable
fun CloudVideoNotSubscribedScreen(
    onBackPressed: () -> Unit,
    onLearnMore: () -> Unit,
) {
    // The insets padding keeps the content clear of the status and navigation bars. Back runs
    // onBackPressed and the primary button runs onLearnMore, both passed straight through.
    ErrorScreen(
        modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
        title = stringResource(R.string.video_activity_title),
        message = stringResource(R.string.not_subscribed),
        showBackButton = true,
        showPrimaryButton = true,
        primaryButtonText = stringResource(R.string.learn_more),
        onPrimaryButtonClick = onLearnMore,
        onBackClick = onBackPressed,
    )
}

/** The house has no lock whose videos the cloud keeps: help is offered. */
@Composable
fun CloudVideoTroubleScreen(
    finish: () -> Unit,
    onGetHelp: () -> Unit,
) {
    // Same layout as the screen above, but back calls finish rather than a navigate-up callback,
    // and the primary button calls onGetHelp.
    ErrorScreen(
        modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
        title = stringResource(R.string.video_activity_title),
        message = stringResource(R.string.troubleshooting),
        showBackButton = true,
        showPrimaryButton = true,
        primaryButtonText = stringResource(R.string.get_help),
        onPrimaryButtonClick = onGetHelp,
        onBackClick = finish,
    )
}
