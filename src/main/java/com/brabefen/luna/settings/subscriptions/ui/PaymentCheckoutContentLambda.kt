/*
 * Builds the body of a subscription checkout screen: a plan details card, two wallet payment
 * choices shown as radio rows, two agreement checkboxes, a bottom button dock and an info alert.
 * The class only holds values and callbacks passed in by its caller, and renderContent reads them
 * and sends user actions back through those callbacks. Because the selected type and checkbox
 * states are immutable fields, a new choice appears only when the caller recomposes with a new
 * instance. The one mutable value shared here is alertVisible, which the button content also
 * receives and the alert clears.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.ui.PrivacyMessageRow
import com.brabefen.luna.settings.subscriptions.vm.PaymentCheckoutScreenViewModel
import com.brabefen.luna.settings.subscriptions.vm.PaymentCheckoutUiState
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.PelneTroVerticalSpacer40
import com.pelnetro.design.composables.PelneTroVerticalSpacer8
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.Logos
import com.pelnetro.design.theme.MainTheme

/**
 * A lambda that captures all necessary data for rendering the checkout content
 *
 * @property normalState Current UI state
 * @property selectedType Currently selected payment type
 * @property onPaymentTypeSelected Callback for payment type selection
 * @property privacyCheckState Current state of the first agreement checkbox
 * @property privacyMessage Text of the first agreement
 * @property onPrivacyChecked Callback for first checkbox state changes
 * @property termsCheckState Current state of the second agreement checkbox
 * @property termsMessage Text of the second agreement
 * @property onTermsChecked Callback for second checkbox state changes
 * @property viewModel The checkout view model
 * @property onComplete Callback handed to the button dock content
 * @property alertVisible State controlling alert dialog visibility
 */
class PaymentCheckoutContentLambda(
    private val normalState: PaymentCheckoutUiState.Normal,
    private val selectedType: PaymentType,
    private val onPaymentTypeSelected: (PaymentType) -> Unit,
    private val privacyCheckState: CheckboxState,
    private val privacyMessage: AnnotatedString,
    private val onPrivacyChecked: (CheckboxState) -> Unit,
    private val termsCheckState: CheckboxState,
    private val termsMessage: AnnotatedString,
    private val onTermsChecked: (CheckboxState) -> Unit,
    private val viewModel: PaymentCheckoutScreenViewModel,
    private val onComplete: () -> Unit,
    private val alertVisible: MutableState<Boolean>,
) {
    /**
     * Call this from inside a composable scope such as a Scaffold content slot, passing its inner
     * padding. It emits two siblings into the caller's layout: the main column, and the alert when
     * it is visible.
     */
    @Composable
    fun renderContent(paddingValues: PaddingValues) {
        // The caller's padding goes first, so fillMaxSize fills only the area inside the app bars
        // rather than the whole screen.
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Plan card
            PelneTroVerticalSpacer40()

            // Full width with a small bottom gap, holding only the plan card. The card shows the
            // order stored in the Normal state.
            ConstraintLayout(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = MainTheme.dimens.spacing8),
            ) {
                PlanDetailsCard(
                    details = normalState.subscriptionCreateOrder,
                )
            }

            // Separates the plan card from the payment option rows.
            PelneTroVerticalSpacer24()

            // Payment options
            val payments = listOf(
                Payment(
                    title = stringResource(R.string.payment_checkout_alipay_payment),
                    icon = Logos.ALIPAY_LOGO.resId,
                    paymentType = PaymentType.ALIPAY,
                ),
                Payment(
                    title = stringResource(R.string.payment_checkout_wechatpay_payment),
                    icon = Logos.WECHAT_PAY_LOGO.resId,
                    paymentType = PaymentType.WECHATPAY,
                ),
            )

            // One row per entry, built in list order, so Alipay appears above WeChat Pay. The list
            // is rebuilt on every composition because stringResource can only be read inside a
            // composable.
            payments.forEach { payment ->
                // The Selectable row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Insets the logo from the screen edge and from the radio item that follows
                    // it.
                    Box(
                        modifier = Modifier
                            .padding(
                                start = MainTheme.dimens.spacing28,
                                end = MainTheme.dimens.spacing12,
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The logo has no content description because the radio item title next to
                        // it already names the payment method.
                        Image(
                            modifier = Modifier
                                .size(MainTheme.dimens.spacing24)
                                .padding(horizontal = 0.dp, vertical = 0.dp),
                            painter = painterResource(payment.icon),
                            contentDescription = null,
                        )
                    }
                    // A row is selected when its type equals selectedType. For example, with
                    // WECHATPAY selected, the Alipay row is unselected and the WeChat Pay row is
                    // selected. A tap only reports the type through the callback and does not
                    // change selectedType here.
                    PelneTroRadioItem(
                        title = payment.title,
                        isSelected = payment.paymentType == selectedType,
                        onSelected = { onPaymentTypeSelected(payment.paymentType) },
                    )
                }
            }

            // The weighted spacer takes all leftover height in the column, which pushes the
            // notice, the checkboxes and the button dock to the bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))

            // Notice placed above the two agreement checkboxes.
            PelneTroParagraphSmallText(
                modifier = Modifier
                    .padding(MainTheme.dimens.spacing16),
                text = stringResource(id = R.string.payment_checkout_payment_needs_to_agree_all_message),
                color = MainTheme.colors.contentSecondary,
            )

            // Holds the two agreement rows with the same side inset as the notice above.
            Column(
                modifier = Modifier
                    .padding(horizontal = MainTheme.dimens.spacing16),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Agreement checkboxes
                PrivacyMessageRow(
                    privacyCheckState,
                    privacyMessage,
                    onPrivacyChecked,
                )

                // Vertical gap between the privacy row and the terms row.
                PelneTroVerticalSpacer8()

                // Second agreement row, showing the terms text with its own state and callback.
                PrivacyMessageRow(
                    termsCheckState,
                    termsMessage,
                    onTermsChecked,
                )
            }

            // The primary button gets both checkbox states, the view model, the selected type,
            // onComplete and alertVisible. Any rule about when checkout may proceed or when the
            // alert is raised therefore lives in PrimaryButtonContent.
            PelneTroButtonDock(
                modifier = Modifier,
                primaryButtonContent = {
                    PrimaryButtonContent(
                        privacyCheckState,
                        termsCheckState,
                        viewModel,
                        selectedType,
                        onComplete,
                        alertVisible,
                    ).renderButton()
                },
            )
        }

        // Read outside the column, so the alert is composed as a sibling of the column. Reading
        // alertVisible.value here makes this composable recompose whenever the flag changes.
        if (alertVisible.value) {
            // The only action is the primary button, which sets the shared flag to false. That
            // hides the alert on the next recomposition.
            PelneTroAlert(
                icon = Icons.INFO_CIRCLE,
                title = stringResource(id = R.string.settings_alipay_wifi_search_title),
                message = stringResource(id = R.string.settings_alipay_wifi_search_message),
                primaryText = stringResource(id = R.string.got_it),
                onPrimaryClick = { alertVisible.value = false }
            )
        }
    }
}
