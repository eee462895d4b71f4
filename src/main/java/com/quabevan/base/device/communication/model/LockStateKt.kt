/*
 * Converts the protocol lock state into the model LockState, with one branch for each protocol
 * value.
 */
@file:JvmName("LockStateKt")

package com.quabevan.base.device.communication.model

import com.quabevan.ble2.proto.LockState as ProtoLockState

/**
 * The when has no else branch, so it must cover every protocol value. UNKNOWN and Unrecognized
 * both become Unknown, and states such as Secure or ShabbatMode are never produced here.
 */
internal fun ProtoLockState.convert(): LockState = when (this) {
    ProtoLockState.Init -> LockState.Init
    ProtoLockState.Locked -> LockState.Locked
    ProtoLockState.Locking -> LockState.Locking
    ProtoLockState.Unlatching -> LockState.Unlatching
    ProtoLockState.Unlocked -> LockState.Unlocked
    ProtoLockState.Unlocking -> LockState.Unlocking
    ProtoLockState.Calibrating -> LockState.Calibrating
    ProtoLockState.UnknownStaticPosition -> LockState.UnknownStaticPosition
    ProtoLockState.Unlatched -> LockState.Unlatched
    ProtoLockState.UNKNOWN, ProtoLockState.Unrecognized -> LockState.Unknown
}
