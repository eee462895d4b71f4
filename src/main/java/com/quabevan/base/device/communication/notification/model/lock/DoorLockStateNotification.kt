/*
 * Pairs a lock state with a door state that may be null; both properties override members of
 * IDoorLockStateNotification.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.DoorState
import com.quabevan.base.device.communication.model.LockState
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

data class DoorLockStateNotification(
    override val lockState: LockState,
    override val doorState: DoorState?
) : AbstractDeviceNotification(), IDoorLockStateNotification
