package com.brabefen.luna.alarms.model

/**
 * The alarm code names the arm states under this package; the types themselves are the network
 * model's.
 */
typealias ArmState = com.quabevan.network.model.alarm.ArmState

typealias ArmStateRequest = com.quabevan.network.model.alarm.ArmStateRequest

fun ArmState.armStateToArmStateRequest(): ArmStateRequest? =
    com.quabevan.network.model.alarm.armStateToArmStateRequest(this)
