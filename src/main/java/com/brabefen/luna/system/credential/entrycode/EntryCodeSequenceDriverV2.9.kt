package com.brabefen.luna.system.credential.entrycode

import androidx.compose.runtime.internal.StabilityInferred

import biweekly.util.ListMultimap
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import io.reactivex.Single

import java.util.Deque

import kotlin.Unit

import kotlinx.coroutines.rx2.rxSingle

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 0)
class EntryCodeSequenceDriverV2 @AssistedInject constructor(
    @Assisted
    private val lock: Lock,
    @Assisted
    private val user: EntryCodeUser,
    @Assisted
    private val pendingCreateCredentialList : Deque<CredentialCommandPair>,
    @Assisted
    private val lockSyncRequired: Boolean,
    @Assisted
    private val requestedTransportMode: TransportMode,
    private val rxDataStreamMediator: RxDataStreamMediator,
    private val credentialRepository: CredentialRepository,
) {

    fun builder() = Builder()

    class Builder {
        private var operations = mutableListOf<EntryCodeOperation>()
        fun push(update: Credential, lock: Lock, user: EntryCodeUser, transportMode: TransportMode, originalCredential: Credential? = null) = apply {
            EntryCodeOperation.createStandardOperation(originalCredential, update, lock = lock, user = user,  mode = transportMode).onSuccess {
                operations.addAll(it)
            }.onFailure {
                logger.error("fail to add new value to this builder, got error ${it.message}")
                // Rethrows after logging, so a failed push adds nothing and the caller must handle
                // the exception. A successful push appends its operations after those already
                // queued.
                throw it
            }
        }

        suspend fun loadUnityCodesAndExecute(
            codes: ListMultimap<EntryCodeState, Credential>,
            lock: Lock,
            managedLockConnection: ManagedLockConnection,
        ) : AuResult<Unit> {
            logger.debug("Syncing ${codes[EntryCodeState.LOADED].size} codes from server->Unity")
            // Replaces the queued operations with ones built only from LOADED codes. Each
            // credential may yield several operations, which are flattened in order. A credential
            // that fails is logged and skipped.
            operations = codes[EntryCodeState.LOADED].mapNotNull { credential ->
                when (val result = EntryCodeOperation.createUnityOperation(credential, lock, TransportMode.BLEOnly(managedLockConnection))) {
                    is AuResult.Success -> result.value
                    is AuResult.Failure -> {
                        logger.warn(result.error.message)
                        null
                    }
                }
            }.flatten().toMutableList()
            return execute(false)
        }

        @Deprecated("this only for exist java file Rx flow")
        fun loadUnityCodesAndExecuteRx(
            codes: ListMultimap<EntryCodeState, Credential>,
            lock: Lock,
            managedLockConnection: ManagedLockConnection,
        ) : Single<AuResult<Boolean>> = rxSingle {
            // Maps any success to true. A failure is logged and passed through unchanged.
            return@rxSingle loadUnityCodesAndExecute(codes, lock, managedLockConnection).flatMap { AuResult.Success(true) }
                .onFailure {
                    logger.error("loadUnityCodesAndExecuteRx got error ${it.message}")
                }
        }

        @Deprecated("this only for exist java file Rx flow")
        fun executeRx(refresh: Boolean) : Single<AuResult<Boolean>> = rxSingle {
            return@rxSingle execute(silentRefresh = refresh).flatMap { AuResult.Success(true) }
                .onFailure {
                    logger.error("executeRx got error ${it.message}")
                }
        }

        // Lets callers skip execution when nothing was pushed.
        fun hasElements() = operations.isNotEmpty()

        suspend fun syncCodesAndExecute(
            preExistingCodes: List<Credential>,
            lock: Lock,
            user: EntryCodeUser?,
            mode: TransportMode,
        ) : AuResult<Unit> {
            logger.debug("Syncing ${operations.size} entry codes from server->lock")
            // Replaces any operations queued by push rather than adding to them. Only codes in a
            // pending state (created, updating, enabling, disabling, deleting) yield an operation.
            // Other states are dropped, and a credential whose operation cannot be built is logged
            // and skipped, so one bad code never stops the rest.
            operations = preExistingCodes.mapNotNull { credential ->
                when (credential.state) {
                    EntryCodeState.CREATED,
                    EntryCodeState.UPDATING,
                    EntryCodeState.ENABLING,
                    EntryCodeState.DISABLING,
                    EntryCodeState.DELETING -> Unit
                    else -> {
                        logger.debug("the credential state no need sync")
                        return@mapNotNull null
                    }
                }
                return@mapNotNull when (val result = EntryCodeOperation.createSyncOperation(credential, mode = mode, lock = lock, user = user)) {
                    is AuResult.Success -> result.value
                    is AuResult.Failure -> {
                        logger.warn("can not create a operation for this entry code")
                        null
                    }
                }
            }.toMutableList()
            return execute(false)
        }

        @Deprecated("this only for exist java file Rx flow")
        fun syncCodesAndExecuteRx(
            preExistingCodes: List<Credential>,
            lock: Lock,
            user: EntryCodeUser?,
            mode: TransportMode
        ) : Single<AuResult<Unit>> = rxSingle {
            // Rewraps success as Unit. A failure is returned as-is.
            return@rxSingle when (val result = syncCodesAndExecute(preExistingCodes, lock, user, mode)) {
                is AuResult.Success -> AuResult.Success(Unit)
                is AuResult.Failure -> result
            }
        }

    }

    /**
     * Only lock, user, commands, the sync flag and transport mode are supplied by the caller. The
     * mediator and repository are injected.
     */
    @AssistedFactory
    interface Factory {
        fun create(
            lock: Lock,
            user: EntryCodeUser,
            commands: java.util.Deque<CredentialCommandPair>,
            lockSyncRequired: Boolean,
            requestedTransportMode: TransportMode
        ) : EntryCodeSequenceDriverV2
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(EntryCodeSequenceDriverV2::class.java)
    }
}
