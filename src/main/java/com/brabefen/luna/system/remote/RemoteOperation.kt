package com.brabefen.luna.system.remote

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.bridge.RemoteLockStatus
import io.reactivex.Completable
import io.reactivex.Flowable

/** Operating a lock from afar, through whatever links it to the cloud (a hub or bridge, a remote device). */
interface RemoteOperation {
    fun clearConnection(lock: Lock)

    fun observeRemoteLockState(lock: Lock): Flowable<RemoteLockStatus>

    fun getRemoteLockInfo(lock: Lock, isSetup: Boolean): Flowable<RemoteLockStatus>

    fun sendRemoteCommand(lock: Lock, operation: Bridge.BridgeOperation): Flowable<RemoteLockStatus>

    fun setKnownState(lock: Lock, lockStatus: LockStatus, doorState: DoorState?)

    fun sendRemoteCommandNoListen(lock: Lock, operation: Bridge.BridgeOperation): Completable

    fun getCurrentStatus(lock: Lock): RemoteLockStatus
}
