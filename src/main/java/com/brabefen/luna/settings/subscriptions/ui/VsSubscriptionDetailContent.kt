/*
 * Renders the detail screen for one subscription in Compose from a Normal UI state and callbacks
 * given at construction. Content draws a scrollable column of banner, title, device item, package
 * benefits and a payment note, then picks the bottom actions from ownership and status. For an
 * owner whose status is NEEDED_PAY or PAYED_EXCEPTION_SUBSCRIPTION, a payment alert is emitted
 * after the column, and its confirm action runs invokePayment, which flattens the state's trade
 * fields into onPayment's six arguments. The TradeInfo inside normal supplies the title and
 * payment fields, while the separate tradeInfo parameter supplies the benefit list, renewal days
 * and the alert's data.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.brabefen.luna.R
import com.brabefen.luna.model.subscription.TradeInfo
import com.brabefen.luna.settings.subscriptions.vm.VsDetailSubscriptionUiState
import com.brabefen.luna.settings.subscriptions.vm.VsDetailSubscriptionViewModel
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.listItem.PelneTroLargeIconListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Every value comes from read-only constructor properties, so showing a changed state takes a new
 * instance. onPay, onPayLater and onHelp are only forwarded to child composables, and onPayment is
 * only reached through invokePayment.
 */
class VsSubscriptionDetailContent(
    private val normal: VsDetailSubscriptionUiState.Normal,
    private val onPay: () -> Unit,
    private val onPayLater: () -> Unit,
    private val onHelp: () -> Unit,
    private val onPayment: (flowId: String, subscriptionId: String, tradeNumber: String, tradeAmount: Float, tradeAmountType: String, inventoryCode: String) -> Unit,
    private val tradeInfo: TradeInfo,
    private val onSubscriptionSelected: (String, String) -> Unit
) {

    @Composable
    fun Content(paddingValues: PaddingValues) {
        // verticalScroll comes before padding, so the paddingValues inset sits inside the
        // scrolling content and scrolls with it instead of staying fixed around the viewport.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(paddingValues)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,

            ) {

            // aspectRatio derives height from width at 1.5625, so on a 360dp-wide screen the
            // banner is 230.4dp tall.
            Image(
                painter = painterResource(id = R.drawable.venitem_subscription_banner),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(1.5625f)
            )

            // A null title shows as an empty header. The title is read from normal.tradeInfo, not
            // from the tradeInfo parameter.
            PelneTroHeaderSmallText(
                text = normal.tradeInfo.title ?: "",
                modifier = Modifier.padding(MainTheme.dimens.spacing16)
            )

            PelneTroLargeIconListItem(
                modifier = Modifier,
                primaryText = normal.lockName,
                secondaryText = normal.houseName,
                icon = Icons.DEVICE_YMK919,
            )

            PelneTroHeaderSmallText(
                text = stringResource(R.string.venitem_commercial_subscription_package),
                modifier = Modifier.padding(
                    start = MainTheme.dimens.spacing16,
                    end = MainTheme.dimens.spacing16,
                    top = MainTheme.dimens.spacing24
                )
            )

            // One benefit row is drawn per entry in the tradeInfo parameter's subscription info.
            // If subscription or info is null, the section is skipped and only the header above
            // shows. A null entry still gets a row, with a check icon and an empty title and
            // label.
            tradeInfo.subscription?.info?.forEach { info ->
                Row(
                    modifier = Modifier.padding(
                        start = MainTheme.dimens.spacing16,
                        end = MainTheme.dimens.spacing16,
                        top = MainTheme.dimens.spacing16
                    ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top

                ) {
                    Icon(
                        painter = painterResource(id = Icons.CHECK.resId),
                        contentDescription = null
                    )

                    Column(
                        modifier = Modifier.padding(start = MainTheme.dimens.spacing16),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        PelneTroLabelMediumText(
                            text = info?.title ?: "",
                            modifier = Modifier.padding(
                                start = 0.dp,
                                top = 6.dp,
                                end = MainTheme.dimens.spacing16,
                                bottom = 4.dp
                            )
                        )
                        PelneTroParagraphMediumText(
                            text = info?.label ?: "",
                            modifier = Modifier.padding(end = MainTheme.dimens.spacing16),
                            textColor = MainTheme.colors.contentSecondary
                        )
                    }
                }
            }

            Divider(
                modifier = Modifier.padding(MainTheme.dimens.spacing16),
                color = MainTheme.colors.borderDivider
            )

            PelneTroParagraphSmallText(
                text = stringResource(R.string.venitem_pay_subscription),
                textColor = MainTheme.colors.contentSecondary,
                modifier = Modifier.padding(
                    start = MainTheme.dimens.spacing16,
                    top = 0.dp,
                    end = MainTheme.dimens.spacing16,
                    bottom = 0.dp
                ),
            )

            // The renewal tip shows only for an owner whose status is RENEW, the same case that
            // gets the two-button dock below.
            if (normal.isSubscriptionOwner && normal.subscriptionType == VsDetailSubscriptionViewModel.SubscriptionStatus.RENEW) {
                Row(
                    modifier = Modifier
                        .padding(MainTheme.dimens.spacing16)
                        .clip(RoundedCornerShape(MainTheme.dimens.spacing8))
                        .background(MainTheme.colors.backgroundSecondary),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = Icons.INFO_CIRCLE.resId),
                        contentDescription = null,
                        modifier = Modifier.padding(start = MainTheme.dimens.spacing16),
                    )

                    // days is turned into text with toString and passed as the format argument of
                    // the renewal string resource.
                    PelneTroParagraphSmallText(
                        text = stringResource(R.string.venitem_renewal_tips, tradeInfo.days.toString()),
                        modifier = Modifier.padding(
                            start = 10.dp,
                            top = MainTheme.dimens.spacing16,
                            end = MainTheme.dimens.spacing16,
                            bottom = MainTheme.dimens.spacing16
                        )
                    )
                }
            }

            // Reserves 48dp of height plus 16dp of bottom padding, 64dp in all, between the
            // content and the actions.
            Spacer(
                Modifier
                    .padding(bottom = MainTheme.dimens.spacing16)
                    .height(MainTheme.dimens.spacing48)
                    .fillMaxWidth()
            )

            // Only an owner with RENEW status gets the primary and tertiary buttons. Every other
            // owner status, and any non-owner, gets the single GetHelp action.
            if (normal.isSubscriptionOwner) {
                when (normal.subscriptionType) {
                    VsDetailSubscriptionViewModel.SubscriptionStatus.RENEW -> {
                        PelneTroDoubleButtonDock(
                            modifier = Modifier,
                            primaryButton = {
                                SubscriptionPrimaryButton(
                                    onSubscriptionSelected = onSubscriptionSelected,
                                    normal = normal
                                )
                            },
                            secondaryButton = { SubscriptionTertiaryButton(onHelp = onHelp) }
                        )
                    }

                    else -> GetHelp(onHelp = onHelp)
                }
            } else {
                GetHelp(onHelp = onHelp)
            }
        }
        // This block sits after the Column, so the alert is emitted outside the scroll area, next
        // to it. The owner statuses tested here also show GetHelp inside the column, because the
        // when above singles out only RENEW.
        if (normal.isSubscriptionOwner
            && (normal.subscriptionType == VsDetailSubscriptionViewModel.SubscriptionStatus.NEEDED_PAY ||
                    normal.subscriptionType == VsDetailSubscriptionViewModel.SubscriptionStatus.PAYED_EXCEPTION_SUBSCRIPTION)
        ) {
            // onConfirm wraps invokePayment in a lambda, so the payment arguments are read from
            // normal only when the confirm action runs. onPay, onPayLater and onHelp pass through
            // unchanged, and status carries the current subscription status.
            PaymentInformationAlert(
                onPay = onPay,
                onLater = onPayLater,
                onHelp = onHelp,
                onConfirm = {
                    invokePayment(
                        onPayment, normal
                    )
                },
                tradeInfo = tradeInfo,
                status = normal.subscriptionType
            )
        }
    }

    /**
     * Maps trade fields to onPayment by position: subscriptionConfigId to flowId, productId to
     * subscriptionId, tradeNo to tradeNumber, amount to tradeAmount, and amountType to
     * tradeAmountType. A null string becomes empty and a null amount becomes 0f, so the callback
     * gets no nulls. inventoryCode is passed as is. Its only call passes the instance's own
     * onPayment and normal.
     */
    private fun invokePayment(
        onPayment: (String, String, String, Float, String, String) -> Unit,
        normal: VsDetailSubscriptionUiState.Normal
    ) {
        onPayment(
            normal.tradeInfo.subscriptionConfigId ?: "",
            normal.tradeInfo.productId ?: "",
            normal.tradeInfo.tradeNo ?: "",
            normal.tradeInfo.amount ?: 0f,
            normal.tradeInfo.amountType ?: "",
            normal.inventoryCode
        )
    }

}
