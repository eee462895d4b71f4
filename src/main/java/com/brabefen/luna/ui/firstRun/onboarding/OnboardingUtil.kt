/*
 * Classifies integer onboarding type codes into device families, maps them to AAEDeviceType, and
 * opens a serial-number help page for camera types. Each predicate and toDeviceType checks its own
 * fixed code set, so results can differ. For example, 230 maps to LOCK but matches no family
 * predicate.
 */
package com.brabefen.luna.ui.firstRun.onboarding

import android.content.Context
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.doorbell.Doorbell

fun @OnboardingType Int.isAlarmHub(): Boolean = this == 241

/**
 * A new list is built on each call, and membership is a linear scan.
 */
fun @OnboardingType Int.isCamera(): Boolean =
    this in listOf(
        222,
        223,
        237,
    )

/**
 * Covers all eleven codes from 242 through 252. The alarm hub code 241 is checked separately by
 * isAlarmHub.
 */
fun @OnboardingType Int.isAlarmDevice(): Boolean =
    this in listOf(
        242,
        243,
        244,
        245,
        246,
        247,
        248,
        249,
        250,
        251,
        252,
    )

/**
 * toDeviceType maps these codes to the hub, actuator and remote window-actuator types.
 */
fun @OnboardingType Int.isWaSystem(): Boolean =
    this in
        listOf(
            233,
            234,
            235,
        )

fun launchDeviceSetupHelpPage(
    context: Context,
    @OnboardingType onboardingType: Int,
) {
    // Only the three camera codes resolve to a camera model. For any other code, when yields null,
    // let is skipped and nothing launches. For example, 222 opens the FindSerialNumber page for
    // EagleIndoor.
    when (onboardingType) {
        237 -> Doorbell.CameraType.EagleDoorbell
        222 -> Doorbell.CameraType.EagleIndoor
        223 -> Doorbell.CameraType.EagleOutdoor
        else -> null
    }?.let { camera ->
        context.launchWebView(camera = camera, wvContentType = WebContentType.FindSerialNumber)
    }
}

/**
 * Any code not listed returns null, for example 251 or 231.
 */
fun @OnboardingType Int.toDeviceType(): AAEDeviceType? =
    when (this) {
        237, 222,
        223,
        -> AAEDeviceType.CAMERA
        229, 232, 240
        -> AAEDeviceType.BRIDGE

        230 -> AAEDeviceType.LOCK
        227, 238, 239
        -> AAEDeviceType.KEYPAD
        236 -> AAEDeviceType.DOOR_POSITION_SENSOR
        233 -> AAEDeviceType.WINDOW_ACTUATOR_HUB
        234 -> AAEDeviceType.WINDOW_ACTUATOR_WA
        235 -> AAEDeviceType.WINDOW_ACTUATOR_REMOTE
        242 -> AAEDeviceType.INDOOR_CONTACT
        243 -> AAEDeviceType.OUTDOOR_CONTACT
        244 -> AAEDeviceType.EXTERNAL_SIREN
        245 -> AAEDeviceType.INTERNAL_SIREN
        241 -> AAEDeviceType.ALARM_HUB
        246 -> AAEDeviceType.SMOKE_SENSOR
        247 -> AAEDeviceType.BUTTON
        248 -> AAEDeviceType.ALARM_KEYPAD
        249 -> AAEDeviceType.ALARM_PIR_INDOOR
        250 -> AAEDeviceType.ALARM_PIR_OUTDOOR
        252 -> AAEDeviceType.KEYFOB
        // TODO add HA zigbee
        else -> null
    }
