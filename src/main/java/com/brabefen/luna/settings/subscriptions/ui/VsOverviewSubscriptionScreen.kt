/*
 * Shows the subscription plans available for one lock and lets the user start a subscription. The
 * entry composable collects the view model's UI state and switches between a loading shell, a
 * failure screen and the plan list. The plan list is a lazy column: a header item with the lock
 * and house names, then one card per subscription. Each card ends in a button that passes the
 * plan's id and product code to the caller. Back navigation, history and subscribing are not
 * handled here; they are handed to the callback parameters.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brabefen.luna.R
import com.brabefen.luna.model.subscription.SubscriptionDuration
import com.brabefen.luna.settings.subscriptions.vm.VsOverviewSubscriptionUiState
import com.brabefen.luna.settings.subscriptions.vm.VsOverviewSubscriptionViewModel
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.animation.defaultVerticalTransition
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.LargeHeaderIcon
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Stateful entry point that turns view model state into one of three layouts. Every exit path (top
 * bar arrow, system back, closing the failure screen) goes to the same onBackPressed. Retrying
 * after a server error goes straight to the view model's tryAgain rather than to a caller
 * callback.
 */
@Composable
fun VsOverviewSubscriptionsScreen(
    viewModel: VsOverviewSubscriptionViewModel,
    onBackPressed: () -> Unit,
    onSubscribe: (subscriptionConfigId: String, productCode: String) -> Unit,
    onSubscriptionHistoryClick: () -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. The
    // delegated read makes every new state emission recompose this function and feed a new target
    // into AnimatedContent below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The whole state object is the animation key, so a switch between Loading, ServerError and
    // Normal swaps the content. A new Normal that is not equal to the previous one also counts as
    // a change and recomposes through the transition spec.
    AnimatedContent(
        targetState = state,
        transitionSpec = {
            if (targetState == VsOverviewSubscriptionUiState.ServerError) {
                defaultVerticalTransition()
            } else {
                Transition.none
            }
        },
        label = "VsOverviewSubscriptionsScreen"
    ) { targetState ->
        when (targetState) {
            is VsOverviewSubscriptionUiState.Loading -> Loading(
                onBackPressed = onBackPressed,
                onSubscriptionHistoryClick = onSubscriptionHistoryClick
            )
            is VsOverviewSubscriptionUiState.ServerError -> VsFailureScreen(
                onTryAgain = viewModel::tryAgain,
                closeScreen = onBackPressed
            )

            is VsOverviewSubscriptionUiState.Normal -> VsOverviewSubscriptionsUi(
                targetState,
                onBackPressed = onBackPressed,
                onSubscriptionHistoryClick = onSubscriptionHistoryClick,
                onSubscribe = onSubscribe
            )
        }
    }
    // Registered for every state, so the system back gesture always calls onBackPressed instead of
    // the default back dispatch. It therefore behaves the same as the top bar arrow and the
    // failure screen's close action.
    BackHandler { onBackPressed() }
}

/**
 * Stateless rendering of the Normal state. All data comes from the passed state and all user
 * actions leave through the three callbacks, which is why the preview below can drive it with
 * fixed values.
 */
@Composable
fun VsOverviewSubscriptionsUi(
    normal: VsOverviewSubscriptionUiState.Normal,
    onBackPressed: () -> Unit,
    onSubscriptionHistoryClick: () -> Unit,
    onSubscribe: (subscriptionConfigId: String, productCode: String) -> Unit,
) {
    // The outer surface fills the screen so its background shows behind the scaffold.
    androidx.compose.material.Surface(modifier = Modifier.fillMaxSize()) {
        // Insetting by the system bars keeps the top bar clear of the status bar. The scaffold
        // background uses the same backgroundDisabled colour as the top bar, so the two blend.
        Scaffold(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.systemBars)
                .background(MainTheme.colors.backgroundDisabled),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.SmartLuna_Settings_Subscriptions_Btn_SubscriptionDetails),
                    navigationIconResId = Icons.ARROW_LEFT.resId,
                    actionIconResId = Icons.ORDER_HISTORY.resId,
                    onBackPressed = onBackPressed,
                    onActionPressed = onSubscriptionHistoryClick,
                    backgroundColor = MainTheme.colors.backgroundDisabled,
                )
            }) {
            // The scaffold's content padding is applied first so the list starts below the top
            // bar. The list repeats the backgroundDisabled background so the gaps between cards
            // match the bar.
            LazyColumn(
                modifier = Modifier
                    .padding(it)
                    .background(MainTheme.colors.backgroundDisabled)
                    .fillMaxSize()
            ) {
                // A single leading item holds the plans heading and the lock identity row, so they
                // scroll away together with the cards instead of staying pinned.
                item {
                    PelneTroHeaderSmallText(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = stringResource(id = R.string.SmartLuna_subscription_advertise_plans)
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // The device icon sits in its own column, so its height does not push the
                        // name and house text down.
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start, content = {
                                LargeHeaderIcon(icons = Icons.DEVICE_YMK919)
                            }
                        )
                        // The 14dp top padding lowers the name and house text relative to the
                        // icon. The divider lives inside this column, so it only spans the width
                        // of the text, not the whole row.
                        Column(
                            modifier = Modifier.padding(top = spacing14),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start, content = {
                                PelneTroLabelMediumText(
                                    modifier = Modifier.padding(bottom = MainTheme.dimens.spacing4),
                                    text = normal.lockName,
                                )
                                PelneTroParagraphSmallText(
                                    text = normal.houseName,
                                    color = MainTheme.colors.contentSecondary
                                )
                                Divider(
                                    modifier = Modifier.padding(top = spacing14),
                                    color = MainTheme.colors.borderDivider
                                )
                            }
                        )
                    }
                }
                // One card per entry in the subscription list, identified by position because no
                // key is given. An empty list leaves only the header visible, as the first preview
                // shows.
                items(normal.subscription) { item ->

                    Card(
                        modifier = Modifier
                            .padding(
                                start = MainTheme.dimens.spacing16,
                                end = MainTheme.dimens.spacing16,
                                top = MainTheme.dimens.spacing16
                            )
                            .background(
                                MainTheme.colors.backgroundPrimary,
                                RoundedCornerShape(MainTheme.dimens.spacing12)
                            ),
                        shape = RoundedCornerShape(MainTheme.dimens.spacing12), border = BorderStroke(
                            width = borderWidth,
                            color = MainTheme.colors.borderDivider
                        ), elevation = 0.dp
                    ) {
                        // Card body, stacked top to bottom: title row, divider, price, billing
                        // period, feature tags, subscribe button.
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        start = MainTheme.dimens.spacing16,
                                        top = MainTheme.dimens.spacing16,
                                        end = MainTheme.dimens.spacing8,
                                        bottom = MainTheme.dimens.spacing16
                                    ),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // weight(1f) gives the title all the width the badge does not
                                // need, so a long title is cut to one line with an ellipsis and
                                // the badge stays visible. A null title shows as blank.
                                PelneTroHeaderSmallText(
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    text = item.title ?: ""
                                )
                                // recommend is a nullable Boolean, so the explicit comparison
                                // shows the badge only for true; both null and false hide it.
                                if (item.recommend == true) {
                                    PelneTroLabelSmallText(
                                        modifier = Modifier
                                            .background(
                                                MainTheme.colors.contentAccent,
                                                RoundedCornerShape(MainTheme.dimens.spacing16)
                                            )
                                            .padding(
                                                horizontal = MainTheme.dimens.spacing8,
                                                vertical = MainTheme.dimens.spacing4
                                            ),
                                        text = stringResource(R.string.SmartLuna_Price_Tag_Recommended),
                                        color = Color.White
                                    )
                                }
                            }

                            // Has no padding, so it runs the full width of the card and separates
                            // the title from the price area.
                            Divider(
                                color = MainTheme.colors.borderDivider
                            )

                            Row(
                                modifier = Modifier
                                    .padding(
                                        start = MainTheme.dimens.spacing16,
                                        top = MainTheme.dimens.spacing16,
                                        bottom = MainTheme.dimens.spacing8
                                    )
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The price is the amount and amountType joined by one space. For
                                // example, an amount of 9.99 with an amountType of EUR shows as
                                // "9.99 EUR".
                                PelneTroHeaderSmallText(
                                    modifier = Modifier,
                                    text = "${item.amount} ${item.amountType}",
                                )
                            }
                            // Maps the billing period to a localised label. Any duration not
                            // listed, including null, falls to the empty string, but the text
                            // below still keeps its 16dp start and bottom padding.
                            val durationText = when (item.duration) {
                                SubscriptionDuration.MONTH -> "${stringResource(id = R.string.SmartLuna_subscription_monthly)}"
                                SubscriptionDuration.QUARTER -> "${stringResource(id = R.string.SmartLuna_subscription_quarterly)}"
                                SubscriptionDuration.YEAR -> "${stringResource(id = R.string.SmartLuna_subscription_annually)}"
                                else -> ""
                            }
                            PelneTroParagraphSmallText(
                                modifier = Modifier.padding(
                                    start = MainTheme.dimens.spacing16,
                                    bottom = MainTheme.dimens.spacing16
                                ),
                                text = durationText,
                            )
                            Column(
                                modifier = Modifier.padding(
                                    start = MainTheme.dimens.spacing16,
                                    end = MainTheme.dimens.spacing16
                                ),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {

                                // A null tag list draws no rows. Inside the lambda the name item
                                // refers to the tag string, hiding the outer subscription item,
                                // and a null tag shows as a blank line next to its check mark.
                                item.tag?.forEach { item ->
                                    Row(
                                        modifier = Modifier.padding(bottom = MainTheme.dimens.spacing8),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // The check mark is decorative, so it has no content
                                        // description; the tag text next to it carries the
                                        // meaning.
                                        Icon(
                                            painter = painterResource(id = Icons.CHECK.resId),
                                            contentDescription = null
                                        )
                                        // The 6dp top padding nudges the text down to line up with
                                        // the icon, and the 10dp start padding sets the gap after
                                        // the check mark.
                                        PelneTroParagraphSmallText(
                                            modifier = Modifier.padding(
                                                start = spacing10,
                                                top = spacing6,
                                                bottom = spacing4
                                            ),
                                            text = item ?: "",
                                            color = MainTheme.colors.contentSecondary,
                                        )
                                    }
                                }
                            }
                            // Tapping passes the plan's id and product code to onSubscribe,
                            // replacing null values with empty strings. A caller can therefore
                            // receive empty strings and must handle them.
                            PelneTroButtonDock {
                                PelneTroPrimaryButton(
                                    text = stringResource(R.string.SmartLuna_ServiceCenter_Btn_Subscribe),
                                    onClick = {
                                        onSubscribe.invoke(
                                            item.id ?: "",
                                            item.productCode ?: ""
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Preview of the normal layout with an empty subscription list, so only the top bar and header
 * render.
 */
@Composable
@Preview
fun PreviewOverviewSubscription() {
    VsOverviewSubscriptionsUi(
        VsOverviewSubscriptionUiState.Normal(
            "Front door",
            "L9",
            listOf()
        ),
        onSubscribe = { subscriptionConfigId, productCode -> },
        onBackPressed = {},
        onSubscriptionHistoryClick = {}
    )
}

/**
 * Preview of the loading shell.
 */
@Composable
@Preview
private fun IsSearching() {
    Loading(
        onBackPressed = {},
        onSubscriptionHistoryClick = {}
    )
}

/**
 * Loading placeholder with the same title, back arrow and history action as the normal layout, so
 * the user can leave or open history before data arrives. The content slot is empty and the
 * scaffold has no background modifier, unlike the normal layout.
 */
@Composable
fun Loading(onBackPressed: () -> Unit, onSubscriptionHistoryClick: () -> Unit) {
    Scaffold(
        modifier = Modifier
            .windowInsetsPadding(WindowInsets.systemBars)
            ,
        topBar = {
            PelneTroTopBar(
                title = stringResource(R.string.SmartLuna_Settings_Subscriptions_Btn_SubscriptionDetails),
                navigationIconResId = Icons.ARROW_LEFT.resId,
                actionIconResId = Icons.ORDER_HISTORY.resId,
                onActionPressed = onSubscriptionHistoryClick,
                onBackPressed = onBackPressed,
                backgroundColor = MainTheme.colors.backgroundDisabled
            )
        }
    ) {}
}

/**
 * Width of the border around each subscription card, which has zero elevation and relies on this
 * border to stand out.
 */
private val borderWidth: Dp = 1.dp
/**
 * File-local spacings used next to the theme's dimens, for gaps the theme values do not supply
 * here.
 */
private val spacing4: Dp = 4.dp
private val spacing6: Dp = 6.dp
private val spacing10: Dp = 10.dp
private val spacing14: Dp = 14.dp
