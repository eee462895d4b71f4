/*
 * Shows one actuator's settings page, built from the device list state that the shared settings
 * view model publishes. On entry it asks the model for the system's devices, and it redraws as
 * each new state is collected. The actuator is found by id in a successful device list; until
 * then, or if the id is missing, a bare actuator holding only the id is shown. Each row navigates
 * with the actuator id and the actuator's server type string to a route pattern that the settings
 * activity registers.
 */
package com.brabefen.luna.windowactuators.settings.view

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.utils.encodeBase64Url
import com.brabefen.luna.utils.navigateUpOrAction
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuator
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModelFactory
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.PelneTroVerticalSpacer96
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * One actuator's settings page, laid out as the remote's: its name, disconnection, type, serial number, firmware and
 * location, read from the system's actuators as the device list fetches them. Its rows open the same pages as the
 * remote's, for the actuator.
 */
@Composable
internal fun WAActuatorSettingsScreen(
    model: WADeviceSettingsViewModel = hiltViewModel<WADeviceSettingsViewModel, WADeviceSettingsViewModelFactory>(
        creationCallback = { factory -> factory.create() }
    ),
    controller: NavController = rememberNavController(),
    actuatorId: String = "",
    onBack: () -> Unit = {},
) {
    // Collected as Compose state, so each new view state redraws the page and the actuator is
    // looked up again.
    val viewState by model.viewState.collectAsState()
    // Keyed on Unit, so the device list is requested once each time the page enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        model.getWindowActuatorInfo()
    }
    // The actuator is found only in a Success state carrying WindowActuatorDevices. Processing,
    // Failure, other view states or an unknown id all give a bare actuator with just the id. For
    // example, with actuatorId "a3" and a list holding "a1" and "a3", the "a3" entry is shown.
    val actuator = ((viewState as? ViewModelResult.Success)?.value as? WADeviceSettingsViewModel.ViewState.WindowActuatorDevices)
        ?.devicesList?.firstOrNull { it.ID == actuatorId } ?: WindowActuatorActuator(ID = actuatorId)
    // The server form of the type is the route's type segment, which the activity parses back with
    // AAEDeviceType.fromString.
    val type = AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_WA)
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.generic_about),
                        navIcon = Icons.ARROW_LEFT.resId,
                        onNavigationIconPress = { controller.navigateUpOrAction { onBack() } }
                    )
                },
                content = { paddingValues: PaddingValues ->
                    Column(
                        modifier = Modifier
                            .padding(paddingValues)
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                    ) {
                        PelneTroSectionHeader(title = stringResource(R.string.remote_setting_group_information))
                        // The field ignores typed edits, because onValueChange does nothing. The
                        // pencil opens the name page, passing the current name Base64-URL encoded,
                        // so a name like "Hall/left" stays one query value.
                        PelneTroInputField(
                            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                            value = actuator.actuatorName,
                            onValueChange = {},
                            trailingIcon = Icons.PENCIL,
                            onTrailingIconClick = {
                                controller.navigate(
                                    route = "DEVICE_NAME_SETTINGS/$actuatorId/$type?wa_device_name_base64=${actuator.actuatorName.encodeBase64Url()}"
                                )
                            }
                        )

                        PelneTroVerticalSpacer28()

                        PelneTroSectionHeader(title = stringResource(R.string.generic_system_settings))
                        // The name is URI-encoded into the "wa_device_name" query argument, which
                        // must match the activity's DEVICE_NAME key.
                        PelneTroCompactItem(
                            title = stringResource(R.string.wa_disconnect),
                            compactChevronClick = {
                                controller.navigate(route = "DISCONNECT_DEVICE/$actuatorId/$type?wa_device_name=${Uri.encode(actuator.actuatorName)}")
                            }
                        )

                        PelneTroVerticalSpacer28()

                        PelneTroSectionHeader(title = stringResource(R.string.generic_general_group_information))
                        // Shows the enum constant's own text, not the server string used in
                        // routes.
                        PelneTroCompactItem(
                            title = stringResource(R.string.generic_device_type),
                            description = "${AAEDeviceType.WINDOW_ACTUATOR_WA}"
                        )
                        // A null serial number is shown as an empty description.
                        PelneTroCompactItem(
                            title = stringResource(R.string.generic_serial_number),
                            description = actuator.serialNumber.orEmpty()
                        )
                        // The firmware route makes the activity start the system's update activity
                        // and pop straight back to this page.
                        PelneTroCompactItem(
                            title = stringResource(R.string.remote_setting_item_current_firmware_version),
                            compactChevronClick = { controller.navigate(route = "FIRMWARE_VERSION/$actuatorId/$type") }
                        )
                        // A missing location shows the "unset" text. A null or blank location id
                        // leaves both query arguments out, so the location page opens with no
                        // location. Otherwise the id and the URI-encoded name are both passed; for
                        // example, id "L1" with name "Living room" gives
                        // "?wa_location_id=L1&wa_location_name=Living%20room".
                        PelneTroListItem(
                            title = stringResource(R.string.generic_location),
                            description = actuator.location?.locationName ?: stringResource(id = R.string.generic_unset),
                            onClick = {
                                val location = actuator.location
                                controller.navigate(
                                    route = if (location?.locationId.isNullOrBlank()) "DEVICE_LOCATION/$actuatorId/$type"
                                    else "DEVICE_LOCATION/$actuatorId/$type?wa_location_id=${location?.locationId}&wa_location_name=${Uri.encode(location?.locationName)}"
                                )
                            }
                        )

                        PelneTroVerticalSpacer96()
                    }
                }
            )
        }
    }
}
