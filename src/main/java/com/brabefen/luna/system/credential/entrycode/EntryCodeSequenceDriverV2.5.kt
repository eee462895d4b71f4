package com.brabefen.luna.system.credential.entrycode

import biweekly.util.ListMultimap
import com.brabefen.luna.model.CredentialSyncDataChannel
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.credential.SyncRequestResult
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.system.credential.StateCommand
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.KTLOG
import com.brabefen.luna.utils.rx.RetryWithDelay
import com.quabevan.util.orDefault
import io.reactivex.Completable
import kotlinx.coroutines.delay
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import java.util.Deque
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class EntryCodeSequenceDriverV2 constructor(
    protected val dataStreamMediator: RxDataStreamMediator,
    protected val chooseTransportModeUseCase: ChooseTransportModeForLockUseCase,
    protected val credentialRepository: CredentialRepository,
    protected val apiClientWrapper: BrabeFenAPIClientWrapper,
    protected val lock: Lock,
    private var user: EntryCodeUser,
    protected val commandQueue: Deque<CredentialCommandPair>,
    protected val lockSyncRequired: Boolean,
    var defaultTransportMode: TransportMode
) {

    companion object {
        val logger: Logger = KTLOG
    }

    private var hasPendingCodes: Boolean = false

    private var credentialsByState: ListMultimap<EntryCodeState, Credential>? = null

    var usedBleTransportMode: Boolean = false

    var transportMode: TransportMode? = null

    suspend fun commitCode(targetCode: Credential?, command: StateCommand?): AuResult<Unit> {
        val completables = mutableListOf<Completable>()

        // default the access type to pin if it is null
        val pinCode = credentialTypeToPinCode(targetCode?.type ?: CredentialType.PIN)

        // first remove the target code from the lock
        val removeCompletable = lock.removeKeyCode(targetCode, pinCode).doOnComplete {
            logRemoved(targetCode)
        }
        completables.add(removeCompletable)

        // now set the target code on the lock
        when (command) {
            StateCommand.COMMAND_CREATE ,
            StateCommand.COMMAND_UPDATE ,
            StateCommand.COMMAND_ENABLE -> {
                // This send is retried on its own with a one-second pause, before and apart from
                // the outer retry of the whole sequence.
                val sendCommand = lock.sendSetKeyCode(targetCode, pinCode)
                        .retryWhen(
                                RetryWithDelay(
                                    maxRetries = 2,
                                    retryDelay = 1,
                                    retryDelayUnit = TimeUnit.SECONDS
                                )
                        ).doOnComplete {
                            logAdded(targetCode)
                        }


                // set the full completable and this _should_ execute in order. For example, if updating a pin, DELETE the old pin
                // _then_ add the new one.
                completables.add(sendCommand)
            }
            else -> {
                // Any other command, including null, sends only the removal queued above.
                logger.info("sendEntryCodeOverBLE ")
            }
        }
        try {
            // concat subscribes to each completable only after the previous one completes, so the
            // removal always finishes before the set. retry(1) resubscribes the whole chain once,
            // which repeats the removal as well.
            val pendingCompletable = Completable.concat(completables).retry(1)

            pendingCompletable.await()
            return AuResult.Success(Unit)
        } catch (th: Throwable) {
            logger.error(th.message)
            var messageString = "error committing code"
            var errorCode = 2
            // Failures are told apart only by the error text: a message containing
            // KEYCODE_EXISTING_KEY gives code 3, anything else gives code 2.
            if (th.message?.contains("KEYCODE_EXISTING_KEY") == true) {
                messageString = "master key error"
                errorCode = 3
            }
            return AuResult.Failure(EntryCodeSyncException(message = messageString, code = errorCode))
        }
    }

    suspend fun syncRemaining(): AuResult<Unit> {
        logger.info("syncRemaining")
        // With no grouped credentials, nothing is sent and the result is still Success.
        return credentialsByState?.run {
            // first, execute any pending deletes or disables
            val orderedCredentialsToSync = mutableListOf<Credential>()
            // Deletes and disables come first so that codes leaving the lock are cleared before
            // new or changed ones are written.
            orderedCredentialsToSync.addAll(get(EntryCodeState.DELETING))
            orderedCredentialsToSync.addAll(get(EntryCodeState.DISABLING))
            orderedCredentialsToSync.addAll(get(EntryCodeState.ENABLING))
            orderedCredentialsToSync.addAll(get(EntryCodeState.UPDATING))
            orderedCredentialsToSync.addAll(get(EntryCodeState.CREATED))
            logger.debug("we have ${orderedCredentialsToSync.size} codes to sync")
            // Credentials whose state has no completed counterpart are skipped. Each pushed copy
            // carries the completed state, with the original passed alongside.
            orderedCredentialsToSync.forEach { credential ->
                // first, set the credential state to its final state after the operation is applied
                EntryCodeState.asCompletedState(credential.state)?.let { newState ->
                    val completedCredential = Credential.copyCredential(credential, newState)
                    Builder()
                        .push(completedCredential,
                            lock,
                            credential.user,
                            defaultTransportMode,
                            credential)
                        .execute()
                }
            }
            // Success once the loop ends; no push outcome is checked here.
            AuResult.Success(Unit)
        } ?: AuResult.Success(Unit)
    }

    // Requests a remote credential sync, trying up to three times with a pause between attempts,
    // then checks the sync result on success.
    suspend fun syncRemoteWithRetry(hideActivityLog: Boolean): AuResult<Unit> {
        val maxRetry = 2
        val delayMs = 2000L
        var lastError: Exception? = null
        var lastResult: AuResult<SyncRequestResult>? = null

        // attempt runs 0..2, so there are at most three calls and two 2-second pauses, up to 4 s
        // of waiting.
        for (attempt in 0..maxRetry) {
            try {
                val result = apiClientWrapper.syncRemoteCredentialsResult(
                    lock.getID(),
                    hideActivityLog
                )

                lastResult = result

                // A Failure result is retried the same as a thrown exception; only Success stops
                // early.
                if (result is AuResult.Success) {
                    break
                }

            } catch (e: CancellationException) {
                // Cancellation and interruption are rethrown so that a stop request is not retried
                // away.
                throw e
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                lastError = e
                KTLOG.warn("Execution Failed", e)
            }

            if (attempt < maxRetry && delayMs > 0) {
                delay(delayMs)
            }
        }

        // lastResult is null only if every attempt threw. If a Failure came back and later
        // attempts threw, that Failure is what gets returned.
        val result = lastResult
            ?: throw lastError.orDefault("Execution failed after ${maxRetry + 1} attempts")

        // A successful request still has its response checked before success is reported.
        return when (result) {
            is AuResult.Success -> CredentialSyncDataChannel.checkSyncResult(
                dataStreamMediator = dataStreamMediator,
                response = result.value
            )
            is AuResult.Failure -> result
        }
    }

}
