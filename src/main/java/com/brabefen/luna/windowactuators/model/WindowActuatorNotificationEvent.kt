package com.brabefen.luna.windowactuators.model

/** Notification events a user can switch on or off for a window actuator device. */
enum class WindowActuatorNotificationEvent(val value: String) {
    ONLINE("online"),
    OFFLINE("offline"),
    OBSTRUCTION_DETECTED("obstructionDetected")
}
