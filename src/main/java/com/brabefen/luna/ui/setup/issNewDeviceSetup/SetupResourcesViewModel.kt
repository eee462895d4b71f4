/*
 * Fetches setup resources for a device identifier from the repository, optionally validates them,
 * and publishes the outcome through LiveData for observers. validateSerialNumber and validateUdid
 * launch getSetupResources on the injected dispatcher. getSetupResources both posts a result to
 * setupResourceResult and returns its own result to the caller, and the two can differ: on
 * repository success it returns Success with the raw response, while the posted value reflects
 * validation. validateSerialNumber sets Processing synchronously before launching, and resetResult
 * posts an initialization Processing state.
 */
package com.brabefen.luna.ui.setup.issNewDeviceSetup

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.orchestra.util.mapBoth
import com.brabefen.luna.repository.capabilities.SetupResourcesRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.viewmodel.BarcodeScanViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class SetupResourcesViewModel @Inject constructor(
    private val repository: SetupResourcesRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
): ViewModel() {
    private val setupResourceResult = MutableLiveData<ViewModelResult<SetupResourcesResponse>>()
    private val validator = SetupResourcesResponseValidator()
    /**
     * Holds the last job launched by validateSerialNumber, checked together with the Processing
     * state to reject overlapping requests; validateUdid never sets it.
     */
    private var serialValidationJob: Job? = null
    fun getSetupResourceResult(): LiveData<ViewModelResult<SetupResourcesResponse>> = setupResourceResult

    internal suspend fun getSetupResources(
        deviceIdentifier: String,
        validateSetupResourcesResponse: Boolean,
    ): ViewModelResult<SetupResourcesResponse> {
        // The fetch runs before the try block, so an exception thrown here reaches the caller
        // instead of being posted as a Failure.
        val repositoryResult = repository.fetchSetupResources(deviceIdentifier)
        val operationType = OperationType.EVENT
        return try {
            when (repositoryResult) {
                is AuResult.Success -> {
                    val setupResourcesResponse = repositoryResult.value
                    // The ownership check runs first, and its result is the starting value that
                    // later steps may keep or replace.
                    var result: ViewModelResult<SetupResourcesResponse> = validator.validateDeviceOwnership(setupResourcesResponse)

                    // Null and false both count as no missing data, so only an explicit true sets
                    // this flag.
                    val isFromMissingManufacturingDataDevice =
                        setupResourcesResponse.missingManufacturingData != null &&
                        setupResourcesResponse.missingManufacturingData != false
                    val isEntryFromAlarmDevicesSetup =
                        BarcodeScanViewModel.isEntryFromAlarmDevicesSetup(deviceIdentifier)
                    if (validateSetupResourcesResponse) {
                        when (result) {
                            is ViewModelResult.Success -> {
                                // A serial-number lookup runs only for a device with missing
                                // manufacturing data that did not come from alarm device setup. A
                                // successful lookup keeps the ownership Success, and any lookup
                                // failure replaces it with a failure event.
                                if (isFromMissingManufacturingDataDevice && !isEntryFromAlarmDevicesSetup) {
                                    result = repository.getDeviceBySerialNumber(deviceIdentifier).mapBoth(
                                        { result },
                                        {
                                            logger.error("Unexpected Path: setupResourcesResponse.setFlow=${setupResourcesResponse.setupFlow}")
                                            ViewModelResult.Failure.forEvent(
                                                "Invalid serial Number: missing manufacturing data.",
                                                16
                                            )
                                        }
                                    )
                                }
                            }
                            is ViewModelResult.Failure -> {
                                result = result
                            }
                            is ViewModelResult.Processing -> {
                                // we cannot be processing at this point in time
                                throw IllegalStateException("Found processing when processing is not an option")
                            }
                        }
                    } else {
                        // With validation off, the ownership result is dropped and Success is
                        // posted unconditionally.
                        result = ViewModelResult.Success.forEvent(setupResourcesResponse)
                    }

                    // postValue is used because this runs on the background dispatcher; observers
                    // may receive a Failure here while the caller still gets Success below.
                    setupResourceResult.postValue(result)
                    ViewModelResult.Success(
                        operationType,
                        setupResourcesResponse,
                        null
                    )
                }
                is AuResult.Failure -> {
                    val viewModelException = ViewModelException(
                        operationType,
                        repositoryResult.error,
                        DefaultSupplementalErrorCodeMapper(repositoryResult.error),
                        null
                    )
                    // Observers get a Failure built from the exception's error, while the caller
                    // gets the wrapper holding the whole ViewModelException.
                    setupResourceResult.postValue(ViewModelResult.Failure(viewModelException.error))
                    ViewModelResult.Failure(viewModelException)
                }
            }
        } catch (exception: Exception) {
            // Also catches the IllegalStateException from the Processing branch and anything
            // thrown during validation or the serial lookup.
            val viewModelException = ViewModelException(
                operationType,
                exception,
                DefaultSupplementalErrorCodeMapper(exception),
                null
            )
            setupResourceResult.postValue(ViewModelResult.Failure(viewModelException.error))
            ViewModelResult.Failure(viewModelException)
        }
    }

    fun resetResult() {
        // postValue applies the state later on the main thread, so it also works when called from
        // a background thread.
        setupResourceResult.postValue(ViewModelResult.Processing.forInitialization())
    }

    /**
     * Starts loading the setup resources for the given serial number.
     * Returns false if a request is already being processed.
     */
    fun validateSerialNumber(
        serialNumber: String,
        validateSetupResourcesResponse: Boolean = true
    ): Boolean {
        // Both conditions must hold, so a Processing value left by resetResult with no active job
        // still lets a new request start.
        if (setupResourceResult.value is ViewModelResult.Processing && serialValidationJob?.isActive == true) {
            return false
        }

        // Setting the value directly, which must happen on the main thread, lets a second call see
        // Processing at once.
        setupResourceResult.value = ViewModelResult.Processing.forEvent()

        serialValidationJob = viewModelScope.launch(dispatcher) {
            // Uppercasing means "abc123" and "ABC123" resolve to the same lookup.
            val uppercaseSerialNumber = serialNumber.uppercase()
            getSetupResources(uppercaseSerialNumber, validateSetupResourcesResponse)
        }

        return true
    }

    /**
     * Skips validation and the in-flight guard, and returns the Job so the caller can wait on or
     * cancel it.
     */
    fun validateUdid(udid: String): Job =
        viewModelScope.launch(dispatcher) {
            getSetupResources(udid, false)
        }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(SetupResourcesResponse::class.java.simpleName)
    }
}
