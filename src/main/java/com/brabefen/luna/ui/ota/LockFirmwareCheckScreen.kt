/*
 * Shows the lock firmware check flow, turning the view model's firmware info into one check UI
 * state and rendering the screen that state needs. LockFirmwareCheckScreen collects the view model
 * flow with lifecycle awareness, maps each value and hands it to the private content composable,
 * which draws one of four screens. The UpToDate and Updating states draw nothing here and instead
 * fire navigation callbacks. The error screens reach back into the view model only through
 * recheckFirmware, and all other exits go through the caller's lambdas.
 */
package com.brabefen.luna.ui.ota

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brabefen.luna.R
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.animation.defaultVerticalTransition
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.ota.modal.mapToCheckUiState
import com.brabefen.luna.utils.doNothing0
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.MainTheme

/**
 * Error variant with retry and leave-anyway buttons; close and back buttons are hidden, so the two
 * callbacks are the only exits the screen itself offers.
 */
@Composable
internal fun LockFirmwareCheckErrorScreen(
    onRetry: () -> Unit,
    onLater: () -> Unit
) {
    ErrorScreen(
        title = stringResource(id = R.string.lock_available_forever_generic_error_title),
        description = stringResource(id = R.string.lock_check_failed_description),
        textAlign = TextAlign.Center,
        showPrimaryButton = true,
        showSecondaryButton = true,
        showCloseButton = false,
        showBackButton = false,
        primaryButtonText = stringResource(id = R.string.errorGeneric_primaryButton),
        secondaryButtonText = stringResource(id = R.string.left_anyway_button),
        onPrimaryButtonClick = onRetry,
        onSecondaryButtonClick = onLater
    )
}

@Composable
internal fun LockFirmwareCheckScreen(
    viewModel: LockFirmwareUpdateViewModel,
    onClose: () -> Unit,
    onLater: () -> Unit,
    onUpdating: () -> Unit,
    onUpToDate: () -> Unit,
    onInstallUpdates: () -> Unit
) {
    // Collection pauses while the lifecycle is below started, so state changes during that time
    // reach the screen only on resume.
    val viewState by viewModel.firmwareInfoState.collectAsStateWithLifecycle()

    // Recomputed on every recomposition; the mapped value drives both the navigation effect and
    // the animated content below.
    val checkUiState = viewState.mapToCheckUiState()

    // Retry is wired to the view model directly, so the error screens restart the check without
    // going through the caller.
    LockFirmwareCheckContent(
        state = checkUiState,
        onClose = onClose,
        onRetry = viewModel::recheckFirmware,
        onLater = onLater,
        onUpdating = onUpdating,
        onUpToDate = onUpToDate,
        onInstallUpdates = onInstallUpdates
    )
}

@Composable
private fun LockFirmwareCheckContent(
    state: LockFirmwareCheckUiState,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onLater: () -> Unit,
    onUpdating: () -> Unit,
    onUpToDate: () -> Unit,
    onInstallUpdates: () -> Unit
) {
    // Back presses are swallowed on this screen
    BackHandler(enabled = true, onBack = doNothing0)

    // Keyed on state, so the callback fires once each time the state changes to UpToDate or
    // Updating, not on every recomposition; it runs again if this composable leaves and re-enters
    // composition.
    LaunchedEffect(state) {
        if (state == LockFirmwareCheckUiState.UpToDate) {
            onUpToDate()
        } else if (state == LockFirmwareCheckUiState.Updating) {
            onUpdating()
        }
    }

    // Equality of states decides when content swaps, so an UpdateAvailable with an equal chip list
    // does not re-animate.
    AnimatedContent(
        targetState = state,
        label = "LockFirmwareCheckScreen",
        transitionSpec = {
            if (
                targetState == LockFirmwareCheckUiState.NetworkError ||
                targetState == LockFirmwareCheckUiState.CheckError
            ) {
                // Only entering NetworkError or CheckError slides vertically; every other change,
                // including leaving an error, swaps instantly.
                defaultVerticalTransition()
            } else {
                Transition.none
            }
        }
    ) { state ->
        if (state == LockFirmwareCheckUiState.Checking) {
            LockFirmwareCheckingScreen()
        } else if (state == LockFirmwareCheckUiState.CheckError) {
            LockFirmwareCheckErrorScreen(onRetry = onRetry, onLater = onLater)
        } else if (state is LockFirmwareCheckUiState.UpdateAvailable) {
            UpdateAvailableScreen(
                state = state,
                onInstallUpdates = onInstallUpdates,
                onLater = onLater
            )
        } else if (state == LockFirmwareCheckUiState.NetworkError) {
            // The network error offers close instead of leave-anyway, unlike the check error.
            LockFirmwareNetworkErrorScreen(onClose = onClose, onRetry = onRetry)
        }
    }
}

@Composable
private fun LockFirmwareCheckingScreen() {
    ProgressScreen(
        title = stringResource(id = R.string.lock_check_firmware_title),
        description = stringResource(id = R.string.settings_loading_message),
        showImage = false
    )
}

@Composable
private fun UpdateAvailableScreen(
    state: LockFirmwareCheckUiState.UpdateAvailable,
    onInstallUpdates: () -> Unit,
    onLater: () -> Unit
) {
    // Empty topBar leaves no title or navigation icon, matching the disabled back press.
    Scaffold(
        topBar = {},
        containerColor = MainTheme.colors.background
    ) { innerPadding ->
        Column(
            modifier = Modifier.padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroVerticalSpacer28()
            PelneTroParagraphMediumText(
                textRes = R.string.lock_new_update_description,
                modifier = Modifier.padding(
                    horizontal = MainTheme.dimens.spacing16
                ),
                textAlign = TextAlign.Center,
            )
            PelneTroVerticalSpacer16()
            LazyColumn {
                // One compact row per chip, labelled by its displayName; an empty chipList shows
                // no rows but still offers both buttons.
                items(items = state.chipList) { chip ->
                    PelneTroCompactItem(headline = chip.chip.displayName)
                }
            }
            // Takes whatever height is left after the list, so the button dock sits at the bottom
            // when the list is short.
            Spacer(modifier = Modifier.weight(1f))
            // Update starts installation through the caller; the tertiary button reuses the
            // leave-anyway text and callback from the error screen.
            PelneTroDoubleButtonDock(
                primaryButton = {
                    PelneTroPrimaryButton(
                        text = stringResource(id = R.string.button_update),
                        onClick = onInstallUpdates
                    )
                },
                secondaryButton = {
                    PelneTroTertiaryButton(
                        text = stringResource(id = R.string.left_anyway_button),
                        onClick = onLater
                    )
                }
            )
        }
    }
}
