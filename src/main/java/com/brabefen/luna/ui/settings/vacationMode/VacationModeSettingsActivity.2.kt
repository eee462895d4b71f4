package com.brabefen.luna.ui.settings.vacationMode

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun VacationModeErrorScreen(onTryAgainClicked: () -> Unit, onSkipClicked: () -> Unit) {
    ErrorScreen(
        errorTitle = stringResource(R.string.error_generic_title),
        errorMessage = stringResource(R.string.error_vacation_mode_message),
        showTryAgainButton = true,
        showSecondaryButton = false,
        showLink = false,
        showSkipButton = true,
        skipLabel = stringResource(R.string.label_settings),
        onTryAgain = onTryAgainClicked,
        onSkipClick = onSkipClicked)
}

@Composable
fun VacationModeSettingsScreen(isVacationModeEnabled: Boolean,
                               onVacationModeUpdated: (Boolean) -> Unit, onBackPressed: () -> Unit) {
    // BackHandler is disabled when this is false, so system back is not intercepted here;
    // onBackPressed only fires from the top bar arrow.
    val intercept = false
    BackHandler(intercept) { onBackPressed.invoke() }

    Scaffold(topBar = {
        PelneTroTopBar(
            title = stringResource(R.string.title_vacation_mode),
            imageRes = Icons.ARROW_LEFT.resId,
            onNavigateBackClicked = onBackPressed)
    }, content = {
        Column(modifier = Modifier.padding(it), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
            PelneTroParagraphMediumText(
                text = stringResource(R.string.text_vacation_mode_desc),
                modifier = Modifier.padding(MainTheme.dimens.spacing20),
                textAlign = TextAlign.Start
            )
            PelneTroSwitchItem(
                text = stringResource(R.string.title_vacation_mode),
                defaultChecked = isVacationModeEnabled,
                onToggleValueChange = onVacationModeUpdated,
                modifier = Modifier.padding(vertical = MainTheme.dimens.spacing12)
            )
        }
    })
}

@Composable
fun VacationModeStateFull(bannerColor: Int, viewModel: VacationModeViewModel, onClose: () -> Unit,
                          onSetUpBridge: () -> Unit) {
    val state: State<VacationModeViewModel.VacationModeViewState> = viewModel.viewState.collectAsState()
    // Stays false until the first Success, and keeps the last Success value through errors and
    // processing.
    val isVacationModeEnabled = remember { mutableStateOf(false) }
    val showConnectionError = remember { mutableStateOf(false) }
    val showSaveError = remember { mutableStateOf(false) }

    // The Unit key makes the fetch run once each time this enters composition, not on
    // recomposition.
    LaunchedEffect(key1 = Unit, block = { viewModel.getVacationMode() })

    Box(contentAlignment = Alignment.TopStart) {
        // The flags below are written during composition, so each new view state re-applies them
        // on every recomposition.
        val viewState = state.value
        when {
            viewState is VacationModeViewModel.VacationModeViewState.Success -> {
                showConnectionError.value = false
                // The switch only reflects a toggle after the view model reports a new Success.
                isVacationModeEnabled.value = viewState.isVacationModeEnabled()
            }
            viewState is VacationModeViewModel.VacationModeViewState.Error -> {
                // A save error only raises the banner and keeps the settings screen visible. Any
                // other error replaces it with the error screen.
                if (viewState.isSaveError()) showSaveError.value = true else showConnectionError.value = true
            }
            viewState is VacationModeViewModel.VacationModeViewState.NoRemoteConnectError -> {
                showConnectionError.value = false
                // This is called from composition, so it runs again on each recomposition while
                // this state holds.
                onSetUpBridge.invoke()
            }
            viewState is VacationModeViewModel.VacationModeViewState.LockInitializationError -> onClose.invoke()
        }

        if (!showConnectionError.value)
            VacationModeSettingsScreen(isVacationModeEnabled.value,
                onVacationModeUpdated = { viewModel.updateVacationMode(it) },
                onBackPressed = { onClose.invoke() })
        else VacationModeErrorScreen(onTryAgainClicked = { viewModel.getVacationMode() }, onSkipClicked = { onClose.invoke() })

        // The spinner is drawn after the screen so it sits on top inside the Box. Clearing the
        // connection error lets a retry show the settings screen beneath it.
        if (viewState is VacationModeViewModel.VacationModeViewState.Processing) {
            showConnectionError.value = false
            PelneTroProgressSpinnerModal(text = if (viewState.isSaving())
                stringResource(R.string.text_vacation_bridge_switching_vacation_mode) else
                stringResource(R.string.text_vacation_bridge_connecting_to_remote))
        }

        // Dismissing the banner resets the view model's UI state
        PelneTroNegativeBanner(text = stringResource(R.string.error_generic_message),
            errorDismissListener = {
                viewModel.resetUIState()
                showSaveError.value = it
            },
            visible = showSaveError.value,
            backgroundColor = Color(bannerColor),
            showIcon = true, showCloseButton = true)
    }
}
