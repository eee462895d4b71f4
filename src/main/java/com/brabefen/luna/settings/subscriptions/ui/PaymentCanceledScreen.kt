/*
 * Shows the screen reached after the user cancels a payment, with a close action in the top bar
 * and a Continue button that retries. Pressing Continue checks the view model's WeChat result and
 * the given payment type. WeChat Pay without WeChat installed opens an alert held in local Compose
 * state, and any other case calls the retry callback. The alert stays until its confirm button
 * clears that state, after which Continue runs the same check again.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.settings.subscriptions.vm.PaymentCheckoutScreenViewModel
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer160
import com.pelnetro.design.composables.PelneTroVerticalSpacer48
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Contains the screen when the user cancels the payment. This screen allows the user to try again
 * or close the payment.
 *
 * @param onTryAgain The action associated with retrying payment again.
 * @param onClose The action associated with closing the screen.
 * @param viewModel The associated [PaymentCheckoutScreenViewModel] required for the screen.
 * @param paymentType The associated [PaymentType] for which payment is carried out.
 */
@Composable
fun PaymentCanceledScreen(
    onTryAgain: () -> Unit,
    onClose: () -> Unit,
    viewModel: PaymentCheckoutScreenViewModel,
    paymentType: PaymentType
) {
    // Alert visibility flag, false until Continue is pressed in the WeChat case; it is kept with
    // remember, so it survives recomposition but resets whenever this screen leaves and reenters
    // composition.
    val dialogState = remember {
        mutableStateOf(false)
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        // Insets padding keeps the top bar and content clear of the system bars; the close icon in
        // the top bar hands control straight to onClose with no confirmation step.
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.checkout),
                    titleIcon = Icons.XMARK.resId,
                    onNavClick = onClose
                )
            }
        ) { parentPadding ->
            Column(
                modifier = Modifier
                    .padding(parentPadding)
                    .fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PelneTroVerticalSpacer160()
                PelneTroIcon(
                    modifier = Modifier.size(MainTheme.dimens.spacing64),
                    icon = Icons.INFO_CIRCLE
                )
                PelneTroVerticalSpacer48()
                PelneTroParagraphMediumText(
                    modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                    text = stringResource(R.string.anno_step_3_canceled_by_user),
                )

                // The weighted spacer takes all the height the fixed content leaves, pushing the
                // button dock to the bottom of the column.
                Spacer(modifier = Modifier.weight(1f))

                PelneTroButtonDock(modifier = Modifier) {
                    // The check runs on every click rather than once, so installing WeChat while
                    // this screen is open makes the next press retry directly.
                    PelneTroPrimaryButton(
                        text = stringResource(R.string.general_continue),
                        onClick = {
                            // Show the alert instead of retrying when WeChat Pay is selected
                            // but WeChat is not installed.
                            if (!viewModel.isWechatInstalled() &&
                                paymentType == PaymentType.WECHATPAY
                            ) {
                                // For example, paymentType WECHATPAY with isWechatInstalled()
                                // returning false sets the flag and skips onTryAgain; WECHATPAY
                                // with WeChat installed, or any other payment type, calls
                                // onTryAgain immediately.
                                dialogState.value = true
                            } else {
                                onTryAgain()
                            }
                        }
                    )
                }

                // Confirming the alert only resets the flag; it neither retries nor closes, so the
                // user stays on this screen and must press Continue or close.
                if (dialogState.value) {
                    PelneTroAlert(
                        title = stringResource(R.string.anno_alert_no_wechat_title),
                        description = stringResource(R.string.anno_alert_wechat_description),
                        icon = Icons.INFO_CIRCLE,
                        confirmText = stringResource(R.string.general_ok),
                        onPrimaryClick = { dialogState.value = false }
                    )
                }
            }
        }
    }

    BackHandler(enabled = false) {
    }
}
