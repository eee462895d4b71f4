/*
 * Runs the handing flow for one lock on a worker dispatcher and reports everything through one
 * LiveData of wrapped ViewState events. Init loads the lock to keep its house id and emit Idle, or
 * emits a failure if the lock is absent. startHanding writes the HANDING_LOCK setting over a new
 * connection and turns the answer into a HandingResult. clickResultButton then maps that result to
 * finishing, retrying or skipping, with retryCount and lastResult as the state shared between
 * calls.
 */
package com.brabefen.luna.ui.setup.lock.handing.viewmodel

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.PersistentLockConnection
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.lock.handing.model.HandingResult
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.EnumSet
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Drives the handing screen of a lock that reports itself not handed: the setup step tells the
 * lock to hand itself (the lock's HANDING_LOCK parameter switched on over Bluetooth), the result
 * step offers done, retry (twice) or skip, and skipping leaves for the lock's house.
 */
@HiltViewModel(assistedFactory = HandingLockActivityViewModelFactory::class)
class HandingLockActivityViewModel @AssistedInject constructor(
    @Assisted private val lockID: String?,
    @Assisted private val enableBreak: Boolean,
    private val lockRepository: LockRepository,
    private val brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher private val workerDispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Result carries the lock id, outcome and enableBreak, the same values the result step's
     * arguments hold.
     */
    sealed class ViewState {
        data class Idle(val lockID: String?, val enableBreak: Boolean) : ViewState()
        data class HouseIdFound(val houseID: String) : ViewState()
        object ShowBackIcon : ViewState()
        data class Result(val lockID: String?, val result: HandingResult, val enableBreak: Boolean) : ViewState()
        data class RetryResult(val lockID: String?) : ViewState()
        data class SkipResult(val houseID: String, val lockID: String) : ViewState()
        object Finish : ViewState()
        object ShowDialog : ViewState()
        data class GetHelp(val intent: Intent) : ViewState()
    }

    private val mViewState = MutableLiveData<ViewModelResult<ViewState>>()
    val viewState: LiveData<ViewModelResult<ViewState>> get() = mViewState

    /**
     * Set only by init's lookup; skipAction posts a failure while it is still null.
     */
    private var houseID: String? = null
    /**
     * Counts retry clicks, not failed attempts: the first failure and the one after one retry
     * offer RETRY, and a failure after two retries offers SKIP.
     */
    private var retryCount = 0
    /**
     * Cleared when an attempt starts, so back pressed during an attempt shows the dialog; it
     * becomes SUCCESSFUL only after a successful attempt.
     */
    private var lastResult: HandingResult? = null

    init {
        viewModelScope.launch(workerDispatcher) {
            val lock = lockRepository.lockFromDB(lockID)
            if (lock != null) {
                houseID = lock.houseID
                post(ViewState.Idle(lockID, enableBreak))
            } else {
                // Posted directly instead of through post, so it is not wrapped as a Success
                // event.
                mViewState.postValue(ViewModelResult.Failure.forInitialization("Lock for lock id $lockID could not be found"))
            }
        }
    }

    /** Tells the lock to hand itself; the answer becomes the result screen. */
    fun startHanding() {
        lastResult = null
        // Processing goes out before the Bluetooth work is launched, so the screen can show the
        // attempt as busy at once.
        mViewState.postValue(ViewModelResult.Processing.forEvent())
        viewModelScope.launch(workerDispatcher) {
            val lock = lockRepository.lockFromDB(lockID)
            val handed = if (lock == null) {
                false
            } else {
                // Value 1 switches HANDING_LOCK on; the same single index is named in the EnumSet
                // sent with it.
                val settings = UnitySettings().apply { setValue(UnityParameterIndex.HANDING_LOCK, 1) }
                val connection = PersistentLockConnection(lock)
                val answer = connection.ensureBLEConnection(
                    lock.sendSetUnitySettings(EnumSet.of(UnityParameterIndex.HANDING_LOCK), settings)
                )
                // The connection is shut down right after the one request, whatever the answer.
                connection.shutdownNow()
                if (answer is AuResult.Failure) LOG.error("Handing the lock failed", answer.error)
                // Success alone does not count: the answer must also contain HANDING_LOCK, or the
                // attempt is treated as failed.
                answer is AuResult.Success && answer.value.containsIndex(UnityParameterIndex.HANDING_LOCK)
            }
            val result = when {
                handed -> HandingResult.SUCCESSFUL
                // Compared with the count before any new click; for example, retryCount 1 gives
                // RETRY and retryCount 2 gives SKIP.
                retryCount < MAX_RETRY_TIME -> HandingResult.RETRY
                else -> HandingResult.SKIP
            }
            lastResult = result
            post(ViewState.Result(lockID, result, enableBreak))
        }
    }

    /** The result screen's button: done finishes, retry goes back to the setup step, skip leaves. */
    fun clickResultButton(result: HandingResult) {
        when (result) {
            HandingResult.SUCCESSFUL -> post(ViewState.Finish)
            HandingResult.RETRY -> {
                // Raised at click time, so the next failed attempt is judged against the higher
                // count.
                retryCount++
                post(ViewState.RetryResult(lockID))
            }
            HandingResult.SKIP -> skipAction()
        }
    }

    fun getHelp() {
        post(ViewState.GetHelp(brandedUrlCreator.getBrandedIntent(Urls.HANDING_LOCK)))
    }

    /** Back once the lock is handed finishes; before that it asks whether to skip handing. */
    fun clickBack() {
        post(if (lastResult == HandingResult.SUCCESSFUL) ViewState.Finish else ViewState.ShowDialog)
    }

    fun skipAction() {
        val house = houseID
        // Needs both the lock id and the house id found by init; if either is missing, a failure
        // event is posted instead.
        if (lockID != null && house != null) {
            post(ViewState.SkipResult(house, lockID))
        } else {
            mViewState.postValue(ViewModelResult.Failure.forEvent("Lock for lock id $lockID could not be found"))
        }
    }

    /**
     * Each ViewState goes out as a one-off success event. postValue allows this from the worker
     * dispatcher, but two quick posts can merge, so only the last one is delivered.
     */
    private fun post(state: ViewState) {
        mViewState.postValue(ViewModelResult.Success.forEvent(state))
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(HandingLockActivityViewModel::class.java)

        /** Two retries; a third failure offers only skipping. */
        const val MAX_RETRY_TIME = 2
    }
}
