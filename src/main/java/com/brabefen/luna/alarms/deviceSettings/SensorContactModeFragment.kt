/*
 * Shows a screen where the user picks how a door contact, PIR or break-in sensor reacts in one of
 * three arm states (away, home, disarm). DoorContactModeScreen reads the device's current value
 * for that state, lists the choices from getModeOptions and marks the one equal to that value. A
 * tap goes to handleModeSelected, which writes the new value into the view model's
 * updatedProperties under the matching field name, passes the device to onModeChanged and hides
 * both banners. Separately, a collector on changeSavedSuccessfully shows the success or error
 * banner as results arrive.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.ArmMode
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.alarms.model.DoorContact
import com.brabefen.luna.alarms.model.PirAlarmDevice
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

import kotlin.Triple

import kotlinx.coroutines.flow.collectLatest

/**
 * bannerColor is a packed ARGB Int, turned into a Compose Color for both banners; banner state
 * listens on viewModel while taps write to deviceSettingsViewModel.
 */
@Composable
fun DoorContactModeScreen(
    deviceSettingsViewModel: AlarmDeviceSettingsViewModel,
    device: AlarmDevice,
    sensorContactMode: SensorContactMode,
    onNavigateBack: () -> Unit,
    onModeChanged: (AlarmDevice) -> Unit,
    viewModel: AlarmDeviceSettingsViewModel,
    bannerColor: Int,
) {
    // The outer when covers all three modes, but the inner when throws IllegalArgumentException
    // during composition for any device that is not a DoorContact, PirAlarmDevice or
    // BreakInSensor.
    val (title, currentMode) = when (sensorContactMode) {
        SensorContactMode.AWAY -> Pair(stringResource(R.string.armFullAndTrigger), when (device) {
            is DoorContact -> device.fullArmMode
            is PirAlarmDevice -> device.fullArmMode
            is BreakInSensor -> device.fullArmMode
            else -> throw IllegalArgumentException("Invalid device type")
        })
        SensorContactMode.HOME -> Pair(stringResource(R.string.armPartialAndTrigger), when (device) {
            is DoorContact -> device.partArmMode
            is PirAlarmDevice -> device.partArmMode
            is BreakInSensor -> device.partArmMode
            else -> throw IllegalArgumentException("Invalid device type")
        })
        // For DISARM the current value is unsetArmMode, which is compared against the Boolean
        // options below, while AWAY and HOME compare ArmMode values.
        SensorContactMode.DISARM -> Pair(stringResource(R.string.disarmTrigger), when (device) {
            is DoorContact -> device.unsetArmMode
            is PirAlarmDevice -> device.unsetArmMode
            is BreakInSensor -> device.unsetArmMode
            else -> throw IllegalArgumentException("Invalid device type")
        })
    }

    // Both flags survive recomposition through remember; tapping an option resets both to false,
    // so only the next save result decides which banner shows.
    var positiveBannerVisible by remember { mutableStateOf(false) }
    var negativeBannerVisible by remember { mutableStateOf(false) }
    // Keyed on Unit, the collector starts once when the screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        viewModel.changeSavedSuccessfully.collectLatest { success ->
            when (success) {
                // A true result shows the success banner but does not hide an error banner that is
                // already visible, and the reverse holds for false.
                true -> {
                    positiveBannerVisible = true
                }
                false -> {
                    negativeBannerVisible = true
                }
            }
        }
    }

    // Fills R.string.sensorMode with the string form of sensorContactMode.
    val modeDescription = stringResource(R.string.sensorMode, sensorContactMode.toString())
    val options = getModeOptions(sensorContactMode)

    MainTheme {
        Surface {
            Box(modifier = Modifier) {
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = title,
                            onNavClick = onNavigateBack,
                            icon =  Icons.ARROW_LEFT.resId,
                        )
                    }
                ) { paddingValues ->
                    Column(modifier = Modifier.fillMaxWidth()) {
                        PelneTroParagraphMediumText(
                            modifier = Modifier
                                .padding(paddingValues)
                                .padding(MainTheme.dimens.spacing16),
                            text = modeDescription,
                        )
                        // Each Triple destructures into two string resource ids and the stored
                        // value; the value doubles as the radio's identity.
                        options.forEach { (titleId, descriptionId, mode) ->
                            val radioTitle = stringResource(titleId)
                            val radioDescription = stringResource(descriptionId)
                            // Selection comes only from the device passed in, not from the tap, so
                            // the marked radio moves only when the screen is recomposed with a
                            // device holding the new value.
                            val selected = mode == currentMode

                            PelneTroRadioItem(
                                title = radioTitle,
                                description = radioDescription,
                                selected = selected,
                                onClick = {
                                    handleModeSelected(
                                        sensorContactMode = sensorContactMode,
                                        model = deviceSettingsViewModel,
                                        mode = mode,
                                        onModeChanged = onModeChanged,
                                        device = device,
                                        setNegativeBannerVisible = { negativeBannerVisible = it },
                                        setPositiveBannerVisible = { positiveBannerVisible = it },
                                    )
                                },
                            )
                        }
                    }
                }
                // Drawn after the Scaffold inside the Box, so the banners sit on top of the screen
                // content.
                val changeSuccessText = stringResource(R.string.configuration_changed_successfully)
                PelneTroPositiveBanner(
                    text = changeSuccessText,
                    isVisible = positiveBannerVisible,
                    onDismiss = { positiveBannerVisible = it },
                    showIcon = true,
                    color = Color(bannerColor)
                )
                val errorText = stringResource(R.string.error_something_went_wrong)
                PelneTroNegativeBanner(
                    text = errorText,
                    isVisible = negativeBannerVisible,
                    onDismiss = { negativeBannerVisible = it },
                    showIcon = true,
                    isDismissible = true,
                    color = Color(bannerColor),
                )
            }
        }
    }
}

// Radio options as (title, description, value): the disarm mode stores a Boolean, the others an ArmMode.
fun getModeOptions(sensorContactMode: SensorContactMode) =
    if (sensorContactMode == SensorContactMode.DISARM) {
        // Disarm offers two choices, true to trigger the alarm and false to do nothing.
        listOf(
            Triple(R.string.triggerAlarm, R.string.triggerAlarmDescription, true),
            Triple(R.string.doNothing, R.string.doNothingDescription, false)
        )
    } else {
        // The triggerAlarm and doNothing strings are shared with the disarm list but here stand
        // for PERIMETER and OFF.
        listOf(
            Triple(R.string.actionSoundsAlarm, R.string.actionSoundsAlarmDescription, ArmMode.ALARM),
            Triple(R.string.entryDelay, R.string.entryDelayDescription, ArmMode.ENTRY_DELAY),
            Triple(R.string.triggerAlarm, R.string.triggerAlarmDescription, ArmMode.PERIMETER),
            Triple(R.string.doNothing, R.string.doNothingDescription, ArmMode.OFF)
        )
    }

/**
 * The casts rely on getModeOptions pairing modes and values: AWAY and HOME get ArmMode values and
 * DISARM gets Booleans, so any other pairing throws ClassCastException.
 */
private fun handleModeSelected(
    sensorContactMode: SensorContactMode,
    model: AlarmDeviceSettingsViewModel,
    mode: Any,
    onModeChanged: (AlarmDevice) -> Unit,
    device: AlarmDevice,
    setNegativeBannerVisible: (Boolean) -> Unit,
    setPositiveBannerVisible: (Boolean) -> Unit,
) {
    when (sensorContactMode) {
        // Enum values are stored by name, e.g. HOME with ArmMode.ENTRY_DELAY adds partArmMode =
        // "ENTRY_DELAY", while DISARM stores the raw Boolean.
        SensorContactMode.AWAY -> model.updatedProperties.addProperty("fullArmMode", (mode as ArmMode).name)
        SensorContactMode.HOME -> model.updatedProperties.addProperty("partArmMode", (mode as ArmMode).name)
        SensorContactMode.DISARM -> model.updatedProperties.addProperty("unsetArmMode", mode as Boolean)
    }
    // The same unchanged device is passed on; the chosen value lives only in updatedProperties at
    // this point.
    onModeChanged(device)
    setNegativeBannerVisible(false)
    setPositiveBannerVisible(false)
}
