/*
 * Shows alarm areas as a two-column grid of cards, one per area, each reflecting its arm state and
 * whether it is in alarm. The grid chooses which areas get a card and passes the caller's
 * callbacks down unchanged. Each card works out its look and tap behaviour from two things:
 * whether the user has access, and the area's inAlarm and state values. The only state is what the
 * caller passes in, and a tap goes back out through one of the two callbacks.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.alarms.model.getIcon
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun AlarmDashboardAreaGrid(
    areas: List<AreaCardData>,
    accessState: AccessState,
    openAreaModal: (String) -> Unit,
    navigateToAlarmTriggered: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(MainTheme.dimens.spacing16)
) {
    // The grid has two fixed columns, uses the same spacing16 gap between rows and between
    // columns, and applies the caller's contentPadding around the whole grid.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing16),
        horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing16),
    ) {
        // Items are keyed by areaId so each card keeps its identity across recompositions when the
        // list changes or reorders; areaId must be unique in the list, because lazy grids reject
        // duplicate keys.
        itemsIndexed(areas, key = { _, area -> area.areaId }) { _, area ->
            if (area.hasSensors || area.isAreaOne()) { //will there ever be a time when this hits false?
                // An area gets a card only if it has sensors or isAreaOne() holds for it;
                // otherwise its item emits nothing.
                AlarmDashboardAreaCard(
                    area,
                    accessState = accessState,
                    navigateToAlarmTriggered = navigateToAlarmTriggered,
                    openAreaModal = openAreaModal
                )
            }
        }
    }
}

/**
 * A single card whose border, background, text colours, status label, icon and tap target are all
 * chosen from hasAccess, area.inAlarm and area.state.
 */
@Composable
fun AlarmDashboardAreaCard(
    area: AreaCardData,
    accessState: AccessState,
    navigateToAlarmTriggered: () -> Unit,
    openAreaModal: (String) -> Unit
) {
    // Only NO_ACCESS turns access off; every other AccessState value is treated as having access.
    val hasAccess = accessState != AccessState.NO_ACCESS
    Card(
        modifier =
            Modifier
                .requiredHeight(116.dp)
                .clip(RoundedCornerShape(5.dp))
                .clickable {
                    // Without access the card does nothing when tapped
                    if (hasAccess) {
                        // With access, an area in alarm goes to the alarm-triggered screen, and
                        // any other area opens the modal for its areaId.
                        if (area.inAlarm) {
                            navigateToAlarmTriggered.invoke()
                        } else {
                            openAreaModal.invoke(area.areaId)
                        }
                    }
                },
        border =
            if (hasAccess && area.inAlarm) {
                // The red border and the negative background below both need access and an alarm
                // together, so an area in alarm seen without access looks like an ordinary card.
                BorderStroke(2.dp, MainTheme.colors.contentNegative)
            } else {
                null
            }
    ) {
        Box(
            modifier =
                Modifier.background(
                    if (hasAccess && area.inAlarm) {
                        MainTheme.colors.backgroundLightNegative
                    } else {
                        MainTheme.colors.backgroundPrimary
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The area name sits at the top start of the card and is cut to two lines with an
            // ellipsis.
            PelneTroLabelMediumText(
                text = area.name,
                modifier = Modifier.padding(MainTheme.dimens.spacing12),
                color =
                    if (hasAccess) {
                        MainTheme.colors.contentPrimary
                    } else {
                        MainTheme.colors.contentTertiary
                    },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // This row is aligned to the bottom of the Box and spans the full width, so with
            // SpaceBetween the status text sits at the left and the icon at the right.
            Row(
                modifier =
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(MainTheme.dimens.spacing12),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Without access the label is always sensor_bypassed_label, whatever the state.
                // With access, an alarm takes priority over the arm state. For example, access
                // with inAlarm false and ARM_STATE_PART_ARM shows part_armed, while UNINITIALISED
                // shows an empty label.
                val status =
                    if (hasAccess) {
                        if (area.inAlarm) {
                            stringResource(R.string.alarm_triggered)
                        } else {
                            when (area.state) {
                                ArmState.ARM_STATE_UNSET -> stringResource(R.string.disarmed)
                                ArmState.ARM_STATE_PART_ARM -> stringResource(R.string.part_armed)
                                ArmState.ARM_STATE_ARMED -> stringResource(R.string.armed)
                                ArmState.UNINITIALISED -> ""
                            }
                        }
                    } else {
                        stringResource(R.string.sensor_bypassed_label)
                    }
                PelneTroLabelSmallText(
                    text = status,
                    color =
                        if (hasAccess) {
                            MainTheme.colors.contentSecondary
                        } else {
                            MainTheme.colors.contentTertiary
                        }
                )
                // The icon appears only with access; while in alarm the exclamation triangle in
                // the negative colour replaces the state's own icon.
                if (hasAccess) {
                    PelneTroIcon(
                        modifier = Modifier.size(MainTheme.dimens.spacing40),
                        icon = if (area.inAlarm) Icons.EXCLAMATION_TRIANGLE else area.state.getIcon(),
                        color = if (area.inAlarm) MainTheme.colors.contentNegative else MainTheme.colors.contentPrimary
                    )
                }
            }
        }
    }
}
