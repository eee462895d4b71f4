/*
 * Two stateless screens for the alarm's geofence reminders. Each reads an AlarmGeoFenceState and
 * reports every tap through callbacks, so a switch or checkbox changes only when the caller
 * produces a new state. The settings screen shows the stored reminders and covered areas, and
 * leads to the area picker and the location editor. The select-areas screen edits selectedAreas,
 * and what saving does is left to onFinishAction.
 */
package com.brabefen.luna.alarms.deviceSettings.alarmGeoFence

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.listItem.PelneTroCheckboxItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem

/**
 * The alarm's geofence reminders: remind to arm on leaving, to disarm on arriving, the areas they cover and the
 * house's location.
 */
@Composable
fun AlarmGeoFenceSettingsScreen(
    onBackAction: () -> Unit,
    state: AlarmGeoFenceState,
    onArmingSettingChanged: (Boolean) -> Unit,
    onDisarmingSettingChanged: (Boolean) -> Unit,
    onSelectAreas: () -> Unit,
    onEditLocation: () -> Unit,
    areasUi: List<SecurityArea>,
) {
    // Done and the back arrow both call onBackAction, because the screen itself holds nothing to
    // submit.
    DynamicButtonDynamicBodyScreen(
        title = stringResource(R.string.geofence_configure),
        primaryButtonText = stringResource(R.string.done),
        onNavigateBack = onBackAction,
        onPrimaryButton = onBackAction,
        description = stringResource(R.string.geofence_description),
    ) {
        Column {
            // The switch shows state.armReminder rather than its own toggle, so it flips only once
            // the state changes.
            PelneTroSwitchItem(
                title = stringResource(R.string.alarms_eagle_geofence_notification_leaving_title),
                checked = state.armReminder,
                onCheckedChange = onArmingSettingChanged,
            )
            PelneTroSwitchItem(
                title = stringResource(R.string.alarms_eagle_geofence_notification_arriving_title),
                checked = state.disarmReminder,
                onCheckedChange = onDisarmingSettingChanged,
            )
            // Names follow the order of areasUi and skip stored IDs it lacks. With areasUi A (id
            // 1) and B (id 2) and state.areas [2, 1, 9], the subtitle is "A, B". With no match,
            // the subtitle is empty.
            PelneTroListItem(
                title = stringResource(R.string.security_areas),
                subtitle = areasUi.filter { it.areaId in state.areas }.joinToString { it.areaName },
                onClick = onSelectAreas,
            )
            PelneTroListItem(
                title = stringResource(R.string.settings_device_details_location_title),
                onClick = onEditLocation,
            )
        }
    }
}

/** The areas the reminders cover, picked one by one or all at once; finishing stores them. */
@Composable
fun AlarmGeoFenceSelectAreasScreen(
    onBackAction: () -> Unit,
    onFinishAction: () -> Unit,
    areasUi: List<SecurityArea>,
    state: AlarmGeoFenceState,
    deselectAll: () -> Unit,
    selectAll: () -> Unit,
    onAreaDeselected: (String) -> Unit,
    onAreaSelected: (String) -> Unit,
) {
    // True when areasUi is empty, since all holds vacuously. Selected IDs absent from areasUi
    // don't count.
    val allSelected = areasUi.all { it.areaId in state.selectedAreas }
    // Save is disabled while nothing is picked, so this screen can't store an empty area list.
    DynamicButtonDynamicBodyScreen(
        title = stringResource(R.string.security_areas),
        primaryButtonText = stringResource(R.string.save),
        primaryButtonEnabled = state.selectedAreas.isNotEmpty(),
        onNavigateBack = onBackAction,
        onPrimaryButton = onFinishAction,
    ) {
        Column {
            PelneTroSectionHeader(title = stringResource(R.string.security_areas))
            // A tap clears everything only when all areas are selected. From a partial pick, such
            // as 2 of 3, it selects all.
            PelneTroCheckboxItem(
                title = stringResource(R.string.all_areas),
                checkboxState = if (allSelected) CheckboxState.CHECKED else CheckboxState.UNCHECKED,
                onClick = { if (allSelected) deselectAll() else selectAll() },
            )
            areasUi.forEach { area ->
                val selected = area.areaId in state.selectedAreas
                // Whether this tap selects or deselects is fixed by the state at the last
                // composition.
                PelneTroCheckboxItem(
                    title = area.areaName,
                    checkboxState = if (selected) CheckboxState.CHECKED else CheckboxState.UNCHECKED,
                    onClick = { if (selected) onAreaDeselected(area.areaId) else onAreaSelected(area.areaId) },
                )
            }
        }
    }
}
