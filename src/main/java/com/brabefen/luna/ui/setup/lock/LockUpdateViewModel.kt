/*
 * Runs a locked-down setup sequence on a lock before its firmware update, then follows that update
 * through to a result the UI can show. startTheOTAProcess registers the model on the event bus,
 * creates the BLE connection and starts otaSteps on the IO dispatcher. otaSteps connects with
 * retries, sends a two-step factory reset, applies Sahara relay defaults where they apply, and
 * disables HomeKit advertising. It then syncs or refreshes the offline key, updates the clock and
 * time zone, and hands off to a background firmware updater. The updater reports back through bus
 * events to onFirmwareUpdateEvent, which turns them into FirmwareUpdateState and percent progress
 * LiveData. Background sync is switched off while this runs and switched back on at exits and in
 * onCleared.
 */
package com.brabefen.luna.ui.setup.lock

import android.bluetooth.BluetoothAdapter
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.proto.LockState
import com.brabefen.luna.Injector
import com.brabefen.luna.analytics.setupLockFlowMetrics.KibanaEventOutcome
import com.brabefen.luna.analytics.setupLockFlowMetrics.LockSetupStepEventType
import com.brabefen.luna.analytics.setupLockFlowMetrics.SetupLockStepsMetrics
import com.brabefen.luna.ble2.BackgroundSyncTask
import com.brabefen.luna.ble2.CheckAndInstallFirmwareUpdates
import com.brabefen.luna.ble2.LockConnection
import com.brabefen.luna.ble2.SyncOfflineKeyUseCase
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.DeviceType
import com.brabefen.luna.constants.PulseLength
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.ui.settings.pulselength.utils.PulseLengthAdjustmentUtils
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.AuResult.Failure
import com.brabefen.luna.utils.AuResult.Success
import com.brabefen.luna.utils.busEvents.FirmwareUpdateEvent
import com.brabefen.luna.utils.libextensions.LunaBus
import com.quabevan.util.ThreadUtil
import com.squareup.otto.Subscribe
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.math.floor
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

/**
 * The lock arrives per instance through the assisted factory. It is a var because
 * refreshUnityCapabilities swaps in the copy reloaded from the database, and later steps then use
 * that copy.
 */
@HiltViewModel(assistedFactory = LockUpdateViewModelFactory::class)
class LockUpdateViewModel @AssistedInject constructor(@Assisted var lock: Lock) : ViewModel() {

    /**
     * Starts at STATE_CHECKING_FOR_UPDATE and is written only with postValue, because writers run
     * on IO and Rx threads. It is a var so tests can swap in their own LiveData through
     * setCurrentFWUpdateState.
     */
    private var fwUpdateState = MutableLiveData(FirmwareUpdateState.STATE_CHECKING_FOR_UPDATE)

    /**
     * Assigned only in startTheOTAProcess, so that method must run before otaSteps or
     * startAgainAfterItFailed use it. Every step opens it through connectBluetooth and closes it
     * with shutdown or shutdownNow.
     */
    private lateinit var lockConnection: LockConnection
    /**
     * Percent from 0 to 100. onFirmwareUpdateEvent only writes it when the new value is above
     * zero, and resetFirmwareState puts it back to 0.
     */
    private var progress = MutableLiveData(0)
    /**
     * A new updater is made for each check attempt in startFirmwareUpdate, and it is nulled when
     * an attempt ends with an unexpected result.
     */
    private var firmwareUpdater: CheckAndInstallFirmwareUpdates? = null
    /**
     * Collects every Rx subscription started here so that onCleared can dispose them together.
     */
    private val disposables = CompositeDisposable()
    var lockUpdateResultClickAction: MutableLiveData<LockUpdateResultClickAction> = MutableLiveData()
    // whether the firmware update started event has already been reported
    private var progressStarted = false
    // set once this view model has started a firmware update check
    private var fwUpdateListening = false

    /**
     * Built once from the serial number given at construction. It goes with every setup metric
     * event, and DeviceType.fromCapabilitiesInput uses it to tell whether the lock is a Sahara
     * device.
     */
    private val capabilitiesInput =
        CapabilitiesInput(deviceType = AAEDeviceType.LOCK.toQueryString(),
            serialNumber = lock.serial)

    @Inject
    lateinit var deviceResourceRepository: DeviceResourceRepository

    @Inject
    lateinit var lockCapabilitiesRepository: LockCapabilitiesRepository

    @Inject
    lateinit var lockRepository: LockRepository

    @Inject
    lateinit var syncOfflineKeyUseCase: SyncOfflineKeyUseCase

    /**
     * Filled by loadDeviceResources with either a Success or a Failure from the repository, and
     * read by the UI through serialNumberForHeaderImage.
     */
    private var resourcesState: MutableLiveData<AuResult<DeviceResourcesResponse>> =
        MutableLiveData()

    /**
     * Paired with setEnabled(true) in onCleared and on most exit paths of otaSteps.
     */
    init {
        // Disabling background sync while on OTA process
        BackgroundSyncTask.setEnabled(false)
    }

    /**
     * Read-only view of fwUpdateState for observers.
     */
    val currentFWUpdateState: LiveData<FirmwareUpdateState>
        get() = fwUpdateState

    val currentProgress: LiveData<Int>
        get() = progress

    val serialNumberForHeaderImage: LiveData<AuResult<DeviceResourcesResponse>>
        get() = resourcesState

    private suspend fun checkLockState() {
        suspendCancellableCoroutine<Boolean> { continuation ->
            disposables.add(
                lock.sendGetLockStatusRx()
                    .doOnError { e ->
                        logger.error("Error Fetching the lockState due to ${e.localizedMessage}")
                        fwUpdateState.postValue(FirmwareUpdateState.STATE_OTA_FAILED_MODULE_NOT_REGISTERED)
                    }
                    .doOnSuccess {
                        if (it == LockState.Init) {
                            // Updating the unity capabilities
                            val isUpdated = refreshUnityCapabilities()
                            continuation.resume(isUpdated)
                        } else {
                            continuation.resume(false)
                        }
                    }
                    .subscribe()
            )
        }
    }

    /**
     * Records the firmware check metric, builds an updater for lock.id and schedules it on a
     * background thread after 1000 ms. Its outcome does not come back here: it arrives as
     * FirmwareUpdateEvent on BUS and is handled in onFirmwareUpdateEvent.
     */
    private fun startFirmwareUpdate() {
        //AGSETUPLOCK STATUS CHECK FW VERSION UPDATE
        SetupLockStepsMetrics.setupLockStatus(
            LockSetupStepEventType.AGLOCKSETUPSTEPCHECKFIRMWAREVERSION,
            KibanaEventOutcome.SUCCESS,
            capabilitiesInput
        )
        firmwareUpdater =
            Injector.getAppEntryPoint().checkAndInstallFirmwareUpdatesFactory().create(lock.id)
        ThreadUtil.runLaterInBackground(firmwareUpdater, 1000)
        // Marks that this model started a check. Without it, a NoUpdateNeeded result does not move
        // the UI to STATE_UPDATE_NOT_REQUIRED.
        fwUpdateListening = true
    }

    /**
     * Disable the homekit advertising if the lock supports it
     * @return AuResult
     *          Success(false) if lock does not support homekit,
     *          Success with the lock's answer if the disable opcode was sent,
     *          Failure if connecting or disabling failed
     */
    private suspend fun disableHomeKitIfNeeded(): AuResult<Boolean> {
        // If the lock has homekit enabled, send the opcode to disable it
        if ((lock.capabilities as LockCapabilities).homekit) {
            // Wait a few seconds before reconnecting for the next opcode
            delay(DELAY_DISABLE_HOME_KIT_CHECK)

            // HomeKit needs its own connection, because otaSteps shut the previous one down with
            // shutdownNow just before calling this.
            val connectResult = connectBluetooth()
            if (connectResult is Failure) {
                logger.error(
                    "Couldn't connect with lock to disable homekit advertising",
                    connectResult.error
                )
                return connectResult
            }

            // Turns the Rx result into a suspend result. The lock's answer becomes Success(answer)
            // and an error becomes Failure, so the caller can log it without throwing.
            return suspendCancellableCoroutine<AuResult<Boolean>> { continuation ->
                disposables.add(
                    lock.disableHomeKitAdvertising().subscribe(
                        { disable -> continuation.resume(AuResult.Success(disable)) },
                        { error ->
                            logger.error("Failed to disable homekit advertising", error)
                            continuation.resume(AuResult.Failure(error))
                        }
                    )
                )
            }.also {
                // The connection is shut down after either outcome, but only once the continuation
                // has resumed.
                lockConnection.shutdownNow()
            }
        }

        // Locks without HomeKit skip the delay and the BLE traffic, and otaSteps logs this as
        // skipped.
        return AuResult.Success(false)
    }

    /**
     * Will keep retrying (for the specified number of retries) connecting to the lock every time getting bluetooth connection takes place.
     */
    private suspend fun connectBluetooth(): AuResult<Lock> {
        // Tries openBLConnection up to MAX_RETRIES_FOR_BLE (5) times and waits
        // DELAY_BETWEEN_ATTEMPTS_MS (2 s) after each failure, the last one included. If all five
        // fail, about 10 s of waiting is added and the last Failure is returned.
        var retries = 0
        // A placeholder Failure that lets the loop begin. With MAX_RETRIES_FOR_BLE at 5 it is
        // always replaced by a real attempt.
        var connected: AuResult<Lock> = Failure(IllegalStateException())
        while ((retries < MAX_RETRIES_FOR_BLE) && connected is Failure) {
            connected = lockConnection.openBLConnection()
            if (connected is Success) {
                logger.debug("Got bluetooth connection successfully")
                return connected
            }

            logger.error("Failed to get bluetooth connection due to " + (connected as Failure).error)
            // Shuts the failed connection down before the next openBLConnection attempt.
            lockConnection.shutdown()
            retries++
            delay(DELAY_BETWEEN_ATTEMPTS_MS)
        }
        return connected
    }

    /**
     * This function will set firmware update state to checking for updates and progress to 0
     */
    fun resetFirmwareState() {
        // Uses postValue because otaSteps calls this from an IO coroutine, where setValue would
        // throw.
        fwUpdateState.postValue(FirmwareUpdateState.STATE_CHECKING_FOR_UPDATE)
        this.progress.postValue(0)
    }

    /**
     * This function will fetch the device resources from the server and post the value to the LiveData object of this class
     */
    fun loadDeviceResources() {
        // The repository call runs on IO, and its result, success or failure, is posted unchanged.
        viewModelScope.launch(Dispatchers.IO) {
            val response =
                deviceResourceRepository.getDeviceResourcesCoroutine(null, lock.serial, null)
            resourcesState.postValue(response)
        }
    }

    /**
     * This function will set firmware update state to checking for updates, progress to 0, and
     * fetch the device resources from the server
     */
    fun resetAndLoadResources() {
        resetFirmwareState()
        loadDeviceResources()
    }

    /**
     * Undoes what the OTA run set up: background sync is turned back on, pending Rx work is
     * disposed, the BLE connection is shut down and the bus stops sending events here.
     */
    override fun onCleared() {
        // Re-enabling the Background Sync disabled during the OTA process
        BackgroundSyncTask.setEnabled(true)
        disposables.dispose()
        lockConnection.shutdown()
        BUS.unregister(this)
        super.onCleared()
    }

    /**
     * Otto calls this for every FirmwareUpdateEvent once startTheOTAProcess has registered the
     * model. A finished event is mapped to a final state. Any other event counts as progress,
     * where a fraction of 0.456 becomes floor(45.6) = 45 percent.
     */
    @Subscribe
    fun onFirmwareUpdateEvent(firmwareUpdateEvent: FirmwareUpdateEvent) {
        logger.debug("Inside onFirmwareUpdateEvent")
        if (firmwareUpdateEvent.progressEvent.isDone) {
            // The updater has finished with the lock, so its BLE connection is closed before the
            // result is handled.
            lock.closeBLConnection()
            when (firmwareUpdateEvent.result) {
                CheckAndInstallFirmwareUpdates.Result.Success -> {

                    //AGSETUPLOCK STATUS SHOWING LOCK OTA COMPLETE. In case of success or already at last FW
                    SetupLockStepsMetrics.setupLockStatus(
                        LockSetupStepEventType.AGLOCKSETUPSTEPSHOWLOCKOTACOMPLETE,
                        KibanaEventOutcome.SUCCESS, capabilitiesInput)

                    fwUpdateState.postValue(FirmwareUpdateState.STATE_UPDATE_FINISHED_WITH_SUCCESS)
                    logger.debug("OTA Completed with Success")
                }
                CheckAndInstallFirmwareUpdates.Result.NoUpdateNeeded -> {

                    //AGSETUPLOCK STATUS SHOWING LOCK OTA COMPLETE. In case of success or already at last FW
                    SetupLockStepsMetrics.setupLockStatus(
                        LockSetupStepEventType.AGLOCKSETUPSTEPSHOWLOCKOTACOMPLETE,
                        KibanaEventOutcome.SUCCESS, capabilitiesInput)

                    // The completion metric is always sent, but the UI state changes only if this
                    // model started the check, so an unrelated NoUpdateNeeded event leaves the
                    // state unchanged.
                    if (fwUpdateListening) {
                        logger.debug("OTA Not required")
                        fwUpdateState.postValue(FirmwareUpdateState.STATE_UPDATE_NOT_REQUIRED)
                    }
                }

                CheckAndInstallFirmwareUpdates.Result.Failed -> {

                    //AGSETUPLOCK STATUS SHOWING LOCK OTA COMPLETE. In case of OTA FAILED
                    SetupLockStepsMetrics.setupLockStatus(
                        LockSetupStepEventType.AGLOCKSETUPSTEPSHOWLOCKOTACOMPLETE,
                        KibanaEventOutcome.FAILED, capabilitiesInput)

                    // Background sync stays off after a failed OTA until onCleared turns it back
                    // on.
                    BackgroundSyncTask.setEnabled(false)
                    fwUpdateState.postValue(FirmwareUpdateState.STATE_OTA_FAILED_WITH_ERROR)
                }

                else -> {

                    //AGSETUPLOCK STATUS SHOWING LOCK OTA COMPLETE. In case of OTA FAILED
                    SetupLockStepsMetrics.setupLockStatus(
                        LockSetupStepEventType.AGLOCKSETUPSTEPSHOWLOCKOTACOMPLETE,
                        KibanaEventOutcome.FAILED, capabilitiesInput)

                    logger.warn("check and install firmware update did not complete successfully")
                    // Any other result drops the updater and starts a fresh check on IO. This
                    // happens each time such a result arrives, and a FAILED metric is sent for
                    // each one.
                    firmwareUpdater = null

                    viewModelScope.launch(Dispatchers.IO) {
                        startFirmwareUpdate()
                    }
                }
            }
        } else { //FIRMWARE UPDATE STATE STARTED, PROGRESS > 0 AND <100
            // progressStarted is never reset, so the started metric goes out once per model even
            // across retries.
            if (!progressStarted) {
                SetupLockStepsMetrics.setupLockStatus(
                    LockSetupStepEventType.AGLOCKSETUPFIRMWAREUPDATESTARTED,
                    KibanaEventOutcome.SUCCESS,
                    capabilitiesInput
                )

                progressStarted = true
            }
            fwUpdateState.postValue(FirmwareUpdateState.STATE_UPDATING_FW)
            // Example: progress 0.004 gives floor(0.4) = 0. That value is skipped by the check
            // below, so the percent shown does not fall back to zero.
            val newPercent = floor(MAX_PERCENT * firmwareUpdateEvent.progressEvent.progress).toInt()
            // don't use incoming progress percent if it is <= 0
            if (newPercent > 0) {
                progress.postValue(newPercent)
            }
            logger.debug("OTA progress started and is currently: " + progress.value)
        }
    }

    /**
     * Every step here runs in order on one IO coroutine. When a BLE connection or factory reset
     * step fails, background sync is turned back on, STATE_BLUETOOTH_CONNECTION_ERROR is posted
     * and the coroutine ends. Later steps are never reached after such a failure.
     */
    private fun otaSteps() {
        viewModelScope.launch(Dispatchers.IO) {
            // Puts the UI back to checking at 0 percent and asks for header resources again, which
            // matters when this runs again from startAgainAfterItFailed.
            resetAndLoadResources()
            var retry: AuResult<Lock>

            BackgroundSyncTask.setEnabled(false)
            logger.debug("OTA steps started")

            //Connecting BL Connection
            retry = connectBluetooth()
            if (retry is Failure) {
                logger.error("Failed to get bluetooth connection: " + retry.error)
                BackgroundSyncTask.setEnabled(true)
                fwUpdateState.postValue(FirmwareUpdateState.STATE_BLUETOOTH_CONNECTION_ERROR)
                return@launch
            }

            // Step 1 of factory reset
            logger.debug("Sending factory reset to lock")

            // Step one of the factory reset. Success resumes with true, and an error is logged and
            // resumes with false.
            val sendFactoryResetToLockStepOneResult = suspendCancellableCoroutine<Boolean> { cont ->
                disposables.add(
                    lock.sendCompleteFactoryResetToLockStepOne().subscribe({ unit ->
                        cont.resume(true)
                    }, { error ->
                        logger.error(error.toString())
                        cont.resume(false)
                    }))
            }
            if (!sendFactoryResetToLockStepOneResult) {
                logger.error("Failed to send factory reset to lock")
                BackgroundSyncTask.setEnabled(true)
                fwUpdateState.postValue(FirmwareUpdateState.STATE_BLUETOOTH_CONNECTION_ERROR)
                return@launch
            }

            logger.debug("Disconnecting from lock")
            // The connection is closed and the code waits one second, so step two of the reset
            // goes over a new connection.
            lockConnection.shutdown()
            delay(1000)

            //Connecting BL again before step2 of factory reset
            logger.debug("Getting bluetooth connection again")
            retry = connectBluetooth()
            if (retry is Failure) {
                logger.error("Failed to get bluetooth connection again: " + retry.error)
                BackgroundSyncTask.setEnabled(true)
                fwUpdateState.postValue(FirmwareUpdateState.STATE_BLUETOOTH_CONNECTION_ERROR)
                return@launch
            }

            logger.debug("Sending factory reset to lock")

            // Step two of the factory reset, handled the same way as step one.
            val sendFactoryResetToLockStepTwoResult = suspendCancellableCoroutine<Boolean> { cont ->
                disposables.add(
                    lock.sendCompleteFactoryResetToLockStepTwo().subscribe({
                        cont.resume(true)
                    }, { error ->
                        logger.error(error.toString())
                        cont.resume(false)
                    }))
            }
            if (!sendFactoryResetToLockStepTwoResult) {
                BackgroundSyncTask.setEnabled(true)
                fwUpdateState.postValue(FirmwareUpdateState.STATE_BLUETOOTH_CONNECTION_ERROR)
                return@launch
            }

            // If sahara, clear the IO config and set all relays to default
            if (DeviceType.fromCapabilitiesInput(capabilitiesInput) == DeviceType.SAHARA) {
                logger.debug("Sending sahara config to lock")
                val clearIoConfigResult = suspendCancellableCoroutine<Boolean> { cont ->
                    disposables.add(
                        lock.clearIoConfig(255, 2).subscribe ({ result ->
                            cont.resume(result)
                         }, {error ->
                            logger.error(error.toString())
                            cont.resume(false)
                        }))
                }
                if (!clearIoConfigResult) {
                    BackgroundSyncTask.setEnabled(true)
                    return@launch
                }

                // For each relay id, writes the default IO pulse length and a behaviour type that
                // depends on the relay id and on the number of relays. It stops at the first relay
                // that fails.
                val numOfSahara = PulseLengthAdjustmentUtils.getRelayIds(lock)
                for (relayId in numOfSahara) {
                    val pulseLength = PulseLength.IO_PULSE_DEFAULT.length
                    val behaviorType =
                        PulseLengthAdjustmentUtils.getRelayBehaviourType(relayId, numOfSahara.size)
                    logger.info("NumberOfRelays: ${numOfSahara.size}, relayId: $relayId, behaviourType: $behaviorType")
                    val setSaharaConfigResult = suspendCancellableCoroutine<Boolean> { cont ->
                        disposables.add(
                            lock.setOutputConfig(relayId, behaviorType, pulseLength).subscribe({ result ->
                                cont.resume(result)
                            }, { error ->
                                logger.error(error.toString())
                                cont.resume(false)
                            }))
                    }
                    if (!setSaharaConfigResult) {
                        BackgroundSyncTask.setEnabled(true)
                        return@launch
                    }
                }
            }

            // Disconnecting before disabling HomeKit advertising
            logger.debug("Disconnecting from lock")
            // Closed at once because disableHomeKitIfNeeded opens its own connection after a 3 s
            // delay.
            lockConnection.shutdownNow()
            // Disable HomeKit advertising if the lock supports it
            logger.debug("Disabling HomeKit advertising")
            val disableHomeKit: AuResult<Boolean> = disableHomeKitIfNeeded()

            // The HomeKit result is only logged. A failure here does not stop the sequence.
            when (disableHomeKit) {
                is AuResult.Failure -> {
                    logger.warn("Failed to disable homekit advertising", disableHomeKit.error)
                }
                is AuResult.Success -> {
                    if (disableHomeKit.value) {
                        logger.info("Successfully disabled homekit advertising")
                    } else {
                        logger.info("Disabled homekit advertising skipped: Homekit advertising not supported")
                    }
                }
            }
            // Only when the feature flag is on: turns the adapter off and on again, which adds
            // about 10 s.
            if (AppFeaturesModel.toggleBluetooth()) {
                logger.info("Toggling bluetooth")
                toggleBluetooth()
            }

            // Full sync runs when sync mode is 1 or the device is Sahara. The finally block shuts
            // the connection down and waits one second even if syncLockNow throws. A false result
            // is only logged.
            if (AppFeaturesModel.getLockSetupSyncMode() == 1 || DeviceType.fromCapabilitiesInput(
                    capabilitiesInput
                ) == DeviceType.SAHARA
            ) {
                logger.info("Syncing Lock Start.  Connecting with lock.")
                retry = connectBluetooth()
                if (retry is Failure) {
                    logger.error("Failed to get bluetooth connection: " + retry.error)
                    BackgroundSyncTask.setEnabled(true)
                    fwUpdateState.postValue(FirmwareUpdateState.STATE_BLUETOOTH_CONNECTION_ERROR)
                    return@launch
                }

                logger.info("sync lock: start")
                try {
                    val isSyncSuccess = lock.syncLockNow()
                    if (isSyncSuccess) {
                        logger.info("sync lock: complete")
                    } else {
                        logger.warn("sync lock: failed")
                    }
                } finally {
                    logger.info("Syncing Lock End.  Disconnecting from lock.")
                    lockConnection.shutdownNow()
                    delay(1000)
                }
            } else {
                logger.info("sync lock: disabled")

                // The offline key update is needed only for the Gateman flavor
                if (BrabeFenUtils.isGatemanFlavor()) {
                    val serialNumber = lock.serial.uppercase()
                    if (!serialNumber.startsWith(M8_MODULE) && !lock.serial.uppercase().startsWith(
                            M6_MODULE
                        )
                    ) {
                        logger.debug("Process that does not require handling - needUpdateOfflineKey")
                    } else {
                        //Handling specific Module for M8 and M6
                        retry = connectBluetooth()
                        if (retry is Failure) {
                            logger.error("Failed to get bluetooth connection: " + retry.error)
                            BackgroundSyncTask.setEnabled(true)
                            fwUpdateState.postValue(FirmwareUpdateState.STATE_BLUETOOTH_CONNECTION_ERROR)
                            return@launch
                        }

                        syncOfflineKeyUseCase(lock, refreshLockInfo = false)
                        logger.debug("update offline key completed")
                        lockConnection.shutdownNow()
                    }
                }
            }
            logger.debug("Getting bluetooth connection after sync lock")
            // This connection stays open for the clock update and for the firmware updater that
            // follows.
            retry = connectBluetooth()
            if (retry is Failure) {
                logger.error("Failed to get bluetooth connection: " + retry.error)
                BackgroundSyncTask.setEnabled(true)
                fwUpdateState.postValue(FirmwareUpdateState.STATE_BLUETOOTH_CONNECTION_ERROR)
                return@launch
            }

            // Update the lock's clock and time zone
            logger.debug("Start updating Timezone And RTC")
            updateTimezoneAndRtc()
            // Time to connect lock and start OTA
            logger.debug("connecting lock and starting OTA")
            startFirmwareUpdate()
            // Sync is turned back on right after the updater is scheduled. The updater itself
            // starts one second later on its own thread.
            BackgroundSyncTask.setEnabled(true)
        }
    }

    /**
     * Turns the default adapter off, waits 5 s, turns it on and waits 5 s more, so the next
     * connectBluetooth starts on a fresh adapter.
     */
    private suspend fun toggleBluetooth() {
        logger.debug("OTA Delaying before disable bluetooth ")
        BluetoothAdapter.getDefaultAdapter().disable()

        delay(DELAY_BETWEEN_BLE_TOGGLE_MS)

        logger.debug("OTA Delaying before enable bluetooth ")
        BluetoothAdapter.getDefaultAdapter().enable()
        delay(DELAY_BETWEEN_BLE_TOGGLE_MS)
        logger.debug("OTA Delaying before getting bluetooth Connection ")
    }

    /**
     * The lock's clock is always updated. The time zone step runs only when capabilities exist and
     * report rtc. In that case the device's zone id goes to the server, and the offset the server
     * returns is sent to the lock. If the server call fails, sync is turned off and
     * STATE_OTA_FAILED_WITH_ERROR is posted, but otaSteps still goes on to startFirmwareUpdate
     * afterwards.
     */
    private suspend fun updateTimezoneAndRtc() {
        lock.updateClock()

        // if the lock doesn't have the RTC, no further action is needed.
        lock.capabilities?.takeIf { it.rtc } ?: return

        val timezoneResult = runCatching {
            BrabeFenAPIClient.updateLockTimeZone(lock, TimeZone.getDefault().id)
                .await()
        }

        if (timezoneResult.isSuccess) {
            // send new time zone offset now that we have it
            lock.sendSetTimeZoneOffsetAndWait(timezoneResult.getOrThrow())
        }

        timezoneResult.onFailure { error ->
            logger.error("Failed to update timezone", error)
            BackgroundSyncTask.setEnabled(false)
            fwUpdateState.postValue(FirmwareUpdateState.STATE_OTA_FAILED_WITH_ERROR)
        }
    }

    /**
     * Runs the whole sequence again and reuses the bus registration and lockConnection made by
     * startTheOTAProcess.
     */
    fun startAgainAfterItFailed() {
        otaSteps()
    }

    /**
     * Registers on the bus and creates lockConnection before otaSteps begins, so both are ready
     * before the sequence and the updater's events need them.
     */
    fun startTheOTAProcess() {
        BUS.register(this)
        lockConnection = LockConnection(lock)
        otaSteps()
    }

    /**
     * Blocks the calling thread on the latch until the Rx chain ends. The chain reads host lock
     * info, stores it, then updates capabilities with the host product and product type ids.
     * doFinally sits above subscribe, so the flag is set before countDown releases the wait. The
     * method returns true only when the update succeeds and the database still has the lock, and
     * that lock then replaces lock.
     */
    fun refreshUnityCapabilities(): Boolean {
        var hostCapabliitesSuccesful = false
        val done = CountDownLatch(1)
        disposables.add(
            lock.sendGetUnityHostLockInfo()
                .flatMap { lock.updateHostLockInfo(it) }
                .flatMap {
                    lockCapabilitiesRepository.updateDeviceCapabilities(CapabilitiesInput(
                        AAEDeviceType.LOCK.toQueryString(),
                        lock.id,
                        null,
                        null,
                        null,
                        null,
                        lock.unityHostLockInfo?.productID,
                        lock.unityHostLockInfo?.productTypeID
                    ))
                }.doFinally { done.countDown() }.subscribe({
                    lockRepository.lockFromDB(lock.id)?.let {
                        lock = it
                        hostCapabliitesSuccesful = true
                    }
                },
                    { e ->
                        fwUpdateState.postValue(FirmwareUpdateState.STATE_OTA_FAILED_MODULE_NOT_REGISTERED)
                        logger.error("Error Updating Unity HostLockCapabilities due to " + e)
                        // On error this posts STATE_OTA_FAILED_MODULE_NOT_REGISTERED and returns
                        // false.
                        hostCapabliitesSuccesful = false
                    })
        )
        done.await()
        return hostCapabliitesSuccesful
    }

    /* Methods for testing */
    @VisibleForTesting
    fun setCurrentFWUpdateState(state: MutableLiveData<FirmwareUpdateState>) {
        // Test hook that replaces the state LiveData. Observers already attached to
        // currentFWUpdateState stay on the old object.
        this.fwUpdateState = state
    }

    @VisibleForTesting
    fun setListeningForFWUpddate(listeningForFirmwareUpdate: Boolean) {
        // Test hook for the gate on STATE_UPDATE_NOT_REQUIRED.
        this.fwUpdateListening = listeningForFirmwareUpdate
    }

    companion object {
        /**
         * A single shared bus instance, which startTheOTAProcess and onCleared register and
         * unregister on.
         */
        val BUS: LunaBus = LunaBus.getInstance()
        private val logger: Logger = LoggerFactory.getLogger(LockUpdateViewModel::class.java)
        /**
         * Turns the updater's 0 to 1 fraction into percent.
         */
        const val MAX_PERCENT = 100

        /**
         * DELAY_BETWEEN_ATTEMPTS_MS and MAX_RETRIES_FOR_BLE set how hard connectBluetooth tries,
         * and the HomeKit delay is waited before its reconnect.
         */
        const val DELAY_BETWEEN_ATTEMPTS_MS = 2000L
        const val MAX_RETRIES_FOR_BLE = 5
        const val DELAY_DISABLE_HOME_KIT_CHECK = 3000L

        /**
         * Serial prefixes, compared against the uppercased serial, that select the offline key
         * refresh in Gateman builds.
         */
        const val M8_MODULE = "M8I"
        const val M6_MODULE = "M6I"

        /**
         * Delay after each toggle of the bluetooth adapter
         */
        const val DELAY_BETWEEN_BLE_TOGGLE_MS = 5000L

        /**
         * Values are posted to fwUpdateState from the setup steps and the bus handler, and
         * observers read them through currentFWUpdateState.
         */
        enum class FirmwareUpdateState {
            STATE_CHECKING_FOR_UPDATE,
            STATE_UPDATING_FW,
            STATE_UPDATE_NOT_REQUIRED,
            STATE_UPDATE_FINISHED_WITH_ERROR,
            STATE_UPDATE_FINISHED_WITH_SUCCESS,
            STATE_BLUETOOTH_CONNECTION_ERROR,
            STATE_OTA_FAILED_WITH_ERROR,
            STATE_OTA_FAILED_MODULE_NOT_REGISTERED
        }
    }
}
