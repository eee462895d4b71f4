/*
 * Renders the default alarm dashboard as a Compose screen built entirely from an
 * AlarmDashboardViewState and caller-supplied callbacks. The view state picks at most one
 * confirmation dialog, an optional modal for the selected area, an area grid when several areas
 * exist, the arming icons with the dynamic banner, and an add-sensors button. No state is changed
 * here: every user action is forwarded through a callback, so dialogs and modals close only when
 * the caller produces a new viewState.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.ui.common.AlertDialogTwoButtonsVertical
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme

@Composable
fun AlarmDashboardDefaultState(
    viewState: AlarmDashboardViewState,
    openAreaModal: (id: String) -> Unit,
    showAddSensorsDialog: (areaId: String, navigateTo: ArmState) -> Unit,
    armAlarm: (areaId: String, state: ArmState) -> Unit,
    disarmAlarm: (areaId: String) -> Unit,
    dynamicBannerState: DynamicBannerViewState,
    getIsAlarmArmed: () -> Boolean,
    showDisarmAlarmDialog: () -> Unit,
    startDeviceSetupActivity: () -> Unit,
    hideDialogs: () -> Unit,
    continueArmingProcess: () -> Unit,
    closeAreaDialog: () -> Unit,
    openAreaSettings: (areaId: String) -> Unit,
    getAreaFilteredMessages: (String) -> DynamicBannerViewState,
    launchAreaHelpContent: () -> Unit
) {
    // Dialogs appear only with FULL_ACCESS, so a guest never sees them even if dialogState
    // requests one.
    if (viewState.accessState == AccessState.FULL_ACCESS) {
        when (viewState.dialogState) {
            AlarmDashboardDialogState.SHOW_ADD_SENSORS_DIALOG -> {
                // The first button starts device setup, the second continues arming without adding
                // sensors, and dismissing calls hideDialogs.
                AlertDialogTwoButtonsVertical(
                    title = stringResource(id = R.string.pelneTro_alarm_dashboard_sensors_dialog_title),
                    text = stringResource(id = R.string.pelneTro_alarm_dashboard_sensors_dialog_message),
                    buttonOneText = stringResource(id = R.string.pelneTro_alarm_dashboard_sensors_dialog_title),
                    buttonTwoText = stringResource(id = R.string.pelneTro_answer_once_button_text),
                    onFirstButtonClicked = startDeviceSetupActivity,
                    onSecondButtonClicked = continueArmingProcess,
                    onDismissRequest = hideDialogs
                )
            }
            AlarmDashboardDialogState.SHOW_DISARM_ALARM_DIALOG -> {
                // This dialog has a single button, and both confirming and dismissing only call
                // hideDialogs, so disarmAlarm is never invoked from here.
                PelneTroAlertDialog(
                    title = stringResource(id = R.string.pelneTro_alarm_dashboard_disarm_confirmation_dialog_title),
                    text = stringResource(id = R.string.pelneTro_alarm_dashboard_disarm_confirmation_dialog_message),
                    firstButtonText = stringResource(id = R.string.MST_CONFIRMATION_YES),
                    firstButtonOnClick = hideDialogs,
                    onDismissRequest = hideDialogs
                )
            }
            else -> {
                // Intentionally empty
            }
        }
    }

    if (viewState.areaModalState != AreaModalState.HIDDEN) {
        // If selectedArea matches no card's areaId, modalData is null and no modal is drawn, even
        // though areaModalState is not HIDDEN.
        val modalData = viewState.areaCardViewState.firstOrNull { it.areaId == viewState.selectedArea }
        modalData?.let { data ->
            val bannerState = remember(dynamicBannerState) {
                mutableStateOf(getAreaFilteredMessages(data.areaId))
            }
            AreaDialog(
                viewState,
                data,
                closeAreaDialog,
                showAddSensorsDialog,
                armAlarm,
                disarmAlarm,
                openAreaSettings,
                bannerState.value,
                launchAreaHelpContent
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // The grid needs two or more area cards. With zero or one card, a zero-size Spacer takes
        // the first slot, so SpaceBetween still places the arming column below the top edge.
        if (viewState.areaCardViewState.size > 1) {
            AlarmDashboardAreaGrid(
                viewState.areaCardViewState,
                viewState.accessState,
                openAreaModal = openAreaModal,
                navigateToAlarmTriggered = {},
                contentPadding = PaddingValues(
                    horizontal = MainTheme.dimens.spacing16,
                    vertical = 0.dp
                )
            )
        } else {
            Spacer(modifier = Modifier)
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            when (viewState.accessState) {
                AccessState.GUEST_ACCESS_SINGLE_AREA -> {
                    // Shows the first card's name, or an empty string when the card list is empty.
                    val areaName = viewState.areaCardViewState.firstOrNull()?.name.orEmpty()
                    PelneTroLabelMediumText(
                        modifier = Modifier
                            .padding(bottom = MainTheme.dimens.spacing40),
                        text = areaName
                    )
                }
                else -> {
                    // Intentionally empty
                }
            }
            // These icons get the fixed string "ALL_AREAS" rather than an areaId from
            // areaCardViewState, so callbacks fired from them receive that literal.
            AlarmDashboardArmingIcons(
                viewState.systemIconSetState,
                viewState.hasSensorsSetup,
                "ALL_AREAS",
                armAlarm,
                disarmAlarm,
                showAddSensorsDialog,
                viewState.armingProgress,
                0.8f
            )
            // The dashboard banner uses the unfiltered dynamicBannerState, while the area modal
            // gets the per-area result of getAreaFilteredMessages.
            AlarmDashboardDynamicBanner(
                modifier = Modifier
                    .padding(top = MainTheme.dimens.spacing24),
                dynamicBannerState = dynamicBannerState)
        }
        // Shown only when no sensors are set up and the user has full access; getIsAlarmArmed and
        // showDisarmAlarmDialog are handed on to the button.
        if (!viewState.hasSensorsSetup && viewState.accessState == AccessState.FULL_ACCESS) {
            AddSensorsButton(
                getIsAlarmArmed,
                showDisarmAlarmDialog,
                startDeviceSetupActivity
            )
        }
        // A zero-size last child for SpaceBetween, so the last visible item is spaced up from the
        // bottom edge instead of being pinned to it.
        Spacer(modifier = Modifier)
    }
}
