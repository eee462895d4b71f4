/*
 * Drives an over-the-air firmware update of the keypad attached to one lock, and publishes each
 * stage through viewState as a ViewModelResult wrapping a ViewState. The lock and keypad are read
 * from the database at construction, and pending fingerprint deletions are looked up in the
 * background. updateFirmware connects over Bluetooth, commits any pending fingerprint deletion and
 * streams install progress as Downloading. When the install completes it waits, shows Updating,
 * then either finishes directly or reconnects for up to ten minutes to read the version back. The
 * UI can pause and resume the reconnection loop while Finishing is shown, and onCleared closes all
 * connections.
 */
package com.brabefen.luna.keypads.keypadUpdate.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.FirmwareUpdateException
import com.brabefen.luna.ble2.ManagedKeypadOtaConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.PandoraExternalCredentialResponse
import com.brabefen.luna.repository.KeypadRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.DeleteType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.PandoraFingerExecuteType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.PandoraFingerprintManager
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.august.ble2.exceptions.BluetoothException
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * lockId is supplied at creation through KeypadUpdatingViewModelFactory; the repositories and the
 * IO dispatcher come from injection.
 */
@HiltViewModel(assistedFactory = KeypadUpdatingViewModelFactory::class)
class KeypadUpdatingViewModel @AssistedInject constructor(
    @Assisted private val lockId: String,
    private val lockRepository: LockRepository,
    private val keypadRepository: KeypadRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Both stay uninitialized when the database has no lock for lockId, so code that touches them
     * either checks isInitialized first or runs only after a successful load.
     */
    private lateinit var lock: Lock
    private lateinit var keypad: Keypad

    /**
     * Holds the last progress value emitted by installFirmware and is reset to 0.0 at each
     * startUpdate.
     */
    private var progress: Double = 0.0
    /**
     * Read at the start of every reconnectKeypad call, and set or cleared only by
     * suspendReconnection and resumeReconnection.
     */
    private var reconnectionSuspended = false
    /**
     * Holds the last credential that checkExternalPins found in DELETING state. connectKeypad
     * commits its deletion and clears it only when that succeeds, so a failed deletion is tried
     * again on the next connection.
     */
    private var fingerprintToDelete : PandoraExternalCredentialResponse? = null

    /**
     * Holds the install subscription so onCleared can dispose it.
     */
    private val disposables = CompositeDisposable()
    /**
     * Handed to installFirmware and closed by closeConnection.
     */
    private val otaConnection = ManagedKeypadOtaConnection()

    /**
     * Starts as Processing so the UI shows a busy state until a stage or failure is published;
     * every later change replaces the whole value.
     */
    private val mutableViewState: MutableStateFlow<ViewModelResult<ViewState>> =
        MutableStateFlow(
            ViewModelResult.Processing.forEvent("initialization")
        )
    val viewState: StateFlow<ViewModelResult<ViewState>> = mutableViewState.asStateFlow()

    // Returns the keypad once the lock has been loaded, null before that
    fun getKeypad(): Keypad? = if (::keypad.isInitialized) keypad else null

    init {
        // The lock and its keypad are read at once: the setup asks for the keypad (getKeypad) on its first frame.
        loadLockFromDB()
        // Runs asynchronously, so fingerprintToDelete is filled only after the repository answers;
        // a connection made before then skips the deletion.
        viewModelScope.launch(dispatcher) {
            if (::keypad.isInitialized) checkExternalPins()
        }
    }

    /**
     * Keeps reconnecting to the keypad after the OTA until the connection succeeds,
     * reconnection is suspended, or 10 minutes have passed since the first attempt.
     */
    private suspend fun reconnectKeypad(startTime: Long = System.currentTimeMillis(), currentTime: Long = startTime) {
        // Example: a retry 601000 ms after the first attempt gives 601000 >= 600000 and ends the
        // loop with a failure.
        val timeElapsed = currentTime.minus(startTime)

        // If not successful in 10 minutes, show error
        if (timeElapsed >= 10 * 60 * 1000L) {
            reportError(
                MESSAGE_FAILED_TO_RECONNECT,
                FirmwareUpdateException.NoBleConnection()
            )
            return
        }

        // The first call, where currentTime defaults to startTime, has 0 elapsed and publishes
        // Finishing, which suspendReconnection and resumeReconnection look for. Retries pass the
        // live clock, so only a retry less than a second later would publish it again.
        if (timeElapsed < 1000) {
            mutableViewState.update {
                ViewModelResult.Success.forEvent(ViewState.Finishing)
            }
        }

        // Checked after Finishing is published, so a suspended loop stops quietly and leaves the
        // state on Finishing for resumeReconnection.
        if (reconnectionSuspended) {
            logger.debug("reconnect: keypad reconnection suspended")
            return
        }

        logger.debug("reconnecting keypad for: ${TimeUnit.MILLISECONDS.toSeconds(timeElapsed)} seconds")
        // On success the version is read back by verifyUpdate. On failure a new coroutine retries
        // with the same startTime, so the ten-minute limit counts from the first attempt, not the
        // last.
        connectKeypad(::verifyUpdate) { _, _ ->
            // retry again until the elapsed time reaches max
            viewModelScope.launch(dispatcher) {
                reconnectKeypad(startTime, System.currentTimeMillis())
            }
        }
    }

    /**
     * Marks the pending version as installed, saves it, rechecks for updates and syncs the house.
     * Any exception propagates, so verifyUpdate turns it into a verification failure and
     * updateFirmware reports its message.
     */
    private suspend fun finishFirmwareUpdate() {
        keypad.currentFirmwareVersion = keypad.pendingFirmwareVersion

        // Save the installed firmware version locally
        keypad.apply {
            keypadRepository.saveFirmwareVersion(this, pendingFirmwareVersion)
        }
        // Check for updates again after the firmware update
        keypad.checkForFirmwareUpdates().retry(3).await()
        // Runs only after the save and the update recheck have both succeeded; retry(3) allows the
        // recheck up to three resubscriptions.
        DatabaseSyncProxy.performHouseSync(lock.houseID)
    }

    /**
     * onSuccess runs only after the install stream completes. Connection errors are reported by
     * connectKeypad's default failure handler rather than thrown here.
     */
    fun startUpdate(onSuccess: () -> Unit) {
        progress = 0.0
        viewModelScope.launch(dispatcher) {
            // With no pending version the install target is unknown, so updates are checked first;
            // if that check fails, the error is reported and no connection is opened.
            if (keypad.pendingFirmwareVersion == null) {
                logger.warn("Missing pending firmware update, rechecking.")

                try {
                    keypad.checkForFirmwareUpdates().await()
                    connectAndInstall(onSuccess)
                } catch (e: Throwable) {
                    reportError(
                        errorMessage = e.localizedMessage ?: MESSAGE_FAILED_UPDATING_KEYPAD,
                        cause = e
                    )
                }
            } else {
                connectAndInstall(onSuccess)
            }
        }
    }

    // Verify the keypad firmware is updated succeed
    fun verifyUpdate() {
        // Launched without the IO dispatcher, so it runs on viewModelScope's main dispatcher.
        viewModelScope.launch {
            try {
                // This operation will pull the firmware from the keypad.
                val version = keypad.getFirmwareVersionFromDevice().await()
                // Success requires the device version to equal pendingFirmwareVersion exactly. A
                // mismatch, a failed read or a failure inside finishFirmwareUpdate all end in the
                // same failure, with VerifyFirmwareVersionFailure as the cause.
                if (version == keypad.pendingFirmwareVersion) {
                    // Finish firmware update only if the keypad firmware is updated successfully
                    finishFirmwareUpdate()
                    logger.debug("Successfully updated firmware to: $version")
                    // If the version from the check matches the version from the download, we consider this a win!
                    mutableViewState.update {
                        ViewModelResult.Success.forEvent(ViewState.UpdateSuccess)
                    }
                } else {
                    // Something has gone wrong here with our version check.
                    throw Exception(MESSAGE_FAILED_TO_VERIFY_VERSION)
                }
            } catch (e: Exception) {
                logger.error("Failed to verify firmware version: " + e.localizedMessage)
                reportError(
                    errorMessage = MESSAGE_FAILED_TO_VERIFY_VERSION,
                    cause = FirmwareUpdateException.VerifyFirmwareVersionFailure
                )
            }
        }
    }

    private fun startFirmwareInstall(onSuccess: () -> Unit) {
        logger.debug("Connected keypad success and start installing firmware")
        // doOnError publishes the raw error first, and the subscriber's error handler then
        // publishes again. The state therefore ends with the second report, in which an
        // IOException is mapped to IoFailure.
        disposables.add(keypad.installFirmware(otaConnection)
            .doOnError { ex ->
                // Catch all errors, we'll prioritize any exceptions we might know about a little lower
                reportError(
                    errorMessage = ex.localizedMessage ?: MESSAGE_FAILED_UPDATING_KEYPAD,
                    cause = ex
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ currentProgress ->
                progress = currentProgress.toDouble()
                // Each emission replaces the state with a new Downloading; for example, an
                // emission of 42 becomes Downloading(progress = 42.0).
                mutableViewState.update {
                    ViewModelResult.Success.forEvent(ViewState.Downloading(progress = progress))
                }
            }, { e ->
                if (e is IOException) {
                    reportError(
                        errorMessage = e.localizedMessage ?: MESSAGE_FAILED_UPDATING_KEYPAD,
                        cause = FirmwareUpdateException.IoFailure()
                    )
                } else {
                    reportError(
                        errorMessage = e.localizedMessage ?: MESSAGE_FAILED_UPDATING_KEYPAD,
                        cause = e
                    )
                }
                // Both error branches and completion close the OTA and Bluetooth connections
                // before anything else runs.
                closeConnection()
            }, {
                logger.debug("Completed installing firmware")
                closeConnection()
                // Called after closing, so the caller's post-install steps (in updateFirmware, the
                // waits and the reconnection) start with no connection held.
                onSuccess()
            }))
    }

    private suspend fun connectAndInstall(onSuccess: () -> Unit) {
        // Uses the default failure handler, so a failed connection before install is reported once
        // and not retried.
        connectKeypad(
            {
                startFirmwareInstall(onSuccess)
            }
        )
    }

    /**
     * Opens the Bluetooth connection, commits any pending fingerprint deletion, then calls
     * onSuccess. Every exception inside, including one thrown by onSuccess itself, is caught and
     * passed to onFailure with NoBleConnection as its cause.
     */
    private suspend fun connectKeypad(
        onSuccess: () -> Unit,
        onFailure: (errorMessage: String, cause: Exception) -> Unit = { errorMessage, cause ->
            logger.error("Failed to connect keypad: $errorMessage")
            reportError(errorMessage, cause)
        }
    ) {
        try {
            // The first emission of openBLConnection shadows the field inside this try block; the
            // catch below refers to the field again.
            val keypad = keypad.openBLConnection().awaitFirst()

            // The emitted keypad must still report an open connection; otherwise the
            // BluetoothException goes to the catch below.
            if (!keypad.hasOpenBLConnection()) {
                val errorMessage = DEFAULT_FAILED_TO_CONNECT_MESSAGE
                logger.error(MESSAGE_FAILED_UPDATING_KEYPAD)

                throw BluetoothException(errorMessage)
            }

            //Delete a fingerprint pending deletion before continuing
            fingerprintToDelete?.let {
                // Commits with DeleteType.ONLY_COMMIT on the connected keypad. Either result goes
                // on to onSuccess, so a failed deletion never blocks the firmware work.
                when (val result =
                    PandoraFingerprintManager(
                        keypadRepository,
                        PandoraFingerExecuteType.DeleteIntentCommit(
                            keypad,
                            it.userId,
                            it.xSlot,
                            DeleteType.ONLY_COMMIT
                        )
                    ).execute()) {
                    is AuResult.Failure -> {
                        logger.error("Deletion of finger print failed ${result.error}")
                        onSuccess()
                    }
                    is AuResult.Success -> {
                        logger.error("FingerPrint for user: ${it.userId} on slot: ${it.xSlot}")
                        // Cleared only on success, so after a failure the next connection tries
                        // the commit again.
                        fingerprintToDelete = null
                        onSuccess()
                    }
                }
            } ?: onSuccess()
        } catch (e: Exception) {
            logger.error("Failed to update keypad: ${e.localizedMessage}")

            // Closes the field keypad's connection before onFailure, so a retry from
            // reconnectKeypad starts from a closed link.
            keypad.closeBLConnectionForNow()
            onFailure(
                e.localizedMessage ?: DEFAULT_FAILED_TO_CONNECT_MESSAGE,
                FirmwareUpdateException.NoBleConnection()
            )
        }
    }

    /**
     * Reads the pins associated with the keypad; a failure is only logged and leaves
     * fingerprintToDelete unchanged.
     */
    private suspend fun checkExternalPins(){
        when (val result = keypadRepository.getExternalAssociatedPins(keypad.id)) {
            is AuResult.Failure -> {
                logger.error("Error getting external pins ${result.error}")
            }
            is AuResult.Success -> {
                result.value.forEach {
                    if (it.pandoraExternalCredentialResponse?.state == EntryCodeState.DELETING) {
                        logger.error("Fingerprints need to be deleted for user: ${it.pandoraExternalCredentialResponse.userId}")
                        //Only one pending fingerprint deletion is tracked; the last one found is kept
                        fingerprintToDelete = it.pandoraExternalCredentialResponse
                    }
                }
            }
        }
    }

    /**
     * Can be called before the lock loads: the keypad connection is closed only when keypad is
     * initialized, while the OTA connection is always closed.
     */
    fun closeConnection() {
        otaConnection.close()
        if (::keypad.isInitialized) keypad.closeBLConnectionForNow()
    }

    /**
     * Logs the message and replaces the state with a Failure, so whichever report comes last is
     * the one the UI sees.
     */
    private fun reportError(errorMessage: String, cause: Throwable) {
        logger.error(errorMessage)
        mutableViewState.update {
            ViewModelResult.Failure.forEvent(errorMessage, cause)
        }
    }

    /**
     * Used by updateFirmware when the keypad was not ready. Like init, it reloads from the
     * database and checks pins, but here the pin check is awaited.
     */
    private suspend fun loadLock() {
        loadLockFromDB()
        if (::keypad.isInitialized) checkExternalPins()
    }

    /**
     * Reads synchronously from the repository. When no lock exists, it reports an Initialization
     * failure and leaves lock and keypad uninitialized, so getKeypad keeps returning null.
     */
    private fun loadLockFromDB() {
        val lockFromDB = lockRepository.lockFromDB(lockId)

        if (lockFromDB == null) {
            val errorMessage = "Cannot find lock for lock id $lockId"
            reportError(errorMessage, UpdatingError.Initialization)

            return
        }
        lock = lockFromDB
        keypad = lock.keypad
    }

    /**
     * Closes the connections first, then disposes the install subscription.
     */
    override fun onCleared() {
        closeConnection()
        disposables.clear()
        super.onCleared()
    }

    /**
     * Sets the state back to Processing; reconnectionSuspended and fingerprintToDelete keep their
     * values.
     */
    fun reset() {
        mutableViewState.update {
            ViewModelResult.Processing.forInitialization("initialization")
        }
    }

     /**
      * Acts only when reconnection was suspended and Finishing is showing. reconnectKeypad is
      * called with fresh defaults, so the ten-minute limit restarts and Finishing is published
      * again.
      */
     fun resumeReconnection() {
         val currentViewState = viewState.value
         if (reconnectionSuspended && currentViewState is ViewModelResult.Success) {
             if (currentViewState.value is KeypadUpdatingViewModel.ViewState.Finishing) {
                 logger.debug("Keypad OTA reconnection resumed")
                 reconnectionSuspended = false
                 viewModelScope.launch(dispatcher) {
                     reconnectKeypad()
                 }
             }
         }
    }

     /**
      * Only sets the flag. An attempt already running still completes, and goes on to verifyUpdate
      * if it connects; the loop stops at its next reconnectKeypad call.
      */
     fun suspendReconnection() {
         val currentViewState = viewState.value
         if (currentViewState is ViewModelResult.Success) {
             if (currentViewState.value is KeypadUpdatingViewModel.ViewState.Finishing) {
                 logger.debug("Keypad OTA reconnection suspended")
                 reconnectionSuspended = true
             }
         }
    }

    /**
     * Runs the install, then the post-install timeline in a new IO coroutine: an extra 1 s and
     * reload if the keypad is missing, 1 s, Updating, 15 s, then verification. Example: when an
     * install with the keypad loaded completes at t=0, Updating shows at 1 s and verification
     * starts at about 16 s.
     */
    fun updateFirmware() {
        startUpdate {
            viewModelScope.launch(dispatcher) {
                // Sometimes the init -> loadLock() call hasn't populated the keypad yet.
                // Sleep 1 sec and try to reload the lock before throwing an 'uninitialized lateinit' error
                if (!::keypad.isInitialized) {
                    logger.warn("Keypad wasn't initialized during init. retrying...")
                    delay(1000L)
                    loadLock()
                }

                delay(1000L)
                mutableViewState.update {
                    ViewModelResult.Success.forEvent(ViewState.Updating)
                }
                // Wait 15 seconds before reconnecting to the keypad
                delay(15000L)

                // Non-Mercury keypads are reconnected to verify the update
                if (!SerialNumberCollectorUtil.isMercuryKeypad(keypad.serial)) {
                    // reconnectKeypad's success path runs verifyUpdate, which publishes the result
                    // itself, so this coroutine stops here.
                    reconnectKeypad()
                    return@launch
                }

                // Mercury keypads are not reconnected: the pending version is recorded as
                // installed without being read back from the device.
                try {
                    finishFirmwareUpdate()
                } catch (e: Exception) {
                    reportError(e.localizedMessage ?: MESSAGE_FAILED_UPDATING_KEYPAD, e)
                    return@launch
                }
                logger.debug("Successfully updated firmware to: ${keypad.pendingFirmwareVersion}")
                mutableViewState.update {
                    ViewModelResult.Success.forEvent(ViewState.UpdateSuccess)
                }
            }
        }
    }

    /**
     * Stages published on success: Downloading during install, Updating after it, Finishing while
     * reconnecting and UpdateSuccess once done.
     */
    sealed class ViewState {
        data class Downloading(val progress: Double) : ViewState()
        object Updating : ViewState()
        object Finishing : ViewState()
        object UpdateSuccess : ViewState()
    }

    /**
     * Initialization is a singleton exception used as the cause when the lock is missing.
     */
    sealed class UpdatingError(errorMessage: String) : Exception(errorMessage) {
        object Initialization : UpdatingError("Keypad updating initialization error")
    }

    companion object {
        /**
         * Shared by all instances and tagged with the class's simple name.
         */
        private val logger: Logger = LoggerFactory.getLogger(KeypadUpdatingViewModel::class.java.simpleName)

        /**
         * These messages serve both as log text and as the errorMessage of published failures.
         */
        const val DEFAULT_FAILED_TO_CONNECT_MESSAGE = "Failed to connect keypad"
        const val MESSAGE_FAILED_TO_VERIFY_VERSION = "Failed to verify firmware version"
        const val MESSAGE_FAILED_TO_RECONNECT = "Reached max attempts and failed to reconnect keypad after OTA"
        const val MESSAGE_FAILED_UPDATING_KEYPAD = "Failed to update keypad"
    }
}
