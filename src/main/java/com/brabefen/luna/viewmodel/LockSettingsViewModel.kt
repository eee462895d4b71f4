/*
 * Drives a lock settings screen: it loads a lock from the repository, opens and reopens a managed
 * Bluetooth connection to it, refreshes its stored info, reads or writes its Shabbat mode, and
 * reports every outcome to the view as a RefreshState through viewState. A progress indicator
 * follows a bitmask protocol. startRefresh clears the masks and expects the end step, each update
 * method adds its own bit to the expected mask, and each finished step ORs its bit into the
 * completed mask until the two masks match. Background work runs on the injected IO dispatcher and
 * switches to the main thread, or uses postValue, before touching viewState. onCleared closes the
 * connection and disposes the remote-state subscription.
 */
package com.brabefen.luna.viewmodel

import android.content.Intent
import android.content.res.Resources

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.ble2.LockAction
import com.brabefen.ble2.proto.DoorState
import com.quabevan.ble2.proto.UnitySettings
import com.brabefen.luna.Injector
import com.brabefen.luna.R
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.authentication.AuthenticationOperation
import com.brabefen.luna.system.remote.RemoteOperationManager
import com.brabefen.luna.ui.main.house.lock.LockOperationListener
import com.brabefen.luna.ui.main.house.lock.SeamlessController
import com.brabefen.luna.ui.settings.shabbatMode.enums.ShabbatModeEnableState
import com.brabefen.luna.ui.settings.shabbatMode.extension.getShabbatModeEnableState
import com.brabefen.luna.utils.AuResult
import com.quabevan.error.BrabeFenOperationException

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * lockId, Resources and the connection are supplied through the assisted factory when the model is
 * created, while the repository and dispatcher are injected.
 */
@HiltViewModel(assistedFactory = LockSettingsViewModelFactory::class)
class LockSettingsViewModel @AssistedInject constructor(
    @Assisted val lockId: String,
    @Assisted private val source: Resources,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    @Assisted  private val managedLockConnection: ManagedLockConnection,
) : ViewModel() {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LockSettingsViewModel::class.java)

        /**
         * Single-bit flags (1, 2, 4, 8) so several steps fit in one Int; with the static,
         * capabilities and end steps expected, the full mask is 1 or 2 or 8 = 11.
         */
        private const val RUN_UPDATE_STATIC_ENTRIES = 1 shl 0
        private const val RUN_UPDATE_CAPABILITIES_ENTRIES = 1 shl 1
        private const val RUN_OPEN_LOCK_CONNECTION = 1 shl 2
        private const val RUN_START = 1 shl 3
        /**
         * Applies only the first remote status: it derives the Shabbat mode state from the remote
         * lock state, marks the static step done, then disposes the subscription so later remote
         * updates are ignored.
         */
        private fun onRemoteLockStatus(lock: Lock, model: LockSettingsViewModel, remoteLockStatus: RemoteLockStatus) {
            val shabbatModeEnableState = lock.getShabbatModeEnableState(remoteLockStatus.lockState)
            model.viewState.value = RefreshState.ShabbatMode(shabbatModeEnableState, !model.isRefreshComplete(RUN_UPDATE_STATIC_ENTRIES))
            model.subscription?.dispose()
        }
    }

    /**
     * Every message the screen receives through viewState; ThrowError carries a string resource id
     * for the text, and HideShowProcess toggles the progress indicator.
     */
    sealed class RefreshState {
        data object UpdateSetting : RefreshState()
        data class UpdateLock(val lock: Lock) : RefreshState()
        data class ShabbatMode(val shabbatMode: ShabbatModeEnableState, val isShown: Boolean) : RefreshState()
        data class ThrowError(val throwError: Throwable?, @StringRes val message: Int) : RefreshState()
        data class RefreshViewAction(val fullRefresh: Boolean, val lock: Lock?) : RefreshState()
        data class HideShowProcess(val isShow: Boolean) : RefreshState()
    }

    val viewState = MutableLiveData<RefreshState>()
    private var subscription: Disposable? = null
    private var connecting = false
    private var retryCount:Int = 0
    /**
     * Read once at construction; a successful open in openLockConnection replaces it with the
     * returned lock. While it is null, openLockConnection, updateCapabilitiesEntries and
     * updateStaticEntries only log an error, and updateShabbatMode only posts UpdateSetting.
     */
    private var lock: Lock? = lockRepository.lockFromDB(lockId)

    init {
        if(lock == null)
            logger.debug("Get lockFomDb - Lock is null")
    }

    /**
     * Listener handed to the seamless controller; every callback does nothing except getResources,
     * which returns the injected Resources.
     */
    private val operationListener = object : LockOperationListener {
        override fun onCheckPendingKeypad() = Unit
        override fun onManageBatteryNotification() = Unit
        override fun startAuthenticationIntent(intent: Intent?) = Unit
        override fun showAuthenticationRequiredPrompt(operation: AuthenticationOperation?) = Unit
        override fun onCheckNestStatus(lockAction: LockAction?) = Unit
        override fun onDisplayText(text: String?) = Unit
        override fun linkedOperationEvent(lockStatus: LockStatus?, linkedLockId: String?, linkedOperationError: Boolean) = Unit
        override fun onAuthenticationFailed(operationErrorCode: BrabeFenOperationException.OperationErrorCode) = Unit
        override fun showRepairFlow(enable: Boolean) = Unit
        override fun scheduleForceUnlockPopup(enable: Boolean, newLockStatus: LockStatus?) = Unit
        override fun onSaveDeviceLocation(lock: Lock?, entered: Boolean?) = Unit
        override fun onUpdateUIWithLock(hasAccessNow: Boolean, nextAccessTime: String?) = Unit
        override fun onUnitySettings(unitySettings: UnitySettings?) = Unit
        override fun onRemoteOperationFailed(lockStatus: LockStatus?, lock: Lock?) = Unit
        override fun onPerformLockOperation(lockAction: LockAction?, isFromAuthenticationResult: Boolean) = Unit
        override fun onBluetoothConnectionFailure(result: String?, errorString: String?) = Unit
        override fun onCheckPendingDoorPositionSensor() = Unit
        override fun onBluetoothOperationSuccess(lock: Lock?) = Unit
        override fun onBridgeOperationSuccess(bridge: Bridge?) = Unit
        override fun onEvent(newLockStatus: LockStatus?, newDoorState: DoorState?, isRemoteEvent: Boolean) = Unit
        override fun onTransportTypeChange(usingVenus: Boolean) = Unit
        override fun getResources(): Resources = source

        override fun showKeyExchangeDialog() = Unit
    }

    /**
     * With the expected mask back at zero, isRefreshComplete cannot report completion until new
     * steps are expected.
     */
    private fun resetRefreshMasks() {
        this.expectedRefreshMask = 0
        this.completedRefreshMask = 0
    }

    private var expectedRefreshMask = 0
    private var completedRefreshMask = 0
    private var seamlessController: SeamlessController? = null

    /**
     * Creates the controller on first use and caches it; lock!! requires a non-null lock, which
     * updateStaticEntries checks before calling.
     */
    private fun getSeamlessController(): SeamlessController {
        return seamlessController ?: Injector.getAppEntryPoint().seamlessControllerFactory().create(lock!!, operationListener, null).apply {
            seamlessController = this
        }

    }

    /**
     * A second call finds the subscription already null and only resets the masks again.
     */
    fun dispose() {
        subscription?.apply {
            if (!this.isDisposed) {
                this.dispose()
            }
            subscription = null
        }
        resetRefreshMasks()
    }

    // Marks the given step as done; true once every expected step has completed
    private fun isRefreshComplete(res: Int): Boolean {
        // ORing makes marking the same step twice a no-op, and bits stay set until
        // resetRefreshMasks. Example: with 11 expected, completing 2, then 1, then 8 gives 2, 3,
        // 11, and only the last call returns true.
        completedRefreshMask = res or completedRefreshMask
        return completedRefreshMask == expectedRefreshMask && expectedRefreshMask != 0
    }

    /**
     * Sets the RUN_START bit that startRefresh expects, so progress hides only after the caller
     * signals the end and every other expected step has finished.
     */
    fun endRefresh() = updateProcessState(RUN_START)
    fun expectEndRefresh() {
        expectedRefreshMask = expectedRefreshMask or RUN_START
    }
    fun expectCapabilitiesRefresh() {
        expectedRefreshMask = expectedRefreshMask or RUN_UPDATE_CAPABILITIES_ENTRIES
    }
    fun expectStaticRefresh() {
        expectedRefreshMask = expectedRefreshMask or RUN_UPDATE_STATIC_ENTRIES
    }


    /**
     * Each finished step re-emits the indicator state: hidden once all expected bits are set,
     * shown otherwise, so an early step keeps it visible.
     */
    private fun updateProcessState(res: Int) {
        if (isRefreshComplete(res)) {
            viewState.value = RefreshState.HideShowProcess(false)
        } else {
            viewState.value = RefreshState.HideShowProcess(true)
        }
    }

     override fun onCleared() {
        super.onCleared()
        // The connection is closed before dispose clears the subscription and masks.
        managedLockConnection.close()
        dispose()
    }

    /**
     * Call before the update methods; expecting RUN_START right after the reset keeps the masks
     * from matching until endRefresh runs.
     */
    fun startRefresh(){
        resetRefreshMasks()
        expectEndRefresh()
        viewState.value = RefreshState.HideShowProcess(true)
    }

    fun openLockConnection(reCall:Boolean=false){
        lock?.let{ lock ->
            logger.info("[Settings.UpdateFlow] openBLConnection starting")
            // Drops calls made while an open is in flight; the flag is cleared in every outcome
            // before the view is notified or a retry starts.
            if (connecting) {
                logger.debug("Lock is connecting...")
                return
            }
            connecting = true
            viewModelScope.launch(dispatcher) {
                // On failure, a call with reCall false reports the error at once, while a call
                // with reCall true calls itself again until retryCount reaches 3 and then reports
                // the loading error.
                when (val result = managedLockConnection.open(lock)) {
                    is AuResult.Success -> {
                        retryCount = 0
                        logger.info("[Settings.UpdateFlow] openBLConnection open")
                        this@LockSettingsViewModel.lock = result.value
                        connecting = false
                        // LiveData.setValue must run on the main thread, so the result is switched
                        // there from the IO dispatcher.
                        withContext(Dispatchers.Main) {
                            viewState.value = RefreshState.RefreshViewAction(true, this@LockSettingsViewModel.lock)
                        }
                    }
                    is AuResult.Failure -> {
                        if (!reCall || retryCount >= 3){
                            retryCount = 0
                            connecting = false
                            logger.error("[Settings.UpdateFlow] Error loading lock settings", result.error)
                            withContext(Dispatchers.Main) {
                                viewState.value = RefreshState.ThrowError(result.error, R.string.lock_settings_loading_error)
                            }
                        } else {
                            connecting = false
                            openLockConnection(true)
                            retryCount++
                        }
                    }
                }
            }
        } ?: run {
            logger.error("Lock is null")
        }
    }

    fun updateCapabilitiesEntries(){
        logger.info("[Settings.UpdateFlow] Started update non BLE entries")

        lock?.let { lock ->
            expectCapabilitiesRefresh()
            viewModelScope.launch(dispatcher) {
                runCatching {
                    lockRepository.coUpdateLockInfo(lock)
                }.onSuccess {
                    logger.debug("[Settings.UpdateFlow] Updating non BLE entries")
                    withContext(Dispatchers.Main) {
                        viewState.value = RefreshState.UpdateLock(lock)
                        updateProcessState(RUN_UPDATE_CAPABILITIES_ENTRIES)
                    }
                }.onFailure {
                    logger.error("[Settings.UpdateFlow] Error updating lock info", it)
                    withContext(Dispatchers.Main) {
                        viewState.value = RefreshState.UpdateLock(lock)
                        updateProcessState(RUN_UPDATE_CAPABILITIES_ENTRIES)
                    }
                }
            }
        } ?: run {
            logger.error("Lock is null")
        }
    }

    fun updateShabbatMode(isEnabled: Boolean) {
        // postValue is used here because this method posts both from the caller's thread and from
        // the IO coroutine; UpdateSetting is posted even when lock is null.
        viewState.postValue(RefreshState.UpdateSetting)
            lock?.let { lock ->
                if (lock.hasOpenBLConnection()) {
                    viewModelScope.launch(dispatcher) {
                        // runCatching with getOrNull sends both a thrown error and a null result
                        // from setShabbatModeEnabled down the same error path.
                        val response = runCatching { lock.setShabbatModeEnabled(isEnabled)?.await() }.getOrNull()

                        response?.let {
                            // After a successful write, the connection is closed and then reopened
                            // after 8000 ms with reCall true. A successful reopen sends
                            // RefreshViewAction with the lock returned by the open.
                            lock.closeBLConnection()
                            delay(8000)
                            openLockConnection(true)
                        } ?: run{
                            viewState.postValue(
                                RefreshState.ThrowError(
                                Throwable("Error saving settings - try again!"),
                                com.brabefen.luna.ui.R.string.bluetooth_error
                            ))
                        }
                    }
                } else {
                    // Writing needs an already open Bluetooth connection; without one, the error
                    // is reported at once and nothing is sent to the lock.
                    viewState.postValue(
                        RefreshState.ThrowError(
                        Throwable("Error saving settings - try again!"),
                        com.brabefen.luna.ui.R.string.bluetooth_error
                    ))
                }
            }
    }


    fun updateStaticEntries() {
        logger.info("[Settings.UpdateFlow] Update static entries")
        lock?.let { myLock ->
            expectStaticRefresh()
            val shabbatModeStatus = myLock.getShabbatModeEnableState()
            // When the stored state is unknown and the lock has remote connect, the state comes
            // from the remote lock stream instead; any earlier subscription is disposed first, so
            // only one is active.
            if (shabbatModeStatus == ShabbatModeEnableState.SHABBAT_MODE_UNKNOWN && myLock.hasRemoteConnect()) {
                getSeamlessController().updateWithChosenLock(myLock)
                subscription?.dispose()
                subscription = RemoteOperationManager.observeRemoteLockState(myLock).observeOn(AndroidSchedulers.mainThread()).subscribe({ remoteLockStatus ->
                    onRemoteLockStatus(myLock, this, remoteLockStatus)
                }, { error ->
                    logger.error("[Settings.UpdateFlow] Error observing remote lock state", error)
                    // The error path still marks the static step done and reports the unknown
                    // state, so progress is not left waiting on the stream.
                    viewState.value = RefreshState.ShabbatMode(shabbatModeStatus, !isRefreshComplete(RUN_UPDATE_STATIC_ENTRIES))
                })
            } else {
                // For a known state, or when there is no remote connection, the stored state is
                // shown at once; the flag is true while other expected steps are still pending.
                viewState.value = RefreshState.ShabbatMode(shabbatModeStatus, !isRefreshComplete(RUN_UPDATE_STATIC_ENTRIES))
            }
        } ?: run {
            logger.error("Update static Entries - Lock is null")
        }
    }

}
