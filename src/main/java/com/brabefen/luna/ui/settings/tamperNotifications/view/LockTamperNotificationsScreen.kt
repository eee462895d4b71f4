/*
 * Shows a settings screen with two switches for lock tamper notifications, which are loaded from
 * and saved through a view model. LockTamperNotificationsSettingsScreen asks the view model for
 * the lock policies once. It then reacts to each view state by setting local switch values, a
 * progress spinner and an error banner. LockTamperNotificationsContent only draws those values and
 * sends each toggle back as a callback. A toggle calls updateLockPolicies with just the changed
 * flag. The switches only move when a later Success state arrives, since local switch values are
 * written nowhere else.
 */
package com.brabefen.luna.ui.settings.tamperNotifications.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.settings.tamperNotifications.viewModel.LockTamperNotificationsViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer8
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.listItem.PelneTroCompactSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun LockTamperNotificationsSettingsScreen(model: LockTamperNotificationsViewModel = hiltViewModel(), onBackPressed: () -> Unit) {
    // Local copies of the two flags, written only from a Success state; they start false, so both
    // switches show off until the first load succeeds.
    val doorForcedOpenState: MutableState<Boolean> = remember { mutableStateOf(false) }
    val tooManyUnlockAttemptsState: MutableState<Boolean> = remember { mutableStateOf(false) }
    val viewState = model.viewState.collectAsState()

    val progressState = remember { mutableStateOf(false) }
    // Starts on the loading text and switches to the updating text once a Processing state with
    // isUpdating arrives; nothing sets it back, so later spinners keep the updating text.
    val messageResId = remember { mutableIntStateOf(R.string.loading_lock_tamper_notifications) }
    // Both strings are resolved here because stringResource is composable and cannot be called
    // inside the LaunchedEffect coroutine below.
    val errorTitle = stringResource(id = R.string.settings_error_loading_title)
    val errorMessage = stringResource(id = R.string.ips_list_validation_error_network_status_failed_unknown)

    val bannerState = rememberPelneTroBannerState(
        bannerType = BannerType.NEGATIVE_BANNER,
        config = BannerConfig.defaults(
            backgroundColor = MainTheme.colors.backgroundPrimary
        )
    )

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.getLockPolicies()
    }

    // Restarts whenever the collected view state changes, so each new state is applied once and
    // any earlier run is cancelled.
    LaunchedEffect(viewState.value) {
        when (val state = viewState.value) {
            is LockTamperNotificationsViewModel.ViewState.Success -> {
                progressState.value = false
                bannerState.hide()
                // A null field in the response counts as disabled; for example,
                // tamperDoorForcedOpen of null gives an off switch.
                doorForcedOpenState.value = state.lockPolicyResponse.tamperDoorForcedOpen ?: false
                tooManyUnlockAttemptsState.value = state.lockPolicyResponse.tamperTooManyUnlockAttempts ?: false
            }
            is LockTamperNotificationsViewModel.ViewState.Error -> {
                progressState.value = false
                // The switch values are left untouched here, so after a failed update they still
                // show the last successfully loaded values.
                bannerState.show(errorTitle, errorMessage, type = BannerType.NEGATIVE_BANNER)
            }
            is LockTamperNotificationsViewModel.ViewState.Processing -> {
                // Only an update changes the spinner text; the initial load keeps the loading
                // message.
                if (state.isUpdating) {
                    messageResId.intValue = R.string.updating_lock_tamper_notifications
                }
                progressState.value = true
                bannerState.hide()
            }
        }
    }

    // Each callback passes only its own flag to updateLockPolicies, leaving the other parameter at
    // its default.
    LockTamperNotificationsContent(
        doorForcedOpenState.value,
        tooManyUnlockAttemptsState.value,
        onBackPressed,
        bannerState,
        { enabled ->
            model.updateLockPolicies(tamperDoorForcedOpen = enabled)
        },
        { enabled ->
            model.updateLockPolicies(tamperTooManyUnlockAttempts = enabled)
        }
    )

    // The spinner stays up from a Processing state until a Success or Error state clears
    // progressState.
    if (progressState.value) {
        PelneTroProgressSpinnerModal(title = stringResource(id = messageResId.intValue))
    }
}

/**
 * Holds no state of its own; it draws the given values and forwards back presses and toggles to
 * its callers.
 */
@Composable
fun LockTamperNotificationsContent(
    doorForcedOpenState: Boolean,
    tooManyUnlockAttemptsState: Boolean,
    onBackPressed: () -> Unit,
    bannerState: BannerState,
    onToggleDoorForcedOpen: (Boolean) -> Unit,
    onToggleTooManyUnlockAttempts: (Boolean) -> Unit
) {
    // System back is routed to the same onBackPressed as the top bar arrow, so both leave the
    // screen the same way.
    BackHandler(
        onBack = onBackPressed
    )

    PelneTroBannerScaffold(
        modifier = Modifier
            .safeDrawingPadding(),
        topBar = {
            PelneTroTopBar(
                stringResource(id = R.string.settings_tamper_notifications_title),
                icon = Icons.ARROW_LEFT.resId,
                onLeftIconClicked = onBackPressed
            )
        },
        bannerState = bannerState,
        showBanner = true
    ) { paddingValues ->
        Column(modifier = Modifier
            .padding(paddingValues)
            .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroParagraphMediumText(
                text = stringResource(id = R.string.settings_tamper_notifications_questions_label),
                modifier = Modifier.padding(MainTheme.dimens.spacing16)
            )

            PelneTroVerticalSpacer8()

            // checked comes straight from the parameter, so a tap does not flip the switch until
            // the screen passes in a new value.
            PelneTroCompactSwitchItem(
                title = stringResource(id = R.string.settings_tamper_notifications_door_forced_open_label),
                checked = doorForcedOpenState,
                onCheckedChange = { enabled ->
                    onToggleDoorForcedOpen(enabled)
                }
            )

            PelneTroCompactSwitchItem(
                title = stringResource(id = R.string.settings_tamper_notifications_too_many_unlock_attempts_label),
                checked = tooManyUnlockAttemptsState,
                onCheckedChange = { enabled ->
                    onToggleTooManyUnlockAttempts(enabled)
                }
            )
        }
    }
}
