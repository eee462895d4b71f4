/*
 * Alarm arm states, each paired with a label string in value.
 */
package com.quabevan.network.model.alarm

enum class ArmState(val value: String) {
    ARM_STATE_UNSET("Disarmed"),
    ARM_STATE_PART_ARM("Home"),
    ARM_STATE_ARMED("Away"),
    UNINITIALISED(""),
}
