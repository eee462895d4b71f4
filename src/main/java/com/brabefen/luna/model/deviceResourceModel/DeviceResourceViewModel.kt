/*
 * Fetches device resource data from a repository on an injected dispatcher and exposes it to the
 * UI as LiveData. When the ViewModel is created, it fetches once using its three assisted
 * identifiers and publishes two things: the raw response and an InstallInstructionsModel of flags
 * saying which setup guides can be shown. The public methods each start a separate fetch and
 * return a new LiveData that the caller must observe, since the value is posted later from the
 * coroutine. They never update the two shared LiveData fields. Results are wrapped in
 * ViewModelResult, except in getResourceWithCalibrationSteps, which exposes the repository's
 * AuResult directly.
 */
package com.brabefen.luna.model.deviceResourceModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel(assistedFactory = DeviceResourceViewModelFactory::class)
class DeviceResourceViewModel @AssistedInject constructor(
    @Assisted("udId") private val udId: String?,
    @Assisted("serialNumber") private val serialNumber: String?,
    @Assisted("hostHardwareId") private val hostHardwareId: String?,
    val deviceResourceRepository: DeviceResourceRepository,
    val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Passes null for all three identifiers, so the fetch in init runs with no udId, serial number
     * or host hardware id.
     */
    constructor(
        deviceResourceRepository: DeviceResourceRepository,
        lockRepository: LockRepository,
        dispatcher: CoroutineDispatcher
    ) : this(null, null, null, deviceResourceRepository, lockRepository, dispatcher)

    /**
     * Filled only by the fetch in init; responses from the public fetch methods go to their own
     * returned LiveData instead.
     */
    private val _deviceResourceResponse = MutableLiveData<ViewModelResult<DeviceResourcesResponse>>()
    val deviceResource: LiveData<ViewModelResult<DeviceResourcesResponse>> = _deviceResourceResponse

    /**
     * Derived from the same init fetch as the response above, and posted right after it in both
     * the success and the failure branch.
     */
    private val _installInstrModel = MutableLiveData<InstallInstructionsModel>()
    val installInstrModel: LiveData<InstallInstructionsModel> = _installInstrModel

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(DeviceResourceViewModel::class.java)
    }

    /**
     * The fetch runs on the injected dispatcher rather than the main thread, so every update here
     * uses postValue instead of setting the value directly.
     */
    init {
        // Automatically fetch once when ViewModel is initialized
        viewModelScope.launch(dispatcher) {
            // Uses the same final true argument as every other getDeviceResourcesCoroutine call in
            // this class, so all fetch paths ask the repository for the same kind of result.
            val result = deviceResourceRepository.getDeviceResourcesCoroutine(udId, serialNumber, hostHardwareId, true)
            when (result) {
                is AuResult.Success -> {
                    _deviceResourceResponse.postValue(ViewModelResult.Success(
                        operation = OperationType.EVENT,
                        data = result.value,
                        null,
                    ))

                    // Lock setup instructions are available if any of these guide links are present.
                    val lockSetup = !result.value.webUrlsModel?.lockInstallationGuideUrl.isNullOrEmpty()
                            || !result.value.webUrlsModel?.hostLockInstallationGuideUrl.isNullOrEmpty()
                            || !result.value.webUrlsModel?.dpsInstallationGuideUrlTilt.isNullOrEmpty()
                            || !result.value.webUrlsModel?.dpsInstallationGuideUrlMagnet.isNullOrEmpty()

                    // Unlike the other guide checks, which use isNullOrEmpty, this one uses
                    // isNullOrBlank. A door sense URL of "  " therefore counts as absent and gives
                    // false, while the same value in any other URL field counts as present.
                    val doorSenseLockSetup = !result.value.webUrlsModel?.doorSenseInstallationGuideUrl.isNullOrBlank()

                    // Each flag is true only when its own URL is non-empty, so a missing
                    // webUrlsModel makes all of these false.
                    val lockModuleSetup = !result.value.webUrlsModel?.lockModuleInstallationGuideUrl.isNullOrEmpty()
                    val lockModuleRegistrationSetup = !result.value.webUrlsModel?.lockModuleRegistrationGuideUrl.isNullOrEmpty()

                    // Check if registration steps are present when the M2I registration flag is enabled.
                    val moduleSteps = BrabeFenUtils.supportsM2IRegistrationInstructions() && result.value.registrationSteps.isNullOrEmpty().not()

                    // prepScreenOptions copies precautionSetupScreen from the response unchanged;
                    // the boolean flags above are the only values this block computes.
                    _installInstrModel.postValue(
                        InstallInstructionsModel(
                            lockSetup = lockSetup,
                            doorSenseLockSetup = doorSenseLockSetup,
                            lockModuleSetup = lockModuleSetup,
                            lockModuleRegistrationSetup = lockModuleRegistrationSetup,
                            moduleSetup = moduleSteps,
                            prepScreenOptions = result.value.precautionSetupScreen
                        )
                    )
                }

                is AuResult.Failure -> {
                    // Posts the error together with OperationType.EVENT, so observers of
                    // deviceResource can tell this failure apart from a success in the same
                    // stream.
                    _deviceResourceResponse.postValue(ViewModelResult.Failure(ViewModelException(operation = OperationType.EVENT,
                        error = result.error)))
                    // Fallback flags used when the fetch fails: the door sense and lock module
                    // guides are still offered (true), while the lock, module registration and
                    // module-steps guides are hidden.
                    _installInstrModel.postValue(InstallInstructionsModel(lockSetup = false, doorSenseLockSetup = true,
                        lockModuleSetup = true, lockModuleRegistrationSetup = false, moduleSetup = false))
                    LOG.error("Error Fetching the Device Resource due to ${result.error}")
                }
            }
        }
    }

    /**
     * Performs its own fetch with the given identifiers and reduces the response to a single
     * registration step. The shared fields are not touched.
     */
    fun getModuleRegistrationResource(
        udid: String?,
        serialNumber: String?,
        hostHardwareId: String?
    ): LiveData<ViewModelResult<ModuleRegisterInstructionsInfo>> {
        // A new LiveData is created on every call, so each caller observes only the outcome of its
        // own request.
        val data_ = MutableLiveData<ViewModelResult<ModuleRegisterInstructionsInfo>>()
        viewModelScope.launch(dispatcher) {
            val result =
                deviceResourceRepository.getDeviceResourcesCoroutine(udid, serialNumber, hostHardwareId, true)
            when (result) {
                is AuResult.Success -> {
                    // Only the first entry is used. For example, if the response has three
                    // registration steps, only registrationSteps[0] reaches the observer.
                    if (!result.value.registrationSteps.isNullOrEmpty()) {
                        data_.postValue(
                            ViewModelResult.Success(
                                operation = OperationType.EVENT,
                                data = result.value.registrationSteps[0],
                                null
                            )
                        )
                    } else {
                        // A successful fetch with a null or empty step list is still reported as a
                        // Failure, carrying a generic Error.
                        data_.postValue(
                            ViewModelResult.Failure(
                                ViewModelException(
                                    error =
                                    Error("get device resource empty or null"),
                                    operation = OperationType.EVENT
                                )
                            )
                        )
                    }
                }

                is AuResult.Failure -> {
                    // Repository failures pass their original error through, wrapped in a
                    // ViewModelException.
                    data_.postValue(
                        ViewModelResult.Failure(
                            ViewModelException(
                                operation = OperationType.EVENT, error = result.error
                            )
                        )
                    )
                }
            }
        }
        return data_
    }

    /**
     * Reads the lock from the database on the calling thread before any coroutine starts. When the
     * lock is found, only its serial is used for the fetch.
     */
    fun getResourceByLockId(lockId : String) : LiveData<ViewModelResult<DeviceResourcesResponse>> {
        val lock = lockRepository.lockFromDB(lockId)
        // When no lock is found, no fetch is made. The returned LiveData already holds a Failure
        // with OperationType.INITIALIZATION, so an observer receives it as soon as it subscribes.
        if (lock == null) return MutableLiveData(ViewModelResult.Failure(ViewModelException(operation = OperationType.INITIALIZATION, error = IllegalAccessException("Cannot load resource"))))
        return getResourceByUDIDorSerialNumber(null, lock.serial)
    }

    fun getResourceBySerial(serialNumber: String): LiveData<ViewModelResult<DeviceResourcesResponse>> {
        // Same fetch as getResourceByUDIDorSerialNumberorHHID, with the serial number as the only
        // identifier.
        return getResourceByUDIDorSerialNumberorHHID(null, serialNumber, null)
    }

    fun getResourceByUDIDorSerialNumber(udid: String?, serialNumber: String?): LiveData<ViewModelResult<DeviceResourcesResponse>> {
        // Leaves hostHardwareId null and delegates, so the fetch can match only by udid or serial
        // number.
        return getResourceByUDIDorSerialNumberorHHID(udid, serialNumber, null)
    }

    /**
     * General fetch used by the convenience methods above. It posts the full response, unlike
     * getModuleRegistrationResource, which keeps only the first registration step.
     */
    fun getResourceByUDIDorSerialNumberorHHID(
        udid: String?,
        serialNumber: String?,
        hostHardwareId: String?
    ): LiveData<ViewModelResult<DeviceResourcesResponse>> {
        val data_ = MutableLiveData<ViewModelResult<DeviceResourcesResponse>>()
        viewModelScope.launch(dispatcher) {
            val result =
                deviceResourceRepository.getDeviceResourcesCoroutine(udid, serialNumber, hostHardwareId, true)
            when (result) {
                is AuResult.Success -> {
                    data_.postValue(
                        ViewModelResult.Success(
                            operation = OperationType.EVENT,
                            data = result.value,
                            null
                        )
                    )
                }

                is AuResult.Failure -> {
                    data_.postValue(
                        ViewModelResult.Failure(
                            ViewModelException(
                                operation = OperationType.EVENT, error = result.error
                            )
                        )
                    )
                    // Only the failure branch is logged; successful fetches are posted without
                    // logging.
                    LOG.error("Error Fetching the Device Resource due to ${result.error}")
                }
            }
        }
        return data_
    }

    /**
     * Returns the repository's AuResult as it is, not a ViewModelResult, so observers handle
     * Success or Failure directly.
     */
    fun getResourceWithCalibrationSteps(serialNumber: String): LiveData<AuResult<DeviceResourcesResponse>> {
        val data_ = MutableLiveData<AuResult<DeviceResourcesResponse>>()
        viewModelScope.launch(dispatcher) {
            // Any exception thrown by the repository call is caught and posted as an
            // AuResult.Failure, so the returned LiveData still receives a value when the call
            // throws.
            try {
                data_.postValue(deviceResourceRepository.getDeviceResourcesWithCalibrationSteps(serialNumber))
            } catch (e: Exception) {
                data_.postValue(AuResult.Failure(e))
            }
        }
        return data_
    }
}
