/*
 * Shows the lock's ringtone settings: a radio list of volume levels and, when ringtones are
 * available, an entry that opens the ringtone editor. RingtoneScreen collects the view model's
 * volume and ringtone flows, unwraps them and hands plain values and callbacks to
 * RingtoneScreenContent, which only draws. Picking a volume sends its bleValue to the view model.
 * The volume state's SettingsUpdatedState then drives a spinner during Loading and a success or
 * failure banner. Dismissing a banner or leaving the screen calls resetVolumeState.
 */
package com.brabefen.luna.ui.settings.lock.unity.ringtone.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel

import androidx.activity.compose.BackHandler
import com.brabefen.luna.model.capability.response.SupportedRingtoneModel
import com.brabefen.luna.model.capability.response.SupportedRingtoneVolumeModel
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel.SettingsUpdatedState
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Stateful entry point; model defaults to the view model from viewModel() for the current owner,
 * so callers usually supply only the callbacks and the banner color, an ARGB Int turned into a
 * Color for both banners.
 */
@Composable
fun RingtoneScreen(
    model: RingtoneViewModel = viewModel(),
    onBackPressed: () -> Unit,
    bannerColor: Int,
    onNavigateToRingtone: () -> Unit
) {
    // collectAsState recomposes this function whenever either flow emits, so the values unwrapped
    // below always reflect the latest state.
    val volumeUiState = model.volumeUiState.collectAsState()
    val ringtoneUiState = model.ringtoneUiState.collectAsState()

    BackHandler {
        // A system back press during Loading is swallowed so the user cannot leave mid-save; in
        // any other state it goes to onBackPressed.
        if (volumeUiState.value.state != SettingsUpdatedState.Loading)
            onBackPressed()
    }

    // Unwrap State
    val settingsState = volumeUiState.value.state
    // May be null, in which case no radio item is selected and the ringtone entry stays enabled.
    val selectedVolume = volumeUiState.value.selectedVolume
    val volumeList = volumeUiState.value.volumeList
    val ringtoneList = ringtoneUiState.value.ringtoneList

    // The content receives only plain values and lambdas, so it holds no reference to the view
    // model.
    RingtoneScreenContent(
        state = settingsState,
        bannerColor = bannerColor,
        onBannerAction = { model.resetVolumeState() },
        volumeList = volumeList,
        selectedVolume = selectedVolume,
        ringtoneList = ringtoneList,
        onBackPressed = onBackPressed,
        onNavigateToRingtone = onNavigateToRingtone,
        onVolumeSelected = { model.setRingtoneVolume(it.bleValue) }
    )

    // Keyed on Unit, so it is set up once; onDispose resets the volume state whenever the screen
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            model.resetVolumeState()
        }
    }
}

/**
 * Stateless renderer: everything it shows comes from its parameters and every action goes out
 * through a callback.
 */
@Composable
fun RingtoneScreenContent(
    state: SettingsUpdatedState,
    bannerColor: Int,
    onBannerAction: (Boolean) -> Unit,
    volumeList: List<SupportedRingtoneVolumeModel>,
    selectedVolume: SupportedRingtoneVolumeModel?,
    ringtoneList: List<SupportedRingtoneModel>,
    onBackPressed: () -> Unit,
    onNavigateToRingtone: () -> Unit,
    onVolumeSelected: (SupportedRingtoneVolumeModel) -> Unit,
) {
    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {

            // The spinner appears only while a save is Loading.
            if (state == SettingsUpdatedState.Loading) {
                PelneTroProgressSpinnerModal(
                    text = stringResource(com.brabefen.luna.R.string.spinner_processing)
                )
            }
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(com.brabefen.luna.R.string.settings_ringtone_settings),
                        titleIcon = Icons.ARROW_LEFT.resId,
                        onTitleIconClicked = onBackPressed
                    )
                }
            ) { paddingValues ->
                LazyColumn(
                    modifier = Modifier.padding(paddingValues)
                ) {
                    item {}
                    // Each volume model is its own key, so LazyColumn needs the entries to be
                    // distinct. Selection is checked with ==, so it relies on the model's
                    // equality.
                    items(
                        items = volumeList,
                        key = { volume -> volume }
                    ) { volume ->
                        PelneTroRadioItem(
                            title = volume.name,
                            selected = selectedVolume == volume,
                            onSelect = { onVolumeSelected(volume) }
                        )
                    }
                    // With an empty ringtone list the editor entry is left out entirely rather
                    // than shown disabled.
                    if (ringtoneList.isNotEmpty()) {
                        item {
                            PelneTroVerticalSpacer20()
                            PelneTroListItem(
                                primaryText = stringResource(com.brabefen.luna.R.string.settings_crown_ringtone),
                                secondaryText = stringResource(com.brabefen.luna.R.string.settings_tap_to_edit),
                                enabled = selectedVolume == null || !selectedVolume.isVolumeOff(),
                                onClick = { onNavigateToRingtone() }
                            )
                            PelneTroVerticalSpacer20()
                        }
                    }
                }
            }
            // Drawn after the Scaffold so it sits on top. In Loading, neither banner is visible
            // and the box only blocks touches, including the top bar's back arrow. In Success or
            // Failure, it also shows the matching banner.
            if (state != SettingsUpdatedState.Idle) {
                // clickable empty background to disable interaction with the UI
                Box(
                    modifier = Modifier.fillMaxSize().clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {},
                    contentAlignment = Alignment.TopStart
                ) {
                    // Both banners share onBannerAction. It resets the volume state and ignores
                    // its Boolean argument.
                    PelneTroPositiveBanner(
                        text = stringResource(com.brabefen.luna.R.string.banner_save_success),
                        visible = state == SettingsUpdatedState.Success,
                        backgroundColor = Color(bannerColor),
                        showCloseButton = true,
                        onDismiss = onBannerAction
                    )
                    // Only one banner is visible at a time, because each checks a different state
                    // value.
                    PelneTroNegativeBanner(
                        message = stringResource(com.brabefen.luna.R.string.banner_save_failure),
                        visible = state == SettingsUpdatedState.Failure,
                        backgroundColor = Color(bannerColor),
                        showCloseButton = true,
                        onDismiss = onBannerAction
                    )
                }
            }
        }
    }
}
