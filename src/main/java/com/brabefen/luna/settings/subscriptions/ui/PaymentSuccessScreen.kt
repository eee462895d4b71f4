/*
 * Shows a full-screen confirmation after a payment goes through: a green check icon, a headline
 * made from the trade title and the lock name, rows for product, amount and subscribed date, and a
 * continue button pinned to the bottom. All content comes from the TradeInfo passed in, and the
 * screen keeps no state of its own. The only way it reports back is onContinueClicked, which gets
 * the title and trade number with any null replaced by an empty string. Back presses are swallowed
 * while the screen is shown, so the continue button is the way forward.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.subscription.TradeInfo
import com.brabefen.luna.settings.subscriptions.SubscriptionUtils
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer160
import com.pelnetro.design.composables.PelneTroVerticalSpacer48
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun PaymentSuccessScreen(
    onContinueClicked: (title: String, tradeNo: String) -> Unit,
    tradeInfo: TradeInfo,
    lockName: String,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // The Scaffold is inset by the system bars, and the content padding it provides (it) is
        // applied to the Column, so nothing is drawn under the status or navigation bars.
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            content = {
                Column(
                    modifier = Modifier
                        .padding(it)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    PelneTroVerticalSpacer160()
                    PelneTroIcon(
                        modifier = Modifier.size(MainTheme.dimens.spacing64),
                        icon = Icons.CHECK_CIRCLE,
                        tint = MainTheme.colors.contentPositive
                    )
                    PelneTroVerticalSpacer48()
                    // The title and lockName fill the format arguments of the headline string
                    // resource. A null title becomes an empty string, so the headline still
                    // renders, just with that slot empty.
                    PelneTroParagraphMediumText(
                        text = stringResource(
                            R.string.payment_success_headline,
                            tradeInfo.title ?: "",
                            lockName
                        ),
                        modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16)
                    )
                    PelneTroVerticalSpacer48()
                    // This row gets tradeInfo.title as is, without the empty-string fallback that
                    // the headline and the continue callback use.
                    PelneTroCompactItem(
                        headline = stringResource(R.string.payment_success_product),
                        supportingText = tradeInfo.title
                    )
                    // The amount and its type are joined with a single space; for example, an
                    // amount of 9.99 with amountType USD reads "9.99 USD".
                    PelneTroCompactItem(
                        headline = stringResource(R.string.payment_success_amount),
                        supportingText = "${tradeInfo.amount} ${tradeInfo.amountType}"
                    )
                    PelneTroCompactItem(
                        headline = stringResource(R.string.payment_success_subscribed_date),
                        supportingText = if (tradeInfo.subscribeAt > 0) {
                            SubscriptionUtils.convertTimestampToDateCompat(tradeInfo.subscribeAt)
                        } else {
                            SubscriptionUtils.convertTimestampToDateCompat(System.currentTimeMillis())
                        }
                    )
                    // This weighted spacer takes all the height left in the Column, which pushes
                    // the button dock to the bottom of the screen instead of placing it right
                    // under the rows.
                    Spacer(modifier = Modifier.weight(1f))
                    PelneTroButtonDock {
                        // The tap forwards title and tradeNo, each turned into an empty string
                        // when null, so the callback never receives null.
                        PelneTroPrimaryButton(
                            text = stringResource(R.string.button_continue),
                            onClick = {
                                onContinueClicked(
                                    tradeInfo.title ?: "",
                                    tradeInfo.tradeNo ?: ""
                                )
                            }
                        )
                    }
                }
            }
        )
    }
    // Swallow back presses so the user has to continue explicitly
    BackHandler(true) {}
}
