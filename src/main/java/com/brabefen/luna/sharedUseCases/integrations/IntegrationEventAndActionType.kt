/*
 * Sorts integration event and action enum values into overlapping groups through extension
 * functions, each of which returns a fixed answer for each value. It also maps alarm events to the
 * string resources for their instruction text. Every function ends in an else branch, so a value
 * not listed gets false or the generic error title rather than a compile error. Several groups
 * nest: the secondary-device and arm-state events are subsets of the alarm events, and the single-
 * and multi-camera actions together make up the camera actions.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.annotation.StringRes
import com.brabefen.luna.R as StringsR
import com.brabefen.luna.R as SharedUseCasesR

/**
 * True for the unlock event and for both arm-state events (the same two that isAlarmArmStateEvent
 * lists), which are the events that accept a user parameter.
 */
fun IntegrationEventType.acceptsUserParam(): Boolean {
    return when (this) {
        IntegrationEventType.LOCK_UNLOCKED,
        IntegrationEventType.ALARM_AREA_STATE_CHANGED,
        IntegrationEventType.ALARM_SYSTEM_STATE_CHANGED -> true
        else -> false
    }
}

/**
 * Only the area disarm command takes area IDs, and it is the same single value that
 * isAlarmAreaAction accepts.
 */
fun IntegrationActionType.acceptsAreaIdsParam(): Boolean {
    return when (this) {
        IntegrationActionType.COMMAND_ALARM_AREA_DISARM -> true
        else -> false
    }
}

/**
 * Covers report motion, system disarm and area disarm; area disarm is the only one of these that
 * is also an area action.
 */
fun IntegrationActionType.isAlarmAction(): Boolean {
    return when (this) {
        IntegrationActionType.COMMAND_ALARM_REPORT_MOTION,
        IntegrationActionType.COMMAND_ALARM_SYSTEM_DISARM,
        IntegrationActionType.COMMAND_ALARM_AREA_DISARM -> true
        else -> false
    }
}

fun IntegrationActionType.isAlarmAreaAction(): Boolean {
    return when (this) {
        IntegrationActionType.COMMAND_ALARM_AREA_DISARM -> true
        else -> false
    }
}

/**
 * Seven alarm events, covering both arm-state changes, the four secondary-device events and system
 * tampering.
 */
fun IntegrationEventType.isAlarmEvent(): Boolean {
    return when (this) {
        IntegrationEventType.ALARM_AREA_STATE_CHANGED,
        IntegrationEventType.ALARM_SYSTEM_STATE_CHANGED,
        IntegrationEventType.ALARM_PANIC_BUTTON_PRESSED,
        IntegrationEventType.ALARM_SMOKE_SENSOR_TRIGGERED,
        IntegrationEventType.ALARM_SENSOR_ACTIVATED,
        IntegrationEventType.ALARM_DOORBELL_PRESSED,
        IntegrationEventType.ALARM_SYSTEM_TAMPERED -> true
        else -> false
    }
}

/**
 * Four of the seven isAlarmEvent values.
 */
fun IntegrationEventType.isAlarmEventWithSecondaryDevice(): Boolean {
    return when (this) {
        IntegrationEventType.ALARM_PANIC_BUTTON_PRESSED,
        IntegrationEventType.ALARM_SMOKE_SENSOR_TRIGGERED,
        IntegrationEventType.ALARM_SENSOR_ACTIVATED,
        IntegrationEventType.ALARM_DOORBELL_PRESSED -> true
        else -> false
    }
}

/**
 * Area state change and area trigger; the area state change is the only value this shares with
 * isAlarmArmStateEvent.
 */
fun IntegrationEventType.isAlarmAreaEvent(): Boolean {
    return when (this) {
        IntegrationEventType.ALARM_AREA_STATE_CHANGED,
        IntegrationEventType.ALARM_AREA_TRIGGERED -> true
        else -> false
    }
}

fun IntegrationEventType.isAlarmArmStateEvent(): Boolean {
    return when (this) {
        IntegrationEventType.ALARM_AREA_STATE_CHANGED,
        IntegrationEventType.ALARM_SYSTEM_STATE_CHANGED -> true
        else -> false
    }
}

/**
 * Three lock events; LOCK_UNLOCKED is the only one that also passes acceptsUserParam.
 */
fun IntegrationEventType.isLockEvent(): Boolean {
    return when (this) {
        IntegrationEventType.LOCK_UNLOCKED,
        IntegrationEventType.LOCK_TAMPERED,
        IntegrationEventType.LOCK_DOORBELL_PRESSED -> true
        else -> false
    }
}

/**
 * Five doorbell camera commands, which isMultiCameraAction (three) and isSingleCameraAction (two)
 * split with no overlap, so every camera action is exactly one of the two.
 */
fun IntegrationActionType.isCameraAction(): Boolean {
    return when (this) {
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING,
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_VIDEOCALL,
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_ENABLED_MODE,
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_PRIVACY_MODE,
        IntegrationActionType.COMMAND_DOORBELL_CHIME -> true
        else -> false
    }
}

/**
 * The enabled-mode and privacy-mode commands, both of which also count as multi-camera actions.
 */
fun IntegrationActionType.isCameraStateAction(): Boolean {
    return when (this) {
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_ENABLED_MODE,
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_PRIVACY_MODE -> true
        else -> false
    }
}

fun IntegrationActionType.isMultiCameraAction(): Boolean {
    return when (this) {
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING,
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_ENABLED_MODE,
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_PRIVACY_MODE -> true
        else -> false
    }
}

fun IntegrationActionType.isSingleCameraAction(): Boolean {
    return when (this) {
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_VIDEOCALL,
        IntegrationActionType.COMMAND_DOORBELL_CHIME -> true
        else -> false
    }
}

/**
 * Covers six alarm events: every isAlarmEvent value except ALARM_AREA_STATE_CHANGED. Any other
 * type, including all lock events, returns the generic error title, so callers always receive a
 * valid resource ID.
 */
@StringRes
fun IntegrationEventType.getConnectedInstructionsStringId(): Int {
    return when (this) {
        IntegrationEventType.ALARM_SYSTEM_STATE_CHANGED ->
            SharedUseCasesR.string.shared_use_cases_select_areas_alarm_system_connected_instructions
        IntegrationEventType.ALARM_PANIC_BUTTON_PRESSED ->
            SharedUseCasesR.string.shared_use_cases_select_areas_panic_button_connected_instructions
        IntegrationEventType.ALARM_SMOKE_SENSOR_TRIGGERED ->
            SharedUseCasesR.string.shared_use_cases_select_areas_alarm_smoke_sensor_connected_instructions
        IntegrationEventType.ALARM_SENSOR_ACTIVATED ->
            SharedUseCasesR.string.shared_use_cases_select_areas_alarm_sensor_activated_connected_instructions
        IntegrationEventType.ALARM_DOORBELL_PRESSED ->
            SharedUseCasesR.string.shared_use_cases_select_areas_alarm_doorbell_connected_instructions
        IntegrationEventType.ALARM_SYSTEM_TAMPERED ->
            SharedUseCasesR.string.shared_use_cases_select_areas_alarm_system_tampered_connected_instructions
        else -> StringsR.string.error_title_common
    }
}

/**
 * Same six events and the same fallback as getConnectedInstructionsStringId. For example,
 * ALARM_DOORBELL_PRESSED gives the doorbell camera text, while LOCK_DOORBELL_PRESSED falls through
 * to the error title.
 */
@StringRes
fun IntegrationEventType.getCameraInstructionStringId(): Int {
    return when (this) {
        IntegrationEventType.ALARM_PANIC_BUTTON_PRESSED ->
            SharedUseCasesR.string.shared_use_cases_camera_instructions_panic_button
        IntegrationEventType.ALARM_SMOKE_SENSOR_TRIGGERED ->
            SharedUseCasesR.string.shared_use_cases_camera_instructions_smoke_sensor
        IntegrationEventType.ALARM_SENSOR_ACTIVATED ->
            SharedUseCasesR.string.shared_use_cases_camera_instructions_alarm_sensor_activated
        IntegrationEventType.ALARM_DOORBELL_PRESSED ->
            SharedUseCasesR.string.shared_use_cases_camera_instructions_doorbell
        IntegrationEventType.ALARM_SYSTEM_STATE_CHANGED ->
            SharedUseCasesR.string.shared_use_cases_camera_instructions_alarm_system_state
        IntegrationEventType.ALARM_SYSTEM_TAMPERED ->
            SharedUseCasesR.string.shared_use_cases_camera_instructions_alarm_system_tampered
        else -> StringsR.string.error_title_common
    }
}
