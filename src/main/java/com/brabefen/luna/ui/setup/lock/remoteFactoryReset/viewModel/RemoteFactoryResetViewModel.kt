package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.model.Lock
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.ui.setup.lock.SmartLockSetupActivity.LockOwnership
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The steps of the remote factory reset of a lock the lock setup found already owned: [scannedLockList] holds the
 * ids of the owned locks it found, [serialNumber] the serial number it read (if any). Each screen hands its state
 * back through [verifyAction] once the user has acted on it, and the next state (or the call to the cloud that
 * decides it, as Processing) is put in [currentVisibleView]: an entered serial number is looked up among the
 * found locks; the current user's own lock can be opened, another owner's lock gets a reset request, whose status
 * is shown.
 */
@HiltViewModel(assistedFactory = RemoteFactoryResetViewModelFactory::class)
class RemoteFactoryResetViewModel @AssistedInject constructor(
    @Assisted private val serialNumber: String?,
    @Assisted private val scannedLockList: ArrayList<String>
) : ViewModel() {

    private val _currentVisibleView = MutableLiveData<ViewModelResult<RemoteFactoryResetStates>>()

    val currentVisibleView: LiveData<ViewModelResult<RemoteFactoryResetStates>>
        get() = _currentVisibleView

    private val disposables = CompositeDisposable()

    /** The found lock whose serial number the user entered. */
    private var verifiedLock: Lock? = null

    fun verifyAction(state: RemoteFactoryResetStates) {
        when (state) {
            is RemoteFactoryResetStates.VerifySerialNumber -> findLock(state.serialNumber.orEmpty())
            is RemoteFactoryResetStates.SerialNumberNotMatched -> when (state.action) {
                RemoteFactoryResetStates.SerialNumberNotMatchedActions.REENTER_SN ->
                    show(RemoteFactoryResetStates.VerifySerialNumber(serialNumber))
                RemoteFactoryResetStates.SerialNumberNotMatchedActions.RESTART_SETUP ->
                    show(RemoteFactoryResetStates.FinishAndRestartSetup)
                null -> show(state)
            }
            is RemoteFactoryResetStates.CurrentUserOwnerOfLock -> {
                val lock = verifiedLock
                if (state.action == RemoteFactoryResetStates.CurrentUserOwnerOfLockAction.TAKE_ME_TO_LOCK && lock != null) {
                    show(RemoteFactoryResetStates.TakeUserToLock(state.serialNumber, lock.houseID.orEmpty(), lock.id))
                } else {
                    show(state)
                }
            }
            is RemoteFactoryResetStates.SendResetRequest -> {
                if (state.action == RemoteFactoryResetStates.SendResetRequestAction.SEND_REQUEST) {
                    sendResetRequest(state.serialNumber)
                } else {
                    show(state)
                }
            }
            else -> show(state)
        }
    }

    private fun show(state: RemoteFactoryResetStates) {
        _currentVisibleView.value = ViewModelResult.Success.forEvent(state)
    }

    private fun failed(error: Throwable) {
        _currentVisibleView.postValue(ViewModelResult.Failure.forEvent(error.message, error))
    }

    /** Looks [enteredSerialNumber] up among the found locks and, when one has it, who owns that lock. */
    private fun findLock(enteredSerialNumber: String) {
        _currentVisibleView.value = ViewModelResult.Processing.forEvent()
        disposables.add(
            Observable.fromIterable(scannedLockList)
                .concatMapSingle { BrabeFenAPIClient.getLockInfo(it) }
                .filter { it.serial == enteredSerialNumber }
                .firstElement()
                .flatMapSingleElement { BrabeFenAPIClient.isLockOwned(it) }
                .subscribeOn(Schedulers.io())
                .subscribe({ owned ->
                    verifiedLock = owned.first
                    val next = if (owned.second == LockOwnership.CURRENT_USER) {
                        RemoteFactoryResetStates.CurrentUserOwnerOfLock(enteredSerialNumber, null)
                    } else {
                        RemoteFactoryResetStates.SendResetRequest(enteredSerialNumber, null)
                    }
                    _currentVisibleView.postValue(ViewModelResult.Success.forEvent(next))
                }, ::failed, {
                    _currentVisibleView.postValue(
                        ViewModelResult.Success.forEvent(
                            RemoteFactoryResetStates.SerialNumberNotMatched(enteredSerialNumber, null)
                        )
                    )
                })
        )
    }

    private fun sendResetRequest(serialNumber: String) {
        _currentVisibleView.value = ViewModelResult.Processing.forEvent()
        disposables.add(
            BrabeFenAPIClient.requestRemoteFactoryReset(serialNumber)
                .subscribeOn(Schedulers.io())
                .subscribe({ status ->
                    _currentVisibleView.postValue(
                        ViewModelResult.Success.forEvent(RemoteFactoryResetStates.FactoryResetStatus(status))
                    )
                }, ::failed)
        )
    }

    override fun onCleared() {
        disposables.clear()
    }
}
