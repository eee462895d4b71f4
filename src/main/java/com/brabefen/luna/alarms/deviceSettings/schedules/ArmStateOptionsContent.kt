/*
 * Draws the schedule editor's options inside a column: a heading, three radio rows for the
 * scheduled arm action, then a heading followed by one checkbox row per security area. Which rows
 * are selected comes only from the request and selectedAreaIds arguments. Every tap goes to the
 * view model through the private extensions below, so the rows change only when the caller
 * recomposes them with new values.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.listItem.PelneTroCompactCheckboxItem
import com.pelnetro.design.composables.listItem.PelneTroCompactRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Exactly one radio row is selected when request is DISARM, PARTIAL_ARM or FULL_ARM, and none is
 * for any other value. Area rows follow the order of areas, and a row is checked when its areaId
 * is in selectedAreaIds. An id with no matching area draws nothing, and an empty areas list leaves
 * only the heading.
 */
@Composable
fun ColumnScope.armStateOptions(
    request: ArmStateRequest,
    model: AlarmSchedulesViewModel,
    areas: List<SecurityArea>,
    selectedAreaIds: Set<String>
) {
    PelneTroVerticalSpacer24()
    PelneTroParagraphMediumText(
        modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
        text = stringResource(id = R.string.scheduled_action)
    )
    PelneTroVerticalSpacer16()
    PelneTroCompactRadioItem(
        title = stringResource(id = R.string.DISARM),
        leadingIcon = Icons.SHIELD_DISARM.resId,
        selected = request == ArmStateRequest.DISARM,
        onSelect = { model.selectDisarm() }
    )
    PelneTroCompactRadioItem(
        title = stringResource(id = R.string.ARM_HOME),
        leadingIcon = Icons.SHIELD_HOME.resId,
        selected = request == ArmStateRequest.PARTIAL_ARM,
        onSelect = { model.selectPartialArm() }
    )
    PelneTroCompactRadioItem(
        title = stringResource(id = R.string.ARM_AWAY),
        leadingIcon = Icons.SHIELD_AWAY.resId,
        selected = request == ArmStateRequest.FULL_ARM,
        onSelect = { model.selectFullArm() }
    )
    PelneTroVerticalSpacer24()
    PelneTroParagraphMediumText(
        modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
        text = stringResource(id = R.string.scheduled_areas)
    )
    PelneTroVerticalSpacer16()
    areas.forEach { area ->
        PelneTroCompactCheckboxItem(
            text = area.areaName,
            leadingIcon = Icons.SHIELD_AREA.resId,
            state = selectedAreaIds.contains(area.areaId).toCheckBoxState(),
            onCheckedChange = { model.toggleArea(area, it) }
        )
    }
}

private fun AlarmSchedulesViewModel.toggleArea(area: SecurityArea, checked: CheckboxState) =
    selectArea(area, checked != CheckboxState.CHECKED)

/**
 * Selecting always sets the action, and nothing here clears it.
 */
private fun AlarmSchedulesViewModel.selectFullArm() {
    setAction(ArmStateRequest.FULL_ARM)
}

/**
 * The middle radio row calls this; its title is the ARM_HOME string.
 */
private fun AlarmSchedulesViewModel.selectPartialArm() {
    setAction(ArmStateRequest.PARTIAL_ARM)
}

private fun AlarmSchedulesViewModel.selectDisarm() {
    setAction(ArmStateRequest.DISARM)
}
