/*
 * Shows the payment checkout flow. It collects the view model's UI state and uses AnimatedContent
 * to switch between loading screens, the checkout form, a server-error screen, a success screen,
 * and failed or canceled screens. The top composable holds the chosen payment method and both
 * consent checkboxes in saveable state. It builds the terms text with a clickable policy link and
 * passes all of this down to PaymentCheckoutScreenUi, which lays out the form in a Scaffold. Every
 * call to viewModel.payment passes the selected method and an entrance type that tells the view
 * model which screen started the attempt.
 */
package com.brabefen.luna.settings.subscriptions.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.settings.subscriptions.vm.ErrorPaymentType
import com.brabefen.luna.settings.subscriptions.vm.PaymentCheckoutScreenViewModel
import com.brabefen.luna.settings.subscriptions.vm.PaymentCheckoutUiState
import com.brabefen.luna.settings.subscriptions.vm.PaymentEntranceType
import com.brabefen.luna.settings.subscriptions.vm.ServerErrorType
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.animation.defaultVerticalTransition
import com.brabefen.luna.ui.common.ProgressScreen
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

/**
 * Owns the state that must outlive any single child screen, and maps each UI state and error
 * subtype to its screen and callbacks. The context is handed to viewModel.payment on every payment
 * attempt, including retries.
 */
@Composable
fun PaymentCheckoutScreen(
    viewModel: PaymentCheckoutScreenViewModel,
    context: Activity,
    onPolicyClick: (String) -> Unit = {},
    onPaymentSuccessContinue: (String, String) -> Unit,
    onClose: () -> Unit,
    onBack: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED. Each new value recomposes this
    // function and becomes the AnimatedContent target.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Saveable, so the choice survives configuration changes. It lives above AnimatedContent, so a
    // retry from the failed or canceled screen reuses the method picked on the form. The default
    // is ALIPAY.
    val paymentType = rememberSaveable { mutableStateOf(PaymentType.ALIPAY) }

    // Both checkboxes start unchecked. They are hoisted here, not into PaymentCheckoutScreenUi, so
    // their values persist when the state leaves Normal and later comes back.
    val subscriptionTermsCheckState = rememberSaveable { mutableStateOf(CheckboxState.UNCHECKED) }
    val privacyNoticeCheckState = rememberSaveable { mutableStateOf(CheckboxState.UNCHECKED) }

    val subscriptionPolicyUrl = viewModel.subscriptionPolicyUrl
    // Link text in the terms message is drawn bold and underlined.
    val underlinedSpanStyle = TextLinkStyles(
        SpanStyle(
            fontWeight = FontWeight.Bold,
            textDecoration = TextDecoration.Underline
        )
    )
    // Keyed on onPolicyClick, so the listener is rebuilt only when that callback changes. The cast
    // holds because this listener is only attached to the LinkAnnotation.Url built below.
    val onLinkClick = remember(onPolicyClick) {
        LinkInteractionListener { onPolicyClick((it as LinkAnnotation.Url).url) }
    }

    // The result reads: terms text, a space, the linked policy label, then a closing parenthesis.
    // Only the label is clickable, and tapping it sends subscriptionPolicyUrl to onPolicyClick.
    val subscriptionTermsMessage = buildAnnotatedString {
        append("${stringResource(R.string.payment_subscription_terms)} ")
        withLink(
            LinkAnnotation.Url(
                url = subscriptionPolicyUrl,
                styles = underlinedSpanStyle,
                linkInteractionListener = onLinkClick
            )
        ) {
            append(stringResource(R.string.payment_link_subscription_policy))
        }
        append(stringResource(R.string.parenthesis_close))
    }

    // Holds no link, only the plain privacy string wrapped to fit the AnnotatedString parameter.
    val privacyMessage = buildAnnotatedString {
        append(stringResource(R.string.payment_privacy_policy))
    }

    // Only a change into ServerError animates vertically. Every other state change swaps content
    // with no transition.
    AnimatedContent(
        label = "PaymentCheckoutScreen",
        targetState = uiState,
        transitionSpec = {
            if (targetState is PaymentCheckoutUiState.ServerError) {
                defaultVerticalTransition()
            } else {
                Transition.none
            }
        }
    ) {

        // Loading shows its title based on fromDetail. The two other loading states show spinners
        // that block back presses.
        when (it) {
            is PaymentCheckoutUiState.Loading -> loadingScreen(it.fromDetail)
            is PaymentCheckoutUiState.CheckPaymentStatusLoading -> checkPaymentStatusLoading()
            is PaymentCheckoutUiState.PaymentLoading -> getPaymentParamsLoading()

            is PaymentCheckoutUiState.Normal -> PaymentCheckoutScreenUi(
                uiState = it,
                viewModel = viewModel,
                subscriptionTermsMessage = subscriptionTermsMessage,
                privacyMessage = privacyMessage,
                onNavigationClick = onClose,

                onPaymentClick = { viewModel.payment(PaymentEntranceType.CHECKOUT, context, paymentType.value) },

                selectedPayment = paymentType.value,
                selectedPaymentChecked = { newPayment -> paymentType.value = newPayment },

                subscriptionTermsCheckState = subscriptionTermsCheckState.value,
                subscriptionTermsChecked = {
                    subscriptionTermsCheckState.value =
                        if (subscriptionTermsCheckState.value == CheckboxState.UNCHECKED)
                            CheckboxState.CHECKED else CheckboxState.UNCHECKED
                },
                privacyNoticeCheckState = privacyNoticeCheckState.value,
                privacyNoticeChecked = {
                    privacyNoticeCheckState.value =
                        if (privacyNoticeCheckState.value == CheckboxState.UNCHECKED)
                            CheckboxState.CHECKED else CheckboxState.UNCHECKED
                },
                onClose = onClose
            )

            is PaymentCheckoutUiState.ServerError -> VsFailureScreen(
                onTryAgain = {
                    when (it.serverErrorType) {
                        // A failed order creation is retried through its own view model entry
                        // point, not through payment.
                        ServerErrorType.CREATE_ORDER_ERROR -> viewModel.tryAgainCreateOrder()
                        ServerErrorType.CHECK_PAYMENT_STATUS_ERROR -> viewModel.tryAgainCheckPaymentStatus()
                        // A failure while fetching payment parameters restarts the whole payment
                        // call, tagged GETPARAMSERROR, with the current method.
                        ServerErrorType.GET_PAYMENT_PARAMS_ERROR -> viewModel.payment(PaymentEntranceType.GETPARAMSERROR, context, paymentType.value)
                    }
                },
                closeScreen = {
                    when (it.serverErrorType) {
                        // Closing after an order-creation failure goes back one step. Every other
                        // server error closes the checkout.
                        ServerErrorType.CREATE_ORDER_ERROR -> onBack()
                        else -> onClose()
                    }
                }
            )

            is PaymentCheckoutUiState.SuccessStatus -> PaymentSuccessScreen(
                tradeInfo = it.tradeInfo,
                lockName = it.lockName,
                onContinueClicked = { planName, tradeNo ->
                    onPaymentSuccessContinue(planName, tradeNo)
                }
            )

            is PaymentCheckoutUiState.ErrorStatus -> when (it.errorPaymentType) {
                // Failed and canceled both retry through payment and differ only in entrance type,
                // which lets the view model tell the two paths apart.
                ErrorPaymentType.FAILED -> PaymentFailedScreen(
                    paymentType = paymentType.value,
                    viewModel = viewModel,
                    onTryAgainPayment = { viewModel.payment(PaymentEntranceType.FAILED, context, paymentType.value) },
                    onClose = onClose
                )

                ErrorPaymentType.CANCELED -> PaymentCanceledScreen(
                    paymentType = paymentType.value,
                    viewModel = viewModel,
                    onTryAgain = { viewModel.payment(PaymentEntranceType.CANCELED, context, paymentType.value) },
                    onClose = onClose
                )

                // NONE draws nothing, so the animated container is left empty for that state.
                ErrorPaymentType.NONE -> {}
            }
        }
    }
}

/**
 * Stateless form host: every value and toggle comes from the caller, except whether the alert is
 * shown.
 */
@Composable
fun PaymentCheckoutScreenUi(
    uiState: PaymentCheckoutUiState.Normal,
    viewModel: PaymentCheckoutScreenViewModel,
    subscriptionTermsMessage: AnnotatedString,
    privacyMessage: AnnotatedString,
    onNavigationClick: () -> Unit = {},
    onPaymentClick: () -> Unit = {},
    selectedPayment: PaymentType,
    selectedPaymentChecked: (PaymentType) -> Unit,
    subscriptionTermsCheckState: CheckboxState,
    subscriptionTermsChecked: (CheckboxState) -> Unit,
    privacyNoticeCheckState: CheckboxState,
    privacyNoticeChecked: (CheckboxState) -> Unit,
    onClose: () -> Unit,
) {
    // Plain remember, not saveable, so the alert resets to hidden when this form leaves
    // composition or the activity is recreated. The MutableState itself is passed down so the
    // content can open and close it.
    val showAlert = remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize()) {
        // Padded by the system bars. The content lambda's inner padding is forwarded to
        // renderContent so the form clears the top bar.
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            topBar = { PaymentCheckoutTopBar { onNavigationClick() } },
            content = {
                PaymentCheckoutContentLambda(
                    normalState = uiState,
                    selectedType = selectedPayment,
                    onPaymentTypeSelected = selectedPaymentChecked,
                    privacyCheckState = privacyNoticeCheckState,
                    privacyMessage = privacyMessage,
                    onPrivacyChecked = privacyNoticeChecked,
                    termsCheckState = subscriptionTermsCheckState,
                    termsMessage = subscriptionTermsMessage,
                    onTermsChecked = subscriptionTermsChecked,
                    viewModel = viewModel,
                    onComplete = onPaymentClick,
                    alertVisible = showAlert,
                ).renderContent(it)
            }
        )
    }

    // On the form, system back closes the whole checkout instead of stepping back.
    // PaymentCheckoutScreen also wires the top bar's navigation click to onClose.
    BackHandler { onClose() }
}

/**
 * Full-screen centered spinner on the primary background, shown while the view model checks the
 * payment status.
 */
@Composable
fun checkPaymentStatusLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MainTheme.colors.backgroundPrimary),
        contentAlignment = Alignment.Center
    ) {
        PelneTroProgressSpinner(
            text = stringResource(id = R.string.vs_loading_check_payment_status)
        )
    }
    // Swallow back presses while the payment status is being checked.
    BackHandler {}
}

/**
 * Shown while payment parameters are being fetched. It reuses the shared ProgressScreen with the
 * order-processing message.
 */
@Composable
fun getPaymentParamsLoading() {
    ProgressScreen(
        title = "",
        message = stringResource(id = R.string.order_processing),
        false
    )
    // Swallow back presses while the order is being processed.
    BackHandler {}
}

@Composable
fun loadingScreen(fromDetail: Boolean) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // fromDetail only picks which string titles the top bar.
        val text = if (fromDetail) stringResource(R.string.vs_plan_from_detail)
        else stringResource(R.string.vs_plan_counters)

        // The empty content slot leaves just the top bar on screen while the plan loads.
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            topBar = { LoadingTopBar(text) },
            content = { }
        )
    }

    // Swallow back presses while loading.
    BackHandler {}
}
