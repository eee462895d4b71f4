/*
 * Maps an ArmState to its ArmStateRequest; Java callers see this on class ArmStateKt.
 */
@file:JvmName("ArmStateKt")

package com.quabevan.network.model.alarm

/**
 * UNINITIALISED falls to else and yields null.
 */
fun armStateToArmStateRequest(armState: ArmState): ArmStateRequest? = when (armState) {
    ArmState.ARM_STATE_UNSET -> ArmStateRequest.DISARM
    ArmState.ARM_STATE_PART_ARM -> ArmStateRequest.PARTIAL_ARM
    ArmState.ARM_STATE_ARMED -> ArmStateRequest.FULL_ARM
    else -> null
}
