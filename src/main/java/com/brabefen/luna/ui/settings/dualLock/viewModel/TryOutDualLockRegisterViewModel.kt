/*
 * Runs a screen where the user tries out a linked pair of locks by operating the primary lock and
 * waiting for the secondary lock to report the matching state. The init block loads both locks
 * from the repository and parses the try-out type. It then builds a SeamlessController for the
 * primary lock with this view model's listener and starts observing the secondary lock's bridge.
 * Controller callbacks write to several private state flows that are combined into one view state,
 * while one-off outcomes go out on a shared event flow. Each lock operation starts a 20-second
 * timer that emits an error unless a linked event cancels it first.
 */
package com.brabefen.luna.ui.settings.dualLock.viewModel

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.LockAction
import com.brabefen.ble2.proto.DoorState
import com.quabevan.ble2.proto.UnitySettings
import com.brabefen.luna.Injector
import com.brabefen.luna.R
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.authentication.AuthenticationOperation
import com.brabefen.luna.ui.main.house.lock.LockOperationListener
import com.brabefen.luna.ui.main.house.lock.SeamlessController
import com.brabefen.luna.ui.settings.dualLock.model.ConnectionStatus
import com.brabefen.luna.ui.settings.dualLock.model.DualLockEventType
import com.quabevan.error.BrabeFenOperationException
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.properties.Delegates
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The tryOutType argument must match a DualLockEventType constant name once upper-cased. The two
 * lock ids are looked up in the repository during init.
 */
@HiltViewModel(assistedFactory = TryOutDualLockRegisterViewModelFactory::class)
class TryOutDualLockRegisterViewModel @AssistedInject constructor(
    @Assisted("primaryDualLockId") private val primaryLockId: String,
    @Assisted("secondaryLockId") private val secondaryLockId: String,
    @Assisted("tryOutType") private val tryOutType: String,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    application: Application
) : AndroidViewModel(application) {

    /**
     * One-shot outcomes sent through mutableEvents. That flow is created with no replay, so an
     * event emitted while nothing is collecting is not kept for later collectors.
     */
    sealed class Event {
        data class LinkedOperationSuccess(val eventType: DualLockEventType, val message: String) :
            Event()

        object LinkedOperationError : Event()
        data class Authentication(val intent: Intent) : Event()
        data class AuthenticationRequired(val operation: AuthenticationOperation) : Event()
        object InitError : Event()
    }

    /**
     * Both names stay empty until init finds both locks, so messages built earlier get empty
     * names.
     */
    data class LockNames(
        val primaryLockName: String = "",
        val secondaryLockName: String = ""
    )

    /**
     * Holds the status and door state of the primary lock as last reported through onEvent, or as
     * set by the long-press handlers.
     */
    data class LockViewState(
        val lockStatus: LockStatus = LockStatus.UNKNOWN,
        val doorState: DoorState = DoorState.UNKNOWN
    )

    /**
     * The property order must match the argument order of the combine call below, because the
     * constructor reference is used directly as the combine transform.
     */
    data class TryOutViewState(
        val connectionStatus: ConnectionStatus = ConnectionStatus.UNKNOWN,
        val lockNames: LockNames = LockNames(),
        val lockViewState: LockViewState = LockViewState(),
        val hintMessage: String = "",
        val loadingMessage: String = ""
    )


    /**
     * Both lock fields are set only inside the init coroutine, and only when both repository
     * lookups succeed. Methods that read them depend on that having happened.
     */
    private lateinit var primaryLock: Lock
    private lateinit var secondaryLock: Lock

    /**
     * Created in init with lockOperationListener, so every callback below comes from this
     * controller. onCleared checks isInitialized before using it.
     */
    private lateinit var seamlessController: SeamlessController

    /**
     * Selects which target state counts as success in linkedOperationEvent and which hints onEvent
     * shows.
     */
    private lateinit var eventType: DualLockEventType

    /**
     * Set by onEvent when the primary lock reports the state listed for the current type.
     * onPerformLockOperation reads it to decide whether to show the linked loading message, and
     * only revertStatus clears it.
     */
    private var secondaryLinkPending: Boolean = false

    /**
     * Stops a second success event from being sent for one attempt. revertStatus resets it.
     */
    private var linkedOperationDone: Boolean = false

    /**
     * Holds the single pending timeout coroutine. startTimeoutTimer cancels any previous one
     * before replacing it.
     */
    private var timeoutJob: Job? = null

    private val connectionStatusFlow = MutableStateFlow(ConnectionStatus.UNKNOWN)
    private val lockNamesFlow = MutableStateFlow(LockNames())
    private val lockViewStateFlow = MutableStateFlow(LockViewState())

    private val hintMessageFlow = MutableStateFlow("")
    private val loadingMessageFlow = MutableStateFlow("")

    /**
     * WhileSubscribed with no timeout stops combining as soon as the last collector leaves. Until
     * the first combination, collectors see a default TryOutViewState.
     */
    private val viewStateFlow = combine(
        connectionStatusFlow, lockNamesFlow,
        lockViewStateFlow, hintMessageFlow,
        loadingMessageFlow,
        ::TryOutViewState
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(), TryOutViewState())


    private val mutableEvents = MutableSharedFlow<Event>()
    val event = mutableEvents.asSharedFlow()

    /**
     * Returns true only when the primary lock's capabilities allow secure-mode mobile control, the
     * controller's current pair is LOCKED and CLOSED, and the try-out type is SECURE. All three
     * touch handlers return early when it is false.
     */
    private fun isSecureTryOutAvailable(): Boolean {
        if (primaryLock.capabilities == null) {
            return false
        }
        return primaryLock.capabilities?.let {
            return@let (it.supportsSecureModeMobileControl
                && seamlessController.currentStatus.first == LockStatus.LOCKED
                && seamlessController.currentStatus.second == DoorState.CLOSED
                    && eventType == DualLockEventType.SECURE)
        } ?: false
    }


    /**
     * Cancels the timeout job only while it is still active. If no timer exists, or it has already
     * fired, nothing happens.
     */
    fun cancelTimeoutTask() {
        log.info("cancel the operate timeout task")
        timeoutJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
    }

    /**
     * Only RESULT_OK resumes work. The pending operation must pass verifyLockAndTimeStamp against
     * the primary lock and must be a RemoteOperation, and its lock action is then re-sent with
     * true as the second argument. A pending operation that fails the check is treated the same as
     * a missing one and logged as an error.
     */
    fun authenticationRequestResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            seamlessController.getPendingAuthenticationOperation()?.takeIf { it.verifyLockAndTimeStamp(primaryLock) }
                ?.also {
                    log.debug("Authentication successful. Sending: {}", it)
                    val operation = it.authenticationOperation
                    if (operation is AuthenticationOperation.RemoteOperation) {
                        seamlessController.performLockOperation(operation.lockAction, true)
                    } else {
                        log.warn("Not intent operation: $operation")
                    }
                }
                ?: log.error("Authentication successful, but there is no pending remote operation")
        } else {
            log.debug("Authentication cancelled")
        }
    }

    /**
     * isConnecting matters only in seamless mode. For example, seamless mode, not connecting and
     * usingVenus false gives SEAMLESS_BLE, while non-seamless mode with usingVenus true gives
     * REMOTE_ON whatever isConnecting is.
     */
    fun computeConnectionStatus(isSeamlessMode: Boolean, isConnecting: Boolean, usingVenus: Boolean): ConnectionStatus {
        return if (isSeamlessMode) {
            if (isConnecting) {
                ConnectionStatus.SEAMLESS_CONNECTING
            } else {
                if (usingVenus) {
                    ConnectionStatus.SEAMLESS_REMOTE
                } else {
                    ConnectionStatus.SEAMLESS_BLE
                }
            }
        } else {
            if (usingVenus) ConnectionStatus.REMOTE_ON else ConnectionStatus.REMOTE_OFF
        }
    }

    /**
     * Picks the in-progress string for the type and fills in lockName. showLinkedLoadingMessage
     * calls it with the secondary lock's name.
     */
    fun buildEventMessage(tryOutType: DualLockEventType, lockName: String): String {
        return when (tryOutType) {
            DualLockEventType.LOCK -> getApplication<Application>().getString(R.string.dual_lock_tryout_status_locking, lockName)
            DualLockEventType.UNLOCK -> getApplication<Application>().getString(R.string.dual_lock_tryout_status_unlocking, lockName)
            DualLockEventType.SECURE -> getApplication<Application>().getString(R.string.dual_lock_tryout_status_secure, lockName)
        }
    }

    /**
     * Reached only from touchActionUp after a press held for more than 3 seconds.
     */
    private fun secureLock() {
        seamlessController.operateLockByState(LockAction.SECURE)
    }

    /**
     * Most callbacks are no-ops. Only the linked-operation, authentication, transport, event and
     * perform-operation callbacks change state or emit events.
     */
    private val lockOperationListener = object : LockOperationListener {
        override fun getResources(): Resources {
            return getApplication<Application>().resources
        }

        override fun linkedOperationEvent(
            lockStatus: LockStatus?,
            linkedLockId: String?,
            linkedOperationError: Boolean
        ) {
            // Any linked event stops the timeout, even one for another lock id or a non-target
            // status, so waiting continues after that without a timer.
            cancelTimeoutTask()
            viewModelScope.launch(dispatcher) {
                if (linkedOperationError) {
                    mutableEvents.emit(Event.LinkedOperationError)
                } else {
                    lockStatus?.let { it ->
                        linkedLockId?.let {
                            // Events are dropped once success was already sent, when lockStatus or
                            // linkedLockId is null, or when the id is not the secondary lock's id.
                            if (!linkedOperationDone && linkedLockId == secondaryLockId) {
                                val secondLockName = lockNamesFlow.value.secondaryLockName
                                // Success needs the reported status to equal the type's target
                                // state: UNLOCK needs UNLOCKED, LOCK needs LOCKED and SECURE needs
                                // SECURE. Any other status is only logged.
                                when (eventType) {
                                    DualLockEventType.UNLOCK -> {
                                        if (lockStatus == LockStatus.UNLOCKED) {
                                            linkedOperationDone = true
                                            mutableEvents.emit(
                                                Event.LinkedOperationSuccess(
                                                    DualLockEventType.UNLOCK,
                                                    String.format(getApplication<Application>().getString(
                                                        R.string.dual_lock_tryout_success_unlock), secondLockName)))
                                        } else {
                                            log.info("we should waiting for unlocked state")
                                        }
                                    }
                                    DualLockEventType.LOCK -> {
                                        if (lockStatus == LockStatus.LOCKED) {
                                            linkedOperationDone = true
                                            mutableEvents.emit(
                                                Event.LinkedOperationSuccess(
                                                    DualLockEventType.LOCK,
                                                    String.format(getApplication<Application>().getString(
                                                        R.string.dual_lock_tryout_success_lock), secondLockName)))
                                        } else {
                                            log.info("we should waiting for locked state")
                                        }
                                    }
                                    DualLockEventType.SECURE -> {
                                        if (lockStatus == LockStatus.SECURE) {
                                            linkedOperationDone = true
                                            mutableEvents.emit(
                                                Event.LinkedOperationSuccess(
                                                    DualLockEventType.SECURE,
                                                    String.format(getApplication<Application>().getString(
                                                        R.string.dual_lock_tryout_success_secure), secondLockName)))
                                        } else {
                                            log.info("we should waiting for secure state")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun startAuthenticationIntent(intent: Intent?) {
            // Runs on viewModelScope's default dispatcher rather than the injected IO dispatcher.
            // A null intent emits nothing.
            viewModelScope.launch {
                if (intent != null) {
                    mutableEvents.emit(Event.Authentication(intent))
                } else {
                    log.warn("Authentication intent is null, cannot start it")
                }
            }
        }

        override fun showAuthenticationRequiredPrompt(operation: AuthenticationOperation?) {
            viewModelScope.launch {
                if (operation != null) {
                    mutableEvents.emit(Event.AuthenticationRequired(operation))
                } else {
                    log.warn("Authentication operation is null")
                }
            }
        }

        // This and the other ignored callbacks leave all state untouched.
        override fun scheduleForceUnlockPopup(enable: Boolean, newLockStatus: LockStatus?) {
            // ignore
        }

        override fun onBluetoothOperationSuccess(lock: Lock?) {
            // ignore
        }

        override fun onBluetoothConnectionFailure(result: String?, errorString: String?) {
            // ignore
        }

        override fun onBridgeOperationSuccess(bridge: Bridge?) {
            // ignore
        }

        override fun onTransportTypeChange(usingVenus: Boolean) {
            // isConnecting comes from the latest lockViewStateFlow value, so it reflects the last
            // onEvent status, or the long-press status if that came later.
            viewModelScope.launch(dispatcher) {
                val isSeamlessMode = (seamlessController.mode == SeamlessController.OperationMode.Seamless)
                val isConnecting = (lockViewStateFlow.value.lockStatus == LockStatus.CONNECTING)
                connectionStatusFlow.update {
                    computeConnectionStatus(isSeamlessMode, isConnecting, usingVenus)
                }
            }
        }

        override fun onRemoteOperationFailed(lockStatus: LockStatus?, lock: Lock?) {
            // ignore
        }

        override fun onManageBatteryNotification() {
            // ignore
        }

        // The view state is replaced before the hint is chosen. A null status or door state
        // becomes UNKNOWN.
        override fun onEvent(newLockStatus: LockStatus?, newDoorState: DoorState?, isRemoteEvent: Boolean) {
            log.info("try out the linked lock, get new lock status: $newLockStatus, new door state: $newDoorState")
            viewModelScope.launch(dispatcher) {
                lockViewStateFlow.update { LockViewState(
                    newLockStatus ?: LockStatus.UNKNOWN,
                    newDoorState ?: DoorState.UNKNOWN) }
                // Hint texts are raw string resource ids, picked by try-out type and primary lock state
                when (eventType) {
                    // Under LOCK, only UNLOCKED marks the link as pending. Under UNLOCK and
                    // SECURE, only LOCKED does. Statuses other than LOCKED and UNLOCKED change
                    // neither the hint nor the flag.
                    DualLockEventType.LOCK -> {
                        when (newLockStatus) {
                            LockStatus.LOCKED -> {
                                setHintMessage(2132084588)
                            }
                            LockStatus.UNLOCKED -> {
                                setHintMessage(2132084589)
                                secondaryLinkPending = true
                            }

                            else -> {}
                        }
                    }

                    DualLockEventType.UNLOCK -> {
                        when (newLockStatus) {
                            LockStatus.LOCKED -> {
                                setHintMessage(2132084595)
                                secondaryLinkPending = true
                            }
                            LockStatus.UNLOCKED -> {
                                setHintMessage(2132084594)
                            }

                            else -> {}
                        }
                    }

                    DualLockEventType.SECURE -> {
                        when (newLockStatus) {
                            LockStatus.LOCKED -> {
                                setHintMessage(2132084591)
                                secondaryLinkPending = true
                            }
                            LockStatus.UNLOCKED -> {
                                setHintMessage(2132084590)
                            }

                            else -> {}
                        }
                    }
                }
            }
        }

        // Every operation restarts the 20-second timer. The loading message replaces the hint only
        // after onEvent has set secondaryLinkPending.
        override fun onPerformLockOperation(lockAction: LockAction?, isFromAuthenticationResult: Boolean) {
            startTimeoutTimer()
            if (secondaryLinkPending) {
                showLinkedLoadingMessage()
            }
        }

        override fun onUnitySettings(unitySettings: UnitySettings?) {
            // ignore
        }

        override fun onSaveDeviceLocation(lock: Lock?, entered: Boolean?) {
            // ignore
        }

        override fun showRepairFlow(enable: Boolean) {
            // ignore
        }

        override fun onCheckNestStatus(lockAction: LockAction?) {
            // ignore
        }

        override fun onCheckPendingKeypad() {
            // ignore
        }

        override fun onAuthenticationFailed(operationErrorCode: BrabeFenOperationException.OperationErrorCode) {
            // ignore
        }

        override fun showKeyExchangeDialog() {
            // ignore
        }

        override fun onUpdateUIWithLock(hasAccessNow: Boolean, nextAccessTime: String?) {
            // ignore
        }

        override fun onDisplayText(text: String?) {
            // ignore
        }

        override fun onCheckPendingDoorPositionSensor() {
            // ignore
        }
    }

    /**
     * Lookups run on the IO dispatcher. If either lock is missing, no lateinit field is assigned
     * and InitError is emitted, so later calls that touch those fields would fail.
     */
    init {
        viewModelScope.launch(dispatcher) {
            val targetLock = lockRepository.lockFromDB(primaryLockId)
            val secondaryLock = lockRepository.lockFromDB(secondaryLockId)
            if (targetLock != null && secondaryLock != null) {
                this@TryOutDualLockRegisterViewModel.primaryLock = targetLock
                this@TryOutDualLockRegisterViewModel.secondaryLock = secondaryLock
                // valueOf throws if the upper-cased text is not a DualLockEventType name, and that
                // throw happens inside this coroutine.
                eventType = DualLockEventType.valueOf(tryOutType.uppercase(Locale.getDefault()))
                seamlessController = Injector.getAppEntryPoint().seamlessControllerFactory().create(
                    primaryLock, lockOperationListener, null)
                // The controller is pointed at the primary lock first, then told to observe the
                // secondary lock, and only after that are the names published for the messages.
                seamlessController.updateWithChosenLock(primaryLock)
                seamlessController.observerDualLockBridge(secondaryLock, true)
                lockNamesFlow.update { LockNames(primaryLock.name, secondaryLock.name) }
            } else {
                mutableEvents.emit(Event.InitError)
            }
        }
    }

    /**
     * Returns the launched Job. It needs init to have created seamlessController.
     */
    fun operateLock() = viewModelScope.launch(dispatcher) {
        seamlessController.operateLock()
    }

    /**
     * Clears both per-attempt flags, points the controller at the primary lock again and stops the
     * timer. Hint and loading messages are left as they are.
     */
    fun revertStatus() {
        secondaryLinkPending = false
        linkedOperationDone = false
        seamlessController.updateWithChosenLock(primaryLock)
        cancelTimeoutTask()
    }

    /**
     * Set only by onLongClickListener and always cleared at the end of touchActionUp.
     */
    private var longPressed: Boolean = false

    /**
     * Delegates.notNull throws if this is read before touchActionDown has set it. touchActionDown
     * sets it only when secure try-out is available.
     */
    private var touchStartTime: Long by Delegates.notNull()

    private var touchEndTime: Long by Delegates.notNull()

    /**
     * The resource is formatted with the primary name as the first argument and the secondary name
     * as the second. Clearing the loading message means only one of the two texts shows at a time.
     */
    fun setHintMessage(hintRes: Int) {
        hintMessageFlow.update { getApplication<Application>().getString(hintRes,
            lockNamesFlow.value.primaryLockName, lockNamesFlow.value.secondaryLockName) }
        loadingMessageFlow.update { "" }
    }

    /**
     * This is the reverse of setHintMessage: it shows the loading text and clears the hint.
     */
    private fun showLinkedLoadingMessage() {
        loadingMessageFlow.update {
            buildEventMessage(eventType, lockNamesFlow.value.secondaryLockName)
        }
        hintMessageFlow.update { "" }
    }

    /**
     * Cancelling first keeps at most one timer alive. After 20000 ms the same LinkedOperationError
     * as a failed linked operation is emitted.
     */
    private fun startTimeoutTimer() {
        cancelTimeoutTask()
        timeoutJob = viewModelScope.launch {
            delay(20000L)
            log.debug("dual lock try out timeout")
            mutableEvents.emit(Event.LinkedOperationError)
        }
    }

    fun touchActionDown() {
        if (!isSecureTryOutAvailable()) {
            return
        }
        touchStartTime = System.currentTimeMillis()
    }

    /**
     * Shows PENDING_SECURE with the door closed as soon as the long press registers, before the
     * user releases.
     */
    fun onLongClickListener() {
        if (!isSecureTryOutAvailable()) {
            return
        }
        longPressed = true
        lockViewStateFlow.update { LockViewState(LockStatus.PENDING_SECURE, DoorState.CLOSED) }
    }

    fun touchActionUp() {
        if (!isSecureTryOutAvailable()) {
            return
        }
        touchEndTime = System.currentTimeMillis()
        if (longPressed) {
            // For example, a press down at 1000 ms and up at 4500 ms lasts 3500 ms and secures the
            // lock. An up at 3800 ms lasts 2800 ms and only restores the LOCKED display.
            if ((touchEndTime - touchStartTime) > 3000) {
                /*
                 * A long click is followed by touchActionUp as well, so only
                 * secure the lock when the press was held for more than 3s
                 */
                secureLock()
            } else {
                // This undoes the PENDING_SECURE display that onLongClickListener set.
                lockViewStateFlow.update { LockViewState(LockStatus.LOCKED, DoorState.CLOSED) }
            }
        }
        longPressed = false
    }

    /**
     * The controller is disconnected only if init created it. The timer is cancelled in every case
     * before the scope is cleared.
     */
    override fun onCleared() {
        if (::seamlessController.isInitialized) {
            seamlessController.forcefulDisconnect()
        }
        cancelTimeoutTask()
        super.onCleared()
    }

    /**
     * This is the combined view state that the screen collects.
     */
    val state = viewStateFlow

    companion object {
        /**
         * The logger is named after the class's simple name.
         */
        private val log: Logger = LoggerFactory.getLogger(TryOutDualLockRegisterViewModel::class.simpleName)
    }
}
