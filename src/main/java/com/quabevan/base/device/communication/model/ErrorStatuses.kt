/*
 * Returns the ErrorStatus objects as a fixed, hand-written set, reachable from both the
 * ErrorStatus class reference and its companion.
 */
package com.quabevan.base.device.communication.model

import kotlin.reflect.KClass

/**
 * The 37 objects are listed by hand rather than found by reflection, so an object added to
 * ErrorStatus is left out until it is written here.
 */
fun KClass<ErrorStatus>.sealedObjectInstances(): Set<ErrorStatus> = setOf(
    ErrorStatus.BatteryLow, ErrorStatus.BridgeInUse,
    ErrorStatus.BridgeOffline, ErrorStatus.Disconnected, ErrorStatus.EmptyLog,
    ErrorStatus.ExtTimeout, ErrorStatus.InternalFailure,
    ErrorStatus.KeycodeDisable, ErrorStatus.KeycodeExistingKey,
    ErrorStatus.KeycodeInvalidAccess, ErrorStatus.KeycodeNoSpace,
    ErrorStatus.KeycodeSlotInUse, ErrorStatus.KeycodeTimeout,
    ErrorStatus.LockCommandTimeout, ErrorStatus.LockDataTimeout,
    ErrorStatus.LockIsBusy, ErrorStatus.LockNotAdvertising,
    ErrorStatus.MagBadData, ErrorStatus.MagRead, ErrorStatus.MechBackOff,
    ErrorStatus.MechMotpol, ErrorStatus.MechPositionError,
    ErrorStatus.MechTimeCal, ErrorStatus.MechTimeout, ErrorStatus.NotAuthorized,
    ErrorStatus.OperationCacheInvalid, ErrorStatus.OperationCacheTimeout,
    ErrorStatus.OverTemperature, ErrorStatus.ParamNotPaired,
    ErrorStatus.ParamNotReadable, ErrorStatus.ReadingLog,
    ErrorStatus.RfidDuplicate, ErrorStatus.SsidIs5Ghz, ErrorStatus.SsidNotFound,
    ErrorStatus.Unknown, ErrorStatus.WifiSetupBusy, ErrorStatus.WrongKey
)

/**
 * If the companion declares a member with this signature, calls resolve to that member; otherwise
 * this delegates to the KClass version, so both return the same set.
 */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun ErrorStatus.Companion.sealedObjectInstances(): Set<ErrorStatus> =
    ErrorStatus::class.sealedObjectInstances()
