/*
 * Shows the lock's current firmware version for each chip, driven by the view model's firmware
 * state. The entry composable collects that state with lifecycle awareness, asks for a recheck
 * when it enters composition, maps the common update state to an info UI state, and passes it to a
 * content composable that takes no view model. The content switches between loading, chip list and
 * network error screens, using the default vertical transition only when entering the error state.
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
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brabefen.luna.R.string as Strings
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.animation.defaultVerticalTransition
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.ota.modal.ChipInfo
import com.brabefen.luna.ui.ota.modal.LockFirmwareUpdateCommonUiState
import com.brabefen.luna.ui.ota.modal.mapToInfoUiState
import com.brabefen.luna.utils.doNothing0
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons

@Composable
fun LockFirmwareInfoScreen(
    onBack: () -> Unit,
    onCheckFirmwareUpdate: () -> Unit,
    viewModel: LockFirmwareUpdateViewModel
) {
    val firmwareInfo = viewModel.firmwareInfoState.collectAsStateWithLifecycle()
    // Keyed on Unit, so the recheck runs once each time this screen enters composition, not on
    // every state change.
    LaunchedEffect(Unit) { viewModel.recheckFirmware() }

    // Mapping is redone on each recomposition from the latest collected value, and the same
    // recheck function also backs the error screen's retry.
    LockFirmwareInfoContent(
        firmwareInfo.currentInfoState().mapToInfoUiState(),
        onBack,
        viewModel::recheckFirmware,
        onCheckFirmwareUpdate
    )
}

@Composable
internal fun LockFirmwareInfoContent(
    infoUiState: LockFirmwareInfoUiState,
    onBack: () -> Unit,
    onRecheck: () -> Unit,
    onCheckFirmwareUpdate: () -> Unit
) {
    // swallow back presses while the network error screen is shown
    BackHandler(enabled = infoUiState is LockFirmwareInfoUiState.NetworkError, onBack = doNothing0)

    AnimatedContent(
        targetState = infoUiState,
        transitionSpec = {
            when (targetState) {
                // Only a move into NetworkError animates; every other change, including Loading to
                // Normal, uses Transition.none.
                LockFirmwareInfoUiState.NetworkError -> defaultVerticalTransition()
                else -> Transition.none
            }
        },
        label = "LockFirmwareInfoScreen"
    ) {
        // Branches on the lambda's own state rather than infoUiState, so outgoing content keeps
        // drawing the state it was created with during a transition.
        when (it) {
            LockFirmwareInfoUiState.Loading -> LockFirmwareLoadingScreen(onBack)
            is LockFirmwareInfoUiState.Normal -> LockFirmwareChipList(it.chipList, onBack, onCheckFirmwareUpdate)
            LockFirmwareInfoUiState.NetworkError -> LockFirmwareNetworkErrorScreen(onBack, onRecheck)
        }
    }
}

@Composable
internal fun LockFirmwareChipList(list: List<ChipInfo>, onBack: () -> Unit, onCheckFirmwareUpdate: () -> Unit) {
    Scaffold(topBar = { PelneTroTopBar(title = stringResource(Strings.lock_fw_version_title), icon = Icons.ARROW_LEFT.resId, onBack = onBack) }) {
        // Scaffold's inner padding keeps the list below the top bar.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(it)) {
            PelneTroVerticalSpacer28()
            LazyColumn {
                items(list) {
                    // An empty chip list still shows the title and the update button.
                    PelneTroCompactItem(title = it.chip.displayName, subTitle = it.currentVersion)
                }
            }
            // Weighted spacer pushes the button dock to the bottom of the column.
            Spacer(Modifier.weight(1f))
            PelneTroButtonDock {
                PelneTroPrimaryButton(
                    text = stringResource(Strings.general_ota_check_for_update),
                    onClick = onCheckFirmwareUpdate
                )
            }
        }
    }
}

@Composable
internal fun LockFirmwareLoadingScreen(onBack: () -> Unit) {
    // During loading the system back press is not intercepted, because BackHandler is enabled only
    // for NetworkError.
    ProgressScreen(
        title = stringResource(Strings.lock_fw_version_title),
        message = stringResource(Strings.lock_fw_version_curr_version_loading),
        showImage = false,
        isBusy = true,
        onBack = onBack,
    )
}

/**
 * Reading State.value during composition subscribes the caller, so a new firmware state triggers
 * recomposition.
 */
private fun State<LockFirmwareUpdateCommonUiState>.currentInfoState() = value
