package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brabefen.luna.alarms.model.ArmState
import com.pelnetro.design.theme.MainTheme

/** The away (armed) button's look in an icon set. */
val IconSetState.away: ArmIconState
    get() = when (this) {
        IconSetState.AWAY -> ArmIconState.HIGHLIGHTED
        IconSetState.AWAY_ARMING, IconSetState.SYSTEM_AREA_AWAY_ARMING,
        IconSetState.SYSTEM_AREA_HOME_AWAY_ARMING -> ArmIconState.ARMING
        IconSetState.AWAY_PROCESSING -> ArmIconState.LOADING
        IconSetState.ALARM, IconSetState.DISABLED, IconSetState.HOME_PROCESSING,
        IconSetState.DISARMED_PROCESSING -> ArmIconState.DISABLED
        else -> ArmIconState.ENABLED
    }

/** The home (part armed) button's look in an icon set. */
val IconSetState.home: ArmIconState
    get() = when (this) {
        IconSetState.HOME -> ArmIconState.HIGHLIGHTED
        IconSetState.HOME_ARMING, IconSetState.SYSTEM_AREA_HOME_ARMING,
        IconSetState.SYSTEM_AREA_HOME_AWAY_ARMING -> ArmIconState.ARMING
        IconSetState.HOME_PROCESSING -> ArmIconState.LOADING
        IconSetState.ALARM, IconSetState.DISABLED, IconSetState.AWAY_PROCESSING,
        IconSetState.DISARMED_PROCESSING -> ArmIconState.DISABLED
        else -> ArmIconState.ENABLED
    }

/** The disarm button's look in an icon set: highlighted while disarmed, usable while armed or alarming. */
val IconSetState.disarm: ArmIconState
    get() = when (this) {
        IconSetState.DISARMED -> ArmIconState.HIGHLIGHTED
        IconSetState.DISARMED_PROCESSING -> ArmIconState.LOADING
        IconSetState.DISABLED, IconSetState.AWAY_PROCESSING, IconSetState.HOME_PROCESSING -> ArmIconState.DISABLED
        else -> ArmIconState.ENABLED
    }

/**
 * The away, home and disarm buttons of [areaId] (or "ALL_AREAS"), drawn as [areaIconSetState]
 * says; arming without sensors opens the add-sensors dialog. The row takes [progressSize] of the
 * width.
 */
@Composable
fun AlarmDashboardArmingIcons(
    areaIconSetState: IconSetState,
    hasSensors: Boolean,
    areaId: String,
    armAlarm: (areaId: String, state: ArmState) -> Unit,
    disarmAlarm: (areaId: String) -> Unit,
    showAddSensorsDialog: (areaId: String, navigateTo: ArmState) -> Unit,
    armingProgress: Float,
    progressSize: Float,
) {
    Row(
        modifier = Modifier.fillMaxWidth(progressSize),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        ArmingButton(
            iconType = IconType.AWAY,
            iconState = areaIconSetState.away,
            isSystemArmed = hasSensors,
            updateArmState = { armAlarm(areaId, ArmState.ARM_STATE_ARMED) },
            showAddSensorsDialog = { showAddSensorsDialog(areaId, ArmState.ARM_STATE_ARMED) },
            timerValue = armingProgress,
        )
        ArmingButton(
            iconType = IconType.HOME,
            iconState = areaIconSetState.home,
            isSystemArmed = hasSensors,
            updateArmState = { armAlarm(areaId, ArmState.ARM_STATE_PART_ARM) },
            showAddSensorsDialog = { showAddSensorsDialog(areaId, ArmState.ARM_STATE_PART_ARM) },
            timerValue = armingProgress,
        )
        ArmingButton(
            iconType = IconType.DISARM,
            iconState = areaIconSetState.disarm,
            isSystemArmed = hasSensors,
            updateArmState = { disarmAlarm(areaId) },
            showAddSensorsDialog = {},
            timerValue = armingProgress,
        )
    }
}

/** The ring counting down the exit delay: [timerValue] is the part of it still to run (1 to 0). */
@Composable
fun ArmingCountDownTimer(timerValue: Float) {
    CountDownIndicator(
        modifier = Modifier.fillMaxSize(),
        progress = timerValue,
        strokeWidth = MainTheme.dimens.spacing4,
        progressBarColor = MainTheme.colors.contentPrimary,
        strokeColor = MainTheme.colors.borderDivider,
    )
}

/** The spinning ring while an arm or disarm request is on its way. */
@Composable
fun ArmStateLoadingIndicator() {
    CircularProgressIndicator(
        modifier = Modifier.fillMaxSize(),
        color = MainTheme.colors.contentPrimary,
        strokeWidth = MainTheme.dimens.spacing4,
    )
}
