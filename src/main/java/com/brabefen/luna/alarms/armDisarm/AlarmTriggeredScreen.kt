/*
 * Shows a full-screen alarm-triggered alert built only from an AlarmTriggeredViewState, with two
 * buttons whose actions the caller passes in. The description names every triggered area, and a
 * spinner stands in for the device list while data is being fetched. Once loaded, devices with no
 * area come first, then each triggered area's devices, under area headers when more than one area
 * triggered. The only state held here is a remembered string of joined area names.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.cameras.toTitleCase
import com.brabefen.luna.commons.model.AAEDeviceType
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.listItem.PelneTroLargeIconListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Stateless apart from the remembered area text, so the screen recomposes whenever a new state is
 * passed in; the primary button is labelled with got_it and the secondary with disarm_small.
 */
@Composable
fun AlarmTriggeredScreen(
    state: AlarmTriggeredViewState,
    onPrimaryButton: () -> Unit,
    onSecondaryButton: () -> Unit
) {
    // Keyed on triggeredAreas, so the names are joined again only when that list changes;
    // joinToString uses ", ", so areas Home and Garage give "Home, Garage", and an empty list
    // gives an empty string.
    val areaName by remember(state.triggeredAreas) {
        mutableStateOf(state.triggeredAreas.joinToString { it.areaName })
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { TriggeredFragmentTitle.renderTopBar() },
                bottomBar = {
                    PelneTroDoubleButtonDock(
                        primaryButton = {
                            PelneTroPrimaryButton(
                                text = stringResource(id = R.string.got_it),
                                onClick = onPrimaryButton
                            )
                        },
                        secondaryButton = {
                            PelneTroSecondaryButton(
                                text = stringResource(id = R.string.disarm_small),
                                onClick = onSecondaryButton
                            )
                        }
                    )
                },
                content = {
                    Column(
                        modifier = Modifier.padding(it),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The warning triangle is tinted with the theme's negative content colour.
                        PelneTroIcon(
                            modifier = Modifier
                                .padding(MainTheme.dimens.spacing16)
                                .size(MainTheme.dimens.spacing80),
                            icon = Icons.EXCLAMATION_TRIANGLE,
                            tint = MainTheme.colors.contentNegative
                        )

                        // The joined area names are passed as the format argument of
                        // alarm_triggered_description.
                        PelneTroParagraphMediumText(
                            modifier = Modifier.padding(MainTheme.dimens.spacing16),
                            text = stringResource(id = R.string.alarm_triggered_description, areaName)
                        )

                        // While fetchingData is true, the spinner replaces the whole device list,
                        // so no device rows are shown until it turns false.
                        if (state.fetchingData) {
                            PelneTroProgressSpinner(
                                modifier = Modifier.padding(MainTheme.dimens.spacing40),
                                description = ""
                            )
                        } else {
                            LazyColumn(
                                modifier = Modifier.padding(MainTheme.dimens.spacing16)
                            ) {
                                // Only devices whose areaId is empty render here; the rest get an
                                // empty item and appear under their area below. Compose needs keys
                                // that are unique across the whole LazyColumn, so deviceIds must
                                // not repeat or clash with areaIds.
                                items(items = state.triggeredDevices, key = { it.deviceId }) { device ->
                                    if (device.areaId == "") {
                                        // An ALARM_HUB is titled with the chip_alarmHub string
                                        // instead of its name; a blank location falls back to
                                        // unknownLocation, and the reason text is title-cased.
                                        PelneTroLargeIconListItem(
                                            title = if (device.deviceType == AAEDeviceType.ALARM_HUB) stringResource(id = R.string.chip_alarmHub) else device.name,
                                            description = device.location.ifBlank { stringResource(id = R.string.unknownLocation) },
                                            callout = toTitleCase(stringResource(id = device.reason.stringResourceId)),
                                            icon = device.icon
                                        )
                                    }
                                }

                                // Each triggered area is one lazy item holding its header and all
                                // of its device rows.
                                items(items = state.triggeredAreas, key = { it.areaId }) { area ->
                                    if (state.triggeredAreas.count() > 1) {

                                        // A header is drawn only if more than one area triggered
                                        // and at least one device belongs to this one. With areas
                                        // A (two devices) and B (none), the list shows header A
                                        // and two rows, and nothing for B.
                                        val matches = state.triggeredDevices.any {
                                            it.areaId == area.areaId
                                        }

                                        if (matches) {
                                            PelneTroHeaderSmallText(
                                                modifier = Modifier.padding(MainTheme.dimens.spacing16),
                                                text = area.areaName
                                            )
                                        }
                                    }

                                    // Devices are matched to the area by areaId, so a device whose
                                    // areaId matches no triggered area is never shown.
                                    val triggeredDevicesForArea = state.triggeredDevices.filter {
                                        it.areaId == area.areaId
                                    }

                                    triggeredDevicesForArea.forEach { device ->
                                        if (device.areaId != "") {
                                            // Unlike the unassigned rows, these always use the
                                            // device name as the title, even for a hub.
                                            PelneTroLargeIconListItem(
                                                title = device.name,
                                                description = device.location.ifBlank { stringResource(id = R.string.unknownLocation) },
                                                callout = toTitleCase(stringResource(id = device.reason.stringResourceId)),
                                                icon = device.icon
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            )
        }
    }
}
