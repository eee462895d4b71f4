/*
 * Runs the Bluetooth registration of a Unity module on one lock and exposes the outcome as
 * LiveData. beginModuleRegistration is the entry point: it picks the host-auth flow or the plain
 * flow from the lock's capabilities, and both flows go through checkModuleRegistration, then
 * syncLockAndUpdateCapabilities. The auth flow can go on to clear PIN codes, fetch the master PIN
 * and save it as an entry code. Every step returns an AuResult rather than throwing, and records
 * the first failing step in the shared failureStep field, which is then sent as a metric.
 * Background sync stays off from the first connection check until onCleared.
 */
package com.brabefen.luna.ui.setup.lock.unity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.proto.LockState
import com.brabefen.luna.analytics.KibanaEventResultStatus
import com.brabefen.luna.analytics.setupDeviceFlow.SetupDeviceFlowAnalytic
import com.brabefen.luna.analytics.setupMetrics.UnityLockRegistrationStatus
import com.brabefen.luna.analytics.setupMetrics.UnityModuleRegistrationMetrics
import com.brabefen.luna.ble2.BackgroundSyncTask
import com.brabefen.luna.ble2.LockConnection
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Built through an assisted factory: lockId and clearExistingEntryCodes come from the caller, and
 * the repositories and IO dispatcher are injected. The instance keeps state across calls,
 * including the retry flag and the failure step, so a retry from the same screen acts differently
 * from the first attempt.
 */
@HiltViewModel(assistedFactory = UnityModuleRegistrationViewModelFactory::class)
class UnityModuleRegistrationViewModel @AssistedInject constructor(
    @Assisted val lockId: String?,
    val lockRepository: LockRepository,
    val lockCapabilitiesRepository: LockCapabilitiesRepository,
    @Assisted private val clearExistingEntryCodes: Boolean,
    @IODispatcher private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {

    companion object {
        /**
         * Shared by all instances; it only logs progress and errors.
         */
        private val logger: Logger = LoggerFactory.getLogger(UnityModuleRegistrationViewModel::class.java)
    }
    /**
     * Set once a first host-auth sync fails, so the next runHostLockAuthFlow on an unregistered
     * module returns an error instead of the instruction screen again.
     */
    var retryShouldShowError: Boolean = false
    /**
     * Holds the earliest step that failed in the current attempt; resolveFailureStep keeps it
     * first-wins, and beginModuleRegistration resets it to UNKNOWN only after a successful flow.
     */
    private var failureStep: UnityLockRegistrationStatus = UnityLockRegistrationStatus.UNKNOWN
    /**
     * Null when lockId is null or the database has no such lock; most steps then return their
     * default failure without doing anything.
     */
    private var lock: Lock? = null
    /**
     * Only initialised when the lock exists, which is why onCleared checks isInitialized before
     * shutting it down.
     */
    private lateinit var lockConnection: LockConnection
    private val registrationRepository: UnityModuleRegistrationRepository

    init {
        // The lock is read from the database synchronously while the ViewModel is constructed.
        lock = lockId?.let { lockRepository.lockFromDB(it) }
        lock?.let {
            lockConnection = LockConnection(it)
        }
        // The repository is built even with a null lock, so it always exists for updateEntryCode.
        registrationRepository = UnityModuleRegistrationRepository(lock, lockCapabilitiesRepository)
    }

    private suspend fun openBluetoothConnection(): AuResult<Lock> {
        // Only the outcome of openBLConnection is used here; later steps talk to the lock object
        // directly.
        return when (val bluetoothConnection = lockConnection.openBLConnection()) {
            is AuResult.Success -> AuResult.Success(bluetoothConnection.value)
            is AuResult.Failure -> {
                // GET_BLUETOOTH_CONNECTION is only recorded when no earlier step has failed; the
                // caller's own resolveFailureStep call then leaves it in place.
                failureStep = resolveFailureStep(UnityLockRegistrationStatus.GET_BLUETOOTH_CONNECTION)
                // Shuts the connection down on failure, so a retry must open it again through
                // openBLConnection.
                lockConnection.shutdown()
                // The original connection error is replaced here, so callers only see this generic
                // message.
                return AuResult.Failure(IllegalStateException("Unknown State of Bluetooth"))
            }
        }
    }

    /**
     * The pair's first value is the PIN code and its second is the credential id. A null id makes
     * the double-bang throw inside the Rx map, which ends up in fetchUnityMasterPin's error
     * handling. The credential gets a default schedule and the master-PIN user.
     */
    private fun createMasterPinCredential(lock: Lock, credentialPair: Pair<String?, Number?>): Credential {
        return Credential(
            id = credentialPair.second!!.toInt(),
            type = CredentialType.PIN,
            status = EntryCodeState.CREATED,
            code = credentialPair.first,
            schedule = EntryCodeSchedule(),
            user = EntryCodeUser.createMasterPinUser(),
            lockId = lock.id
        )
    }

    /**
     * Succeeds with true when the lock reports any state other than Init, and with false when it
     * is still Init. The Bluetooth link must open first.
     */
    suspend fun checkModuleRegistration(): AuResult<Boolean> {

        // Background sync is switched off before Bluetooth is used and is only switched back on in
        // onCleared, even if this call fails.
        BackgroundSyncTask.setEnabled(false)

        logger.debug("check unit module registration status")
        when (val bluetoothConnection = openBluetoothConnection()) {
            is AuResult.Failure -> {
                failureStep = resolveFailureStep(UnityLockRegistrationStatus.CHECK_UNITY_MODULE_REGISTRATION_STATUS)
                return AuResult.Failure(bluetoothConnection.error)
            }
            is AuResult.Success -> {
                logger.debug("check unit module registration status success, then lock status")
                return checkLockState()
            }
        }
    }

    /**
     * Clears the lock's PIN codes only when capabilities exist, clearExistingEntryCodes is set,
     * and the lock is neither standalone nor has an integrated keypad. In every other case with
     * capabilities it passes them through unchanged. A null lock returns the bare default failure
     * without recording a failure step.
     */
    suspend fun clearPinCodes(): AuResult<LockCapabilities> {
        var result: AuResult<LockCapabilities> = AuResult.Failure(Error())
        lock?.apply {
            val lockCapabilities = capabilities
            if (lockCapabilities != null && clearExistingEntryCodes && !lockCapabilities.standalone &&
                !lockCapabilities.integratedKeypad
            ) {
                // If the Rx call fails, doOnError sets the result and await then rethrows, so the
                // catch below runs too and sets the same kind of failure again.
                try {
                    this.clearPinCodesRx(true)
                        .doOnError {
                            failureStep = resolveFailureStep(UnityLockRegistrationStatus.CLEAR_PIN_CODES)
                            result = AuResult.Failure(it)
                        }
                        .doOnSuccess {
                            result = AuResult.Success(lockCapabilities)
                        }.await()
                } catch (exception: Exception) {
                    logger.error("Error clearingPinCodes due to $exception")
                    failureStep = resolveFailureStep(UnityLockRegistrationStatus.CLEAR_PIN_CODES)
                    result = AuResult.Failure(exception)
                }
            } else {
                // This branch also covers null capabilities, which counts as a clear-PIN failure.
                lockCapabilities?.let {
                    result = AuResult.Success(it)
                } ?: run {
                    failureStep = resolveFailureStep(UnityLockRegistrationStatus.CLEAR_PIN_CODES)
                    result = AuResult.Failure(Error("Invalid Lock Capabilities"))
                }
            }
        }
        return result
    }

    /**
     * Mirrors the clearing condition in clearPinCodes. For example, standalone=false,
     * integratedKeypad=false and clearExistingEntryCodes=true gives false, so the master PIN is
     * fetched exactly when the codes were cleared.
     */
    fun canSkipMasterPin(lockCapabilities: LockCapabilities): Boolean {
        return lockCapabilities.standalone || lockCapabilities.integratedKeypad ||
                !clearExistingEntryCodes
    }

    /**
     * The skip decision uses the capabilities passed in, but the skip branch returns the lock's
     * own current capabilities. When not skipped, the result is whatever updateEntryCode returns
     * after the master PIN is read from the lock.
     */
    suspend fun fetchUnityMasterPin(lockCapabilities: LockCapabilities): AuResult<LockCapabilities> {
        var result: AuResult<LockCapabilities> = AuResult.Failure(IllegalStateException("Unknown MasterPin "))
        lock?.apply {
            if (!canSkipMasterPin(lockCapabilities)) {
                try {
                    // The Bluetooth reply is turned into a PIN credential before it is awaited; an
                    // error in either part reaches the catch below after doOnError.
                    val credential = this.sendGetUnityMasterKeyCode()
                        .map { pinCodeData ->
                            createMasterPinCredential(this, pinCodeData)
                        }
                        .doOnError {
                            failureStep = resolveFailureStep(UnityLockRegistrationStatus.GET_UNITY_MASTER_PIN)
                            result = AuResult.Failure(it)
                        }
                        .await()
                    // Reached only when the Rx chain succeeded; the entry code save then decides
                    // the final result.
                    result = updateEntryCode(credential)
                } catch (exception: Exception) {
                    logger.error("Error getting UnityHostLockInfo due to $exception")
                    failureStep = resolveFailureStep(UnityLockRegistrationStatus.GET_UNITY_MASTER_PIN)
                    result = AuResult.Failure(exception)
                }
            } else {
                capabilities?.let {
                    result = AuResult.Success(it)
                } ?: result.apply {
                    result = AuResult.Failure(IllegalStateException("lock capabilities is null"))
                }
            }
        }
        return result
    }

    /**
     * Used when the host lock needs no authorisation: an unregistered module (lock still in Init)
     * is an outright failure, and a registered one only needs host info synced and capabilities
     * updated. Success always maps to RegistrationSuccess.
     */
    suspend fun runRegistrationFlow(): AuResult<UnityModuleRegistrationState> {
        logger.debug("check unity module registration status")
        val moduleReg = checkModuleRegistration()
        when (moduleReg) {
            is AuResult.Failure -> {
                failureStep = resolveFailureStep(UnityLockRegistrationStatus.HOST_LOCK_NO_AUTH_REQUIRED_FLOW)
                return AuResult.Failure(moduleReg.error)
            }
            is AuResult.Success -> {
                // False here means checkLockState saw LockState.Init.
                if (!moduleReg.value) {
                    failureStep = resolveFailureStep(UnityLockRegistrationStatus.HOST_LOCK_NO_AUTH_REQUIRED_FLOW)
                    return AuResult.Failure(Error("Module is Unregistered"))
                } else {
                    var result: AuResult<UnityModuleRegistrationState>
                    logger.debug("sync lock and update lock capabilities")
                    when (val sucLockCapability = syncLockAndUpdateCapabilities()) {
                        is AuResult.Success -> {
                            result = AuResult.Success(UnityModuleRegistrationState.RegistrationSuccess)
                        }
                        is AuResult.Failure -> {
                            logger.error("sync lock and update error ${sucLockCapability.error}")
                            failureStep = resolveFailureStep(UnityLockRegistrationStatus.HOST_LOCK_NO_AUTH_REQUIRED_FLOW)
                            result = AuResult.Failure(sucLockCapability.error)
                        }
                    }
                    return result
                }
            }
        }
    }

    /**
     * Used when the host lock needs authorisation. A registered module goes through sync, PIN
     * clearing and master PIN registration. An unregistered one tries a sync on the first pass. If
     * that sync fails, it returns ShowRegistrationInstruction as a success and arms
     * retryShouldShowError. On the next pass it returns an error without syncing.
     */
    suspend fun runHostLockAuthFlow(): AuResult<UnityModuleRegistrationState> {
        logger.debug("hostLockRequiresAuth is true,begin flow")
        when (val moduleReg = checkModuleRegistration()) {
            is AuResult.Failure -> {
                failureStep = resolveFailureStep(UnityLockRegistrationStatus.HOST_LOCK_AUTH_REQUIRED_FLOW)
                return AuResult.Failure(moduleReg.error)
            }
            is AuResult.Success -> {
                when (moduleReg.value) {
                    true -> {
                        // Everything after the module check is handled by the sync, clear and
                        // master PIN chain.
                        return syncLockAfterAuth()
                    }
                    else -> when (retryShouldShowError) {
                        true -> {
                            logger.error("retry still failure, notify user error")
                            failureStep = resolveFailureStep(UnityLockRegistrationStatus.HOST_LOCK_AUTH_REQUIRED_FLOW)
                            return AuResult.Failure(IllegalStateException("Wrong Action by user show error message"))
                        }
                        else -> when (val sucLockCapability = syncLockAndUpdateCapabilities()) {
                            is AuResult.Success -> {
                                return AuResult.Success(UnityModuleRegistrationState.RegistrationSuccess)
                            }
                            is AuResult.Failure -> {
                                logger.debug("hostLockRequiresAuthFlow error first time, notify user to replug the battery")
                                retryShouldShowError = true
                                failureStep = resolveFailureStep(UnityLockRegistrationStatus.HOST_LOCK_AUTH_REQUIRED_FLOW)
                                // Returned as a success so the caller can show instructions;
                                // beginModuleRegistration reports it as INSTRUCTION, not as a
                                // failure.
                                return AuResult.Success(UnityModuleRegistrationState.ShowRegistrationInstruction)
                            }
                        }
                    }
                }
            }
        }
    }

    fun reportRegistrationMetric(eventResult: KibanaEventResultStatus, step: UnityLockRegistrationStatus) {
        // The metric takes the ViewModel's current failureStep and the result status string; the
        // step argument does not reach the metric.
        UnityModuleRegistrationMetrics.unityModuleRegistrationStatus(lock, eventResult.status, failureStep)
    }

    /**
     * PIN clearing must succeed before the master PIN step, because its returned capabilities are
     * what registerWithMasterPin checks for skipping.
     */
    suspend fun clearPinsThenRegister(): AuResult<UnityModuleRegistrationState> {
        val clearPins = clearPinCodes()
        when (clearPins) {
            is AuResult.Failure -> {
                failureStep = resolveFailureStep(UnityLockRegistrationStatus.MODULE_REGISTERED_CLEAR_PIN_CODES)
                return AuResult.Failure(clearPins.error)
            }
            is AuResult.Success -> {
                return registerWithMasterPin(clearPins.value)
            }
        }
    }

    /**
     * Any success from fetchUnityMasterPin, including the skip path, counts as
     * RegistrationSuccess.
     */
    suspend fun registerWithMasterPin(value: LockCapabilities): AuResult<UnityModuleRegistrationState> {
        val thenRegisterWithMasterPin = fetchUnityMasterPin(value)
        when (thenRegisterWithMasterPin) {
            is AuResult.Success -> {
                return AuResult.Success(UnityModuleRegistrationState.RegistrationSuccess)
            }
            is AuResult.Failure -> {
                failureStep = resolveFailureStep(UnityLockRegistrationStatus.MODULE_REGISTERED_GET_MASTER_PIN_CODE)
                return AuResult.Failure(thenRegisterWithMasterPin.error)
            }
        }
    }

    /**
     * Host info and capabilities are refreshed first, so the clear-PIN decision reads the
     * capabilities as they stand after the update step.
     */
    suspend fun syncLockAfterAuth(): AuResult<UnityModuleRegistrationState> {
        when (val sucLockCapability = syncLockAndUpdateCapabilities()) {
            is AuResult.Success -> {
                return clearPinsThenRegister()
            }
            is AuResult.Failure ->
                {
                    failureStep = resolveFailureStep(UnityLockRegistrationStatus.MODULE_REGISTERED_SYNC_LOCK)
                    return AuResult.Failure(sucLockCapability.error)
                }
        }
    }

    /**
     * Two steps in a fixed order: fetchHostLockInfo, then updateLockCapabilities. The second
     * proceeds only if the lock has unityHostLockInfo at that point. Success is always true; a
     * more specific step recorded by either inner call takes precedence over
     * SYNC_LOCK_UPDATE_LOCK_CAPABILITIES.
     */
    suspend fun syncLockAndUpdateCapabilities(): AuResult<Boolean> {
        when (val sucLockCapability = fetchHostLockInfo()) {
            is AuResult.Success -> {
                when (val updateLockCapabilities = updateLockCapabilities()) {
                    is AuResult.Success -> {
                        return AuResult.Success(true)
                    }
                    is AuResult.Failure -> {
                        failureStep = resolveFailureStep(UnityLockRegistrationStatus.SYNC_LOCK_UPDATE_LOCK_CAPABILITIES)
                        return AuResult.Failure(updateLockCapabilities.error)
                    }
                }
            }
            is AuResult.Failure -> {
                failureStep = resolveFailureStep(UnityLockRegistrationStatus.SYNC_LOCK_UPDATE_LOCK_CAPABILITIES)
                return AuResult.Failure(sucLockCapability.error)
            }
        }
    }

    suspend fun fetchHostLockInfo(): AuResult<Boolean> {
        // Stays this empty failure, with no failure step recorded, when the lock is null.
        var result: AuResult<Boolean> = AuResult.Failure(Error())

        lock?.apply {
            try {
                // A dropped link is checked before sending, so a disconnect between steps shows up
                // as its own failure step instead of an Rx error.
                if (this.hasOpenBLConnection()) {
                    // MARK: sendGetUnityHostLockInfo
                    this.sendGetUnityHostLockInfo()
                        .flatMap {
                            // The host info reply is handed to the lock to store; the Boolean this
                            // returns becomes the result.
                            this.updateHostLockInfo(it)
                        }
                        .doOnError {
                            result = AuResult.Failure(it)
                        }
                        .doOnSuccess {
                            result = AuResult.Success(it)
                        }.await()
                } else {
                    failureStep = resolveFailureStep(UnityLockRegistrationStatus.SYNC_UNITY_INFORMATION_BLUETOOTH_SIGNAL_DROPPED)
                    result = AuResult.Failure(Error("Bluetooth Signal dropped"))
                }
            } catch (exception: Exception) {
                logger.error("Error Fetching Unity Host Lock info due to $exception")
                failureStep = resolveFailureStep(UnityLockRegistrationStatus.SYNC_UNITY_INFORMATION_ERROR_FETCHING_LOCK_INFO)
                result = AuResult.Failure(exception)
            }
        }
        return result
    }

    /**
     * Returns the LiveData at once and runs the chosen flow on the IO dispatcher. When the lock or
     * its capabilities are null, nothing is ever posted, so observers just wait. Exactly one
     * metric is reported per completed run: SUCCESS, INSTRUCTION or FAILURE.
     */
    fun beginModuleRegistration(): LiveData<AuResult<UnityModuleRegistrationState>> {
        val result = MutableLiveData<AuResult<UnityModuleRegistrationState>>()
        viewModelScope.launch(ioDispatcher) {
            lock?.let { raceLock ->
                raceLock.capabilities?.let {
                    // A null hostLockRequiresAuthorization falls into the else branch and runs the
                    // plain flow.
                    val moduleRegistrationAndLockLogin = when (it.hostLockRequiresAuthorization) {
                        true -> runHostLockAuthFlow()
                        else -> runRegistrationFlow()
                    }
                    when (moduleRegistrationAndLockLogin) {
                        is AuResult.Success -> {
                            // Reset before reporting, so a success metric carries UNKNOWN rather
                            // than a step left over from an earlier failed attempt.
                            failureStep = UnityLockRegistrationStatus.UNKNOWN
                            if (moduleRegistrationAndLockLogin.value == UnityModuleRegistrationState.RegistrationSuccess) {
                                reportRegistrationMetric(KibanaEventResultStatus.SUCCESS, failureStep)
                                SetupDeviceFlowAnalytic.logSetupMetric(lock?.serial)
                            } else {
                                reportRegistrationMetric(KibanaEventResultStatus.INSTRUCTION, failureStep)
                            }
                        }
                        is AuResult.Failure -> reportRegistrationMetric(KibanaEventResultStatus.FAILURE, failureStep)
                    }
                    // postValue is needed because this runs off the main thread.
                    result.postValue(moduleRegistrationAndLockLogin)
                    return@launch
                }
            }
        }
        return result
    }

    /**
     * Saves the credential in two ordered phases, intent then commit; a failed intent returns
     * before any commit is attempted. On success it returns the lock's capabilities, not anything
     * from the repository. A null lock leaves the default failure in place.
     */
    suspend fun updateEntryCode(credential: Credential): AuResult<LockCapabilities> {
        var result: AuResult<LockCapabilities> = AuResult.Failure(Error("Error Updating Entry code API  "))

        // Runs on the IO dispatcher even when called from a coroutine already on it.
        withContext(ioDispatcher) {
            lock?.let { raceLock ->
                val intentForNewCredential = registrationRepository.updateEntryCodeIntent(credential, raceLock)
                if (intentForNewCredential is AuResult.Failure) {
                    failureStep = resolveFailureStep(UnityLockRegistrationStatus.UPDATE_ENTRY_CODE)
                    result = AuResult.Failure((intentForNewCredential.error))
                    // Leaves only the withContext block, skipping the commit; the method still
                    // returns result below.
                    return@withContext
                }
                registrationRepository.updateEntryCodeCommit(credential, raceLock).let {
                    if (it is AuResult.Success) {
                        raceLock.capabilities?.let { capabilities ->
                            result = AuResult.Success(capabilities)
                        } ?: result.apply {
                            result = AuResult.Failure(IllegalStateException("lock capabilities is null"))
                        }
                    } else if (it is AuResult.Failure) {
                        failureStep = resolveFailureStep(UnityLockRegistrationStatus.UPDATE_ENTRY_CODE)
                        result = AuResult.Failure((it.error))
                    }
                }
            }
        }
        return result
    }

    /**
     * Lets the UI read which step failed after a Failure result.
     */
    fun getFailureStep(): UnityLockRegistrationStatus {
        return failureStep
    }

    /**
     * First failure wins. When failureStep is UNKNOWN, the given step is returned; otherwise the
     * stored one is kept. For example, after SYNC_UNITY_INFORMATION_BLUETOOTH_SIGNAL_DROPPED,
     * passing SYNC_LOCK_UPDATE_LOCK_CAPABILITIES still returns the signal-dropped step.
     */
    fun resolveFailureStep(currentEnum: UnityLockRegistrationStatus): UnityLockRegistrationStatus {
        return when (failureStep) {
            UnityLockRegistrationStatus.UNKNOWN -> currentEnum
            else -> failureStep
        }
    }

    /**
     * Asks the capabilities repository for this lock's capabilities, using the product ids from
     * unityHostLockInfo. It returns the updated capabilities, or a failure when they are null or
     * the call errors. Without host lock info it returns the default failure and records no step.
     */
    suspend fun updateLockCapabilities(): AuResult<LockCapabilities> {
        var result: AuResult<LockCapabilities> = AuResult.Failure(Error("Lock Capabilities Update Failed"))
        lock?.let { raceLock ->
            raceLock.unityHostLockInfo?.let { info ->
                try {
                lockCapabilitiesRepository.updateDeviceCapabilities(
                    CapabilitiesInput(
                        deviceType = AAEDeviceType.LOCK.toQueryString(),
                        deviceID = raceLock.id,
                        productID = info.productID,
                        productTypeID = info.productTypeID,
                    )
                ).doOnError {
                    failureStep = resolveFailureStep(UnityLockRegistrationStatus.UPDATE_LOCK_CAPABILITIES)
                    result = AuResult.Failure(it)
                }.doOnSuccess {
                    // An empty reply counts as a failure even though the Rx call itself succeeded.
                    it?.let { updatedCapabilities ->
                        result = AuResult.Success(updatedCapabilities)
                    } ?: result.apply {
                        failureStep = resolveFailureStep(UnityLockRegistrationStatus.UPDATE_LOCK_CAPABILITIES)
                        result = AuResult.Failure(Throwable("Lock Capabilities are empty"))
                    }
                }.await()
                } catch (exception: Exception) {
                    logger.error("Error updating lock capabilities due to $exception")
                    failureStep = resolveFailureStep(UnityLockRegistrationStatus.UPDATE_LOCK_CAPABILITIES)
                    result = AuResult.Failure(exception)
                }
            }
        }
        return result
    }

    /**
     * The lock's reported state is the registration signal: any state other than Init counts as
     * registered. A null lock yields the "Unknown Lock State" failure with no step recorded.
     */
    private suspend fun checkLockState(): AuResult<Boolean> {
        var result: AuResult<Boolean> = AuResult.Failure(IllegalStateException("Unknown Lock State"))
        lock?.let { raceLock ->
            try {
                raceLock.sendGetLockStatusRx()
                    .doOnError {
                        // Rx error path; await then rethrows, so the catch below also logs and
                        // records the same step.
                        result = AuResult.Failure(it)
                        failureStep = resolveFailureStep(UnityLockRegistrationStatus.CHECK_LOCK_STATE)
                    }
                    .doOnSuccess {
                        result = when (it != LockState.Init) {
                            true -> AuResult.Success(true)
                            else -> AuResult.Success(false)
                        }
                    }.await()
            } catch (exception: Exception) {
                logger.error("error getting lock state", exception)
                result = AuResult.Failure(exception)
                failureStep = resolveFailureStep(UnityLockRegistrationStatus.CHECK_LOCK_STATE)
            }
        }
        return result
    }

    override fun onCleared() {
        // shutdownNow runs only if a lock was found at construction, and background sync is
        // switched back on whether or not registration ran.
        if (::lockConnection.isInitialized) lockConnection.shutdownNow()
        BackgroundSyncTask.setEnabled(true)
        super.onCleared()
    }
}
