package com.brabefen.luna.settings.subscriptions.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.model.subscription.SubscriptionCreateOrder
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.theme.MainTheme

/** A payment method offered at checkout: its [title], [icon] and [paymentType]. */
data class Payment(
    val title: String,
    @DrawableRes val icon: Int,
    val paymentType: PaymentType,
)

/** The plan being ordered: its title and its price (amount and currency, e.g. "9.99 EUR"). */
@Composable
fun PlanDetailsCard(details: SubscriptionCreateOrder) {
    Column(modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16)) {
        PelneTroHeaderSmallText(text = details.title ?: "")
        PelneTroParagraphSmallText(
            text = "${details.amount ?: 0f} ${details.amountType ?: ""}",
            color = MainTheme.colors.contentSecondary,
        )
    }
}
