package com.brabefen.luna.system.credential.entrycode

import biweekly.util.ListMultimap
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.ui.settings.accessManagement.kibana.BridgeOperationMetrics
import com.brabefen.luna.ui.settings.accessManagement.kibana.BridgeOperationMetricsModel
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.awaitSingleOrNull
import org.slf4j.Logger
import retrofit2.HttpException
import java.util.Deque

class EntryCodeSequenceDriverV2 {

    var currentCredential: Credential? = null
    private var credentialsByState: ListMultimap<EntryCodeState, Credential>? = null

    private var lockSyncRequired: Boolean = false

    private lateinit var apiClientWrapper: BrabeFenAPIClientWrapper

    private lateinit var dataStreamMediator: RxDataStreamMediator

    private lateinit var credentialRepository: CredentialRepository

    private lateinit var chooseTransportModeUseCase: ChooseTransportModeForLockUseCase

    private lateinit var user: EntryCodeUser

    private lateinit var lock: Lock

    private lateinit var commandQueue: Deque<CredentialCommandPair>

    var usedBleTransportMode: Boolean = false
        private set

    private lateinit var defaultTransportMode: TransportMode

    private suspend fun applyCommand(
        commandPair: CredentialCommandPair, manageState: Boolean = true, hideActivityLog: Boolean = false
    ): AuResult<ListMultimap<EntryCodeState, Credential>> {
        // The companion logger is lateinit, so it must be assigned before this runs or Kotlin
        // throws UninitializedPropertyAccessException.
        logger.debug("updating ${currentCredential?.slot} to $commandPair")
        var skipped = false
        var result: ListMultimap<EntryCodeState, Credential>? = null
        // check to see if we need to perform the action
        if (manageState) {
            // Keeps only the cached entries whose key is the state this command and intention lead
            // to.
            val retrievedCredentialList =
                credentialsByState?.filter { EntryCodeState.fromStateCommand(commandPair.command, commandPair.intention) == it.key }
            // On a match, no request is sent and the cached map stays as the result.
            if (retrievedCredentialList != null && retrievedCredentialList.isNotEmpty() && retrievedCredentialList.any { it == currentCredential }) {
                skipped = true
                result = credentialsByState
            }
        }

        if (!skipped) {
            try {
                result = BrabeFenAPIClient.updateEntryCodeState(
                    lock,
                    currentCredential,
                    commandPair.command,
                    commandPair.intention,
                    hideActivityLog
                ).await()
            } catch (throwable: Exception) {
                // A 409 conflict is wrapped as EntryCodeSyncException so callers can tell it apart
                // from other failures, which pass through unchanged.
                return when {
                    throwable is HttpException && throwable.code() == 409 -> AuResult.Failure(
                        EntryCodeSyncException(
                            throwable.message, 0
                        )
                    )
                    else -> AuResult.Failure(throwable)
                }

            }
        }

        // With manageState off, the credential's local state is set to the commanded state
        // directly. This is reached only after the server call succeeds, because a failure has
        // already returned.
        if (!manageState) {
            currentCredential?.updateState(
                EntryCodeState.fromStateCommand(
                    commandPair.command, commandPair.intention
                )
            )
        }
        // The cache is replaced even when the call was skipped, where it is the same map. A null
        // result clears it, and callers then get an empty multimap.
        credentialsByState = result
        return AuResult.Success(credentialsByState ?: ListMultimap())
    }

    suspend fun update(targetCode: Credential?): AuResult<Unit> {
        logger.debug("starting UPDATE code script")

        // get current credentials
        val getCodesResult = fetchCredentialsFromApi(
            targetCode?.type
        )

        // On a failed fetch, currentCredential keeps its previous value.
        if (getCodesResult is AuResult.Failure) {
            logger.error("update -> getCurrentEntryCodes() with error ${getCodesResult.error.message}")
            return getCodesResult
        }

        // Assigned only after a successful fetch, and before the LOADED state is applied.
        currentCredential = targetCode

        return when (val stateResult = setEntryCodeState(EntryCodeState.LOADED)) {
            is AuResult.Success -> AuResult.Success(Unit)
            is AuResult.Failure -> stateResult
        }
    }

    class Builder {

        private var operations = mutableListOf<EntryCodeOperation>()

        private suspend fun submitTargetMetrics(
            targetCode: Credential, lock: Lock, user: EntryCodeUser, sequenceDriver: EntryCodeSequenceDriverV2, result: AuResult<Unit>
        ) {
            val deviceType = lock.deviceType.toString()
            val serial = lock.serial
            val entryCodeType = targetCode.type.name
            // When the lock holds no entry code of this type for the user, the previous state is
            // reported as "NONE".
            val currentState =
                lock.getEntryCode(User(user), targetCode.type)
                    .awaitSingleOrNull()?.state?.name ?: "NONE"
            val targetState = targetCode.state?.name ?: "NONE"
            // This level can be null, unlike the "UNKNOWN" fallback in submitOperationMetrics.
            val level = User(user).userRoleForLock(lock)?.toString()
            val operationStatus = result is AuResult.Success

            val metricsModel = BridgeOperationMetricsModel(
                deviceType = deviceType,
                deviceSerial = serial,
                entryCodeType = entryCodeType,
                prevState = currentState,
                newState = targetState,
                level = level,
                operationStatus = operationStatus,
                checkForOfflineBridge = AppFeaturesModel.enableCheckForBridgeIsOnline(),
                isHyperBridge = lock.bridge?.isHyperbridgeEnabled ?: false,
                usePhoneAsBridge = !sequenceDriver.usedBleTransportMode
            )

            WorkRequestSubmitter.submit(BridgeOperationMetrics(metricsModel).json())
        }

        private suspend fun submitOperationMetrics(
            currentOperation: EntryCodeOperation, sequenceDriver: EntryCodeSequenceDriverV2, result: AuResult<Unit>
        ) {
            val deviceType = currentOperation.lock.deviceType.toString()
            val serial = currentOperation.lock.serial
            val entryCodeType = currentOperation.target.type.name
            // An operation without a user cannot look up its entry code, so "NONE" is reported.
            val currentState = when {
                currentOperation.user == null -> {
                    "NONE"
                }
                else -> {
                    currentOperation.lock.getEntryCode(
                        User(currentOperation.user), currentOperation.target.type
                    ).awaitSingleOrNull()?.state?.name ?: "NONE"
                }
            }
            // Uses toString() rather than name, so the value depends on how the state type prints
            // itself.
            val targetState = currentOperation.target.state?.toString() ?: "NONE"
            val level = when {
                currentOperation.user != null -> {
                    User(currentOperation.user).userRoleForLock(currentOperation.lock)?.name
                        ?: "UNKNOWN"
                }
                else -> {
                    "UNKNOWN"
                }
            }
            val operationStatus = result is AuResult.Success

            val metricsModel = BridgeOperationMetricsModel(
                deviceType = deviceType,
                deviceSerial = serial,
                entryCodeType = entryCodeType,
                prevState = currentState,
                newState = targetState,
                level = level,
                operationStatus = operationStatus,
                checkForOfflineBridge = AppFeaturesModel.enableCheckForBridgeIsOnline(),
                isHyperBridge = currentOperation.lock.bridge?.isHyperbridgeEnabled ?: false,
                usePhoneAsBridge = !sequenceDriver.usedBleTransportMode
            )

            WorkRequestSubmitter.submit(BridgeOperationMetrics(metricsModel).json())
        }

    }

    companion object {
        /**
         * Must be set before any driver method logs; it is shared by every instance.
         */
        lateinit var logger: Logger
    }

}
