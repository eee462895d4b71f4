/*
 * Turns the view model's uiState into screen content or navigation. Detail and PlanList states
 * call the navigation callbacks, and Detail passes its inventory code along. ServerError shows a
 * failure screen that can retry through tryAgain or close, and Loading shows a centred spinner.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.settings.subscriptions.vm.SubscriptionStatusUiState
import com.brabefen.luna.settings.subscriptions.vm.SubscriptionStatusViewModel
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.animation.defaultVerticalTransition
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

@Composable
fun SubscriptionStatusScreen(
    viewModel: SubscriptionStatusViewModel,
    onBackPressed: () -> Unit,
    onOverviewSubscribe: () -> Unit,
    onSubscriptionDetail: (String) -> Unit,
) {
    // Collection runs only while the lifecycle is at least STARTED. Otherwise the last value stays
    // in place.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Navigate away once the status resolves to a detail or the plan list.
    LaunchedEffect(uiState) {
        // A property read through a delegate can't be smart-cast, so it is copied to a local
        // before the is checks.
        val state = uiState
        if (state is SubscriptionStatusUiState.Detail) {
            // The effect restarts only when uiState changes to an unequal value, so an equal state
            // emitted again does not navigate twice.
            onSubscriptionDetail(state.inventoryCode)
        } else if (state is SubscriptionStatusUiState.PlanList) {
            onOverviewSubscribe()
        }
    }

    // Detail and PlanList fall into the empty else branch, so for them the only effect is
    // navigation.
    AnimatedContent(
        targetState = uiState,
        transitionSpec = {
            if (targetState == SubscriptionStatusUiState.ServerError) {
                defaultVerticalTransition()
            } else {
                Transition.none
            }
        },
        label = "SubscriptionStatusScreen",
    ) { state ->
        when (state) {
            is SubscriptionStatusUiState.ServerError -> VsFailureScreen(
                onTryAgain = viewModel::tryAgain,
                closeScreen = onBackPressed,
            )

            is SubscriptionStatusUiState.Loading -> Loading()
            else -> {}
        }
    }
}

/**
 * The spinner sits on the primary background across the whole screen.
 */
@Composable
private fun Loading() {
    Box(
        modifier = Modifier.fillMaxSize().background(MainTheme.colors.backgroundPrimary),
        contentAlignment = Alignment.Center,
    ) {
        PelneTroProgressSpinner(contentDescription = "")
    }
}
