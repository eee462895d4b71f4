/*
 * Builds a localized failure message for an arm or disarm attempt and shows it once as a short
 * snackbar through the given host state.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.alarms.model.SecurityArea

@Composable
internal fun AlarmDashboardErrorSnackbar(
    snackBarHostState: SnackbarHostState,
    areas: List<SecurityArea>,
    areaId: String,
    armState: ArmState
) {
    // "ALL_AREAS" selects the all-areas label; any other id is matched against areas, and the
    // lowercased home-area label is used when nothing matches.
    val areaNameArgument = if (areaId != "ALL_AREAS") {
        val id = areas.firstOrNull { area ->
            area.areaId == areaId
        }

        id?.name ?: stringResource(R.string.alarm_dashboard_home_area_name).lowercase()
    } else {
        stringResource(R.string.alarm_dashboard_all_areas_area_name).lowercase()
    }

    // Only ARM_STATE_UNSET is reported as a disarm; every other state is reported as an arm.
    val operationArgument = if (armState == ArmState.ARM_STATE_UNSET) {
        stringResource(R.string.alarm_dashboard_disarm).lowercase()
    } else {
        stringResource(R.string.alarm_dashboard_arm).lowercase()
    }

    val snackBarText = stringResource(
        R.string.alarm_dashboard_arm_disarm_failure_message,
        operationArgument,
        areaNameArgument
    )

    // Because the key is Unit, the snackbar shows once on entering composition, and a later
    // recomposition with new text does not show it again.
    LaunchedEffect(Unit) {
        snackBarHostState.showSnackbar(
            message = snackBarText,
            duration = SnackbarDuration.Short
        )
    }
}
