/*
 * Runs the removal of a module from a lock and reports each stage to the UI through one LiveData
 * of view states. A run started by performUnenrollmentSteps first reads the lock policy and clears
 * PIN codes over a Bluetooth connection when entry code management is off. It then tells the
 * server that entry code management is selected, and finally puts the lock into unenrollment mode,
 * marks the module PENDING and syncs the house. The steps share the stepFailed flag and the
 * unenrollModuleState object, whose error field each failure sets before posting
 * CommandSendFailure with it.
 */
package com.brabefen.luna.ui.settings.enrollment.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.ModuleEnrollmentStatus
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.repository.ModuleEnrollmentRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult.Success
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Built through an assisted factory, so the parent screen's UnenrollModule state is supplied at
 * creation while the repositories and the IO dispatcher come from Hilt.
 */
@HiltViewModel(assistedFactory = ModuleUnenrollViewModelFactory::class)
class ModuleUnenrollViewModel @AssistedInject constructor(
    private val lockRepository: LockRepository,
    private val lockPolicyRepository: LockPolicyRepository,
    @Assisted parentViewState: ModuleConfigViewState.UnenrollModule,
    private val moduleEnrollmentRepository: ModuleEnrollmentRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * States the screen moves through; the failure and Done states carry the shared
     * ModuleConfigViewState so the receiver can read the error set on it.
     */
    sealed class UnenrollViewState {
        object Initial: UnenrollViewState()
        object Info: UnenrollViewState()
        object CommandSendSuccess: UnenrollViewState()
        data class CommandSendFailure(val moduleConfigViewState: ModuleConfigViewState) : UnenrollViewState()
        data class Done(val moduleConfigViewState: ModuleConfigViewState) : UnenrollViewState()
    }

    /**
     * The parent's object is kept as is, not copied, so errors written here are seen through any
     * other reference to it.
     */
    private val unenrollModuleState: ModuleConfigViewState.UnenrollModule = parentViewState
    /**
     * Read once at construction; when it is null, every step returns at its first line and no
     * state is posted.
     */
    private var lock: Lock? =  lockRepository.lockFromDB(parentViewState.lockId)

    /**
     * Starts as Processing; the init block then queues Info.
     */
    private val viewStateData: MutableLiveData<ViewModelResult<UnenrollViewState>> =
        MutableLiveData(ViewModelResult.Processing.forEvent())

    val viewState: LiveData<ViewModelResult<UnenrollViewState>>
        get() = viewStateData

    private val lockConnection = ManagedLockConnection()

    /**
     * Set to true by failures in the policy, PIN-clearing and server-sync steps and reset at the
     * start of each run; enterUnenrollmentMode does not set it.
     */
    @Volatile
    private var stepFailed = false

    init {
        // postValue queues Info for delivery on the main thread, so it replaces Processing shortly
        // after construction rather than at once.
        viewStateData.postValue(
            Success.forEvent(UnenrollViewState.Info)
        )
    }

    suspend fun fetchEntryCodePolicy() {
        val currentLock = lock ?: return

        when(val policyResult = lockPolicyRepository.getLockPolicy(currentLock.id)) {
            is AuResult.Failure -> {
                LOG.error("Fail to fetch current users choice")
                stepFailed = true
                unenrollModuleState.error = ModuleConfigViewState.ModuleEnrollmentErrors.API_ERROR
                viewStateData.postValue(
                    Success.forEvent(
                        UnenrollViewState.CommandSendFailure(unenrollModuleState)
                    )
                )
            }
            is AuResult.Success -> {
                val policy = policyResult.value
                // Compared with false, so a null or true flag skips clearing; only an explicit
                // false leads to clearPinCodes.
                if (policy.entryCodeManagementEnabled == false) {
                    LOG.debug("fetch current users choice is External System")
                    clearPinCodes()
                }
            }
        }
    }

    suspend fun clearPinCodes() {
        val currentLock = lock ?: return

        // Failure to connect is reported as BLE_ERROR and sets stepFailed, which stops the run
        // before the server sync.
        when(val result = lockConnection.open(currentLock)) {
            is AuResult.Failure -> {
                LOG.debug("Could not connect to lock to send clear entry codes command")
                stepFailed = true
                unenrollModuleState.error = ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR
                viewStateData.postValue(
                    Success.forEvent(
                        UnenrollViewState.CommandSendFailure(unenrollModuleState)
                    )
                )
            }
            is AuResult.Success -> {
                try {
                    // If the Rx call errors, doOnError posts a failure with API_ERROR, then await
                    // rethrows the same error, so the catch below also runs, sets stepFailed and
                    // posts a second failure, leaving BLE_ERROR on the state.
                    val clearObs = currentLock.clearPinCodesRx(true)
                        .doOnError { e ->
                            LOG.debug("Could not inform server to clear entry codes")
                            unenrollModuleState.error = ModuleConfigViewState.ModuleEnrollmentErrors.API_ERROR
                            viewStateData.postValue(
                                Success.forEvent(
                                    UnenrollViewState.CommandSendFailure(unenrollModuleState)
                                )
                            )
                        }
                        .doOnSuccess {
                            return@doOnSuccess
                        }

                    clearObs.await()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LOG.debug("Could not get ble to send clear entry code command")
                    stepFailed = true
                    unenrollModuleState.error = ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR
                    viewStateData.postValue(
                        Success.forEvent(
                            UnenrollViewState.CommandSendFailure(unenrollModuleState)
                        )
                    )
                }
            }
        }

        // Reached after both branches, so the connection is closed whether or not opening it
        // succeeded.
        lockConnection.close()
    }

    private suspend fun syncEntryCodeManagement()  {
        val currentLock = lock ?: return

        // Only ApiSuccessResponse counts as success; an empty response is treated the same as an
        // error response.
        when (val updateResponse = moduleEnrollmentRepository.updateEntryCodeManagementSelection(
            true,
            currentLock.id
        )) {
            is ApiSuccessResponse -> {
                // Nothing
            }
            is ApiEmptyResponse, is ApiErrorResponse -> {
                LOG.debug("Could not inform server of Entry Code Management change")
                stepFailed = true
                unenrollModuleState.error = ModuleConfigViewState.ModuleEnrollmentErrors.API_ERROR
                viewStateData.postValue(
                    Success.forEvent(
                        UnenrollViewState.CommandSendFailure(unenrollModuleState)
                    )
                )
            }
        }
    }

    suspend fun enterUnenrollmentMode() {
        val currentLock = lock ?: return

        // On failure this branch closes the connection and returns early, so the close at the end
        // of the method is not reached.
        when(val result = lockConnection.open(currentLock)) {
            is AuResult.Failure -> {
                LOG.debug("Could not connect to lock by ble during unenrollment")
                unenrollModuleState.error = ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR
                viewStateData.postValue(
                    Success.forEvent(
                        UnenrollViewState.CommandSendFailure(unenrollModuleState)
                    )
                )
                lockConnection.close()
                return
            }
            is AuResult.Success -> {
                try {
                    val enterUnenrollObs = currentLock.putLockIntoUnenrollmentMode().await()

                    // A false result from the lock is treated as a Bluetooth failure, and the
                    // database is left unchanged.
                    if (!enterUnenrollObs) {
                        unenrollModuleState.error =
                            ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR
                        viewStateData.postValue(
                            Success.forEvent(
                                UnenrollViewState.CommandSendFailure(unenrollModuleState)
                            )
                        )
                        lockConnection.close()
                        return
                    }

                    // Runs only after the lock accepts the command: the module status is saved as
                    // PENDING, the house is synced, and only then is success posted.
                    lockRepository.updateLockWithModuleStatus(
                        currentLock,
                        ModuleEnrollmentStatus.PENDING
                    )
                    DatabaseSyncProxy.performHouseSync(currentLock.houseID)

                    viewStateData.postValue(
                        Success.forEvent(UnenrollViewState.CommandSendSuccess)
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LOG.debug("Could not send command to put lock in unenrollment mode.")
                    unenrollModuleState.error = ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR
                    viewStateData.postValue(
                        Success.forEvent(
                            UnenrollViewState.CommandSendFailure(unenrollModuleState)
                        )
                    )
                }
            }
        }

        lockConnection.close()
    }

    /**
     * Closes the connection in case a run is still holding it open when the view model is
     * discarded.
     */
    override fun onCleared() {
        lockConnection.close()
    }

    /**
     * Runs the three steps in order on the IO dispatcher. Each step posts its own failure state,
     * and the later steps do not run after an earlier one fails.
     */
    fun performUnenrollmentSteps() {
        // Example: if the policy fetch fails, stepFailed becomes true and the run ends before
        // syncEntryCodeManagement; calling again resets the flag and starts from the first step.
        viewModelScope.launch(dispatcher) {
            stepFailed = false
            fetchEntryCodePolicy()
            if (stepFailed) return@launch
            syncEntryCodeManagement()
            if (stepFailed) return@launch
            enterUnenrollmentMode()
        }
    }

    fun processUserActionDone() {
        // setValue delivers Done immediately but must be called on the main thread, unlike the
        // postValue calls elsewhere.
        viewStateData.value = Success.forEvent(UnenrollViewState.Done(unenrollModuleState))
    }

    fun updateToInitialState() {
        // Queued with postValue, so it may be called from any thread and is delivered later on the
        // main thread.
        viewStateData.postValue(Success.forEvent(UnenrollViewState.Initial))
    }


    companion object {
        /**
         * The logger is named by the class's simple name, not its fully qualified name.
         */
        val LOG: Logger = LoggerFactory.getLogger(ModuleUnenrollViewModel::class.java.simpleName)
    }
}
