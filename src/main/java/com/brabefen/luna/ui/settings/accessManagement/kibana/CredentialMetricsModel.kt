package com.brabefen.luna.ui.settings.accessManagement.kibana

/** How one credential change ended: the credential's kind, its states and schedules before and after, the lock and the way used. */
data class CredentialMetricsModel(
    val credentialType: String?,
    val credentialStartingState: String?,
    val credentialAimState: String?,
    val deviceType: String,
    val deviceSerial: String,
    val bleConnected: Boolean?,
    val bridgeConnected: Boolean?,
    val success: Boolean,
    val userRole: String?,
    val credentialStartingSchedule: String?,
    val credentialAimSchedule: String?,
    val supportsSchedulePerUser: Boolean
)
