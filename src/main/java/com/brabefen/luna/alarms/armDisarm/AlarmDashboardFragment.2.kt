package com.brabefen.luna.alarms.armDisarm

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.ui.common.UiText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.Title
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.listItem.TrailingTitles
import com.pelnetro.design.theme.MainTheme

@Composable
fun AlarmDashboard(
    state: AlarmDashboardViewState,
    bannerState: DynamicBannerViewState,
    onAreaSelected: (String) -> Unit,
    onArm: () -> Unit,
    onDismissAlarm: () -> Unit,
    canArm: () -> Boolean,
    onDisarmClick: () -> Unit,
    onArmAction: (String, ArmState) -> Unit,
    onPanicClick: () -> Unit,
    onDisarmAction: (String, ArmState) -> Unit,
    onAreaTap: (String) -> Unit,
    onEnterCode: (String) -> Unit,
    noAccessText: (Boolean) -> UiText,
    bannerForArea: (String) -> DynamicBannerViewState,
    onSubscribeClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onAlarmAcknowledge: () -> Unit,
) {
    // Panic and fire alarms get a separate screen depending on the user's access level
    val isPanicOrFireAlarm = state.dashboardState == DashboardState.Alarm(AlarmType.PANIC_ALARM) ||
            state.dashboardState == DashboardState.Alarm(AlarmType.FIRE_ALARM)
    // No-access is checked before any alarm type, so a user without access never sees an alarm
    // screen, even while one is active.
    if (state.accessState == AccessState.NO_ACCESS) {
        AlarmDashboardNoAccess(state, noAccessText)
    } else if (state.dashboardState == DashboardState.Alarm(AlarmType.ALARM)) {
        // A plain alarm takes this screen at every access level other than no access.
        AlarmDashboardAlarmTriggered(state, onAreaTap, onDismissAlarm)
    } else if (isPanicOrFireAlarm && state.accessState == AccessState.FULL_ACCESS) {
        AlarmDashboardPanicOrFireAlarmTriggeredForOwner(state, onAreaTap)
    } else if (isPanicOrFireAlarm && state.accessState != AccessState.FULL_ACCESS) {
        // Guests get only a flag, true for panic and false for fire, and none of the dashboard
        // state or callbacks.
        AlarmDashboardPanicOrFireAlarmTriggeredForGuest(
            state.dashboardState == DashboardState.Alarm(AlarmType.PANIC_ALARM)
        )
    } else {
        AlarmDashboardDefaultState(
            state,
            onAreaSelected,
            onArmAction,
            onDisarmAction,
            onAreaTap,
            bannerState,
            canArm,
            onDisarmClick,
            onPanicClick,
            onSubscribeClick,
            onSettingsClick,
            onArm,
            onEnterCode,
            bannerForArea,
            onAlarmAcknowledge,
        )
        // The tooltip is drawn only with the default dashboard, so any alarm screen suppresses it,
        // whatever the dialog state.
        if (state.dialogState == AlarmDashboardDialogState.SHOW_AREA_TOOL_TIP) {
            AreasTooltip()
        }
    }
}

@Composable
fun SubscriptionDialog(
    feature: SubscriptionFeature,
    onPrimaryAction: () -> Unit = {},
    onSecondaryAction: () -> Unit = {},
    onDismiss: () -> Unit
) {
    // NOT_SHOWN renders nothing, which keeps the dialog hidden without the caller removing it.
    when (feature.status) {
        SubscriptionFeature.Status.NOT_SHOWN -> {}
        SubscriptionFeature.Status.NOT_ENABLED -> {
            PelneTroAlert(
                actionText = stringResource(2132084809),
                text = feature.title?.let { stringResource(it) },
                secondaryText = feature.body?.let { stringResource(it) },
                leadingIcon = feature.icon,
                isLoading = false,
                secondaryActionText = stringResource(2132082938),
                onClickAction = onPrimaryAction,
                onSecondaryClickAction = onSecondaryAction,
                onDismissAction = onDismiss
            )
        }

        // Once enabled, Cellular gets a single action wired to onSecondaryAction, so
        // onPrimaryAction is never called from this branch.
        SubscriptionFeature.Status.ENABLED -> when (feature) {
            is SubscriptionFeature.Cellular -> {
                // A null cellInfo still draws all three rows, each with its title only, because
                // TableRow drops a null value.
                PelneTroAlert(
                    text = feature.title?.let { stringResource(it) },
                    contents = {
                        val info = feature.cellInfo
                        PelneTroVerticalSpacer16()
                        TableRow(
                            title = stringResource(2132087089) ,
                            value = info?.signalLevel?.stringResId?.let { stringResource(it) },
                            iconRes = info?.signalLevel?.iconResId
                        )
                        TableRow(stringResource(2132083667), info?.operator)
                        TableRow(stringResource(2132083666), info?.imei)
                        PelneTroVerticalSpacer16()
                    },
                    leadingIcon = feature.icon,
                    isLoading = false,
                    actionText = stringResource(2132082938),
                    onClickAction = onSecondaryAction,
                    onDismissAction = onDismiss
                )
            }
            is SubscriptionFeature.Monitoring -> {
                // The secondary action and dismissal both end in onDismiss.
                PelneTroAlert(
                    actionText = stringResource(2132087560),
                    text = feature.title?.let { stringResource(it) },
                    secondaryText = feature.body?.let { stringResource(it) },
                    leadingIcon = feature.icon,
                    isLoading = false,
                    secondaryActionText = stringResource(2132082938),
                    onSecondaryClickAction = { onDismiss() },
                    onDismissAction = { onDismiss() }
                )
            }
        }
    }
}

@Composable
fun TableRow(title: String, value: String? = null, @DrawableRes iconRes: Int? = null) {
    // Two Dp values select padding(horizontal, vertical): spacing8 left and right, spacing12 top
    // and bottom.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                MainTheme.dimens.spacing8, MainTheme.dimens.spacing12
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Title(title = title)
        // A null value hides the whole trailing group, so iconRes is ignored and only the title
        // shows.
        value?.let {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing8),
                modifier = Modifier
            ) {
                TrailingTitles(
                    text = it,
                    textColor = MainTheme.colors.contentSecondary
                )
                iconRes?.let {
                    // A null content description leaves the icon out of accessibility; the value
                    // text beside it carries the meaning.
                    Icon(
                        painterResource(id = it), null,
                        modifier = Modifier,
                        tint = MainTheme.colors.contentSecondary
                    )
                }
            }
        }
    }
}
