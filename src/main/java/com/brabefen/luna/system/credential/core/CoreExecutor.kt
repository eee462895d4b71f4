package com.brabefen.luna.system.credential.core

import com.brabefen.luna.model.CredentialSyncDataChannel
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.SyncRequestResult
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.constants.GsonSingleton
import com.google.gson.JsonObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Runs one credential job ([executorType]) against a lock, step by step: the server intent, the lock
 * (over Bluetooth, or the server's sync through the lock's bridge), then the server commit. Each
 * credential kind (fingerprint, palm, ...) says how each step is done; this class says in what order.
 */
abstract class CoreExecutor(
    protected val credentialRepository: CredentialRepository,
    protected val apiClient: BrabeFenAPIClientWrapper,
    protected val chooseTransportModeForLockUseCase: ChooseTransportModeForLockUseCase,
    protected val dataStream: RxDataStreamMediator,
    val executorType: ExecutorType<*>
) {

    /** The steps reported to the caller as they complete. */
    enum class ExecutorStatus {
        DELETE_INTENT_SUCCESS,
        DELETE_SUCCESS,
        LOAD_INTENT_SUCCESS,
        LOAD_SUCCESS
    }

    abstract suspend fun clearCredentialBeforeLoadIntent(currentType: ExecutorType.LoadIntentCommit): AuResult<*>

    /** Success holds a Pair of the slot and the user id the credential goes to. */
    abstract suspend fun getSlotAndUserId(currentType: ExecutorType.LoadIntentCommit): AuResult<*>

    /** Success holds the created [Credential]. */
    abstract suspend fun executorLoadIntentAPI(
        currentType: ExecutorType.LoadIntentCommit,
        slot: Int,
        otherUserId: String
    ): AuResult<*>

    abstract suspend fun executorLoadBle(currentType: ExecutorType.LoadCommit): AuResult<*>

    abstract suspend fun executorLoadBle(currentType: ExecutorType.LoadOnly): AuResult<*>

    abstract suspend fun requestBridgeLoadSync(currentType: ExecutorType.LoadCommit): AuResult<*>

    abstract suspend fun requestBridgeLoadSync(currentType: ExecutorType.LoadOnly): AuResult<*>

    /** Success holds the loaded [Credential]. */
    abstract suspend fun executorLoadCommitAPI(currentType: ExecutorType.LoadCommit): AuResult<*>

    /** Success holds the [Credential] the server now lists as deleting. */
    abstract suspend fun executorDeleteIntentAPI(currentType: ExecutorType.DeleteIntentCommit): AuResult<*>

    abstract suspend fun executorDeleteBle(currentType: ExecutorType.DeleteCommit): AuResult<*>

    abstract suspend fun executorDeleteCommitAPI(currentType: ExecutorType.DeleteCommit): AuResult<*>

    /** Success holds the server's [SyncRequestResult]. */
    abstract suspend fun requestBridgeDeleteSync(currentType: ExecutorType.DeleteCommit): AuResult<*>

    /** Whether a load may go through the lock's bridge instead of Bluetooth. */
    abstract fun supportRemoteLoad(): Boolean

    /** Whether a delete over Bluetooth sends a command to the lock before the commit. */
    abstract fun hasDeleteBle(): Boolean

    /** Runs the job; [callback] hears of each step that succeeds. */
    suspend fun execute(callback: (ExecutorStatus, Credential) -> Unit = { _, _ -> }): AuResult<*> =
        when (val type = executorType) {
            is ExecutorType.ClearCredential ->
                clear(type.credential, type.lock, type.transportMode, type.hideActivityLog, callback)
            is ExecutorType.LoadIntentCommit -> load(type, callback)
            is ExecutorType.LoadOnly -> loadOnly(type)
            else -> AuResult.Failure(IllegalArgumentException("${type::class.simpleName} is a step of a job, not a job"))
        }

    /** Removes one [credential] from [lock], as a step of another job (clearing before a load). */
    protected suspend fun executeClearCredential(
        credential: Credential,
        lock: Lock,
        transportMode: TransportMode
    ): AuResult<*> = clear(credential, lock, transportMode, false) { _, _ -> }

    private suspend fun usesBle(lock: Lock, transportMode: TransportMode): Boolean =
        when (val chosen = chooseTransportModeForLockUseCase(lock, transportMode)) {
            is TransportMode.BLEWeakReference -> true
            is TransportMode.BLEOnly, is TransportMode.Seamless.PreferBLE -> chosen.shouldUseBleConnection(lock)
            is TransportMode.ConnectOnly, is TransportMode.Seamless.PreferConnect -> false
        }

    private suspend fun clear(
        credential: Credential,
        lock: Lock,
        transportMode: TransportMode,
        hideActivityLog: Boolean,
        callback: (ExecutorStatus, Credential) -> Unit
    ): AuResult<*> {
        val intent = executorDeleteIntentAPI(ExecutorType.DeleteIntentCommit(credential, hideActivityLog))
        if (intent !is AuResult.Success<*>) return intent
        val deleting = intent.value as Credential
        callback(ExecutorStatus.DELETE_INTENT_SUCCESS, deleting)
        val step = ExecutorType.DeleteCommit(deleting, lock, hideActivityLog)
        if (usesBle(lock, transportMode)) {
            if (hasDeleteBle()) {
                val sent = executorDeleteBle(step)
                if (sent is AuResult.Failure) return sent
            }
            val commit = executorDeleteCommitAPI(step)
            if (commit is AuResult.Failure) return commit
        } else {
            val synced = syncThroughBridge(requestBridgeDeleteSync(step))
            if (synced is AuResult.Failure) return synced
        }
        callback(ExecutorStatus.DELETE_SUCCESS, deleting)
        return AuResult.Success(true)
    }

    private suspend fun load(
        type: ExecutorType.LoadIntentCommit,
        callback: (ExecutorStatus, Credential) -> Unit
    ): AuResult<*> {
        val cleared = clearCredentialBeforeLoadIntent(type)
        if (cleared is AuResult.Failure) return cleared
        val slotAndUser = getSlotAndUserId(type)
        if (slotAndUser !is AuResult.Success<*>) return slotAndUser
        val (slot, userId) = slotAndUser.value as Pair<*, *>
        val intent = executorLoadIntentAPI(type, slot as Int, userId as String)
        if (intent !is AuResult.Success<*>) return intent
        val created = intent.value as Credential
        callback(ExecutorStatus.LOAD_INTENT_SUCCESS, created)
        val step = ExecutorType.LoadCommit.Credential(created, type.lock)
        val useBle = usesBle(type.lock, type.transportMode)
        if (!useBle && supportRemoteLoad()) {
            val synced = syncThroughBridge(requestBridgeLoadSync(step))
            if (synced is AuResult.Failure) return synced
            callback(ExecutorStatus.LOAD_SUCCESS, created)
            return AuResult.Success(created)
        }
        if (!useBle) {
            LOG.error("no Bluetooth connection to the lock, and this credential can't be loaded through the bridge")
            return AuResult.Failure(Error("The lock can't be reached over Bluetooth"))
        }
        val sent = executorLoadBle(step)
        if (sent is AuResult.Failure) return sent
        val commit = executorLoadCommitAPI(step)
        if (commit !is AuResult.Success<*>) return commit
        callback(ExecutorStatus.LOAD_SUCCESS, commit.value as Credential)
        return commit
    }

    private suspend fun loadOnly(type: ExecutorType.LoadOnly): AuResult<*> {
        val job = type as ExecutorType.LoadOnly.Credential
        return if (usesBle(job.lock, job.transportMode)) {
            executorLoadBle(type)
        } else {
            syncThroughBridge(requestBridgeLoadSync(type))
        }
    }

    /** A bridge request succeeds once the lock reports the sync it started as complete. */
    private suspend fun syncThroughBridge(request: AuResult<*>): AuResult<*> =
        when (request) {
            is AuResult.Failure -> request
            is AuResult.Success<*> -> when (val body = request.value) {
                is SyncRequestResult -> CredentialSyncDataChannel.checkSyncResult(dataStream, body)
                is JsonObject -> CredentialSyncDataChannel.checkSyncResult(
                    dataStream,
                    GsonSingleton.get().fromJson(body, SyncRequestResult::class.java)
                )
                else -> request
            }
        }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(CoreExecutor::class.java)
    }
}
