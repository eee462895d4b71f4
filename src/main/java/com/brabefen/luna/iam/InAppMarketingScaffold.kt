/*
 * Wraps the in-app marketing screen in a Material Scaffold. The top bar receives onBack and
 * dialogState. The content slot passes every other constructor value, plus the Scaffold's inner
 * padding, to InAppMarketingScaffoldBody. Because dialogState goes to both children, a write from
 * either side is seen by the other on recomposition.
 */
package com.brabefen.luna.iam

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Holds only references; the two MutableState holders belong to the caller and are passed on as
 * the same objects, not copied.
 */
class InAppMarketingScaffold(
    private val onBack: () -> Unit,
    private val dialogState: MutableState<Boolean>,
    private val networkState: NetworkState,
    private val approvedConsentsResult: ApprovedConsentsResult,
    private val campaignsResult: CampaignsResult,
    private val onAction: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onRetry: () -> Unit,
    private val onCampaignSelected: (id: String, privacyId : String) -> Unit,
    private val isHidden: Boolean,
    private val loadingState: MutableState<Boolean>
) {

    /**
     * TopBarContent and the body wrapper are built afresh on each recomposition, so anything that
     * must persist has to live in the caller's MutableState holders.
     */
    @Composable
    fun ScaffoldBody() =
        Scaffold(
            topBar = {
                TopBarContent(
                    onBack = onBack,
                    dismissed = dialogState
                ).Content()
            },
            content = { paddingValues ->
                InAppMarketingScaffoldBody(
                    networkState,
                    approvedConsentsResult,
                    campaignsResult,
                    onAction,
                    onDismiss,
                    onRetry,
                    dialogState,
                    onCampaignSelected,
                    isHidden = isHidden,
                    loadingState = loadingState
                ).ScreenContent(
                    paddingValues
                )
            }
        )
}
