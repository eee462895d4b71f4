/*
 * Shows the lock firmware update flow by switching between full-screen composables, one per
 * LockFirmwareUpdateUiState, inside an animated container. The stateful overload collects the view
 * model's state flow and hands it to a stateless overload. A preview also drives that stateless
 * overload with a timed loop over sample states. The system back press is blocked for the whole
 * flow, and each time the state becomes Success, onUpToDate is called instead of drawing any
 * content.
 */
package com.brabefen.luna.ui.ota

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R.string as Str
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.animation.defaultVerticalTransition
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.ota.modal.ChipInfo
import com.brabefen.luna.utils.doNothing0
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.delay

/**
 * Connects the view model to the stateless screen. Close, cancel and dismiss all go to the same
 * onClose callback. Retry calls triggerFirmwareUpdateOrGetResult on the view model.
 */
@Composable
fun LockFirmwareUpdateScreen(
    viewModel: LockFirmwareUpdateViewModel,
    onClose: () -> Unit,
    onUpToDate: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes are not collected while the screen is in the background.
    val uiState by viewModel.firmwareUpdatingState.collectAsStateWithLifecycle()
    LockFirmwareUpdateScreen(
        uiState = uiState,
        onClosePress = onClose,
        onCancel = onClose,
        onRetry = viewModel::triggerFirmwareUpdateOrGetResult,
        onDismiss = onClose,
        onUpToDate = onUpToDate,
    )
}

@Preview
@Composable
fun LockFirmwareUpdateStateSequencePreview() {
    // Wrapped in remember, so the provider's values are turned into a list once and not on every
    // recomposition.
    val states = remember { LockFirmwareUpdatePreviewProvider().values.toList() }
    val stateIndex = remember { mutableIntStateOf(0) }

    // Cycles through all preview states every three seconds.
    LaunchedEffect(Unit) {
        // This first delay keeps the initial state on screen for three seconds before the loop
        // starts advancing.
        delay(3_000L)
        while (true) {
            // The modulo wraps the index back to the start. With four states, index 3 advances to
            // (3 + 1) % 4 = 0.
            val next = (stateIndex.intValue + 1) % states.size
            stateIndex.intValue = next
            delay(3_000L)
        }
    }

    MainTheme {
        LockFirmwareUpdateScreen(
            uiState = states[stateIndex.intValue],
            onClosePress = {},
            onCancel = {},
            onRetry = {},
            onDismiss = {},
            onUpToDate = {},
        )
    }
}

/**
 * The BLE progress screen has no buttons, so the user cannot leave from here. The three spacers
 * weighted 1, 1 and 2 split the free height into quarters: one quarter above the text, one between
 * the text and the indicator, and half below the indicator.
 */
@Composable
fun LockFirmwareBleUpdatingScreen() {
    Scaffold(
        topBar = {},
        containerColor = MainTheme.colors.background,
        content = { contentPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding),
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.weight(1f))
                    Text(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        text = stringResource(Str.ota_update_descr),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.weight(1f))
                    CircularProgressIndicator(modifier = Modifier.padding(MainTheme.dimens.spacing16))
                    Spacer(Modifier.weight(2f))
                }
            }
        },
    )
}

/**
 * The device name is inserted as the format argument of the description string. The only action,
 * labelled cancel, calls onDismiss.
 */
@Composable
fun LockFirmwareLowBatteryErrorScreen(
    deviceName: String,
    onDismiss: () -> Unit,
) {
    ErrorScreen(
        title = stringResource(Str.ota_update_low_power_warning),
        description = stringResource(Str.ota_update_low_power_description, deviceName),
        descriptionTextAlignment = TextAlign.Center,
        cta = stringResource(Str.common_ui_cancel),
        onCtaClick = onDismiss,
    )
}

/**
 * Lists every chip in chipList with an error-tinted exclamation icon. It offers try again, which
 * calls onRetry, and cancel, which calls onDismiss.
 */
@Composable
fun LockFirmwareUpdateFailedScreen(
    chipList: List<ChipInfo>,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    Scaffold(
        topBar = {},
        containerColor = MainTheme.colors.background,
        content = { contentPadding ->
            Column(
                modifier = Modifier
                    .padding(contentPadding),
            ) {
                PelneTroVerticalSpacer28()
                PelneTroParagraphMediumText(
                    text = stringResource(Str.ota_failed_chip),
                    modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                    textAlign = TextAlign.Center,
                )
                PelneTroVerticalSpacer20()
                LazyColumn {
                    // The list is built by index, so an empty chipList shows the heading and
                    // buttons with no rows.
                    items(chipList.size) { index ->
                        val chipInfo = chipList[index]
                        PelneTroCompactItem(
                            text = chipInfo.chip.displayName,
                            leadingDrawable = Icons.EXCLAMATION_CIRCLE.resId,
                            tintLeadingIconToColor = MainTheme.colors.error,
                        )
                    }
                }
                // This weighted spacer takes the leftover height, which pushes the button dock to
                // the bottom of the screen.
                Spacer(modifier = Modifier.weight(1f))
                PelneTroDoubleButtonDock(
                    primaryButton = {
                        PelneTroPrimaryButton(
                            title = stringResource(Str.common_ui_try_again),
                            onClick = onRetry,
                        )
                    },
                    secondaryButton = {
                        PelneTroTertiaryButton(
                            title = stringResource(Str.common_ui_cancel),
                            onClick = onDismiss,
                        )
                    },
                )
            }
        },
    )
}

/**
 * The Wi-Fi update screen shows a fixed message and a labelled spinner. It reports no progress
 * from the state.
 */
@Composable
fun LockFirmwareWifiUpdatingScreen(
    onCancel: () -> Unit,
) {
    Scaffold(
        topBar = {},
        containerColor = MainTheme.colors.background,
        content = { contentPadding ->
            Column(
                modifier = Modifier
                    .padding(contentPadding),
            ) {
                PelneTroVerticalSpacer28()
                PelneTroParagraphMediumText(
                    text = stringResource(Str.ota_twenty_minutes),
                    modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                )
                // Two equal-weight spacers, here and below the spinner, keep the spinner halfway
                // between the text and the button dock.
                Spacer(modifier = Modifier.weight(1f))
                PelneTroProgressSpinner(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = MainTheme.dimens.spacing20)
                        .padding(horizontal = MainTheme.dimens.spacing16),
                    label = stringResource(Str.ota_state_checking_update)
                )
                Spacer(modifier = Modifier.weight(1f))
                // The single button is labelled close but calls onCancel.
                PelneTroButtonDock {
                    PelneTroPrimaryButton(
                        title = stringResource(Str.common_ui_close),
                        onClick = onCancel,
                    )
                }
            }
        },
    )
}

/**
 * This stateless overload holds all the branching, so the preview and the view model overload
 * render the same way.
 */
@Composable
fun LockFirmwareUpdateScreen(
    uiState: LockFirmwareUpdateUiState,
    onClosePress: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onUpToDate: () -> Unit,
) {
    // Because the handler is enabled, it takes the system back press away from the default
    // navigation and passes it to doNothing0. Leaving the flow goes through the screen callbacks.
    BackHandler(enabled = true, onBack = doNothing0)
    // Keyed on uiState, so the effect restarts on each state change. It calls onUpToDate when the
    // new state is Success. Recompositions that keep the same state do not call it again.
    LaunchedEffect(uiState) {
        if (uiState == LockFirmwareUpdateUiState.Success) {
            onUpToDate()
        }
    }

    // The transition is chosen by selectContentTransform from the incoming state. Each branch
    // receives the animating state, not uiState, so content that is fading out keeps its own data.
    AnimatedContent(
        targetState = uiState,
        transitionSpec = { selectContentTransform() },
        label = "LockFirmwareUpdateScreen",
    ) { state ->
        when (state) {
            LockFirmwareUpdateUiState.Ble -> LockFirmwareBleUpdatingScreen()
            LockFirmwareUpdateUiState.Wifi -> LockFirmwareWifiUpdatingScreen(onCancel = onCancel)
            LockFirmwareUpdateUiState.NetworkError -> LockFirmwareNetworkErrorScreen(
                onClose = onClosePress,
                onRetry = onRetry,
            )

            is LockFirmwareUpdateUiState.Failed -> LockFirmwareUpdateFailedScreen(
                chipList = state.chipList,
                onRetry = onRetry,
                onDismiss = onDismiss,
            )
            is LockFirmwareUpdateUiState.LowBattery -> LockFirmwareLowBatteryErrorScreen(
                deviceName = state.deviceName,
                onDismiss = onDismiss,
            )
            // Success draws nothing; leaving the screen is handled by the effect above.
            LockFirmwareUpdateUiState.Success -> Unit
        }
    }
}

/**
 * The transform depends only on the target state, not on where the flow came from. For example,
 * Ble to Failed and Wifi to Failed both use defaultVerticalTransition. Entering Ble fades, while
 * Wifi and Success switch with no animation.
 */
private fun AnimatedContentTransitionScope<LockFirmwareUpdateUiState>.selectContentTransform(): ContentTransform = when (targetState) {
    LockFirmwareUpdateUiState.Ble -> Transition.defaultFadeTransition
    LockFirmwareUpdateUiState.Wifi -> Transition.none
    LockFirmwareUpdateUiState.NetworkError,
    is LockFirmwareUpdateUiState.LowBattery,
    is LockFirmwareUpdateUiState.Failed -> defaultVerticalTransition()
    LockFirmwareUpdateUiState.Success -> Transition.none
}
