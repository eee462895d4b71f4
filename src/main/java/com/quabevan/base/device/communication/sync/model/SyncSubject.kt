package com.quabevan.base.device.communication.sync.model

import com.quabevan.base.device.model.AccessLevel
import java.util.EnumSet

/**
 * A subject that can be synced for a device.
 *
 * [requiredAccessLevel] is the minimum [AccessLevel] required for the subject.
 *
 * [ALL] includes all subjects regardless of access level.
 */
enum class SyncSubject(val requiredAccessLevel: AccessLevel = AccessLevel.Normal) {
    FirmwareVersions,
    /**
     * Keys is the only subject that requires Admin; every other subject uses the Normal default.
     */
    Keys(requiredAccessLevel = AccessLevel.Admin),
    DateTime,
    Parameters,
    UnityHostLockInfo,
    OfflineEvents,
    Credentials,
    KeypadFirmwareUpdate,
    DoorPositionSensorFirmwareUpdate;

    companion object {
        /**
         * EnumSet iterates in declaration order, so ALL yields subjects in the order listed above,
         * including Admin-only Keys.
         */
        val ALL: Set<SyncSubject> = values().toCollection(EnumSet.noneOf(SyncSubject::class.java))
    }
}
