/*
 * Builds the settings screen with a single switch for the inside button, driven by two state flows
 * from the view model. The stateful function collects the request state and the enabled flag,
 * keeps a local flag for the confirmation alert, and passes everything to the stateless content
 * function. The content function shows a progress modal while a request is processing, shows the
 * warning alert when asked, and lays out a banner scaffold holding the top bar and the switch.
 */
package com.brabefen.luna.ui.settings.insideButton.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.settings.insideButton.viewModel.InsideButtonSettingViewModel
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun InsideButtonSettingScreen(viewModel: InsideButtonSettingViewModel, onNavigationBack: () -> Unit) {
    // collectAsState recomposes the screen each time the view model emits a new request state.
    val insideButtonRequestState by viewModel.insideButtonRequestState.collectAsState()
    // The current enabled flag sets the switch position and decides which branch a toggle takes.
    val insideButtonState by viewModel.insideButtonState.collectAsState()
    // Kept with remember, so the pending-confirmation flag survives recomposition; unlike
    // rememberSaveable, it is not restored if the activity is recreated.
    val wantsToEnable = remember { mutableStateOf(false) }
    val explanationString =
        stringResource(id = com.brabefen.luna.R.string.inside_button_setting_explanation_message)

    // A negative-type banner state is created here and handed down, so the content can show it and
    // hide it when the banner is tapped.
    val bannerState = rememberPelneTroBannerState(
        bannerType = BannerType.NEGATIVE_BANNER,
        config = BannerConfig.defaults(
            backgroundColor = MainTheme.colors.backgroundPrimary
        )
    )

    InsideButtonSettingScreenContent(
        insideButtonRequestState = insideButtonRequestState,
        isEnabled = insideButtonState,
        // Turning the button on is asked first with the warning; turning it off is written at once.
        onInsideButtonToggled = {
            if (insideButtonState) viewModel.setInsideButtonEnabled(false) else wantsToEnable.value = true
        },
        bannerState = bannerState,
        dialogOpen = wantsToEnable.value,
        onNavigationBack = onNavigationBack,
        dismissCallback = { wantsToEnable.value = false },
        confirmCallback = {
            wantsToEnable.value = false
            viewModel.setInsideButtonEnabled(true)
        }
    )
}

/**
 * Stateless: every value and event arrives through parameters, so this can be rendered with fixed
 * values.
 */
@Composable
fun InsideButtonSettingScreenContent(
    insideButtonRequestState: InsideButtonSettingViewModel.InsideButtonRequestState,
    isEnabled: Boolean,
    onInsideButtonToggled: () -> Unit,
    bannerState: BannerState,
    dialogOpen: Boolean,
    onNavigationBack: () -> Unit,
    dismissCallback: () -> Unit,
    confirmCallback: () -> Unit
) {


    // Only Processing draws anything here. Failure is matched with `is` because it is a type
    // rather than a single object.
    when (insideButtonRequestState) {
        InsideButtonSettingViewModel.InsideButtonRequestState.Initial -> {}
        InsideButtonSettingViewModel.InsideButtonRequestState.Processing -> {
            // The spinner modal is drawn in addition to the scaffold for as long as the view model
            // reports Processing.
            PelneTroProgressSpinnerModal(text = stringResource(R.string.inside_button_enable_in_progress))
        }
        InsideButtonSettingViewModel.InsideButtonRequestState.Success -> {

        }
        is InsideButtonSettingViewModel.InsideButtonRequestState.Failure -> {

        }
    }

    // The alert is shown only while dialogOpen is true; its buttons call the caller's callbacks, which
    // flip dialogOpen to dismiss it.
    if (dialogOpen) {
        // OK runs confirmCallback, which closes the alert before enabling. Cancel runs
        // dismissCallback, which only closes it.
        PelneTroAlert(
            title = stringResource(R.string.inside_button_modal_warning_title),
            message = stringResource(R.string.inside_button_modal_warning_message),
            primaryText = stringResource(R.string.ok),
            cancelText = stringResource(R.string.cancel),
            onPrimaryClick = confirmCallback,
            onSecondaryClick = dismissCallback
        )
    }

    // safeDrawingPadding keeps the scaffold clear of system bars and cutouts.
    PelneTroBannerScaffold(
        modifier = Modifier.safeDrawingPadding(),
        bannerState = bannerState,
        onClick = { bannerState.hide() },
        topBar = {
            PelneTroTopBar(
                title = stringResource(R.string.inside_button_title),
                navigationIcon = Icons.ARROW_LEFT.resId,
                onNavigationClick = onNavigationBack
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The new checked value is ignored, so the switch moves only when the view model's
            // state changes. For example, tapping while off opens the alert and the switch stays
            // off. After OK, setInsideButtonEnabled(true) runs, and the switch flips only once
            // insideButtonState emits true.
            PelneTroSwitchItem(
                title = stringResource(R.string.inside_button_setting_description),
                description = stringResource(R.string.inside_button_setting_explanation),
                isChecked = isEnabled,
                onCheckedChange = {
                    onInsideButtonToggled()
                }
            )
        }
    }
}
