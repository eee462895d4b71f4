package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.DoorState
import com.quabevan.base.device.communication.notification.core.DeviceNotification

/**
 * Door state is nullable because it may be unknown, unlike the lock state.
 */
interface IDoorStateNotification : DeviceNotification {
    /**
     * The state of the door, if known
     */
    val doorState: DoorState?
}
