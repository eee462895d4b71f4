/*
 * Lays out the alarm-going-off dashboard as one column whose SpaceBetween arrangement spreads
 * three slots. The top holds an area grid or an empty spacer, the middle holds the warning icon,
 * alarm text and disarm button, and the bottom holds an empty spacer. The middle block stays
 * centred whether or not the grid is shown.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * A (burglary) alarm is going off: the areas (a triggered one opens the triggered sensors through
 * [onDismissAlarm]), the alarm notice and the disarm button, which disarms every area through
 * [onAreaTap].
 */
@Composable
fun AlarmDashboardAlarmTriggered(
    state: AlarmDashboardViewState,
    onAreaTap: (String) -> Unit,
    onDismissAlarm: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The grid appears only with two or more areas; a single-area alarm shows only the middle
        // block.
        if (state.areaCardViewState.size > 1) {
            // Area taps do nothing here because openAreaModal is empty; only the triggered-area
            // navigation is wired.
            AlarmDashboardAreaGrid(
                areas = state.areaCardViewState,
                accessState = state.accessState,
                openAreaModal = {},
                navigateToAlarmTriggered = onDismissAlarm,
            )
        } else {
            // An empty placeholder, so SpaceBetween still keeps the middle block centred between
            // it and the bottom spacer.
            Spacer(Modifier)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            PelneTroIcon(
                modifier = Modifier
                    .padding(bottom = MainTheme.dimens.spacing16)
                    .size(MainTheme.dimens.spacing80),
                icon = Icons.EXCLAMATION_TRIANGLE,
                tint = MainTheme.colors.backgroundNegative,
            )
            PelneTroParagraphMediumText(
                text = stringResource(R.string.COMMON_ALARM),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = MainTheme.dimens.spacing24),
            )
            // The add-sensors callback is left empty; only updateArmState does anything from this
            // button.
            ArmingButton(
                iconType = IconType.DISARM,
                iconState = state.systemIconSetState.disarm,
                isSystemArmed = state.hasSensorsSetup,
                updateArmState = { onAreaTap(ALL_AREAS) },
                showAddSensorsDialog = {},
                timerValue = state.armingProgress,
            )
        }
        Spacer(Modifier)
    }
}

/** Tells the user, once the alarm has become multi-area, that areas are armed one by one. */
@Composable
fun AreasTooltip() {
    // The first padding is the outer margin, applied before the rounded background. The second
    // pads the text inside that background, so the order of the modifiers matters.
    PelneTroLabelMediumText(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MainTheme.dimens.spacing16)
            .background(MainTheme.colors.backgroundPrimary, RoundedCornerShape(MainTheme.dimens.spacing8))
            .padding(MainTheme.dimens.spacing12),
        text = stringResource(R.string.alarm_dashboard_areas_tooltip),
    )
}
