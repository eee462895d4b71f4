/*
 * Models sync events as a sealed hierarchy in which every event names its DeviceId and every
 * concrete case is a LockSyncEvent. Payload-carrying cases report firmware versions with optional
 * updates, host lock info, a parameter map, a log JSON object, or an offline key with its load or
 * delete action; the rest carry only the id. Because the hierarchy is sealed, consumers can match
 * these events exhaustively with when.
 */
package com.quabevan.base.device.communication.sync.model

import com.quabevan.base.device.communication.model.FirmwareVersions
import com.quabevan.base.device.communication.model.OfflineKey
import com.quabevan.base.device.communication.model.UnityHostLockInfo
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.FirmwareUpdateInfo
import com.quabevan.base.util.Stringable
import com.google.gson.JsonObject

sealed interface DeviceSyncEvent : Stringable {
    val deviceId: DeviceId

    sealed interface LockSyncEvent : DeviceSyncEvent

    data class FirmwareVersionsUpdated(
        override val deviceId: DeviceId,
        val currentVersions: FirmwareVersions,
        val updates: List<FirmwareUpdateInfo>?,
    ) : LockSyncEvent

    data class UnityHostLockInfoUpdated(
        override val deviceId: DeviceId,
        val hostLockInfo: UnityHostLockInfo,
    ) : LockSyncEvent

    data class LockParametersUpdated(
        override val deviceId: DeviceId,
        val params: Map<String, Long>,
    ) : LockSyncEvent

    data class DeviceLogEventReceived(
        override val deviceId: DeviceId,
        val eventJson: JsonObject?,
    ) : LockSyncEvent

    data class OfflineKeyUpdated(
        override val deviceId: DeviceId,
        val key: OfflineKey,
        val action: KeySyncAction,
    ) : LockSyncEvent {
        enum class KeySyncAction { LOADED, DELETED }
    }

    /**
     * With deviceId as its only property, two such events for the same device are equal under
     * data-class equality.
     */
    data class CredentialSyncOperation(override val deviceId: DeviceId) : LockSyncEvent

    data class KeypadFirmwareOperation(override val deviceId: DeviceId) : LockSyncEvent

    data class DateTimeUpdated(override val deviceId: DeviceId) : LockSyncEvent

    data class DoorPositionSensorFirmwareOperation(override val deviceId: DeviceId) : LockSyncEvent
}
