/*
 * Draws the settings page for one security area: a themed scaffold with a back-arrow top bar above
 * a single top-aligned column of headers and list items. The screen keeps no state of its own.
 * Every shown value is read from the given SecurityArea, and every tap goes to one of the callback
 * parameters, so the caller does all navigation, renaming and removal.
 */
package com.brabefen.luna.alarms.security_areas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer32
import com.pelnetro.design.composables.PelneTroVerticalSpacer8
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Takes no return value. The parent must recompose it with a new SecurityArea for any change, such
 * as a rename, to show here.
 */
@Composable
fun SecurityAreasSettingsScreen(
    securityArea: SecurityArea,
    onModeSettingsClicked: (ModeSettings) -> Unit,
    onAreaSensorsClicked: () -> Unit,
    onNavigateToEditAreaName: () -> Unit,
    onRemoveSecurityAreaClicked: () -> Unit,
    onNavigateBack: () -> Unit,
    onDisarmConfirmationVolume: () -> Unit,
) {

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The padding the Scaffold passes to its content is applied to the Column, so the list
            // starts below the top bar instead of under it.
            Scaffold(topBar = {
                PelneTroTopBar(
                    title = stringResource(id = R.string.security_system_settings_title),
                    navigationIcon = Icons.ARROW_LEFT.resId,
                    onNavigationClick = onNavigateBack,
                )
            }) { padding ->
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {

                    // The header shows the user-visible name, with the firmware area's areaName as
                    // its smaller body text.
                    PelneTroSectionHeader(
                        text = securityArea.name,
                        bodyText = securityArea.hubFirmwareAreaId.areaName,
                    )

                    PelneTroVerticalSpacer20()

                    // The field cannot be edited in place, because readOnly is true and
                    // onValueChange ignores input. The only way to rename is the pencil icon,
                    // which calls onNavigateToEditAreaName.
                    PelneTroInputField(
                        modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                        value = securityArea.name,
                        onValueChange = { },
                        readOnly = true,
                        trailingIcon = Icons.PENCIL,
                        onTrailingIconClick = onNavigateToEditAreaName
                    )

                    PelneTroVerticalSpacer8()

                    PelneTroSectionHeader(
                        stringResource(id = R.string.area_settings_modes),
                        stringResource(id = R.string.area_settings_modes_description)
                    )
                    // The Away and Home items share one callback and pass different ModeSettings
                    // values, so the caller tells them apart by the argument.
                    PelneTroListItem(
                        title = stringResource(id = R.string.mode_Away),
                        onClick = { onModeSettingsClicked(ModeSettings.AWAY) },
                    )
                    PelneTroListItem(
                        title = stringResource(id = R.string.mode_Home),
                        onClick = { onModeSettingsClicked(ModeSettings.HOME) },
                    )
                    PelneTroVerticalSpacer32()
                    // The subtitle is the localized description, one space, then the firmware
                    // areaName. For example, text "T" and areaName "N" give "T N".
                    PelneTroListItem(
                        title = stringResource(id = R.string.area_settings_sensors),
                        subtitle = "${stringResource(id = R.string.area_settings_sensors_desc)} ${securityArea.hubFirmwareAreaId.areaName}",
                        onClick = onAreaSensorsClicked,
                    )
                    PelneTroListItem(
                        title = stringResource(id = R.string.disarm_confirmation),
                        onClick = onDisarmConfirmationVolume,
                    )
                    // The remove item and its spacer appear only when the area is not AREA_1. For
                    // AREA_1 the list ends at the disarm confirmation item, and this screen never
                    // calls onRemoveSecurityAreaClicked.
                    if (securityArea.hubFirmwareAreaId != AreaId.AREA_1) {
                        PelneTroVerticalSpacer32()
                        PelneTroListItem(
                            title = stringResource(id = R.string.security_system_settings_remove),
                            onClick = onRemoveSecurityAreaClicked,
                        )
                    }
                }
            }
        }
    }
}
