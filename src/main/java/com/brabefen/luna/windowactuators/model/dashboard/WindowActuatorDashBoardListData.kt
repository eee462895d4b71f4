package com.brabefen.luna.windowactuators.model.dashboard

import com.brabefen.luna.windowactuators.model.WindowActuatorLockResponse
import com.brabefen.luna.windowactuators.model.ota.OtaComponentStatus
import com.brabefen.luna.windowactuators.model.ota.OtaStatusDetail
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuator
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemote

/**
 * What the window actuator dashboard shows of one system: its groups, hub, actuators, remotes and
 * connected locks, whether OTA updates are to be indicated, and the OTA status of each device.
 */
data class WindowActuatorDashBoardListData(
    val groupList: List<WindowActuatorGroup> = listOf(),
    val hubWA: WindowActuatorHub = WindowActuatorHub(),
    val actuatorList: List<WindowActuatorActuator> = listOf(),
    val remoteList: List<WindowActuatorRemote> = listOf(),
    val lockList: List<WindowActuatorLockResponse> = listOf(),
    val hasOtaUpdate: Boolean = false,
    val dbActuatorInfoIssue: Boolean = false,
    val dbGroupInfoIssue: Boolean = false,
    val otaStatus: List<OtaStatusDetail> = listOf(),
) {
    /** Some device reported an update, and every reported one succeeded on all its chips. */
    val hasOtaSuccess: Boolean
        get() = otaStatus.isNotEmpty() && getFailedList().isEmpty()

    val hasOtaFailure: Boolean
        get() = getFailedList().isNotEmpty()

    fun hubIsOnline(): Boolean = hubWA.isOnline == true

    fun isWADeviceEmpty(): Boolean = actuatorList.isEmpty() && remoteList.isEmpty()

    fun hasLock(): Boolean = lockList.isNotEmpty()

    fun offlineDevicesAmount(): Int = actuatorList.count { !it.isOnline }

    fun obstructedDevicesAmount(): Int = actuatorList.count { it.isOnline && it.currentState == WindowActuatorStatusType.OBSTRUCTED }

    fun getOfflineDeviceName(): String = actuatorList.firstOrNull { !it.isOnline }?.actuatorName ?: ""

    fun getObstructedDeviceName(): String =
        actuatorList.firstOrNull { it.isOnline && it.currentState == WindowActuatorStatusType.OBSTRUCTED }?.actuatorName ?: ""

    /** The devices whose update did not succeed on every chip (the expected count is multiple, or 1). */
    fun getFailedList(): List<OtaStatusDetail> = otaStatus.filterNot { detail ->
        val chips = detail.chips
        chips != null && chips.size == maxOf(detail.multiple ?: 1, 1) && chips.all { it.status == OtaComponentStatus.SUCCESS }
    }
}
