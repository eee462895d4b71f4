/*
 * Names device kinds as the setup resources call them. The set differs from AAEDeviceType: this
 * one has ALARM and INDOOR_MOTION_SENSOR but no CAMERA or DEVICES.
 */
package com.brabefen.luna.constants

/** The kinds of device the cloud's setup resources describe. */
enum class SetupResourceDeviceTypes {
    LOCK,
    DOORBELL,
    KEYPAD,
    BRIDGE,
    CHIME,
    WINDOW_ACTUATOR_HUB,
    ALARM,
    INDOOR_CONTACT,
    OUTDOOR_CONTACT,
    BREAK_IN_SENSOR,
    BUTTON,
    ALARM_KEYPAD,
    KEYFOB,
    INDOOR_MOTION_SENSOR,
    OUTDOOR_MOTION_SENSOR,
    INDOOR_SIREN,
    OUTDOOR_SIREN,
    SMOKE_SENSOR,
    WINDOW_ZIGBEE_MODULE,
    WINDOW_ACTUATOR,
    DOOR_POSITION_SENSOR,
    WINDOW_ACTUATOR_REMOTE
}
