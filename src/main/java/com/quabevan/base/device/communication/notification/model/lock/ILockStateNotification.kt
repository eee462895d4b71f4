/*
 * Marks a device notification that always carries a non-null lock state;
 * IDoorLockStateNotification combines it with the nullable door state.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.LockState
import com.quabevan.base.device.communication.notification.core.DeviceNotification

interface ILockStateNotification : DeviceNotification {
    /**
     * The state of the lock
     */
    val lockState: LockState
}
