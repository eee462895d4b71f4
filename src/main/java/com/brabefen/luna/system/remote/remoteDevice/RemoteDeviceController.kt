/*
 * Routes remote lock operations for locks that have a remote device through one
 * RemoteDeviceOperationConnection per Lock, kept in a shared pool. Each operation gets that
 * connection, sends commands through it, and returns its remoteLockStatus converted by
 * RemoteLockStatusResult.transform. Within this object, pooled connections are closed and removed
 * only by clearConnection.
 */
package com.brabefen.luna.system.remote.remoteDevice

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.system.remote.RemoteLockStatusResult
import com.brabefen.luna.system.remote.RemoteOperation
import com.brabefen.luna.utils.BrabeFenUtils
import io.reactivex.Completable
import io.reactivex.Flowable
import org.reactivestreams.Publisher
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections

object RemoteDeviceController : RemoteOperation {
    private val logger: Logger = LoggerFactory.getLogger(RemoteDeviceController::class.java.simpleName)
    /**
     * Holds one connection per Lock. The map is synchronized for single calls, and
     * getOrCreateConnection locks it as well, so the check and the insert cannot interleave.
     */
    private val connectionPool: MutableMap<Lock, RemoteDeviceOperationConnection> = Collections.synchronizedMap(HashMap())

    private fun toPublisher(conn: RemoteDeviceOperationConnection): Publisher<RemoteLockStatus> {
        return RemoteLockStatusResult.transform(conn.remoteLockStatus)
    }

    /**
     * The synchronized block returns the connection. A lock without a remote device throws
     * IllegalArgumentException and nothing is stored. The connection is built from the whole Lock,
     * not just its id.
     */
    private fun getOrCreateConnection(lock: Lock): RemoteDeviceOperationConnection {
        return synchronized(connectionPool) {
        var conn = connectionPool[lock]
        if (conn == null) {
            if (!lock.hasRemoteDevice()) {
                logger.error("Error - {} doesn't have a remote device", BrabeFenUtils.idLogHash(lock.id))
                throw java.lang.IllegalArgumentException("Error - lock doesn't have a remote device: {}" + BrabeFenUtils.idLogHash(lock.id))
            }
            conn = RemoteDeviceOperationConnection.createRemoteDeviceOperationConnection(lock)
            connectionPool[lock] = conn
        }
        conn
        }
    }

    override fun clearConnection(lock: Lock) {
        connectionPool[lock]?.close()
        connectionPool.remove(lock)
    }

    override fun observeRemoteLockState(lock: Lock): Flowable<RemoteLockStatus> {
        return RemoteLockStatusResult.transform(getOrCreateConnection(lock).remoteLockStatus)
    }

    override fun getRemoteLockInfo(lock: Lock, isSetup: Boolean): Flowable<RemoteLockStatus>  {
        val conn = getOrCreateConnection(lock)
        // This fires the STATUS request without waiting for it, then hands back the status stream.
        conn.sendRemoteCommand(Bridge.BridgeOperation.STATUS)
        return RemoteLockStatusResult.transform(conn.remoteLockStatus)
    }

    override fun sendRemoteCommand(lock: Lock, operation: Bridge.BridgeOperation): Flowable<RemoteLockStatus> {
        val conn = getOrCreateConnection(lock)
        // Status is subscribed only after the command completes. A failed command ends the
        // Flowable with that error.
        return conn.sendRemoteCommandCompletable(operation).andThen(Flowable.defer { toPublisher(conn) })
    }

    override fun setKnownState(lock: Lock, lockStatus: LockStatus, doorState: DoorState?) {
        // This never creates a connection, so a lock with no pooled connection is ignored.
        val conn = connectionPool[lock]
        conn?.setCurrentStatus(lockStatus, doorState)
    }

    override fun sendRemoteCommandNoListen(lock: Lock, operation: Bridge.BridgeOperation): Completable {
        return getOrCreateConnection(lock).sendRemoteCommandCompletable(operation)
    }

    override fun getCurrentStatus(lock: Lock): RemoteLockStatus {
        // A Failure result is turned into a status with null state rather than thrown.
        val result = getOrCreateConnection(lock).remoteLockStatus.value
        return when(result) {
            is RemoteLockStatusResult.Success -> result.remoteLockStatus
            is RemoteLockStatusResult.Failure -> RemoteLockStatus(lock.id, null)
        }
    }

}
