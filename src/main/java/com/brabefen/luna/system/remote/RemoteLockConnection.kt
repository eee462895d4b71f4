package com.brabefen.luna.system.remote

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.utils.BrabeFenUtils
import com.google.gson.JsonObject
import io.reactivex.Completable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.rxCompletable
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * One lock's link to the cloud for remote operation: it asks the lock's state when made, sends operations
 * through the cloud, and keeps the last state the cloud (or the app) reported.
 */
abstract class RemoteLockConnection(protected val lockId: String) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val notAskedYet: RemoteLockStatusResult = RemoteLockStatusResult.Failure(IllegalStateException("No status yet"))
    private val status = MutableStateFlow(notAskedYet)

    val remoteLockStatus: StateFlow<RemoteLockStatusResult> get() = status

    init {
        // The first answer only fills in the state while nothing newer has come.
        scope.launch {
            val first = try {
                val response = BrabeFenUtils.getBrabeFenAPI().getLockStatus(lockId)
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    RemoteLockStatusResult.Success(RemoteLockStatus(lockId, body))
                } else {
                    RemoteLockStatusResult.Failure(HttpException(response))
                }
            } catch (e: Exception) {
                LOG.warn("Lock status not had: {}", e.toString())
                RemoteLockStatusResult.Failure(e)
            }
            status.compareAndSet(notAskedYet, first)
        }
    }

    /** Sends [operation] and ends once the lock's new state is known; the error the cloud gave otherwise. */
    fun sendRemoteCommandCompletable(operation: Bridge.BridgeOperation): Completable = rxCompletable(Dispatchers.IO) {
        try {
            val response = BrabeFenUtils.getBrabeFenAPI().remoteOperate(lockId, operation.name.lowercase(), false, false)
            val body = response.body()
            if (!response.isSuccessful || body == null) throw HttpException(response)
            if (body.has("error")) throw IllegalStateException(body.get("error").toString())
            status.value = RemoteLockStatusResult.Success(RemoteLockStatus(lockId, body))
        } catch (e: Exception) {
            status.value = RemoteLockStatusResult.Failure(e)
            throw e
        }
    }

    /** Sends [operation] without waiting; the new state arrives on [remoteLockStatus]. */
    fun sendRemoteCommand(operation: Bridge.BridgeOperation) {
        sendRemoteCommandCompletable(operation).subscribe({}, { LOG.warn("Remote {} failed: {}", operation, it.toString()) })
    }

    /** A state learnt another way (over Bluetooth, from a push) replaces the last one. */
    fun setCurrentStatus(lockStatus: LockStatus, doorState: DoorState?) {
        val json = JsonObject().apply {
            addProperty("status", lockStatus.name.lowercase())
            addProperty("doorState", (doorState ?: DoorState.UNKNOWN).name.lowercase())
        }
        status.value = RemoteLockStatusResult.Success(RemoteLockStatus(lockId, json))
    }

    fun close() {
        scope.cancel()
    }

    private companion object {
        val LOG = LoggerFactory.getLogger(RemoteLockConnection::class.java)
    }
}
