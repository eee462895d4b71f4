/*
 * Builds the Compose screen that lists alarm devices needing a bypass before arming, with a dock
 * for confirming or cancelling, plus two helpers. BypassSensorsScreen renders one device map as a
 * flat list, then a second map grouped under the areas being armed, and hands both button presses
 * to the caller's callbacks. bypassErrorStringRes turns each device's error code into the status
 * text on its row. filterDevicesToBypass narrows a device map to device types and devices without
 * areas, unless no areas are given.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.AlarmKeypad
import com.brabefen.luna.alarms.model.Button
import com.brabefen.luna.alarms.model.Siren
import com.brabefen.luna.alarms.model.SmokeSensor
import com.pelnetro.design.composables.PelneTroHeader
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroLargeIconListItem
import com.pelnetro.design.theme.LocalDimens
import com.pelnetro.design.theme.MainTheme

/**
 * devicesToBypass is shown unsectioned, while filteredDevicesToBypass is grouped by area. Each
 * pair in areasAttemptedToArm is read as (section title, area id), and the id is matched against a
 * device's areaIds. The screen holds no state of its own.
 */
@Composable
fun BypassSensorsScreen(
    onBypassSensors: () -> Unit,
    onCancel: () -> Unit,
    devicesToBypass: Map<AlarmDevice, String>,
    filteredDevicesToBypass: Map<AlarmDevice, String>,
    areasAttemptedToArm: List<Pair<String, String>>,
    numberOfSelectedAreas : Int = 1,
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The scaffold's padding is applied to the content column so the rows don't sit under
            // the header or the bottom dock.
            Scaffold(
                topBar = {
                    PelneTroHeader(
                        contentPadding = PaddingValues(
                            horizontal = LocalDimens.current.spacing4,
                            vertical = LocalDimens.current.spacing12
                        )
                    )
                },
                bottomBar = {
                    PelneTroDoubleButtonDock(
                        primaryButton = {
                            PelneTroPrimaryButton(
                                label = stringResource(id = R.string.bypass_and_arm),
                                onClick = onBypassSensors,
                            )
                        }, secondaryButton = {
                            PelneTroTertiaryButton(
                                label = stringResource(id = R.string.cancel),
                                onClick = onCancel
                            )
                        })
                }
            ) { paddingValues ->
                Column(
                    modifier = Modifier
                        .padding(paddingValues)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(
                            horizontal = MainTheme.dimens.spacing16,
                            vertical = MainTheme.dimens.spacing28
                        ),
                        text = stringResource(
                            id = R.string.bypass_sensors_paragraph,
                        )
                    )
                    // Both lists share this one scrolling column, so the unsectioned rows always
                    // come before any area section.
                    LazyColumn {
                        // Each entry becomes one row. A hub gets the fixed hub title instead of
                        // its name, and a null name gives an empty title. A null or blank location
                        // shows the no-location subtitle. The map value is the error code, which
                        // becomes the status text.
                        devicesToBypass.forEach { pair ->
                            item {
                                PelneTroLargeIconListItem(
                                    title = if (pair.key is AlarmHub) stringResource(id = R.string.hub_title_default) else pair.key.name
                                        ?: "",
                                    subTitle = if (pair.key.location.isNullOrBlank()) stringResource(
                                        id = R.string.no_location_subtitle
                                    ) else pair.key.location,
                                    statusText = stringResource(
                                        id = bypassErrorStringRes(
                                            pair.value
                                        )
                                    ),
                                    leadingIconSrc = pair.key.icon,
                                )
                            }
                        }
                        // One section per area that has at least one device to bypass
                        areasAttemptedToArm.forEach { area ->
                            if (filteredDevicesToBypass.any { device -> device.key.areaIds?.any { deviceAreaId -> deviceAreaId == area.second } == true }) {
                                // An area gets items only when some filtered device lists its id.
                                // For example, with areas ("Home","a1") and ("Garage","a2") and
                                // one open device in a1 only, Garage adds nothing.
                                item {
                                    // With the default of one selected area, the header is hidden
                                    // and this item renders empty.
                                    if (numberOfSelectedAreas > 1) {
                                        PelneTroSectionHeader(
                                            title = area.first
                                        )
                                    }
                                }
                                // For each matching area, every filtered entry gets an item, which
                                // stays empty for devices outside that area. A device whose
                                // areaIds contain two attempted area ids therefore appears under
                                // both headers.
                                filteredDevicesToBypass.forEach { pair ->
                                    item {
                                        // Only devices assigned to this area are shown under its header
                                        if (pair.key.areaIds?.contains(area.second) == true) {
                                            // The row is built the same way as in the unsectioned
                                            // list above.
                                            PelneTroLargeIconListItem(
                                                title = if (pair.key is AlarmHub) stringResource(id = R.string.hub_title_default) else pair.key.name
                                                    ?: "",
                                                subTitle = if (pair.key.location.isNullOrBlank()) stringResource(
                                                    id = R.string.no_location_subtitle
                                                ) else pair.key.location,
                                                statusText = stringResource(
                                                    id = bypassErrorStringRes(
                                                        pair.value
                                                    )
                                                ),
                                                leadingIconSrc = pair.key.icon,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The bypass screen of [BypassSensorsFragment]: [tamperedDevices] are listed without a section,
 * [openDevices] under the header of each of the [areaNamesAndIds] they belong to.
 */
@Composable
fun BypassSensorsContent(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    tamperedDevices: Map<AlarmDevice, String>,
    openDevices: Map<AlarmDevice, String>,
    areaNamesAndIds: List<Pair<String, String>>,
    totalAreas: Int,
) = BypassSensorsScreen(
    onBypassSensors = onConfirm,
    onCancel = onCancel,
    devicesToBypass = tamperedDevices,
    filteredDevicesToBypass = openDevices,
    areasAttemptedToArm = areaNamesAndIds,
    numberOfSelectedAreas = totalAreas,
)

/**
 * Keeps the entries whose device is a hub, siren, smoke sensor, keypad or button, or has a null or
 * empty areaIds. Each kept key keeps its error code value. For example, a siren in area a1 and a
 * device with no areas are kept, while any other device listing a1 is dropped.
 */
fun filterDevicesToBypass(
    devicesToBypass: Map<AlarmDevice, String>,
    areasAttemptedToArm: List<Pair<String, String>>
): Map<AlarmDevice, String> {
    // With no attempted areas, nothing is filtered and the given map is returned as is.
    if (areasAttemptedToArm.isEmpty()) return devicesToBypass
    return devicesToBypass.filterKeys { device ->
        device is AlarmHub || device is Siren || device is SmokeSensor
                || device is AlarmKeypad || device is Button
                || device.areaIds.isNullOrEmpty()
    }
}

/**
 * Matches the code exactly and case-sensitively. Any other code, including an empty one, falls
 * back to the communication error title, so every row gets some status text.
 */
fun bypassErrorStringRes(errorCode: String) =
    when (errorCode) {
        "ENDPOINT_IN_RFSUPERVISORY" -> R.string.device_not_available_error_message
        "TAMPER_IS_OPEN" -> R.string.tamper_is_open_error_message
        "DEVICE_INPUT_IS_OPEN" -> R.string.device_input_is_open_error_message
        else -> R.string.accessory_communication_error_title
    }
