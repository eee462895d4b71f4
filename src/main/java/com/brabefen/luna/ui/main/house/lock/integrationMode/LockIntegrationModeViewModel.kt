/*
 * Backs a screen for one lock, loaded from the local database by the injected ID. On creation it
 * opens the lock's Bluetooth connection if needed and then streams status updates into lockStatus.
 * A factory reset runs on the IO dispatcher in three stages: a hard reset over the persistent BLE
 * connection, then a reset on the server, then removal of local records and caches. Every Rx
 * subscription goes into one shared CompositeDisposable, which onCleared disposes before closing
 * the lock's BLE connection.
 */
package com.brabefen.luna.ui.main.house.lock.integrationMode

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.PeripheralInfoCache
import com.brabefen.luna.ble2.PersistentLockConnection
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.LockFactoryResetUtil
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@HiltViewModel(assistedFactory = LockIntegrationModeViewModelFactory::class)
class LockIntegrationModeViewModel @AssistedInject constructor(
    @Assisted val integratedLockID: String,
    val lockRepository: LockRepository,
    val houseRepository: HouseRepository,
    val brandedUrlCreator: BrandedUrlCreator,
):
    ViewModel() {

    /**
     * Single stream for the screen. It carries status values, plus failures from initialization,
     * from opening the connection and from the state stream.
     */
    val lockStatus = MutableLiveData<ViewModelResult<LockStatus>>()
    val compositeDisposable = CompositeDisposable()
    /**
     * Null only when the database lookup found nothing. persistentLockConnection is built only
     * from a found lock, so the two are null together.
     */
    var integratedLock: Lock? = null
    var persistentLockConnection: PersistentLockConnection? = null

    init {
        integratedLock = lockRepository.lockFromDB(this.integratedLockID)
        if (integratedLock == null) {
            // Set synchronously so that observers attaching later still receive the initialization
            // failure as the current value.
            lockStatus.value = ViewModelResult.Failure.forInitialization("Lock Object is null ")
        } else {
            integratedLock?.let {
                persistentLockConnection = PersistentLockConnection(it)
            }
        }
        // Runs even without a lock; openConnection then does nothing because of its null check.
        openConnection()
    }


    /**
     * Returns a new LiveData on each call, which the caller must observe. With no lock, the
     * failure is posted at once and no coroutine starts.
     */
    fun factoryResetIntegratedLock(): LiveData<ViewModelResult<Unit>> {
        val result = MutableLiveData<ViewModelResult<Unit>>()
        if (integratedLock == null) {
            result.postValue(ViewModelResult.Failure(ViewModelException(OperationType.EVENT, "No lock provided")))
        } else {
            viewModelScope.launch(context = Dispatchers.IO) {
                // Reads the mutable property again inside the coroutine and stops quietly if it
                // has become null.
                val lockToFactoryReset = integratedLock ?: return@launch
                // With a null persistentLockConnection the safe call skips sendBleFactoryReset
                // entirely and yields null, which falls into the failure branch below.
                val resetOnBluetooth = persistentLockConnection?.ensureBLEConnection(lockToFactoryReset.sendBleFactoryReset(true, LockFactoryResetUtil.LockResetType.HARD_RESET))
                when (resetOnBluetooth) {
                    is AuResult.Success -> {
                        // Reached only after the BLE reset succeeded, so the server is never reset
                        // for a lock that refused the Bluetooth command.
                        val resetOnServer = lockRepository.resetLock(lockToFactoryReset.ID)
                        when (resetOnServer) {
                            is AuResult.Success -> {
                                // Local cleanup order: close BLE, delete the lock record, detach
                                // it from its house and persist the house, invalidate the user,
                                // forget the cached peripheral, resync the house, then shut down
                                // the persistent connection.
                                lockToFactoryReset.closeBLConnection()
                                lockRepository.deleteLock(lockToFactoryReset)
                                houseRepository.houseFromDB(lockToFactoryReset.houseID)?.let {
                                    it.removeLock(lockToFactoryReset)
                                    houseRepository.writeToDBAsync(it)
                                }
                                User.currentUser().invalidate()
                                PeripheralInfoCache.getInstance().removePeripheralId(lockToFactoryReset.ID)
                                DatabaseSyncProxy.performHouseSync(lockToFactoryReset.houseID)
                                persistentLockConnection?.shutdown()
                                result.postValue(ViewModelResult.Success(OperationType.EVENT, Unit, "FactoryResetAllegro"))

                            }
                            else -> {
                                // At this point the lock has already been reset over Bluetooth,
                                // but every local record remains. The log shows only a hash of the
                                // ID.
                                result.postValue(ViewModelResult.Failure(ViewModelException(OperationType.EVENT, "Unable to reset on server lock: " + BrabeFenUtils.idLogHash(lockToFactoryReset.ID))))
                            }
                        }

                    }
                    // Also reached when there is no persistent connection
                    else -> {
                        result.postValue(ViewModelResult.Failure(ViewModelException(OperationType.EVENT, "Unable to factory reset lock: " + BrabeFenUtils.idLogHash(lockToFactoryReset.ID))))
                    }
                }
            }
        }

        return result
    }

    @SuppressLint("CheckResult")
    fun openConnection() {
        integratedLock?.let {
            // An already open connection goes straight to observing. Otherwise observation starts
            // only after the open succeeds.
            if (it.hasOpenBLConnection()) {
                observeLockState()
            } else {
                it.openBLConnection(User.currentUser()).subscribe({
                    observeLockState()
                }, {
                    lockStatus.postValue(ViewModelResult.Failure(ViewModelException(OperationType.EVENT, it.localizedMessage)))
                }).apply {
                    // Tracked so that a connection attempt still pending is disposed in onCleared.
                    compositeDisposable.add(this)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    fun observeLockState() {
        integratedLock?.let {
            // postValue is used even though results arrive on the main thread, so the emission
            // thread does not matter.
            it.lockStateUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ lock ->
                    lockStatus.postValue(ViewModelResult.Success(OperationType.EVENT, lock.lockStatus, null))
                }, { error ->
                    lockStatus.postValue(ViewModelResult.Failure(ViewModelException(OperationType.EVENT, error.localizedMessage)))
                }).let { disposable ->
                    compositeDisposable.add(disposable)
                }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing first stops state updates before the connection they come from is closed.
        compositeDisposable.dispose()
        integratedLock?.closeBLConnection()
    }

}
