/*
 * Shows the outcome of activating a subscription by collecting the view model's UI state and
 * switching between a loading spinner, a success page and a failure page.
 * SubscriptionActivatedScreen owns the state and routes the callbacks. The success content gets
 * only a Normal state and reports its trade number and inventory code when the user taps complete.
 * A retry from the failure page goes back to the view model through tryAgain, and the back gesture
 * is consumed on every state.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brabefen.luna.R
import com.brabefen.luna.settings.subscriptions.vm.SubscriptionActivatedViewModel
import com.brabefen.luna.settings.subscriptions.vm.SubscriptionActivatedViewModelUiState
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.animation.defaultVerticalTransition
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme

@Composable
fun SubscriptionActivatedScreen(
    onCompleteClicked: (tradeNo: String, inventoryCode: String) -> Unit,
    viewModel: SubscriptionActivatedViewModel,
    onGetHelp: () -> Unit,
    onClose: () -> Unit,
) {
    // Collection follows the lifecycle, so state updates are only gathered while the screen is at
    // least started. Each new emission recomposes the content below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Inside transitionSpec, targetState is the incoming state. So only a change into ServerError
    // slides vertically. Every other change, such as error back to Loading after a retry or
    // Loading to Normal, swaps instantly.
    AnimatedContent(
        targetState = uiState,
        label = "SubscriptionResultScreen",
        transitionSpec = {
            if (targetState is SubscriptionActivatedViewModelUiState.ServerError) defaultVerticalTransition() else Transition.none
        }
    ) { state ->
        when (state) {
            is SubscriptionActivatedViewModelUiState.Loading -> Loading()
            is SubscriptionActivatedViewModelUiState.Normal -> SubscriptionActivatedScreenContent(
                onCompleteClicked,
                state
            )

            is SubscriptionActivatedViewModelUiState.ServerError ->
                SubscriptionActivatedFailureScreen(
                    activatingSubscriptionError = state.activatingSubscriptionError,
                    onTryAgain = { viewModel.tryAgain() },
                    onGetHelp = onGetHelp,
                    onClose = onClose,
                )
        }
    }
    // This handler is always enabled and does nothing, so system back cannot leave any of the
    // three states. The user can only exit through onCompleteClicked, onClose or onGetHelp.
    BackHandler { /* no-op */ }
}

@Composable
fun SubscriptionActivatedScreenContent(
    onCompleteClicked: (tradeNo: String, inventoryCode: String) -> Unit,
    uiState: SubscriptionActivatedViewModelUiState.Normal,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // The top bar is empty, and the system bar insets are applied here. The Scaffold's inner
        // padding is then applied to the column, so the image and text start below the status bar.
        Scaffold(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.systemBars),
            topBar = { }
        ) { paddingValues: PaddingValues ->
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ProductImage(
                    imageUrl = uiState.deviceImageUrl,
                )
                // Joins the success message, a space and the bold plan name, then adds a full
                // stop. For a plan named "Premium", the text reads the resource string followed by
                // " Premium.", with only "Premium" in bold.
                val activationSuccessfulMainText = buildAnnotatedString {
                    append(stringResource(R.string.subscription_activation_successful) + " ")
                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                        append(uiState.planName)
                    }
                    append(".")
                }
                PelneTroParagraphMediumText(
                    text = activationSuccessfulMainText,
                    modifier = Modifier.padding(MainTheme.dimens.spacing16),
                )
                // A weighted spacer inside the column takes all remaining height, which pushes the
                // button dock to the bottom edge.
                Spacer(modifier = Modifier.weight(1f))
                PelneTroButtonDock(modifier = Modifier) {
                    // The click lambda reads tradeNo and inventoryCode from the Normal state this
                    // content was composed with. Both values are passed to onCompleteClicked in
                    // that order.
                    PelneTroPrimaryButton(
                        text = stringResource(R.string.complete),
                        onClick = { uiState.let { onCompleteClicked(it.tradeNo, it.inventoryCode) } },
                    )
                }
            }
        }
    }
}

@Composable
private fun Loading() {
    // Fills the screen with the primary background colour and centres the spinner and its
    // activating-subscription label.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MainTheme.colors.backgroundPrimary),
        contentAlignment = Alignment.Center
    ) {
        PelneTroProgressSpinner(
            text = stringResource(R.string.activating_subscription),
        )
    }
}
