package com.quabevan.base.device.communication.model

import kotlin.reflect.KClass

/**
 * Lock parameter keys.
 */
internal fun KClass<LockParameter.Key<*>>.sealedObjectInstances():
        Set<LockParameter.Key<out LockParameter>> = setOf(
    LockParameter.AutoLockSettings.Key,
    LockParameter.BcmRebootPeriod.Key,
    LockParameter.BleInactivityTimeout.Key,
    LockParameter.ClockwiseExtentAngle.Key,
    LockParameter.ClockwiseStallAngle.Key,
    LockParameter.ClockwiseTargetAngle.Key,
    LockParameter.CounterclockwiseExtentAngle.Key,
    LockParameter.CounterclockwiseStallAngle.Key,
    LockParameter.CounterclockwiseTargetAngle.Key,
    LockParameter.DoorPositionSensor.Key,
    LockParameter.HomeKitAdvertising.Key,
    LockParameter.HomeKitPairingState.Key,
    LockParameter.KeyBacklightEnabled.Key,
    LockParameter.KeyOneTouchLockEnabled.Key,
    LockParameter.KeyUnlockEnabled.Key,
    LockParameter.KpdPinH.Key,
    LockParameter.KpdPinL.Key,
    LockParameter.LatchPullTime.Key,
    LockParameter.LatchSupport.Key,
    LockParameter.LockedAngle.Key,
    LockParameter.MatterEnabled.Key,
    LockParameter.Orientation.Key,
    LockParameter.OtiTiUpdateCounter.Key,
    LockParameter.ShabbatModeEnabled.Key,
    LockParameter.SoundEnabled.Key,
    LockParameter.UnlatchedAngle.Key,
    LockParameter.UnlockedAngle.Key,
    LockParameter.ZWaveEnabled.Key,
    LockParameter.ZeroReferenceAngle.Key
)
