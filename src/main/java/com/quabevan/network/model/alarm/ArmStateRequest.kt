/*
 * Arm commands; armStateToArmStateRequest maps ArmState values onto these.
 */
package com.quabevan.network.model.alarm

enum class ArmStateRequest {
    FULL_ARM,
    PARTIAL_ARM,
    DISARM,
}
