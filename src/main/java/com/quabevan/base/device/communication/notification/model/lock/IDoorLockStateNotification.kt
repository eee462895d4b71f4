package com.quabevan.base.device.communication.notification.model.lock

/**
 * Holds the [LockState] [DoorState]
 */
interface IDoorLockStateNotification : ILockStateNotification, IDoorStateNotification
