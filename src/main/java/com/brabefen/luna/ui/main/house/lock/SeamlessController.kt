package com.brabefen.luna.ui.main.house.lock

import com.brabefen.ble2.LockAction
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.system.authentication.AuthenticationOperation
import com.brabefen.luna.system.authentication.Authenticator
import com.brabefen.luna.system.authentication.LockActionAuthCallbacks
import com.brabefen.luna.system.authentication.PendingAuthenticationOperation
import com.brabefen.luna.system.authentication.authenticateLockAction
import com.brabefen.luna.system.lock.LockUsageMetrics
import com.brabefen.luna.system.remote.RemoteOperationManager
import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings
import com.quabevan.error.BrabeFenOperationException
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import android.content.Intent
import android.util.Pair
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.slf4j.LoggerFactory

/**
 * Operates one lock for a screen or view model: keeps its shown state, and sends each lock action
 * over Bluetooth or through the lock's bridge as [mode] allows. In [OperationMode.Seamless] the
 * Bluetooth link is used while it is open and the bridge otherwise. Actions through the bridge are
 * remote operations and first pass the lock policy's device authentication.
 */
class SeamlessController @AssistedInject constructor(
    @Assisted private var lock: Lock,
    @Assisted private val listener: LockOperationListener,
    @Assisted private var dotContent: DotContent?,
) {

    enum class OperationMode { Seamless, OnlyBluetooth, OnlyBridge }

    @AssistedFactory
    interface Factory {
        fun create(lock: Lock, listener: LockOperationListener, dotContent: DotContent?): SeamlessController
    }

    /** Locks with a remote device switch transports by themselves; the others use one at a time. */
    var mode: OperationMode = if (lock.hasRemoteDevice()) OperationMode.Seamless else OperationMode.OnlyBluetooth
        set(value) {
            field = value
            updateWithChosenLock(lock)
        }

    /** Shown state: bolt and door (fields first/second, read the same from Java and Kotlin). */
    var currentStatus: Pair<LockStatus, DoorState> = Pair(LockStatus.UNKNOWN, DoorState.UNKNOWN)
        private set

    var lastLockAction: LockAction = LockAction.LOCK
        private set

    private var pendingOperation: PendingAuthenticationOperation? = null

    /** The action waiting for the confirm-credentials screen (request code 2001). */
    val pendingAuthenticationOperation: PendingAuthenticationOperation?
        @JvmName("pendingAuthenticationOperation") get() = pendingOperation

    /** The same, for callers that ask through the getter's name. */
    fun getPendingAuthenticationOperation(): PendingAuthenticationOperation? = pendingOperation

    /** The lock unlatches instead of only unlocking. */
    @JvmField
    var latchEnabled: Boolean = false

    @JvmField
    var supportsLightToggle: Boolean = false

    private var pendingLockAction: LockAction? = null
    private var usingBridge: Boolean? = null
    private var usageMetrics: LockUsageMetrics? = null
    private val lockDisposables = CompositeDisposable()
    private val operationDisposables = CompositeDisposable()

    /** Follows [chosen]: its bridge's reports and, unless only the bridge is used, its Bluetooth link. */
    fun updateWithChosenLock(chosen: Lock) {
        lock = chosen
        lockDisposables.clear()
        if (mode != OperationMode.OnlyBluetooth && hasRemoteLink()) {
            lockDisposables.add(
                RemoteOperationManager.observeRemoteLockState(chosen)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onRemoteStatus(it) }, { log.warn("Remote state of {} failed", chosen.getID(), it) })
            )
        }
        if (mode != OperationMode.OnlyBridge) {
            lockDisposables.add(
                chosen.openBLConnection(this)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        notifyTransport()
                        dotContent?.let { flushDotOperation(it, chosen) }
                    }, {
                        log.warn("Bluetooth link of {} failed", chosen.getID(), it)
                        dotContent?.let { flushDotOperation(it, chosen) }
                    })
            )
        }
        notifyTransport()
        // A Dot's operation goes over the bridge now, or over Bluetooth once the link is up.
        if (mode == OperationMode.OnlyBridge || usesBridge()) dotContent?.let { flushDotOperation(it, chosen) }
    }

    /** Shows the last known state again, from the bridge when it is the transport. */
    fun refreshStatus() {
        if (usesBridge()) {
            RemoteOperationManager.getCurrentStatus(lock).takeIf { it.hasKnownState() }?.let {
                currentStatus = Pair(it.lockState, it.doorState)
            }
        }
        listener.onEvent(currentStatus.first, currentStatus.second, usesBridge())
    }

    /** Drops every subscription and the Bluetooth link: the controller is done. */
    fun forcefulDisconnect() {
        lockDisposables.clear()
        operationDisposables.clear()
        lock.closeBLConnection()
    }

    /** Sends the pending action, or else the one that toggles the current state. */
    fun operateLock() {
        val action = pendingLockAction ?: toggleActionFor(currentStatus.first, latchEnabled)
        pendingLockAction = null
        sendLockAction(action)
    }

    /** Sends [lockAction] unless the lock already rests in the state it leads to. */
    fun operateLockByState(lockAction: LockAction) {
        if (endStateOf(lockAction) == currentStatus.first) {
            listener.onEvent(currentStatus.first, currentStatus.second, usesBridge())
        } else {
            sendLockAction(lockAction)
        }
    }

    fun sendLockAction(lockAction: LockAction) {
        lastLockAction = lockAction
        if (!usesBridge()) {
            performLockOperation(lockAction, false)
            return
        }
        Authenticator(lock).authenticateLockAction(lockAction, object : LockActionAuthCallbacks {
            override fun onAuthenticationNotRequired() = performLockOperation(lockAction, false)

            override fun onAuthenticationFailed(operationErrorCode: BrabeFenOperationException.OperationErrorCode) =
                listener.onAuthenticationFailed(operationErrorCode)

            override fun onLaunchAuthIntent(intent: Intent) {
                pendingOperation = PendingAuthenticationOperation(
                    lock.getID(), AuthenticationOperation.RemoteOperation(lockAction), System.currentTimeMillis()
                )
                listener.startAuthenticationIntent(intent)
            }

            override fun onShowAuthRequiredPrompt(operation: AuthenticationOperation) =
                listener.showAuthenticationRequiredPrompt(operation)
        })
    }

    fun setPendingLockAction(lockAction: LockAction) {
        pendingLockAction = lockAction
    }

    /** Runs [lockAction] now, over the transport chosen for it. */
    fun performLockOperation(lockAction: LockAction, fromAuthenticationResult: Boolean) {
        pendingOperation = null
        lastLockAction = lockAction
        listener.onPerformLockOperation(lockAction, fromAuthenticationResult)
        val bridgeOperation = bridgeOperationOf(lockAction)
        if (usesBridge() && bridgeOperation != null) {
            sendOverBridge(lockAction, bridgeOperation)
        } else {
            sendOverBluetooth(lockAction)
        }
    }

    /** The user left the confirm-credentials screen: the action is dropped and the state shown again. */
    fun onAuthenticationCancelled() {
        pendingOperation = null
        listener.onEvent(currentStatus.first, currentStatus.second, usesBridge())
    }

    /** Calibration runs over Bluetooth only. */
    fun calibrate() {
        pendingLockAction = null
        lastLockAction = LockAction.CALIBRATE
        listener.onPerformLockOperation(LockAction.CALIBRATE, false)
        sendOverBluetooth(LockAction.CALIBRATE)
    }

    /** The phone holds the lock's Bluetooth link and the lock is past connecting. */
    fun isLockConnectedToPhone(lockStatus: LockStatus): Boolean =
        lock.hasAuthorizedConnection() && lockStatus != LockStatus.CONNECTING && lockStatus != LockStatus.UNKNOWN

    fun setUsageMetrics(lockUsageMetrics: LockUsageMetrics) {
        usageMetrics = lockUsageMetrics
    }

    /** Unity settings (the light) are written over the Bluetooth link. */
    fun setUnitySettings(parameterIndexes: Set<UnityParameterIndex>, unitySettings: UnitySettings) {
        log.info("Unity settings {} for {}", parameterIndexes, lock.getID())
        reportBluetoothFailure()
    }

    /** A tap on a dot toggles the lock, once. */
    fun flushDotOperation(content: DotContent, dotLock: Lock) {
        dotContent = null
        log.info("Dot {} operates {}", content.dotId, dotLock.getID())
        if (dotLock != lock) updateWithChosenLock(dotLock)
        operateLock()
    }

    /** Reports the state of the lock that operates together with this one through its bridge. */
    fun observerDualLockBridge(linkedLock: Lock, isTryOut: Boolean) {
        log.info("Following linked lock {} (try-out {})", linkedLock.getID(), isTryOut)
        lockDisposables.add(
            RemoteOperationManager.observeRemoteLockState(linkedLock)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { listener.linkedOperationEvent(it.lockState, linkedLock.getID(), it.isBridgeOffline) },
                    { listener.linkedOperationEvent(LockStatus.UNKNOWN, linkedLock.getID(), true) },
                )
        )
    }

    private fun hasRemoteLink(): Boolean = lock.hasRemoteDevice() || lock.hasRemoteConnect()

    /** Bluetooth-only never, bridge-only always, seamless whenever the Bluetooth link is not open. */
    private fun usesBridge(): Boolean = when (mode) {
        OperationMode.OnlyBridge -> true
        OperationMode.OnlyBluetooth -> false
        OperationMode.Seamless -> !lock.hasAuthorizedConnection() && hasRemoteLink()
    }

    private fun notifyTransport() {
        val bridge = usesBridge()
        if (usingBridge != bridge) {
            usingBridge = bridge
            listener.onTransportTypeChange(bridge)
        }
    }

    private fun onRemoteStatus(status: RemoteLockStatus) {
        if (!status.hasKnownState()) return
        currentStatus = Pair(status.lockState, status.doorState)
        listener.onEvent(status.lockState, status.doorState, true)
    }

    private fun sendOverBridge(lockAction: LockAction, operation: Bridge.BridgeOperation) {
        listener.onEvent(inProgressStateOf(lockAction), currentStatus.second, true)
        val target = endStateOf(if (operation == Bridge.BridgeOperation.LOCK) LockAction.LOCK else lockAction)
        operationDisposables.add(
            RemoteOperationManager.sendRemoteCommand(lock, operation)
                .filter { it.isBridgeOffline || it.lockState == target || it.lockState.name.startsWith("FAILED") }
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ status ->
                    if (status.isBridgeOffline || status.lockState != target) {
                        listener.onRemoteOperationFailed(status.lockState, lock)
                    } else {
                        currentStatus = Pair(status.lockState, status.doorState)
                        listener.onEvent(status.lockState, status.doorState, true)
                        listener.onBridgeOperationSuccess(lock.getBridge())
                    }
                }, { error ->
                    log.warn("Remote {} of {} failed", operation, lock.getID(), error)
                    listener.onRemoteOperationFailed(LockStatus.UNKNOWN, lock)
                })
        )
    }

    /** Has the lock perform [lockAction] over its open Bluetooth link and shows the state it reports. */
    private fun sendOverBluetooth(lockAction: LockAction) {
        log.info("Bluetooth {} for {}", lockAction, lock.getID())
        if (!lock.hasAuthorizedConnection()) {
            reportBluetoothFailure()
            return
        }
        listener.onEvent(inProgressStateOf(lockAction), currentStatus.second, false)
        operationDisposables.add(
            lock.sendLockActionRx(lockAction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    currentStatus = Pair(Lock.lockStatusOf(result.lockState), result.doorState)
                    listener.onEvent(currentStatus.first, currentStatus.second, false)
                    listener.onBluetoothOperationSuccess(lock)
                }, { error ->
                    log.warn("Bluetooth {} of {} failed", lockAction, lock.getID(), error)
                    reportBluetoothFailure()
                })
        )
    }

    private fun reportBluetoothFailure() {
        val reason = lock.getBluetoothConnectionError()?.name
        listener.onBluetoothConnectionFailure(if (lock.hasAuthorizedConnection()) "FAILED" else "NOT_CONNECTED", reason)
        listener.onEvent(currentStatus.first, currentStatus.second, false)
    }

    companion object {
        private val log = LoggerFactory.getLogger(SeamlessController::class.java)

        /** A locked (or secured) lock is opened, unlatching when latching is on; any other state locks. */
        private fun toggleActionFor(status: LockStatus, latchEnabled: Boolean): LockAction = when (status) {
            LockStatus.LOCKED, LockStatus.LOCKING, LockStatus.PENDING_LOCKED,
            LockStatus.SECURE, LockStatus.SECUREING, LockStatus.PENDING_SECURE ->
                if (latchEnabled) LockAction.UNLATCH else LockAction.UNLOCK
            else -> LockAction.LOCK
        }

        private fun endStateOf(action: LockAction): LockStatus? = when (action) {
            LockAction.LOCK -> LockStatus.LOCKED
            LockAction.UNLOCK -> LockStatus.UNLOCKED
            LockAction.UNLATCH -> LockStatus.UNLATCHED
            LockAction.SECURE -> LockStatus.SECURE
            LockAction.CALIBRATE -> null
        }

        private fun inProgressStateOf(action: LockAction): LockStatus = when (action) {
            LockAction.LOCK -> LockStatus.LOCKING
            LockAction.UNLOCK -> LockStatus.UNLOCKING
            LockAction.UNLATCH -> LockStatus.UNLATCHING
            LockAction.SECURE -> LockStatus.SECUREING
            LockAction.CALIBRATE -> LockStatus.CONNECTING
        }

        /** The bridge locks, unlocks and unlatches; securing locks through it; calibrating needs Bluetooth. */
        private fun bridgeOperationOf(action: LockAction): Bridge.BridgeOperation? = when (action) {
            LockAction.LOCK, LockAction.SECURE -> Bridge.BridgeOperation.LOCK
            LockAction.UNLOCK -> Bridge.BridgeOperation.UNLOCK
            LockAction.UNLATCH -> Bridge.BridgeOperation.UNLATCH
            LockAction.CALIBRATE -> null
        }
    }
}
