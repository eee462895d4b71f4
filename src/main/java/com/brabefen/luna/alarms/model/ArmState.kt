package com.brabefen.luna.alarms.model

import androidx.annotation.StringRes
import com.brabefen.luna.R
import com.pelnetro.design.theme.Icons

/**
 * The alarm code names the arm states under this package; the types themselves are the network
 * model's.
 */
typealias ArmState = com.quabevan.network.model.alarm.ArmState

typealias ArmStateRequest = com.quabevan.network.model.alarm.ArmStateRequest

fun ArmState.armStateToArmStateRequest(): ArmStateRequest? =
    com.quabevan.network.model.alarm.armStateToArmStateRequest(this)

/** The shield icon of an arm state: disarmed, home (part armed) or away (armed). */
fun ArmState.getIcon(): Icons = when (this) {
    ArmState.ARM_STATE_UNSET -> Icons.SHIELD_DISARM
    ArmState.ARM_STATE_PART_ARM -> Icons.SHIELD_HOME
    ArmState.ARM_STATE_ARMED -> Icons.SHIELD_AWAY
    ArmState.UNINITIALISED -> Icons.QUESTION_MARK_CIRCLE
}

/** The shield icon of a requested arm state, as the schedule's action options show it. */
fun ArmStateRequest.getIcon(): Icons = when (this) {
    ArmStateRequest.DISARM -> Icons.SHIELD_DISARM
    ArmStateRequest.PARTIAL_ARM -> Icons.SHIELD_HOME
    ArmStateRequest.FULL_ARM -> Icons.SHIELD_AWAY
}

/** The label of a requested arm state, as the schedule's action options show it. */
@StringRes
fun ArmStateRequest.getActionStringRes(): Int = when (this) {
    ArmStateRequest.DISARM -> R.string.DISARM
    ArmStateRequest.PARTIAL_ARM -> R.string.ARM_HOME
    ArmStateRequest.FULL_ARM -> R.string.ARM_AWAY
}
