/*
 * Shows a subscription's payment details, driven by the view model's UI state. It asks the view
 * model for trade info whenever the lifecycle starts, then collects uiState and switches between a
 * failure screen, a loading spinner and the detail content. The detail content places a help
 * button dock above an alert row whose text and actions depend on a subscription status. For the
 * pay-needed status, the alert shows a cancel link and a countdown whose length comes from
 * tradeInfo.lm. The countdown, cancel, help and back actions all pass out through the screen's
 * callbacks.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.model.subscription.TradeInfo
import com.brabefen.luna.settings.subscriptions.vm.VsDetailSubscriptionUiState
import com.brabefen.luna.settings.subscriptions.vm.VsDetailSubscriptionViewModel
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.animation.defaultVerticalTransition
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

private val spacing4 = 4.dp
private val spacing6 = 6.dp
private val spacing10 = 10.dp
/**
 * Public, unlike its neighbours, so other files in the module can use it; here it sets the
 * vertical padding of the cancel and countdown row.
 */
val spacing11 = 11.dp
private val spacing14 = 14.dp
/**
 * Fully opaque ARGB colour used only as the alert row's background in this file.
 */
val alertBackground = Color(0xFFE2F1FF)

// Counts down to a fixed end time and calls onFinish once no time is left.
@Composable
fun CountdownTimer(durationSeconds: Int, onFinish: () -> Unit, onContinuePayment: () -> Unit) {
    // remember has no keys, so the end time is fixed when the timer first enters composition. A
    // later durationSeconds value does not restart the timer. With durationSeconds = 300 the end
    // time is now + 300000 ms; the 1000L factor keeps the product in Long arithmetic.
    val endTime = remember { System.currentTimeMillis() + durationSeconds * 1000L }
    // Starts at the full duration, so the first frame shows the whole time before the effect's
    // first tick.
    var remainingMillis by remember { mutableLongStateOf(durationSeconds * 1000L) }

    // endTime never changes, so this loop runs once for the timer's lifetime and is cancelled at
    // delay when the timer leaves composition. Remaining time is recomputed from the wall clock on
    // each 100 ms tick rather than decremented, so late ticks do not make it drift.
    LaunchedEffect(endTime) {
        while (remainingMillis > 0) {
            val currentTime = System.currentTimeMillis()
            // Clamps overshoot to zero: if endTime - now is -40, the value becomes 0 and the loop
            // ends.
            remainingMillis = (endTime - currentTime).coerceAtLeast(0L)
            delay(100)
        }
        if (remainingMillis <= 0) {
            onFinish()
        }
    }
    // Splits the remaining time into whole minutes and seconds and drops the sub-second part. For
    // example, 125400 ms gives 2 and 5, and 999 ms gives 0 and 0. The values fill the format
    // template in that order.
    val formattedTime = remainingMillis.milliseconds.toComponents { minutes, seconds, _ ->
        String.format(stringResource(R.string.recharge_wallet_pay_time_min), minutes, seconds)
    }
    // Tapping the countdown label itself, not a separate button, triggers onContinuePayment.
    PelneTroLabelSmallText(
        modifier = Modifier.clickable {
            onContinuePayment()
        },
        text = stringResource(R.string.recharge_wallet_pay_time_left, formattedTime),
        color = MainTheme.colors.materialColors.secondary,
        textAlign = TextAlign.Center
    )
}

/**
 * Wraps one tertiary button in the design system's button dock; a tap calls getHelpClick directly.
 */
@Composable
fun GetHelp(getHelpClick: () -> Unit) {
    PelneTroButtonDock(
        content = {
            PelneTroTertiaryButton(
                text = stringResource(R.string.get_help),
                onClick = getHelpClick,
            )
        }
    )
}

/**
 * Info icon on the left, text column on the right. The status picks both the message and the
 * actions. NEEDED_PAY gets the completion message, a cancel link and a countdown.
 * PAYED_EXCEPTION_SUBSCRIPTION gets the exception message and a contact link. Any other status
 * gets empty text and the contact link.
 */
@Composable
fun PaymentInformationAlert(
    onFinish: () -> Unit,
    onCancelPayment: () -> Unit,
    onContactUs: () -> Unit,
    onContinuePayment: () -> Unit,
    orderStatus: VsDetailSubscriptionViewModel.SubscriptionStatus,
    tradeInfo: TradeInfo
) {
    val theme = MainTheme
    Row(
        modifier = Modifier.background(alertBackground),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        PelneTroIcon(
            modifier = Modifier.padding(
                horizontal = spacing14,
                vertical = theme.dimens.spacing16
            )
                .size(
                    width = theme.dimens.spacing24,
                    height = theme.dimens.spacing24
                ),
            icon = Icons.INFO_CIRCLE,
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // For other statuses the text is empty, but the paragraph below still keeps its top
            // and end padding.
            val text = when (orderStatus) {
                VsDetailSubscriptionViewModel.SubscriptionStatus.NEEDED_PAY -> stringResource(
                    R.string.recharge_wallet_please_complete_payment_description
                )

                VsDetailSubscriptionViewModel.SubscriptionStatus.PAYED_EXCEPTION_SUBSCRIPTION -> stringResource(
                    R.string.recharge_wallet_payment_exceptional_description
                )

                else -> {
                    ""
                }
            }
            PelneTroParagraphSmallText(
                modifier = Modifier.padding(
                    top = theme.dimens.spacing16,
                    end = theme.dimens.spacing20
                ),
                text = text,
                color = theme.colors.backgroundInversePrimary
            )

            // Only NEEDED_PAY shows the countdown. Every other status, including the exception
            // case, shows the contact link at the column's end.
            when (orderStatus) {
                VsDetailSubscriptionViewModel.SubscriptionStatus.NEEDED_PAY -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        modifier = Modifier.fillMaxWidth().padding(vertical = spacing11)
                    ) {
                        PelneTroLabelSmallText(
                            modifier = Modifier.clickable {
                                onCancelPayment()
                            },
                            text = stringResource(R.string.cancel_payment),
                            color = theme.colors.materialColors.secondary,
                            textAlign = TextAlign.Center
                        )
                        // The duration in seconds comes from tradeInfo.lm. Because CountdownTimer
                        // remembers its end time, a new lm value after the first composition does
                        // not reset the countdown.
                        CountdownTimer(
                            durationSeconds = tradeInfo.lm,
                            onFinish = { onFinish() },
                            onContinuePayment = { onContinuePayment() }
                        )
                    }
                }

                else -> {
                    // clickable comes before padding, so the 20 dp padding lies inside the tap
                    // area and enlarges the touch target.
                    PelneTroLabelSmallText(
                        modifier = Modifier
                            .align(Alignment.End)
                            .clickable {
                                onContactUs()
                            }
                            .padding(theme.dimens.spacing20),
                        text = stringResource(R.string.contact_us),
                        color = theme.colors.materialColors.secondary,
                        textAlign = TextAlign.End
                    )

                }
            }
        }
    }
}

/**
 * Preview of a 300-second countdown with no-op callbacks, so it starts at five minutes.
 */
@Preview
@Composable
fun TimerScreen() {
    CountdownTimer(
        durationSeconds = 300,
        onFinish = {},
        onContinuePayment = {}
    )
}

/**
 * Entry composable: it ties the view model's state to the three state views and turns the Normal
 * state's trade id into the cancel callback's argument.
 */
@Composable
fun VsSubscriptionDetailScreen(
    viewModel: VsDetailSubscriptionViewModel,
    onSubscriptionHistoryClick: () -> Unit,
    onGetHelpClick: () -> Unit,
    onFinish: () -> Unit,
    onContinuePayment: (
        tradeNo: String,
        token: String,
        jsonParams: String,
        payAmount: Float,
        orderNo: String,
        vpnOrderNo: String
    ) -> Unit,
    onRenew: (productId: String, productName: String) -> Unit,
    onCancelPayment: (tradeNo: String) -> Unit
) {
    // Fetches trade info each time the lifecycle reaches started, so returning to the screen
    // reloads it.
    DisposableEffectWithLifecycle(onStart = { viewModel.getTradeInfo() })
    // Collection pauses while the lifecycle is below started, so the state shown is the latest one
    // emitted after resuming.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Only a switch to ServerError uses the vertical transition; every other state change swaps
    // content with no animation.
    AnimatedContent(
        uiState,
        transitionSpec = {
            if (targetState == VsDetailSubscriptionUiState.ServerError)
                defaultVerticalTransition()
            else
                Transition.none
        },
        label = "VsSubscriptionDetailScreen"
    ) { uiState ->
        when (uiState) {
            is VsDetailSubscriptionUiState.ServerError -> {
                // Retry calls getTradeInfo again; closing the failure screen goes through the same
                // onFinish as back.
                VsFailureScreen(
                    onTryAgain = viewModel::getTradeInfo,
                    closeScreen = onFinish
                )
            }

            is VsDetailSubscriptionUiState.Loading -> {
                showLoading()
            }

            is VsDetailSubscriptionUiState.Normal -> {
                // The cancel lambda reads the trade id from the Normal state being shown and
                // passes an empty string when the id is null.
                VsSubscriptionDetailScreenUI(
                    uiState = uiState,
                    onSubscriptionHistoryClick,
                    onGetHelpClick,
                    onCancelPayment = {
                        onCancelPayment(uiState.tradeInfo.id.orEmpty())
                    },
                    onFinish, onContinuePayment, onRenew, uiState.tradeInfo
                )
            }
        }
    }
    // Back presses go to onFinish in every state, including loading and error, instead of the
    // default back handling.
    BackHandler(onBack = { onFinish() })
}

/**
 * Fills the screen and pads the Scaffold for the system bars; the content column applies the
 * Scaffold's padding values.
 */
@Composable
fun VsSubscriptionDetailScreenUI(
    uiState: VsDetailSubscriptionUiState.Normal,
    onSubscriptionHistoryClick: () -> Unit,
    onGetHelpClick: () -> Unit,
    onCancelPayment: () -> Unit,
    onFinish: () -> Unit,
    onContinuePayment: (
        tradeNo: String,
        token: String,
        jsonParams: String,
        payAmount: Float,
        orderNo: String,
        vpnOrderNo: String
    ) -> Unit,
    onRenew: (productId: String, productName: String) -> Unit,
    tradeInfo: TradeInfo,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            topBar = {
                Box(modifier = Modifier.clickable { onSubscriptionHistoryClick() })
            },
            content = { paddingValues ->
                Column(modifier = Modifier.padding(paddingValues)) {
                    // Order matters for layout: the help dock sits above the payment alert in the
                    // column.
                    GetHelp(onGetHelpClick)
                    PaymentInformationAlert(
                        onFinish = onFinish,
                        onCancelPayment = onCancelPayment,
                        onContactUs = onGetHelpClick, orderStatus = VsDetailSubscriptionViewModel.SubscriptionStatus.NEEDED_PAY, tradeInfo = tradeInfo, onContinuePayment = {
                            onContinuePayment("", "", "", 0f, "", "")
                        })
                }
            },
        )
    }
}

/**
 * Full-screen box in the primary background colour with the labelled spinner centred.
 */
@Composable
fun showLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MainTheme.colors.backgroundPrimary),
        contentAlignment = Alignment.Center
    ) {
        PelneTroProgressSpinner(text = stringResource(R.string.loading))
    }
}
