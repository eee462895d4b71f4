package com.brabefen.luna.system.credential.entrycode

import com.brabefen.luna.Injector
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.system.credential.StateCommand
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.delay
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Deque

@Suppress("TooManyFunctions", "UnusedPrivateMember")
class EntryCodeSequenceDriverV2(
    private val dataStreamMediator: RxDataStreamMediator,
    private val chooseTransportModeUseCase: ChooseTransportModeForLockUseCase,
    private val credentialRepository: CredentialRepository,
    private val apiClientWrapper: BrabeFenAPIClientWrapper,
    private val lock: Lock,
    private var user: EntryCodeUser,
    private val commandQueue: Deque<CredentialCommandPair>,
    private val lockSyncRequired: Boolean,
    private var defaultTransportMode: TransportMode
) {

    internal var currentCredential: Credential? = null
    private var hasPendingCodes = false
    var usedBleTransportMode = false
        private set

    class Builder {

        private var operations: MutableList<EntryCodeOperation> = ArrayList()

        /**
         * Runs the queued operations in order and returns the first failure; with no operations it
         * succeeds without contacting any lock.
         */
        suspend fun execute(syncEntryCodes: Boolean = true,
                            logBridgeOperationEvent: Boolean = true,
                            hideActivityLog: Boolean = false): AuResult<Unit> {

            if (operations.isEmpty()) {
                return AuResult.Success(Unit)
            }

            var targetSequence: EntryCodeSequenceDriverV2? = null
            var targetResult: AuResult<Unit>? = null
            // logs are drained from the lock only before the first operation
            var isFirstOperation = true
            for (op in operations) {
                val previousSequence = targetSequence
                if (previousSequence != null) {
                    when (val mode = previousSequence.defaultTransportMode) {
                        is TransportMode.Seamless.PreferBLE,
                        is TransportMode.BLEOnly,
                        is TransportMode.BLEWeakReference -> {
                            // Consecutive operations on the same lock keep the previous BLE
                            // connection open; only a lock change closes it.
                            if (previousSequence.lock == op.lock) {
                                logger.debug("same lock, use before connection")
                            } else {
                                // moving to another lock: close the previous BLE connection first
                                when (mode) {
                                    is TransportMode.Seamless.PreferBLE -> mode.BLEConnection.close()
                                    is TransportMode.BLEOnly -> mode.BLEConnection.close()
                                    else -> logger.debug("do not need close ble connection")
                                }
                                // targetSequence still refers to the previous operation here, so
                                // the one-second pause follows only a connection that actually
                                // used BLE.
                                if (targetSequence?.usedBleTransportMode == true) {
                                    delay(1_000)
                                }
                            }
                        }
                        else -> logger.debug("un-support TransportMode")
                    }
                }

                // Each operation gets its own driver, built for that operation's lock, user,
                // commands and mode.
                val sequence = Injector.getAppEntryPoint()
                    .entryCodeSequenceDriverV2Factory()
                    .create(op.lock, op.target.user, op.commands, op.lockSyncRequired, op.mode)
                targetSequence = sequence
                if (isFirstOperation) {
                    sequence.drainLogsFromLock()
                    isFirstOperation = false
                }

                // Only the head of the command queue picks the action, and peek leaves it in the
                // queue for the driver.
                val pair = op.commands.peek()
                if (pair != null) {
                    when (pair.command) {
                        // NO_OP leaves targetResult as the previous operation's result, or null on
                        // the first one, so it can never trigger the failure exit.
                        StateCommand.NO_OP -> logger.debug("no need do job for NO_OP")
                        StateCommand.LOAD -> targetResult = sequence.create(op.target)
                        StateCommand.ENABLE -> targetResult = sequence.enable(op.target)
                        StateCommand.DISABLE -> targetResult = sequence.disable(op.target)
                        StateCommand.UPDATE -> targetResult = sequence.update(op.target)
                        StateCommand.DELETE -> targetResult = sequence.delete(op.target, hideActivityLog)
                        StateCommand.LOAD_EXISTING -> targetResult = sequence.loadExisting(op.mode, op.target, hideActivityLog)
                    }
                } else {
                    logger.debug("command is null")
                }

                val currentResult = targetResult
                // A failure stops the remaining operations and returns before syncRemaining and
                // the final BLE close.
                if (currentResult is AuResult.Failure) {
                    if (logBridgeOperationEvent) {
                        logOperationBridgeEvent(op, targetSequence, currentResult)
                    }
                    submitOperationMetricsAndFinish(op, targetSequence, targetResult)
                    logger.error("execute got error " + currentResult.error.message)
                    return currentResult
                }
            }

            // Only the last operation's driver syncs the remaining codes.
            if (syncEntryCodes) {
                logger.info("syncRemaining")
                targetSequence?.syncRemaining()
            }

            val lastSequence = targetSequence ?: return AuResult.Success(Unit)
            when (val mode = lastSequence.defaultTransportMode) {
                is TransportMode.Seamless.PreferBLE -> mode.BLEConnection.close()
                is TransportMode.BLEOnly -> mode.BLEConnection.close()
                else -> logger.debug("do not need close ble connection")
            }
            // Same pause as between locks, taken only if the last driver used BLE.
            if (lastSequence.usedBleTransportMode) {
                delay(1_000)
            }

            // Without a current credential, bridge logging and target metrics are skipped and the
            // run still succeeds.
            val credential = lastSequence.currentCredential ?: return AuResult.Success(Unit)
            if (logBridgeOperationEvent) {
                logTargetBridgeEvent(credential, lastSequence.lock, lastSequence.user, targetSequence, targetResult)
            }
            submitTargetMetricsAndFinish(credential, lastSequence.lock, lastSequence.user, targetSequence, targetResult)
            return AuResult.Success(Unit)
        }
    }

    // logging
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(EntryCodeSequenceDriverV2::class.java)
    }

}
