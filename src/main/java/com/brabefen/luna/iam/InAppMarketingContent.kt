/*
 * Builds the campaign screen as a navigation destination lambda. It feeds InAppMarketingScaffold
 * the activity's campaigns flow and callbacks: back and dismiss finish the activity, retry
 * refetches, and a campaign opens its URL. The dialog and loading flags are remembered per
 * destination. The file also holds the list, item, empty-state and consent-button pieces.
 * hasPendingConsents is true only once the consents are loaded and at least one of them is false;
 * it ignores its campaignsResult argument.
 */
package com.brabefen.luna.iam

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme

/**
 * The campaign list screen of [activity]: back and "close" leave it, the pending-consents button
 * opens the consents, a campaign opens its page.
 */
fun inAppMarketingContent(
    activity: InAppMarketingActivity,
    approvedConsentsResult: ApprovedConsentsResult,
    networkState: NetworkState,
): @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
    val campaignsResult by activity.inAppMarketingViewModel.campaignsResult.collectAsStateWithLifecycle()
    val dialogState = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(true) }
    InAppMarketingScaffold(
        onBack = activity::finish,
        dialogState = dialogState,
        networkState = networkState,
        approvedConsentsResult = approvedConsentsResult,
        campaignsResult = campaignsResult,
        onAction = activity::openAppConsents,
        onDismiss = activity::finish,
        onRetry = activity.inAppMarketingViewModel::fetchCampaigns,
        onCampaignSelected = { _, url -> activity.openUrl(url) },
        isHidden = campaignsResult.campaigns.isEmpty(),
        loadingState = loadingState
    ).ScaffoldBody()
}

/** Whether a consent is not approved yet: approving it brings the campaigns that need it. */
fun hasPendingConsents(approvedConsentsResult: ApprovedConsentsResult, campaignsResult: CampaignsResult): Boolean =
    approvedConsentsResult.loaded && approvedConsentsResult.consents.containsValue(false)

/**
 * setFlag and isLoading are thin write and read wrappers over the state's value.
 */
fun MutableState<Boolean>.setFlag(flag: Boolean) {
    value = flag
}

fun MutableState<Boolean>.isLoading(): Boolean = value

/**
 * The campaigns, one row each; [onAllBound] runs once every row is shown. [dismissed] is the
 * screen's "left" flag: rows take no clicks once it is set.
 */
@Composable
fun CampaignsList(
    campaignsResult: CampaignsResult,
    dismissed: MutableState<Boolean>,
    onResponse: (String, String) -> Unit,
    onAllBound: () -> Unit,
    prefix: String?,
) {
    val items = campaignsResult.campaigns
    // Keyed on the list, so a list with different content restarts the bound count at 0. A list
    // with equal content keeps the count.
    val counter = remember(items) { mutableIntStateOf(0) }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Each key is the prefix plus the campaign id, e.g. prefix "iam_" and id "c1" give
        // "iam_c1", and a null prefix gives "c1". Lazy list keys must be unique, so ids must not
        // repeat within one list.
        items(
            count = items.size,
            key = ItemKey({ (prefix ?: "") + it.id }, items),
            contentType = ItemContentType(DefaultContentType, items),
        ) { index ->
            ItemContent(items, dismissed, items.size, onAllBound, onResponse, counter).Item(this, index)
        }
    }
}

@Composable
fun CampaignItem(
    campaign: Campaign,
    dismissed: MutableState<Boolean>,
    onItemBound: () -> Unit,
    onItemClicked: (String) -> Unit,
) {
    // Runs once per campaign id while the row stays composed, and again if the row leaves
    // composition and comes back, such as after scrolling away.
    androidx.compose.runtime.LaunchedEffect(campaign.id) { onItemBound() }
    // A click passes the link URL, not the id, and is ignored once dismissed is true.
    PelneTroListItem(
        title = campaign.id,
        subtitle = campaign.linkUrl,
        onClick = { if (!dismissed.value) onItemClicked(campaign.linkUrl) }
    )
}

/** Opens the consents, so that the campaigns waiting on one can come. */
@Composable
fun PendingActionButton(onAction: () -> Unit) {
    PelneTroPrimaryButton(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MainTheme.dimens.spacing16),
        text = stringResource(R.string.iam_review_consents),
        onClick = onAction
    )
}

@Composable
fun EmptyListContent(
    approvedConsentsResult: ApprovedConsentsResult,
    campaignsResult: CampaignsResult,
    onAction: () -> Unit,
) {
    CenteredMessage(stringResource(R.string.iam_no_campaigns)) {
        // The review button shows only when the consents are loaded and one is off; with {a=true},
        // only the message is shown.
        if (hasPendingConsents(approvedConsentsResult, campaignsResult)) {
            PendingActionButton(onAction)
        }
    }
}

@Composable
fun EmptyResponseContent(onDismiss: () -> Unit) {
    CenteredMessage(stringResource(R.string.iam_not_available)) {
        PelneTroPrimaryButton(
            modifier = Modifier.fillMaxWidth(),
            text = stringResource(R.string.action_ok),
            onClick = onDismiss
        )
    }
}

/** A message in the middle of the page, with what may follow it. */
@Composable
private fun CenteredMessage(text: String, below: @Composable () -> Unit) {
    // Full size with centred arrangement places the message and what follows it in the middle of
    // the page, with spacing16 around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(MainTheme.dimens.spacing16),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PelneTroParagraphMediumText(text = text)
        below()
    }
}
