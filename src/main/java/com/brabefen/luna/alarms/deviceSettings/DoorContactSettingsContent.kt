/*
 * Renders the scrollable settings screen for a door contact as one column of sections, each drawn
 * by its own helper. The contact goes to most sections. Edits come back through onContactChanged,
 * mode picks through onModeSelected, and taps through plain callbacks. The view model is passed to
 * the settings and notifications sections and supplies battery resources to the information
 * section. The integrations section is included only while the shared flagState is set.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.model.DoorContact
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.theme.MainTheme

/**
 * Every value is fixed when the instance is built. New contact data or callbacks reach the screen
 * only through a new instance. The one changing input is flagState, which other code writes.
 */
class DoorContactSettingsContent(
    private val contact: DoorContact,
    private val onNameClick: () -> Unit,
    private val model: AlarmDeviceSettingsViewModel,
    private val onSettingsClick: () -> Unit,
    private val onContactChanged: (DoorContact) -> Unit,
    private val onModeSelected: (SensorContactMode) -> Unit,
    private val onFirstUtility: () -> Unit,
    private val onSecondUtility: () -> Unit,
    private val integrationsEnabled: Boolean,
    private val onIntegrationsClick: () -> Unit,
    private val securityAreas: List<SecurityArea>,
    private val onInfoAction1: () -> Unit,
    private val onInfoAction2: () -> Unit,
    private val onInfoAction3: () -> Unit,
    private val onInfoAction4: () -> Unit,
    private val showBattery: Boolean,
    private val flagState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(paddingValues: PaddingValues) {

        // Padding comes before fillMaxSize and verticalScroll, so the scrolling area sits inside
        // the given insets. rememberScrollState keeps the scroll position across recompositions.
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing28),
            horizontalAlignment = Alignment.Start,
        ) {
            deviceName(
                contact = contact,
                onNameClick = onNameClick,
            )

            deviceSettings(
                model = model,
                contact = contact,
                onSettingsClick = onSettingsClick,
                onContactChanged = onContactChanged
            )

            deviceModes(
                contact = contact,
                onModeSelected = onModeSelected
            )

            deviceNotifications(
                model = model,
                contact = contact,
                onContactChanged = onContactChanged
            )

            deviceUtilities(
                onFirstUtility = onFirstUtility,
                onSecondUtility = onSecondUtility
            )

            // When the flag is down, integrations are skipped. Utilities are then followed
            // directly by information, and the other sections keep their order.
            if (isFlagSet(flagState = flagState)) {
                deviceIntegrations(
                    integrationsEnabled = integrationsEnabled,
                    onIntegrationsClick = onIntegrationsClick,
                )
            }

            // The information section gets the view model's batteryResources, the showBattery
            // switch, the security areas and the four info callbacks.
            deviceInformation(
                contact = contact,
                securityAreas = securityAreas,
                onInfoAction1 = onInfoAction1,
                onInfoAction2 = onInfoAction2,
                onInfoAction3 = onInfoAction3,
                onInfoAction4 = onInfoAction4,
                batteryResources = model.batteryResources,
                showBattery = showBattery
            )
        }
    }
}
