/*
 * Shows a full-screen payment failure page with an error icon, a message and a try-again button
 * docked at the bottom. The try-again button calls onTryAgainPayment unless the payment type is
 * WeChat Pay and the view model reports WeChat is not installed. In that case it sets a remembered
 * boolean state that makes an alert appear, and the alert's OK button clears it again. The three
 * helper functions at the end read and write that state. Back presses are swallowed, and the top
 * bar's close icon forwards to onClose.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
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
 * Within this screen, paymentType only decides whether the WeChat install check applies, and
 * viewModel is used only for isWechatInstalled.
 */
@Composable
fun PaymentFailedScreen(
    onTryAgainPayment: () -> Unit,
    onClose: () -> Unit,
    viewModel: PaymentCheckoutScreenViewModel,
    paymentType: PaymentType
) {
    // Remembered across recompositions so the alert stays up until OK is pressed; it starts false,
    // so no alert shows when the screen first appears.
    val shouldShowDialog = remember { mutableStateOf(false) }
    Surface(modifier = Modifier.fillMaxSize()) {
        // System bar insets are applied to the scaffold so the top bar and button dock stay clear
        // of the status and navigation bars.
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.payment_failed),
                    trailingIcon = Icons.XMARK.resId,
                    onTrailingIconClick = onClose
                )
            },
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
                        modifier = Modifier
                            .size(MainTheme.dimens.spacing64),
                        icon = Icons.XMARK_CIRCLE_FILLED,
                        tint = MainTheme.colors.error
                    )
                    PelneTroVerticalSpacer48()
                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                        text = stringResource(R.string.payment_failed_try_again_error)
                    )
                    // This weighted spacer takes all leftover height, pushing the button dock to
                    // the bottom of the column.
                    Spacer(modifier = Modifier.weight(1f))
                    PelneTroButtonDock(
                        modifier = Modifier,
                        content = {
                            PelneTroPrimaryButton(
                                text = stringResource(R.string.try_again),
                                onClick = {
                                    if (viewModel.isWechatInstalled() || paymentType != PaymentType.WECHATPAY) {
                                        // The retry runs when WeChat is installed or the type is
                                        // not WECHATPAY. For example, a card-type payment with
                                        // WeChat absent still retries, while WECHATPAY with WeChat
                                        // absent takes the else branch and shows the alert.
                                        // isWechatInstalled is called first on every press.
                                        onTryAgainPayment()
                                    } else {
                                        updateDialogVisible(shouldShowDialog, true)
                                    }

                                }
                            )
                        }
                    )

                    // The alert is composed inside the column while the flag is true; pressing OK
                    // sets it false, which removes the alert on the next recomposition.
                    if (isDialogVisible(shouldShowDialog)) {
                        PelneTroAlert(
                            title = stringResource(R.string.dependencies_required),
                            message = stringResource(R.string.wechat_not_installed),
                            icon = Icons.INFO_CIRCLE,
                            primaryText = stringResource(R.string.ok),
                            onPrimaryClick = {
                                updateDialogVisible(shouldShowDialog, false)
                            },
                        )
                    }
                }
            }
        )
    }
    // Back presses are consumed without any action on this screen.
    BackHandler(onBack = { doNothing() })

}
/**
 * Reading value during composition subscribes the calling composable, so it recomposes whenever
 * updateDialogVisible changes the flag.
 */
fun isDialogVisible(shouldShow: MutableState<Boolean>): Boolean {
    return shouldShow.value
}

/**
 * An empty callback, passed where a handler is required but nothing should happen.
 */
fun doNothing() {}

/**
 * Writing value invalidates every composition that read the state, which is how the alert appears
 * or disappears.
 */
fun updateDialogVisible(shouldShow: MutableState<Boolean>, visible: Boolean) {
    shouldShow.value = visible
}
