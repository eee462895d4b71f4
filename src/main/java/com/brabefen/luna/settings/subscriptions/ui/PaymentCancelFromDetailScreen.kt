/*
 * Shows the payment-cancellation flow opened from a detail screen, switching between a content
 * view, a loading spinner and a server-error screen according to the view model's UI state. The
 * state is collected with lifecycle awareness and passed to AnimatedContent, which animates only
 * when the error state is entered. On the error screen, retry goes to the view model's tryAgain
 * and back goes to the caller's onBackPressed. The loading and content views each register an
 * enabled back handler that consumes the system back press.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.settings.subscriptions.vm.PaymentCanceledFromDetailViewModel
import com.brabefen.luna.settings.subscriptions.vm.PaymentCanceledUiState
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.animation.defaultVerticalTransition
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun PaymentCancelFromDetailScreen(
    onFinish: () -> Unit,
    onBackPressed: () -> Unit,
    viewModel: PaymentCanceledFromDetailViewModel
) {
    // Collection pauses while the lifecycle is below its active state, so state changes emitted in
    // the background are picked up on return.
    val uiStateFlow by viewModel.uiState.collectAsStateWithLifecycle()

    AnimatedContent(
        targetState = uiStateFlow,
        transitionSpec = {
            if (targetState == PaymentCanceledUiState.ServerError) {
                defaultVerticalTransition()
            } else {
                Transition.none
            }
        },
        label = "PaymentCanceledSuccess"
    ) { state ->
        when (state) {
            is PaymentCanceledUiState.Normal -> PaymentCancelFromDetailScreenContent(
                onFinish = onFinish,
            )
            is PaymentCanceledUiState.Loading -> CancelingPayment()
            is PaymentCanceledUiState.ServerError -> VsFailureScreen(
                { viewModel.tryAgain() },
                { onBackPressed() },
            )
        }
    }
}

@Composable
fun CancelingPayment() {
    // Fills the screen with the primary background so the spinner fully covers whatever content
    // was shown before.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MainTheme.colors.backgroundPrimary),
        contentAlignment = Alignment.Center
    ) {
        PelneTroProgressSpinner(text = stringResource(R.string.subscriptions_waiting_dialog_title))
    }
    //capture back
    BackHandler(true) {}
}

@Composable
internal fun PaymentCancelFromDetailScreenContent(
    onFinish: () -> Unit,

) {
    Surface(
        modifier = Modifier.fillMaxSize()

    ) {

        // System-bar insets are applied here so the top bar sits below the status bar rather than
        // under it.
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.title_manage_payments_method),
                    icon = Icons.XMARK.resId,
                    onNavClick = onFinish
                )
            }
        ) {

        }
    }

    // An empty enabled handler swallows system back, so this view can be left only through the top
    // bar's close icon, which calls onFinish.
    BackHandler(true) { }
}
