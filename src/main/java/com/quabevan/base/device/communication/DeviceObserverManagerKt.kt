/*
 * Maps each lock action to the DeviceOperation of the same name, so DeviceObserverManager can
 * publish lock results, and fixes the JVM class name for Java callers.
 */
@file:JvmName("DeviceObserverManagerKt")

package com.quabevan.base.device.communication

import com.quabevan.base.device.communication.command.LockActionCommand

/**
 * Used as an expression, this when must be exhaustive, so a new LockAction will not compile until
 * it is mapped here.
 */
internal fun LockActionCommand.LockAction.toDeviceOperation(): DeviceObserverManager.DeviceOperation = when (this) {
    LockActionCommand.LockAction.Secure -> DeviceObserverManager.DeviceOperation.Secure
    LockActionCommand.LockAction.Lock -> DeviceObserverManager.DeviceOperation.Lock
    LockActionCommand.LockAction.Unlock -> DeviceObserverManager.DeviceOperation.Unlock
    LockActionCommand.LockAction.Unlatch -> DeviceObserverManager.DeviceOperation.Unlatch
    LockActionCommand.LockAction.Calibrate -> DeviceObserverManager.DeviceOperation.Calibrate
}
