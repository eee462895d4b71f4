/*
 * Shows the supported ringtones as radio items, marks the one whose name matches the view model's
 * selected ringtone, and sends a tapped ringtone's bleValue to the view model.
 * RingtoneSelectScreen collects ringtoneUiState and passes plain values to
 * RingtoneSelectScreenContent, which draws a spinner while Loading and a success or failure banner
 * for other non-Idle states. Dismissing a banner, or leaving the composition, resets the view
 * model's update state.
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

import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import com.brabefen.luna.model.capability.response.SupportedRingtoneModel
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel.SettingsUpdatedState
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroSpacerTiny
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun RingtoneSelectScreen(
    model: RingtoneViewModel = viewModel(),
    onBackPressed: () -> Unit,
    color: Int
) {
    val state = model.ringtoneUiState.collectAsState()

    // System back presses are ignored while the state is Loading, so the screen stays put until
    // the update ends in Success or Failure.
    BackHandler(onBack = {
        if (state.value.state != SettingsUpdatedState.Loading) {
            onBackPressed()
        }
    })

    // onDismiss ignores the Boolean the banners pass and always resets the state; the trailing
    // lambda is onSettingSelected.
    RingtoneSelectScreenContent(
        state = state.value.state,
        color = color,
        onDismiss = {
            model.resetRingtoneState()
        },
        ringtoneList = state.value.ringtoneList,
        selectedRingtone = state.value.selectedRingtone?.name,
        onBackPressed = onBackPressed
    ) {
        // Only the bleValue is sent, and the radio mark follows selectedRingtone from
        // ringtoneUiState, so the mark moves only after the view model updates that field.
        model.setRingtone(it.bleValue)
    }

    // With key1 = Unit the effect starts once per entry into the composition, and onDispose clears
    // the update state when the screen leaves it.
    DisposableEffect(key1 = Unit, effect = {
        onDispose {
            model.resetRingtoneState()
        }
    })
}

/**
 * Stateless: every value and callback comes from the caller.
 */
@Composable
private fun RingtoneSelectScreenContent(
    state: SettingsUpdatedState,
    color: Int,
    onDismiss: (Boolean) -> Unit,
    ringtoneList: List<SupportedRingtoneModel>,
    selectedRingtone: String?,
    onBackPressed: () -> Unit,
    onSettingSelected: (setting: SupportedRingtoneModel) -> Unit
) {
    MainTheme {

        Surface(
            modifier = Modifier
                .fillMaxSize()
        ) {
            Box {
                // This spinner shows only for Loading, but the overlay below is also present then,
                // because Loading is not Idle.
                if (state == SettingsUpdatedState.Loading) {
                    PelneTroProgressSpinnerModal(text = stringResource(id = R.string.syncing))
                }
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(id = R.string.setting_title),
                            leftIcon = Icons.ARROW_LEFT.resId,
                            onNavClick = onBackPressed
                        )
                    },
                    content = { contentPadding ->
                        LazyColumn(modifier = Modifier.padding(contentPadding)) {
                            item {
                                PelneTroSpacerTiny()
                            }
                            // The whole SupportedRingtoneModel is the item key, and LazyColumn
                            // keys must be unique, so the list cannot hold two equal models.
                            // Selection is compared by name, so two entries with the same name
                            // would both show as selected.
                            items(items = ringtoneList, key = { it }) { ringtone ->
                                PelneTroRadioItem(
                                    title = ringtone.name,
                                    selected = selectedRingtone == ringtone.name,
                                    onSelected = { onSettingSelected(ringtone) }
                                )
                            }
                        }
                    },
                )

                // For Loading, Success and Failure, a full-size box with an indication-free click
                // handler takes every tap, so list rows underneath cannot be picked.
                if (state != SettingsUpdatedState.Idle) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = ::doNothing
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Both banners are always composed and only their show flags differ. For
                        // Success, only the positive one shows; for Failure, only the negative
                        // one; while Loading, neither does.
                        PelneTroPositiveBanner(
                            title = stringResource(id = R.string.settings_updated),
                            show = state == SettingsUpdatedState.Success,
                            color = Color(color),
                            showCloseButton = true,
                            onDismiss = onDismiss
                        )

                        PelneTroNegativeBanner(
                            title = stringResource(id = R.string.settings_failed_update),
                            show = state == SettingsUpdatedState.Failure,
                            color = Color(color),
                            showCloseButton = true,
                            onDismiss = onDismiss
                        )
                    }
                }
            }
        }
    }
}

/**
 * Passed by reference as the overlay's onClick.
 */
private fun doNothing() {
    // Consumes clicks so the banner overlay blocks input
}
