/*
 * Chooses what the in-app marketing screen draws from networkState. Processing and Ready get a
 * campaign list with an optional loading overlay and a pending-action button. EmptyList and
 * EmptyResponse get dedicated empty views, and NetworkError gets a retry/dismiss error screen. Any
 * other state draws nothing. Callbacks are only forwarded; loadingState is written only through
 * the list's onAllBound callback.
 */
package com.brabefen.luna.iam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

/**
 * Takes the scaffold's parameters except onBack; dialogState and loadingState are shared holders,
 * so writes here recompose every reader.
 */
class InAppMarketingScaffoldBody(
    private val networkState: NetworkState,
    private val approvedConsentsResult: ApprovedConsentsResult,
    private val campaignsResult: CampaignsResult,
    private val onAction: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onRetry: () -> Unit,
    private val dialogState: MutableState<Boolean>,
    private val onCampaignSelected: (id: String, privacyId: String) -> Unit,
    private val isHidden: Boolean,
    private val loadingState: MutableState<Boolean>
) {

    /**
     * paddingValues reach only the Processing/Ready layout, not the empty or error views.
     */
    @Composable
    fun ScreenContent(paddingValues: PaddingValues) {
        // NetworkError falls into the empty else branch here and is drawn by the separate check
        // below, so the two blocks never both draw.
        when (networkState) {
            // Both states share one layout; they differ only in whether the bottom action button
            // may appear.
            NetworkState.Processing, NetworkState.Ready -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // weight(1f) gives this Box all the height the button leaves, keeping the
                    // button below the list rather than pushed off screen; Scaffold padding
                    // applies here, not to the button.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(weight = 1f)
                            .padding(paddingValues = paddingValues),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The list gets dialogState as its dismissed flag, not loadingState; once
                        // every row is bound only loadingState is reset.
                        CampaignsList(
                            campaignsResult = campaignsResult,
                            dismissed = dialogState,
                            onResponse = onCampaignSelected,
                            onAllBound = { loadingState.setFlag(false) },
                            prefix = null
                        )

                        // Loading overlay drawn above the list
                        if (loadingState.isLoading() && !isHidden) {
                            // Drawn after the list in the same Box, so it sits on top and its
                            // opaque theme background hides the rows while loading; isHidden
                            // suppresses it even then.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(color = MainTheme.colors.backgroundPrimary),
                                contentAlignment = Alignment.Center
                            ) {
                                PelneTroProgressSpinner(
                                    message = stringResource(id = R.string.luna_loading)
                                )
                            }
                        }
                    }

                    // Example: Processing never shows the button, even with pending consents;
                    // Ready shows it only when hasPendingConsents returns true for both results.
                    if (networkState == NetworkState.Ready && hasPendingConsents(approvedConsentsResult, campaignsResult)) {
                        PendingActionButton(onAction)
                    }
                }
            }
            // Receives both results and onAction, but neither onDismiss nor onRetry.
            NetworkState.EmptyList -> EmptyListContent(
                approvedConsentsResult = approvedConsentsResult,
                campaignsResult = campaignsResult,
                onAction = onAction
            )
            // Only a dismissal path is wired for an empty response; no retry.
            NetworkState.EmptyResponse -> EmptyResponseContent(onDismiss = onDismiss)
            else -> {}
        }


        // Drawn outside the padded Box, so the error screen does not use the Scaffold's padding.
        if (networkState == NetworkState.NetworkError) {
            // Both buttons are shown; the primary calls onRetry and the secondary onDismiss, each
            // looked up when clicked.
            ErrorScreen(
                header = "",
                message = stringResource(id = R.string.luna_retry_desc),
                showRetryButton = true,
                showSecondaryButton = true,
                retryButtonText = stringResource(id = R.string.luna_retry),
                onPrimaryButtonClick = { onRetry() },
                onSecondaryButtonClick = { onDismiss() }
            )
        }
    }
}
