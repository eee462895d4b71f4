/*
 * Routes remote lock operations for locks that have a hub through one HubOperationConnection per
 * Lock, created on first use and kept in a shared pool. Each operation gets that connection, sends
 * commands through it, and returns its remoteLockStatus, either as a Flowable via
 * RemoteLockStatusResult.transform or as a single current value. When the object is first
 * initialized it registers on LunaBus. A LOGOUT event then closes and empties the whole pool,
 * while clearConnection does this for one lock.
 */
package com.brabefen.luna.system.remote.hub

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.system.remote.RemoteLockStatusResult
import com.brabefen.luna.system.remote.RemoteOperation
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.busEvents.UserEvent
import com.brabefen.luna.utils.libextensions.LunaBus
import com.squareup.otto.Subscribe
import io.reactivex.Completable
import io.reactivex.Flowable
import org.reactivestreams.Publisher
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections

object RemoteHubController : RemoteOperation {

    private val logger: Logger = LoggerFactory.getLogger(RemoteHubController::class.java.simpleName)
    /**
     * Holds one connection per Lock. getOrCreateConnection also locks this map explicitly, so the
     * lookup and the insert happen as one step.
     */
    private val connectionPool: MutableMap<Lock, HubOperationConnection> = Collections.synchronizedMap(HashMap())

    init {
        LunaBus.instance.register(this)
    }
    /**
     * This only logs. Its effect is that the first access initializes the object, which runs the
     * bus registration above.
     */
    fun init() {
        logger.info("RemoteHubController:init")
    }

    private fun toPublisher(conn: HubOperationConnection): Publisher<RemoteLockStatus> {
        return RemoteLockStatusResult.transform(conn.remoteLockStatus)
    }

    /**
     * On first use, a lock without a hub throws IllegalArgumentException before anything is added
     * to the pool. Later calls reuse the stored connection.
     */
    private fun getOrCreateConnection(lock: Lock): HubOperationConnection {
        synchronized(connectionPool) {
            var conn = connectionPool[lock]
            if (conn == null) {
                if (!lock.hasRemoteConnect()) {
                    logger.error("Error - {} doesn't have a hub", BrabeFenUtils.idLogHash(lock.id))
                    throw IllegalArgumentException("Error - lock doesn't have a hub: {}" + BrabeFenUtils.idLogHash(lock.id))
                }
                conn = HubOperationConnection.createHubOperationConnection(lock.id)
                connectionPool[lock] = conn
            }
            return conn
        }
    }

    override fun clearConnection(lock: Lock) {
        // The connection is closed before it is removed, so the next call for this lock builds a
        // new one.
        connectionPool[lock]?.close()
        connectionPool.remove(lock)
    }

    override fun observeRemoteLockState(lock: Lock): Flowable<RemoteLockStatus> {
        return RemoteLockStatusResult.transform(getOrCreateConnection(lock).remoteLockStatus)
    }

    override fun getRemoteLockInfo(lock: Lock, isSetup: Boolean): Flowable<RemoteLockStatus> {
        val conn = getOrCreateConnection(lock)
        conn.sendRemoteCommand(Bridge.BridgeOperation.STATUS)
        return RemoteLockStatusResult.transform(conn.remoteLockStatus)
    }

    override fun sendRemoteCommand(lock: Lock, operation: Bridge.BridgeOperation): Flowable<RemoteLockStatus> {
        val conn = getOrCreateConnection(lock)
        // defer delays building the status stream until the command Completable has completed. If
        // the command fails, the Flowable errors and the status stream is never subscribed.
        return conn.sendRemoteCommandCompletable(operation).andThen(Flowable.defer { toPublisher(conn) })
    }

    override fun setKnownState(lock: Lock, lockStatus: LockStatus, doorState: DoorState?) {
        // This reads the pool without creating anything. It does nothing for a lock with no open
        // connection and never throws for a lock without a hub.
        val conn = connectionPool[lock]
        conn?.setCurrentStatus(lockStatus, doorState)
    }

    override fun sendRemoteCommandNoListen(lock: Lock, operation: Bridge.BridgeOperation): Completable {
        return getOrCreateConnection(lock).sendRemoteCommandCompletable(operation)
    }

    override fun getCurrentStatus(lock: Lock): RemoteLockStatus {
        val result = getOrCreateConnection(lock).remoteLockStatus.value
        // A Failure becomes a status with null state instead of an exception.
        return when(result) {
            is RemoteLockStatusResult.Success -> result.remoteLockStatus
            is RemoteLockStatusResult.Failure -> RemoteLockStatus(lock.id, null)
        }
    }

    @Subscribe
    fun userEvent(userEvent: UserEvent) {
        when (userEvent.type) {
            UserEvent.Type.AVAILABLE -> { }
            UserEvent.Type.REFRESH_DATA -> { }
            // Stays registered, because the init block never reruns; later events are still
            // received.
            UserEvent.Type.LOGOUT -> {
                // Every pooled connection is closed before clear, so none stays open after logout.
                for (conn in connectionPool.values) {
                    conn.close()
                }
                connectionPool.clear()
            }
        }
    }

}
