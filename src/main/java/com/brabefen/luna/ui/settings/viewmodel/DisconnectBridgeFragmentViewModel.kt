/*
 * Drives the disconnect-bridge screen for one bridge and one lock. On creation it loads the lock
 * on the IO dispatcher into mLock, or posts an initialization failure if the database has none.
 * checkMinLock removes the lock from the bridge and keepDisconnect disconnects the bridge; each
 * sets a Processing state synchronously, then posts a Success carrying a ViewState or a Failure
 * carrying the error message. Both actions read mLock, so they depend on the init load having
 * finished. The UI observes all of this through getViewState.
 */
package com.brabefen.luna.ui.settings.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * Built by an assisted factory: the two IDs come from the caller, while the repositories and
 * dispatcher are injected.
 */
@HiltViewModel(assistedFactory = DisconnectBridgeFragmentViewModelFactory::class)
class DisconnectBridgeFragmentViewModel @AssistedInject constructor(
    @Assisted("bridgeID") val bridgeID: String,
    @Assisted("lockID") val lockID: String,
    val bridgeRepository: BridgeRepository,
    val lockRepository: LockRepository,
    @IODispatcher val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * FailMinLock is delivered inside a Success result, so the UI handles it as an expected
     * outcome rather than an error.
     */
    sealed class ViewState {

        object FactoryResetSuccess : ViewState()

        object DeleteSuccess : ViewState()

        object FailMinLock : ViewState()


    }

    private val viewState: MutableLiveData<ViewModelResult<ViewState>> = MutableLiveData()

    /**
     * Assigned only by the init coroutine when the lock is found; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mLock: Lock

    init {
        viewModelScope.launch(dispatcher) {
            val it = lockRepository.lockFromDB(lockID)
            if (it != null) {
                mLock = it
            } else {
                viewState.postValue(ViewModelResult.Failure.forInitialization("lock NOT found from db"))
                return@launch
            }
        }

    }


    fun checkMinLock() {
        // Setting value directly needs the main thread, while the coroutine on the IO dispatcher
        // has to use postValue.
        viewState.value = ViewModelResult.Processing.forEvent(0f)
        viewModelScope.launch(dispatcher) {
            when (val response = bridgeRepository.deleteLockFromBridge(bridgeID, lockID, mLock)) {
                is AuResult.Success -> {
                    logger.info("delete lock from bridge success")
                    viewState.postValue(ViewModelResult.Success.forEvent(ViewState.DeleteSuccess))

                }

                is AuResult.Failure -> {
                    logger.info("delete lock from bridge fail ${response.error}")
                    handleError(response.error)
                }
            }
        }
    }

    /**
     * An HTTP 460 becomes a FailMinLock success event; any other HTTP code or non-HTTP throwable
     * becomes a Failure with the throwable's message, which may be null.
     */
    private fun handleError(error: Throwable) {
        if (error is HttpException) {
            if (error.code() == 460) {
                viewState.postValue(ViewModelResult.Success.forEvent(ViewState.FailMinLock))
            } else {
                viewState.postValue(ViewModelResult.Failure.forEvent(error.message))
            }
        } else {
            viewState.postValue(ViewModelResult.Failure.forEvent(error.message))
        }
    }


    fun keepDisconnect() {
        viewState.value = ViewModelResult.Processing.forEvent(0f)
        // With no dispatcher argument this coroutine runs on viewModelScope's own dispatcher, the
        // main thread, rather than the injected IO one.
        viewModelScope.launch() {
            when (val response = bridgeRepository.disconnectBridgeAndUpdate(mLock, bridgeID)) {
                is AuResult.Success -> {
                    logger.info("factory reset bridge success")
                    viewState.postValue(ViewModelResult.Success.forEvent(ViewState.FactoryResetSuccess))

                }

                is AuResult.Failure -> {
                    logger.info("factory reset bridge fail ${response.error}")
                    // Failures here bypass handleError, so a 460 from this call is reported as a
                    // plain failure.
                    viewState.postValue(ViewModelResult.Failure.forEvent(response.error.message))
                }
            }
        }
    }

    /**
     * Exposed as read-only LiveData so observers cannot post states themselves.
     */
    fun getViewState(): LiveData<ViewModelResult<ViewState>> {
        return viewState
    }

    companion object {
        private val logger = LoggerFactory.getLogger(DisconnectBridgeFragmentViewModel::class.java)
    }


}
