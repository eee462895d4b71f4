/*
 * Runs an auto-lock settings screen for one lock by reading and writing the lock's auto-lock
 * duration over Bluetooth, and keeps a "lock at a time" schedule in step on the lock and on the
 * backend. Every lock command starts from openBLConnection, which opens the connection, turns a
 * reported connection error into a failure, times out, retries and yields the first lock whose
 * connection is open. Each action first sets _uiState to Processing, then replaces it with one
 * success or error state once its chain finishes. Saving a schedule posts it to the backend, sets
 * it on the lock and then confirms it on the backend; removing one deletes it on the lock, then
 * looks up and deletes the saved copy on the backend. Subscriptions kept in disposables end in
 * onCleared, and most chains given a LifecycleOwner also end with that owner.
 */
package com.brabefen.luna.ui.settings.lock

import androidx.core.util.Pair
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.lifecycle.LifecycleOwner
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.quabevan.model.data.capabilities.AutoLockCapability
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.scheduledLockUnLock.data.ScheduledActionRepository
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.toScheduledOperationBluetooth
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.toScheduledOperationDto
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.toUiScheduledOperation
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledOperationBleType
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledOperationBluetoothResult
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledOperationDto
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.AutoLockInfoData
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.BaseScheduledActionViewModel
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.LockAtATimeViewState
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.ScheduledActionDto
import com.brabefen.luna.utils.rx.RetryWithDelay
import com.brabefen.luna.utils.rx.Rx
import com.august.ble2.exceptions.BluetoothException
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.update
import org.json.JSONException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

/**
 * The lock id is supplied at creation through AutoLockViewModelFactory, while the other
 * dependencies are injected. The base class is given ScheduledActionDto.ScheduledLock, so its
 * shared schedule use cases and staged data work on lock schedules.
 */
@HiltViewModel(assistedFactory = AutoLockViewModelFactory::class)
class AutoLockViewModel @AssistedInject constructor(
    @IODispatcher
    val mDispatcher: CoroutineDispatcher,
    val mScheduledActionRepository: ScheduledActionRepository,
    val mLockRepository: LockRepository,
    @Assisted val mLockId: String
) : BaseScheduledActionViewModel(
    mDispatcher,
    mScheduledActionRepository,
    mLockRepository,
    mLockId,
    ScheduledActionDto.ScheduledLock
) {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(AutoLockViewModel::class.java)
    }

    /**
     * Starts false and is rewritten only by loadLockInfo after each successful read: it is true
     * when the lock reports DoorState.INIT or DoorState.UNKNOWN.
     */
    var isDoorStateDisabled = false

    /**
     * Holds the subscriptions from loadLockInfo and the three schedule send methods, and is
     * disposed in onCleared. The chains in deleteAutoLockAndSaveLockAtATime and
     * setAndSaveAutoLockSettings are not added here and end only through their lifecycle owner.
     */
    private val disposables = CompositeDisposable()

    /**
     * This getter and the three below ask the current lock on every read, so they follow any
     * change to lock without caching.
     */
    val autoCloseIsInstantOnly
        get() = lock.autoCloseIsInstantOnly()

    val autoCloseIsTimedOnly
        get() = lock.autoCloseIsTimedOnly()

    val autoLockIsInstantOnly
        get() = lock.autoLockIsInstantOnly()

    val autoLockIsTimedOnly
        get() = lock.autoLockIsTimedOnly()

    /**
     * Reads false when the lock has no capabilities object.
     */
    val doorSense: Boolean
        get() = lock.capabilities?.doorSense ?: false

    fun closeBleConnection() {
        lock.closeBLConnection()
    }

    /**
     * Writes a duration of 0 with instant false to the lock. The whole chain, connection included,
     * is retried through RetryWithDelay with maxRetries 2 and 5 seconds. On success it goes on to
     * saveOrDeleteLockAtATimeScheduledAction with the same switch value.
     */
    fun deleteAutoLockAndSaveLockAtATime(
        lifecycleOwner: LifecycleOwner,
        isSwitchEnabled: Boolean
    ) {
        // Processing is set before the connection check, so a missing connection moves the screen
        // from Processing straight to ErrorNoBLConnection.
        _uiState.update { BaseScheduledActionUIState.Processing(true) }

        // No Bluetooth command is sent unless a connection is already open, because
        // openBLConnection is only reached here.
        if (hasOpenBLConnection()) {
            openBLConnection()
                .flatMap { openAutoLock -> openAutoLock.setAutoLockDurationRx(0, false) }
                .retryWhen(RetryWithDelay(maxRetries = 2, durationInMillis = 5, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(Rx.autoDispose(lifecycleOwner))
                .subscribe { _: Pair<Boolean?, Int?>?, error ->
                    if (error != null) _uiState.update { BaseScheduledActionUIState.ErrorState }
                    else saveOrDeleteLockAtATimeScheduledAction(isSwitchEnabled)
                }
        } else {
            _uiState.update { BaseScheduledActionUIState.ErrorNoBLConnection }
        }
    }

    /**
     * Writes serSelectedAutoLock as the duration with instant false, retrying through
     * RetryWithDelay with maxRetries 3 and 2 seconds. Nothing is subscribed here, so the caller
     * starts the work and owns its disposal.
     */
    fun deleteAutoLockForDoorSense(
        serSelectedAutoLock: Int
    ): Observable<Pair<Boolean?, Int?>> {
        return openBLConnection()
            .flatMap { lock -> lock.setAutoLockDurationRx(serSelectedAutoLock, false) }
            .retryWhen(RetryWithDelay(maxRetries = 3, durationInMillis = 2, TimeUnit.SECONDS))
            .toObservable()
    }

    /**
     * True only for a lock that allows instant auto-lock alone and whose DoorSense is turned off.
     */
    fun isDoorSenseRequired(): Boolean {
        return lock.autoLockIsInstantOnly() && lock.isDoorSenseDisabled()
    }

    /**
     * Needs both the DoorSense capability and DoorSense not being disabled on the lock.
     */
    fun isDoorStateEnabled(): Boolean {
        return doorSense && !lock.isDoorSenseDisabled()
    }

    fun hasOpenBLConnection(): Boolean {
        return lock.hasOpenBLConnection()
    }

    /**
     * Processing(false) is set, then the door status and the auto-lock pair (status, delay) are
     * read over one connection. The result chooses between the auto-lock info view, the schedule
     * fetch and Initialization.
     */
    fun loadLockInfo(lifecycleOwner: LifecycleOwner) {
        _uiState.update { BaseScheduledActionUIState.Processing(false) }

        disposables.add(
            openBLConnection()
                .observeOn(AndroidSchedulers.mainThread())
                // The door state is read first, so the DoorSense answers below follow the lock.
                .flatMap { openAutoLock -> openAutoLock.sendGetDoorStatusRx().flatMap { openAutoLock.autoLockDurationRx } }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(Rx.autoDispose(lifecycleOwner))
                .subscribe(
                    { (status, delay) ->
                        isDoorStateDisabled =
                            lock.doorState == DoorState.INIT || lock.doorState == DoorState.UNKNOWN
                        // Example: status false and delay 0 mean no auto-lock is set up, so the
                        // schedule is fetched if the lock supports it. Status false with delay 60
                        // goes to the info view instead.
                        if (status == false && delay == 0) {
                            // don't show the auto lock view if user doesn't have an auto lock configuration
                            if (lockSupportsAtATime()) {
                                fetchLockSchedule(lifecycleOwner)
                            } else {
                                // lock does not support schedules
                                _uiState.update { BaseScheduledActionUIState.Initialization }
                            }
                        } else {
                            // Example: status true, delay 30 and DoorSense not enabled give
                            // showDoorState true. A delay of 0 or an enabled DoorSense gives
                            // false.
                            val showDoorState = status == true &&
                                    !isDoorStateEnabled() &&
                                    delay > 0

                            _uiState.update {
                                LockAtATimeViewState.AutoLockInfoViewState(
                                    autoLockInfoData = AutoLockInfoData(
                                        status!!,
                                        delay!!,
                                        showDoorState
                                    )
                                )
                            }
                        }
                    },
                    { throwable ->
                        logger.error("An error occurred while getting autoLockInfo: ${throwable?.message}")
                        // Any failure in the connection or in either read ends here, including a
                        // connection that never opens within the retries.
                        _uiState.update { BaseScheduledActionUIState.ErrorInitializingLock }
                    }
                )
        )
    }

    /**
     * False when capabilities or its autoLock list is null. Otherwise true only if the list
     * contains SCHEDULED.
     */
    fun lockSupportsAtATime(): Boolean {
        return lock.capabilities
            ?.autoLock
            ?.contains(AutoLockCapability.SCHEDULED)
            ?: false
    }

    /**
     * True when the lock allows auto-lock as instant only or as timed only.
     */
    fun lockSupportsAutoLock(): Boolean {
        return lock.autoLockIsInstantOnly() || lock.autoLockIsTimedOnly()
    }

    /**
     * Ends the pending Bluetooth chains before the base class clears its own state.
     */
    override fun onCleared() {
        disposables.dispose()

        super.onCleared()
    }

    /**
     * Each emission of the lock's connection stream is passed through openConnectionOrError, so a
     * stored connection error fails the stream. A 10-second timeout also fails it. RetryWithDelay
     * resubscribes up to 10 times, 1750 ms apart. The filter drops locks without an open
     * connection, and firstOrError fails if the stream completes before one appears.
     */
    fun openBLConnection(): Single<Lock> {
        return lock.openBLConnection(null)
            .switchMap { openLock -> openConnectionOrError(openLock) }
            .timeout(10, TimeUnit.SECONDS)
            .retryWhen(RetryWithDelay(maxRetries = 10, durationInMillis = 1750, TimeUnit.MILLISECONDS))
            .filter { openAutoLock -> openAutoLock.hasOpenBLConnection() }
            .firstOrError()
    }

    /**
     * Removes the schedule from the lock, then deletes the saved schedule on the backend.
     */
    fun performScheduledOperation(
        scheduledOperationDto: ScheduledOperationDto =
            stagedUiScheduleData.toScheduledOperationDto(ScheduledActionDto.ScheduledLock)
    ) {
        // Processing is shown before the connection check, as in the other save paths.
        _uiState.update { BaseScheduledActionUIState.Processing(true) }

        // Without an open connection neither the lock nor the backend is touched.
        if (hasOpenBLConnection()) {
            sendDeleteScheduleToLock(
                scheduledOperationDto,
                onSuccess = { dto ->
                    // let's fetch and delete the saved schedule
                    fetchAndDeleteSchedule(dto)
                },
                onFailure = {
                    onDeleteScheduleError(it)
                }
            )
        } else {
            logger.debug("Bluetooth connection is not established")
            _uiState.update { BaseScheduledActionUIState.ErrorNoBLConnection }
        }
    }

    /**
     * Uses Processing(false) as loadLockInfo does, whereas the save and delete paths use
     * Processing(true).
     */
    fun fetchLockSchedule(lifecycleOwner: LifecycleOwner) {
        _uiState.update { BaseScheduledActionUIState.Processing(false) }
        sendGetScheduleFromLock(
            lifecycleOwner = lifecycleOwner,
            onSuccess = { scheduledOperationDto ->
                onScheduleFetched(scheduledOperationDto)
            },
            onFailure = {
                onFetchScheduleError(it)
            }
        )
    }

    /**
     * Sends the schedule to the lock with bleType LOCK and operation byte 0. This chain has no
     * lifecycle owner, so only onCleared ends it. The reply or error goes through
     * handleSetScheduleResult to one of the two callbacks.
     */
    fun sendSetScheduleToLock(
        scheduledOperationDto: ScheduledOperationDto,
        onSuccess: (ScheduledOperationDto?) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        disposables.add(
            openBLConnection()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { openLock ->
                    val scheduledOperationBluetooth = toScheduledOperationBluetooth(
                        scheduledOperationDto = scheduledOperationDto,
                        operation = 0.toByte(),
                        bleType = ScheduledOperationBleType.LOCK
                    )

                    openLock.sendSetScheduledActionState(scheduledOperationBluetooth)
                }
                .subscribe { result, error ->
                    handleSetScheduleResult(
                        error = error,
                        setLockConsumer = { scheduledOperation ->
                            onSuccess.invoke(scheduledOperation)
                        },
                        errorConsumer = { throwable ->
                            onFailure.invoke(throwable)
                        },
                        result = result,
                    )
                }
        )
    }

    /**
     * Reads the lock's current schedule and is ended either by lifecycleOwner or by onCleared.
     * handleFetchScheduleResult turns the reply into a DTO, into null, or into an error.
     */
    private fun sendGetScheduleFromLock(
        lifecycleOwner: LifecycleOwner,
        onSuccess: (ScheduledOperationDto?) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        disposables.add(
            openBLConnection()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { openLock -> openLock.sendGetScheduledActionState() }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(Rx.autoDispose(lifecycleOwner))
                .subscribe { scheduledOperationBluetooth: ScheduledOperationBluetoothResult?, error ->
                    handleFetchScheduleResult(
                        setLockConsumer = { scheduledOperationDto ->
                            onSuccess.invoke(scheduledOperationDto)
                        },
                        errorConsumer = { throwable ->
                            onFailure.invoke(throwable)
                        },
                        result = scheduledOperationBluetooth,
                        error = error,
                    )
                }
        )
    }

    /**
     * Deletion reuses the set-schedule command, marked with bleType NONE_DELETE instead of LOCK.
     */
    private fun sendDeleteScheduleToLock(
        scheduledOperationDto: ScheduledOperationDto,
        onSuccess: (ScheduledOperationDto?) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        disposables.add(
            openBLConnection()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { openLock ->
                    val scheduledOperationBluetooth = toScheduledOperationBluetooth(
                        scheduledOperationDto = scheduledOperationDto,
                        operation = 0.toByte(),
                        bleType = ScheduledOperationBleType.NONE_DELETE
                    )

                    openLock.sendSetScheduledActionState(scheduledOperationBluetooth)
                }
                .subscribe { result, error ->
                    handleDeleteScheduleResult(setLockConsumer = { dto ->
                        onSuccess.invoke(dto)
                    }, errorConsumer = { throwable ->
                        onFailure.invoke(throwable)
                    }, result = result, error = error)
                }
        )
    }

    /**
     * Saves in three steps, each started only by the previous one's success: post to the backend,
     * set on the lock, then confirm the backend id. The UI data is updated only after the
     * confirmation succeeds. The default DTO is built from the staged UI data at each call.
     */
    fun saveLockAtATimeScheduledAction(
        deleteEntryOnFailedConfirmation: Boolean = false,
        scheduledOperationDto: ScheduledOperationDto =
            stagedUiScheduleData.toScheduledOperationDto(ScheduledActionDto.ScheduledLock)
    ) {
        _uiState.update { BaseScheduledActionUIState.Processing(true) }
        backendPostScheduledActionUseCase(scheduledOperationDto, { beSavedAction ->
            sendSetScheduleToLock(
                scheduledOperationDto = scheduledOperationDto,
                onSuccess = { scheduledOperation ->
                    backendConfirmScheduleUseCase(
                        scheduleId = beSavedAction.scheduleId,
                        scheduledOperationDto = scheduledOperationDto,
                        onSuccess = {
                            updateData(beSavedAction.toUiScheduledOperation())
                            _uiState.update { BaseScheduledActionUIState.ChangesSavedState }
                        },
                        onFailure = { _ ->
                            _uiState.update { BaseScheduledActionUIState.ErrorState }
                            if (deleteEntryOnFailedConfirmation) {
                                // Removes the entry the backend just created, without waiting for
                                // the result. Its outcome is ignored, and ErrorState has already
                                // been shown.
                                backendDeleteScheduleUseCase(
                                    scheduleId = beSavedAction.scheduleId,
                                    onSuccess = {},
                                    onFailure = {}
                                )
                            }
                        }
                    )
                },
                onFailure = {
                    _uiState.update { BaseScheduledActionUIState.ErrorState }
                }
            )
        }, {
            // Only an HttpException cause with code 409 shows ConflictErrorState. Any other cause,
            // or a failure with no HttpException cause, shows ErrorState.
            val httpException = it.cause as? HttpException
            if (httpException?.code() == HttpURLConnection.HTTP_CONFLICT) {
                _uiState.update {
                    BaseScheduledActionUIState.ConflictErrorState
                }
            } else {
                _uiState.update { BaseScheduledActionUIState.ErrorState }
            }
        })
    }

    /**
     * Writes the user's duration and instant choice, with the same retry setting as
     * deleteAutoLockAndSaveLockAtATime. It then decides from the lock's reply whether the
     * time-based schedule must be removed.
     */
    fun setAndSaveAutoLockSettings(
        userSelectedAutoLock: Int,
        userSelectedInstant: Boolean,
        lifecycleOwner: LifecycleOwner
    ) {
        _uiState.update { BaseScheduledActionUIState.Processing(true) }

        if (hasOpenBLConnection()) {
            openBLConnection()
                .flatMap { openLock ->
                    openLock.setAutoLockDurationRx(
                        userSelectedAutoLock,
                        userSelectedInstant
                    )
                }
                .retryWhen(RetryWithDelay(maxRetries = 2, durationInMillis = 5, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(Rx.autoDispose(lifecycleOwner))
                .subscribe { result: Pair<Boolean?, Int?>?, error ->
                    if (error != null) _uiState.update { BaseScheduledActionUIState.ErrorState }
                    else {
                        // Example: a reply of (false, 0) is saved directly. A reply of (true, 0),
                        // (false, 30), or no pair at all (second is null, which is not 0) removes
                        // the schedule when the lock supports it.
                        if ((result?.first == true || result?.second != 0) && lockSupportsAtATime()) {
                            performScheduledOperation()
                        } else {
                            _uiState.update { BaseScheduledActionUIState.ChangesSavedState }
                        }
                    }
                }
        } else {
            _uiState.update { BaseScheduledActionUIState.ErrorNoBLConnection }
        }
    }

    /**
     * Each branch replaces the Processing state: the switch state chooses between saving and
     * removing the schedule, and locks without schedule support report saved at once.
     */
    fun saveOrDeleteLockAtATimeScheduledAction(isSwitchEnabled: Boolean) {
        _uiState.update { BaseScheduledActionUIState.Processing(true) }

        if (hasOpenBLConnection()) {
            if (lockSupportsAtATime()) {
                if (isSwitchEnabled) {
                    saveLockAtATimeScheduledAction()
                } else {
                    performScheduledOperation()
                }
            } else {
                _uiState.update { BaseScheduledActionUIState.ChangesSavedState }
            }
        } else {
            _uiState.update { BaseScheduledActionUIState.ErrorNoBLConnection }
        }
    }

    /**
     * Every outcome, including backend failures, ends in ChangesSavedState, because the lock's
     * schedule is already removed at this point. Only a successful backend delete clears the UI
     * data with updateData(null).
     */
    private fun fetchAndDeleteSchedule(scheduledOperationDto: ScheduledOperationDto?) {
        backendGetScheduledActionUseCase(onSuccess = {
            if (it?.scheduleId != null) {
                backendDeleteScheduleUseCase(
                    scheduleId = it.scheduleId,
                    onSuccess = {
                        //remove schedule from ui and update ui data with null
                        updateData(null)
                        _uiState.update { BaseScheduledActionUIState.ChangesSavedState }
                    },
                    onFailure = {
                        _uiState.update { BaseScheduledActionUIState.ChangesSavedState }
                    }
                )
            } else {
                _uiState.update { BaseScheduledActionUIState.ChangesSavedState }
            }
        }, onFailure = {
            _uiState.update { BaseScheduledActionUIState.ChangesSavedState }
        })
    }

    /**
     * This and the two handlers below behave the same way. A stream error is logged and sent to
     * errorConsumer. A ScheduledOperationBluetooth reply is converted to a DTO, and any other
     * reply, including null, becomes null. Only a JSONException from the conversion is caught and
     * sent to errorConsumer.
     */
    private fun handleDeleteScheduleResult(
        errorConsumer: (Throwable) -> Unit,
        setLockConsumer: (ScheduledOperationDto?) -> Unit,
        result: ScheduledOperationBluetoothResult?,
        error: Throwable?
    ) {
        if (error != null) {
            logger.error("Failed to delete Lock Schedule from the lock", error)
            errorConsumer.invoke(error)
        } else {
            try {
                if (result is ScheduledOperationBluetoothResult.ScheduledOperationBluetooth) {
                    val scheduledOperationDto = result.toScheduledOperationDto()
                    setLockConsumer.invoke(scheduledOperationDto)
                } else {
                    setLockConsumer.invoke(null)
                }
            } catch (e: JSONException) {
                logger.error("Failed to delete Lock Schedule from the lock", e)
                errorConsumer.invoke(e)
            }
        }
    }

    private fun handleFetchScheduleResult(
        errorConsumer: (Throwable) -> Unit,
        setLockConsumer: (ScheduledOperationDto?) -> Unit,
        result: ScheduledOperationBluetoothResult?,
        error: Throwable?
    ) {
        if (error != null) {
            logger.error("Failed to fetch Lock Schedule from the lock", error)
            errorConsumer.invoke(error)
        } else {
            try {
                if (result is ScheduledOperationBluetoothResult.ScheduledOperationBluetooth) {
                    val scheduledOperationDto = result.toScheduledOperationDto()
                    setLockConsumer.invoke(scheduledOperationDto)
                } else {
                    setLockConsumer.invoke(null)
                }
            } catch (e: JSONException) {
                logger.error("Failed to fetch Lock Schedule from the lock", e)
                errorConsumer.invoke(e)
            }
        }
    }

    private fun handleSetScheduleResult(
        errorConsumer: (Throwable) -> Unit,
        setLockConsumer: (ScheduledOperationDto?) -> Unit,
        result: ScheduledOperationBluetoothResult?,
        error: Throwable?
    ) {
        if (error != null) {
            logger.error("Failed to set Lock Schedule in the lock", error)
            errorConsumer.invoke(error)
        } else {
            try {
                if (result is ScheduledOperationBluetoothResult.ScheduledOperationBluetooth) {
                    val scheduledOperationDto = result.toScheduledOperationDto()
                    setLockConsumer.invoke(scheduledOperationDto)
                } else {
                    setLockConsumer.invoke(null)
                }
            } catch (e: JSONException) {
                logger.error("Failed to set Lock Schedule in the lock", e)
                errorConsumer.invoke(e)
            }
        }
    }

    /**
     * A non-null bluetoothConnectionError becomes a BluetoothException carrying its text, which
     * lets the retry in openBLConnection try again. Without one, the lock is passed on unchanged.
     */
    private fun openConnectionOrError(openLock: Lock): Flowable<Lock> {
        return openLock.bluetoothConnectionError
            ?.let {
                val message: String = it.toString()
                Flowable.error<Lock>(BluetoothException(message))
            }
            ?: Flowable.just(openLock)
    }

    private fun onDeleteScheduleError(it: Throwable) {
        logger.error("Failed to delete auto lock Schedule")
        _uiState.update { BaseScheduledActionUIState.ErrorState }
    }

    private fun onFetchScheduleError(it: Throwable) {
        logger.error("Failed to fetch Lock Schedule")
        // Only the fetch error path resets the base class's isUpdateScheduleError flag before
        // showing ErrorState.
        isUpdateScheduleError = false
        _uiState.update { BaseScheduledActionUIState.ErrorState }
    }

    /**
     * A schedule the lock reports is stored with updateData and shown as ActiveScheduleState. A
     * null DTO, or one whose conversion yields null, leaves the stored data unchanged and shows
     * Initialization.
     */
    private fun onScheduleFetched(scheduledOperationDto: ScheduledOperationDto?) {
        val uiScheduledOperation =
            if (scheduledOperationDto != null) scheduledOperationDto.toUiScheduledOperation() else null
        if (uiScheduledOperation != null) {
            updateData(uiScheduledOperation)
            _uiState.update {
                val activeSchedule = uiScheduledOperation
                BaseScheduledActionUIState.ActiveScheduleState(activeSchedule)
            }
        } else {
            _uiState.update {
                BaseScheduledActionUIState.Initialization
            }
        }
    }
}
