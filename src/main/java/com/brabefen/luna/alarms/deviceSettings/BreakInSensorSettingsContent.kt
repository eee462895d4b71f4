/*
 * Builds the break-in sensor settings screen from data and callbacks passed to the constructor. A
 * scaffold with a back top bar holds a scrolling column of sensor sections, and two banners sit in
 * the same box above it. Every user action goes to the lambdas passed in; the class itself changes
 * only the MutableState flags it receives. panelExpanded decides whether the integrations section
 * appears, while sheetOpen and backHandlerEnabled each control one banner's visibility and are
 * written back by that banner's toggle, so whoever owns those states sees each change.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.alarms.R
import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.theme.MainTheme

/**
 * Break-in sensor settings screen body: a scrollable settings column inside a scaffold,
 * with a positive and a negative banner drawn on top of it.
 */
class BreakInSensorSettingsContent(
    private val colorArgb: Int,
    private val onBackClick: () -> Unit,
    private val sensor: BreakInSensor,
    private val onNameClick: () -> Unit,
    private val model: AlarmDeviceSettingsViewModel,
    private val onTypeClick: () -> Unit,
    private val onDeviceSelected: (AlarmDevice) -> Unit,
    private val onLocationClick: () -> Unit,
    private val onContactModeChange: (SensorContactMode) -> Unit,
    private val onUtilityClick: () -> Unit,
    private val onUtilitySecondaryClick: () -> Unit,
    private val integrationsEnabled: Boolean,
    private val onIntegrationsClick: () -> Unit,
    private val areas: List<SecurityArea>,
    private val onAreaClick: () -> Unit,
    private val onBatteryClick: () -> Unit,
    private val onCancelEntryClick: () -> Unit,
    private val onAuthenticationClick: () -> Unit,
    private val panelExpanded: MutableState<Boolean>,
    private val sheetOpen: MutableState<Boolean>,
    private val backHandlerEnabled: MutableState<Boolean>
) {
    /**
     * The three MutableState values are read during composition, so a change to any of them, made
     * here or by the caller, recomposes the parts that read it.
     */
    @Composable
    fun BannersContent() {
        // Box stacks its children in order, so the banners declared after the scaffold are drawn
        // over it, anchored at the top start corner.
        Box(contentAlignment = Alignment.TopStart) {
            Scaffold(
                topBar = {
                    BackTopBarContent(
                        onBack = onBackClick
                    ).content()
                },
                content = { paddingValues ->
                    Column(
                        modifier = Modifier
                            .padding(paddingValues)
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing28),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Sections render top to bottom in the order written here, spaced by
                        // spacing28. The scaffold padding is applied before fillMaxSize, so the
                        // column starts below the top bar and scrolls once the sections are taller
                        // than the space left.
                        DeviceName(sensor, onNameClick = onNameClick)

                        DeviceConfiguration(
                            model = model,
                            sensor = sensor,
                            onTypeClick = onTypeClick,
                            onDeviceSelected = onDeviceSelected,
                            onLocationClick = onLocationClick
                        )

                        DeviceModes(
                            sensor = sensor,
                            onContactModeChange = onContactModeChange
                        )

                        DeviceNotifications(
                            model = model,
                            sensor = sensor,
                            onDeviceSelected = onDeviceSelected
                        )

                        DeviceUtilities(
                            onClick1 = onUtilityClick,
                            onClick2 = onUtilitySecondaryClick
                        )

                        // The integrations section exists only while panelExpanded holds true, and
                        // flipping that flag adds or removes it without touching the other
                        // sections.
                        if (panelExpanded.isPanelExpanded()) {
                            DeviceIntegrations(
                                integrationsEnabled,
                                onIntegrationsClick
                            )
                        }

                        // The hub flow is collected with lifecycle awareness, so updates pause
                        // while the screen's lifecycle is below started and resume afterwards.
                        // Each new hub value recomposes the information section below.
                        val currentHub by model.currentHub.collectAsStateWithLifecycle()
                        // Support for multiple areas is derived from the current hub on every
                        // recomposition rather than stored.
                        DeviceInformation(
                            sensor = sensor,
                            areas = areas,
                            onAreaClick = onAreaClick,
                            onBatteryClick = onBatteryClick,
                            onCancelEntryClick = onCancelEntryClick,
                            onAuthenticationClick = onAuthenticationClick,
                            resources = model.batteryResources,
                            isMultipleAreasEnabled = currentHub.isMultipleAreasEnabled()
                        )
                    }
                }
            )

            // Shown only while sheetOpen is true. Its toggle stores the checked value into
            // sheetOpen, so unchecking it hides this banner on the next recomposition.
            PelneTroPositiveBanner(
                text = stringResource(id = R.string.alarms_banner_show_sheet),
                visible = sheetOpen.isSheetOpen(),
                color = Color(colorArgb),
                onToggle = { isChecked -> sheetOpen.setSheetOpen(isChecked) }
            )

            // The toggle calls setPanelExpanded on backHandlerEnabled. That helper only assigns
            // the value of the state it is called on, so this updates backHandlerEnabled and
            // leaves panelExpanded unchanged.
            PelneTroNegativeBanner(
                text = stringResource(id = R.string.alarms_banner_back_handler),
                visible = backHandlerEnabled.isBackHandlerEnabled(),
                color = Color(colorArgb),
                onToggle = { isChecked -> backHandlerEnabled.setPanelExpanded(isChecked) }
            )
        }
    }

    /**
     * These private helpers are plain reads and writes of value, visible only inside this class.
     * Their names do not restrict them: any of them works on any MutableState<Boolean>.
     */
    private fun MutableState<Boolean>.setSheetOpen(status: Boolean) {
        value = status
    }

    private fun MutableState<Boolean>.isSheetOpen(): Boolean {
        return value
    }

    private fun MutableState<Boolean>.setPanelExpanded(status: Boolean) {
        value = status
    }

    private fun MutableState<Boolean>.isPanelExpanded(): Boolean {
        return value
    }

    private fun MutableState<Boolean>.isBackHandlerEnabled(): Boolean {
        return value
    }

}
