/*
 * Loads the lock on the IO dispatcher at creation to learn its house id, then answers screen
 * actions with events on one LiveData. A retry counter limits the attempts. For example, counts 0
 * and 1 each yield RetryResult and increment. At 2, a failure reports needRetry false and the next
 * result click skips. postValue is used throughout, so the actions and the worker coroutine may
 * post from any thread.
 */
package com.brabefen.luna.ui.setup.lock.masterCodeManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel(assistedFactory = MasterCodeSetupActivityViewModelFactory::class)
class MasterCodeSetupActivityViewModel @AssistedInject constructor(
    @Assisted private val mLockId: String?,
    private val mLockRepository: LockRepository,
    @IODispatcher private val mWorkerDispatcher: CoroutineDispatcher,
) : ViewModel() {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(MasterCodeSetupActivityViewModel::class.java)
        /**
         * Number of retries allowed before the result button turns into a skip.
         */
        const val MAX_RETRY_TIME = 2
        const val DEFAULT_RETRY_TIME = 0
    }

    sealed class ViewState {

        data class SkipResult(val houseID: String, val lockID: String) : ViewState()
        object SuccessResult : ViewState()
        data class FailResult(val needRetry: Boolean) : ViewState()
        object RetryResult : ViewState()
    }

    /**
     * Kept private and mutable; observers see it only through the read-only viewState.
     */
    private var mViewState = MutableLiveData<ViewModelResult<ViewState>>()
    private var retryCount = DEFAULT_RETRY_TIME
    /**
     * Set only after the lock loads on the worker. Calling skipAction before then, or when the
     * lock was not found, posts a Failure event while this is still uninitialized.
     */
    lateinit var mHouseId: String

    val viewState: LiveData<ViewModelResult<ViewState>>
        get() {
            return mViewState
        }

    private fun canRetry(): Boolean {
        return retryCount < MAX_RETRY_TIME
    }

    init {
        // The lookup runs once per view model; a found lock only records the house id and posts
        // nothing.
        viewModelScope.launch(mWorkerDispatcher) {
            val lock: Lock? = mLockRepository.lockFromDB(mLockId)
            if (lock != null) {
                mHouseId = lock.houseID
            } else {
                mViewState.postValue(
                    ViewModelResult.Failure.Factory.forInitialization(
                        "Lock for lock id " + mLockId + " could not be found",
                    )
                )
            }
        }
    }

    /**
     * Increments before posting, so the count reflects the retries already granted.
     */
    fun clickResultButtonAction() {
        if (canRetry()) {
            retryCount++
            mViewState.postValue(ViewModelResult.Success.Factory.forEvent(ViewState.RetryResult))
        } else {
            skipAction()
        }
    }

    fun setupFailAction() {
        // Computed before any increment from this failure, so needRetry tells the result screen
        // whether its button will retry or skip.
        mViewState.postValue(ViewModelResult.Success.Factory.forEvent(ViewState.FailResult(needRetry = canRetry())))
    }

    fun setupSuccessAction() {
        mViewState.postValue(ViewModelResult.Success.Factory.forEvent(ViewState.SuccessResult))
    }

    fun skipAction() {
        // A null lock id or an unknown house id posts a Failure event instead of a skip.
        if (mLockId != null && ::mHouseId.isInitialized) {
            // mLockId is smart-cast to non-null here because it is a private val checked in the
            // condition.
            mViewState.postValue(ViewModelResult.Success.Factory.forEvent(ViewState.SkipResult(mHouseId, mLockId)))
        } else {
            mViewState.postValue(
                ViewModelResult.Failure.Factory.forEvent("Lock for lock id " + mLockId + " could not be found")
            )
        }
    }
}
