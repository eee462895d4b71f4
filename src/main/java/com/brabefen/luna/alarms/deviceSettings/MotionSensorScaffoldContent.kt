/*
 * Builds the motion sensor settings screen from the device, the view model and the callbacks it is
 * given. A Scaffold with a back-button top bar holds a scrolling column of sections: name,
 * settings, contact modes, notifications, utilities, integrations when the flag is on, and
 * information. Two persistent banners are drawn over the Scaffold. Three MutableState<Boolean>
 * holders come from the caller and are shared with it: the integrations flag is only read here,
 * while each banner's dismiss callback writes its result back into that banner's state.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.model.PirAlarmDevice
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.theme.MainTheme

/**
 * Takes everything the screen needs in its constructor, so Content() has no parameters. The three
 * MutableState fields are read during composition, so a change to any of them recomposes the parts
 * that read it.
 */
internal class MotionSensorScaffoldContent(
    private val bannerColor: Int,
    private val onBackClick: () -> Unit,
    private val device: PirAlarmDevice,
    private val onNameClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onInfoClick: () -> Unit,
    private val onContactModeChanged: (SensorContactMode) -> Unit,
    private val model: AlarmDeviceSettingsViewModel,
    private val onDeviceChanged: (PirAlarmDevice) -> Unit,
    private val onUtilitiesClick: () -> Unit,
    private val onUtilitiesDetailClick: () -> Unit,
    private val hasIntegrations: Boolean,
    private val onIntegrationsClick: () -> Unit,
    private val securityAreas: List<SecurityArea>,
    private val onInformationClick: () -> Unit,
    private val onFirmwareClick: () -> Unit,
    private val onWarrantyClick: () -> Unit,
    private val onRemoveClick: () -> Unit,
    private val showIntegrationsState: MutableState<Boolean>,
    private val positiveBannerState: MutableState<Boolean>,
    private val negativeBannerState: MutableState<Boolean>
) {

    @Composable
    fun Content() {
        // The banners come after the Scaffold inside this Box, so they are stacked on top of it
        // and anchored to its top-start corner.
        Box(contentAlignment = Alignment.TopStart) {
            Scaffold(
                topBar = {
                    TopBarContent(onBackClick)
                        .Render()
                },
                content = { innerPadding ->
                    Column(
                        modifier = Modifier
                            .padding(innerPadding)
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing28),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Sections appear in the order of these calls, with spacing28 between each
                        // one.
                        device.deviceName(onNameClick)
                        device.deviceSettings(onSettingsClick, onInfoClick)
                        device.deviceModes(
                            onContactModeChanged = onContactModeChanged
                        )
                        model.deviceNotifications(device, onDeviceChanged)
                        utilities(
                            onUtilitiesSelected = onUtilitiesClick,
                            onUtilitiesDetailSelected = onUtilitiesDetailClick
                        )
                        // Reading the flag here ties the integrations section to
                        // showIntegrationsState. Setting it to false removes the section on the
                        // next recomposition.
                        if (showIntegrationsState.enabled) {
                            deviceIntegrations(
                                hasIntegrations,
                                onIntegrationsClick
                            )
                        }
                        // Collects the current hub only while the lifecycle is at least STARTED.
                        // Each new hub value recomposes this column and updates
                        // isMultipleAreasEnabled below.
                        val currentHub by model.currentHub.collectAsStateWithLifecycle()
                        device.deviceInformation(
                            securityAreas = securityAreas,
                            onInformationClick = onInformationClick,
                            onFirmwareClick = onFirmwareClick,
                            onWarrantyClick = onWarrantyClick,
                            onRemoveClick = onRemoveClick,
                            batteryResources = model.batteryResources,
                            isMultipleAreasEnabled = currentHub.isMultipleAreasEnabled
                        )
                    }
                }
            )
            // Its visibility is positiveBannerState's value. The remembered dismiss lambda is the
            // same instance on every recomposition. It writes isActive back into the same state,
            // so a false from the banner hides it.
            PelneTroPositiveBanner(
                message = stringResource(id = R.string.motion_sensor_detail_events_armed_motion_detected),
                visible = positiveBannerState.toggleState,
                bannerColor = Color(bannerColor),
                persistent = true,
                onDismiss = remember { { isActive: Boolean -> positiveBannerState.onPositiveBannerChanged(isActive) } }
            )
            // Follows the same pattern as the positive banner, but is driven by
            // negativeBannerState and shows an icon.
            PelneTroNegativeBanner(
                message = stringResource(id = R.string.motion_sensor_detail_events_disarmed_motion_detected),
                visible = negativeBannerState.flag,
                bannerColor = Color(bannerColor),
                persistent = true,
                showIcon = true,
                onDismiss = remember { { isActive: Boolean -> negativeBannerState.onNegativeBannerChanged(isActive) } }
            )
        }
    }

    /**
     * Sets this state's value through the toggleState alias, which the positive banner's
     * visibility reads.
     */
    private fun MutableState<Boolean>.onPositiveBannerChanged(isActive: Boolean) {
        toggleState = isActive
    }

    /**
     * Sets this state's value through the flag alias, which the negative banner's visibility
     * reads.
     */
    private fun MutableState<Boolean>.onNegativeBannerChanged(isActive: Boolean) {
        flag = isActive
    }
}

// The banner and integration flags, under the names the content reads and writes them by.
private var MutableState<Boolean>.enabled: Boolean
    get() = value
    set(on) { value = on }

/**
 * Like enabled, this simply gets and sets value. For example, toggleState = false is the same as
 * value = false.
 */
private var MutableState<Boolean>.toggleState: Boolean
    get() = value
    set(on) { value = on }

/**
 * This is a third alias of value, identical to enabled and toggleState. Any of the three works on
 * any MutableState<Boolean>.
 */
private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(on) { value = on }
