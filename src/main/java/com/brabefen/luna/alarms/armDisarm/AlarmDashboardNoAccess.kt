/*
 * Shows a read-only alarm dashboard for a user who cannot arm or disarm, with the area grid,
 * disabled arming icons and the guest access schedule. Every action callback is an empty lambda,
 * so nothing on this screen can change the alarm state. The outer column uses SpaceBetween with a
 * top slot and a bottom Spacer, which keeps the icon-and-schedule block vertically centred.
 */
package com.brabefen.luna.alarms.armDisarm

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brabefen.luna.ui.common.UiText
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.theme.MainTheme

@Composable
fun AlarmDashboardNoAccess(
    viewState: AlarmDashboardViewState,
    getGuestAccessScheduleText: (is24HourFormat: Boolean) -> UiText,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The grid appears only with more than one area. With one or zero areas, an empty Spacer
        // fills the top slot so that SpaceBetween still has three children to place.
        if (viewState.areaCardViewState.size > 1) {
            AlarmDashboardAreaGrid(
                areas = viewState.areaCardViewState,
                accessState = viewState.accessState,
                { /* No-op */ },
                { /* No-op */ }
            )
        } else {
            Spacer(Modifier)
        }

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // A single-area guest sees the first area's name instead of a grid; orEmpty gives
            // blank text if the list is empty.
            if (viewState.accessState == AccessState.GUEST_ACCESS_SINGLE_AREA) {
                PelneTroLabelMediumText(
                    text = viewState.areaCardViewState.firstOrNull()?.name.orEmpty(),
                    modifier = Modifier.padding(bottom = MainTheme.dimens.spacing40),
                )
            }

            // The icon set is forced to DISABLED and every action is a no-op. The arming progress
            // from the view state is still drawn.
            AlarmDashboardArmingIcons(
                areaIconSetState = IconSetState.DISABLED,
                hasSensors = viewState.hasSensorsSetup,
                areaId = "ALL_AREAS",
                armAlarm = { _, _ -> },
                disarmAlarm = {},
                showAddSensorsDialog = { _, _ -> },
                armingProgress = viewState.armingProgress,
                progressSize = 0.8f
            )

            PelneTroVerticalSpacer24()

            // Reads the device's 24-hour preference from the current context and passes it to the
            // caller's formatter.
            PelneTroLabelSmallText(
                color = MainTheme.colors.contentSecondary,
                text = getGuestAccessScheduleText(
                    DateFormat.is24HourFormat(LocalContext.current),
                ).asString(),
            )
        }

        // Pairs with the top slot so SpaceBetween centres the middle column.
        Spacer(Modifier)
    }
}
