/*
 * Backs a lock calibration screen with three independent operations: loading calibration
 * resources, updating device capabilities and sending a latch-time policy. Each loader makes a new
 * MutableLiveData, starts the work in the background and returns the LiveData at once, so
 * observers later get one AuResult.Success or AuResult.Failure. Coroutine work runs in
 * viewModelScope on the injected IO dispatcher. The capabilities update uses RxJava on schedulers
 * supplied through the assisted factory, and its subscription is kept in disposables until
 * onCleared.
 */
package com.brabefen.luna.ui.settings.calibration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.calibration.calibrationModels.CalibrationTypeResourcesModel
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.policies.UpdateLockPolicyRequest
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.utils.AuResult

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

@HiltViewModel(assistedFactory = LockCalibrationViewModelFactory::class)
class LockCalibrationViewModel @AssistedInject constructor(
    private val capabilitiesRepository: LockCapabilitiesRepository,
    private val calibrationRepository: LockCalibrationRepository,
    private val policyRepository: LockPolicyRepository,
    @IODispatcher private val ioDispatcher: CoroutineDispatcher,
    @Assisted("mainScheduler") private val mainScheduler: Scheduler,
    @Assisted("ioScheduler") private val ioScheduler: Scheduler,
) : ViewModel() {
    /**
     * Holds every capabilities subscription so onCleared can cancel any that are still running.
     */
    private val disposables = CompositeDisposable()

    private fun postSuccess(
        data: MutableLiveData<AuResult<LockCapabilities>>,
        capabilities: LockCapabilities,
    ) {
        // Assigns value directly rather than calling postValue, so this must run on the main
        // thread; the observeOn(mainScheduler) in getLockCapabilities arranges that.
        data.value = AuResult.Success(capabilities)
    }

    private fun postFailure(
        data: MutableLiveData<AuResult<LockCapabilities>>,
        e: Throwable,
    ) {
        data.value = AuResult.Failure(e)
    }

    fun getLockCalibrationResources(
        lockId: String,
    ): LiveData<AuResult<CalibrationTypeResourcesModel>> {
        val data = MutableLiveData<AuResult<CalibrationTypeResourcesModel>>()

        // This runs on ioDispatcher, so results go through postValue, which hands them to the main
        // thread; the job is cancelled along with viewModelScope.
        viewModelScope.launch(ioDispatcher) {
            try {
                val result = calibrationRepository.fetchLockCalibrationAssetsData(lockId)
                data.postValue(AuResult.Success(result))
            } catch (e: Exception) {
                // Any Exception from the repository becomes a Failure value instead of ending the
                // coroutine with an error.
                data.postValue(AuResult.Failure(e))
            }
        }

        // Returned before the fetch completes, so observers first see no value at all.
        return data
    }

    public fun getLockCapabilities(capabilitiesInput: CapabilitiesInput): LiveData<AuResult<LockCapabilities>> {
        val data = MutableLiveData<AuResult<LockCapabilities>>()

        // subscribeOn puts the update on ioScheduler and observeOn moves both callbacks to
        // mainScheduler, whatever order the two calls appear in.
        val disposable =
            capabilitiesRepository
                .updateDeviceCapabilities(capabilitiesInput)
                .observeOn(mainScheduler)
                .subscribeOn(ioScheduler)
                .subscribe(
                    {
                        postSuccess(
                            data,
                            it,
                        )
                    },
                    {
                        postFailure(
                            data,
                            it,
                        )
                    },
                )

        disposables.add(disposable)

        return data
    }

    override fun onCleared() {
        // Cancels any capabilities update still in flight, so its callbacks no longer reach the
        // LiveData.
        disposables.dispose()
        super.onCleared()
    }

    fun updateLatchTime(
        lockId: String,
        latchTime: Int,
    ) {
        // The caller gets no result or error back; the request is cancelled if the view model is
        // cleared first.
        viewModelScope.launch(ioDispatcher) {
            // Create lock policy with latch time only
            val policy =
                UpdateLockPolicyRequest(
                    latchTime = latchTime,
                )
            policyRepository.updateLockPolicy(lockId, policy)
        }
    }
}
