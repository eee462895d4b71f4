package com.brabefen.luna.ui.settings.insideButton.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.settings.insideButton.viewModel.InsideButtonSettingViewModel
import com.brabefen.luna.ui.settings.insideButton.viewModel.InsideButtonSettingViewModel.InsideButtonRequestState

/**
 * screen that is shown while Inside Button state is loading.
 *
 * @param viewModel: [InsideButtonSettingViewModel] ViewModel with UI logic
 * @param onGetInsideButtonSettingSuccess callback for a successfully fetched Inside Button state (not invoked by this screen)
 * @param onGetInsideButtonSettingFailure callback for a failed fetch of the Inside Button state (not invoked by this screen)
 * @param isLoading progress bar visibility
 * @param onNavigationBack callback that is invoked when Cancel button is clicked
 */
@Composable
fun InsideButtonLoadingScreen(
    viewModel: InsideButtonSettingViewModel,
    onGetInsideButtonSettingSuccess: () -> Unit,
    onGetInsideButtonSettingFailure: () -> Unit,
    isLoading: Boolean,
    onNavigationBack: () -> Unit
) {
    // Reading the state here recomposes the screen on every new value and restarts the effect
    // keyed on it. Neither callback parameter is invoked anywhere in this function.
    val requestState by viewModel.insideButtonRequestState.collectAsState()

    // Every request state is currently handled without any action.
    LaunchedEffect(requestState) {
        when (requestState) {
            InsideButtonRequestState.Initial, InsideButtonRequestState.Processing, InsideButtonRequestState.Success -> {}
            is InsideButtonRequestState.Failure -> {}
        }
    }

    // The bare false is bound by position to the third parameter. Kotlin allows this only because
    // the two named arguments before it sit in their own positions.
    ProgressScreen(
        title = stringResource(R.string.inside_button_label),
        progressMessage = stringResource(R.string.inside_button_loading),
        showImage = false,
        isLoading = isLoading,
        onCancel = onNavigationBack
    )
}
