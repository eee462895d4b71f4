/*
 * Drives a keypad setup screen that finds a keypad over Bluetooth and checks who owns it.
 * Navigation moves through viewStateFlow, while each scan outcome is published separately on
 * bluetoothScanResultFlow as a ViewModelResult of Processing, Success or Failure.
 * checkAndScanForKeypad picks a path from the current serial number. With a serial, the scan
 * results are searched for it, and a miss falls back to a reset-code lookup. Without one, exactly
 * one scanned keypad must be present, and it is then checked against the setup resources
 * repository, its serial written back into serialNumber.
 */
package com.brabefen.luna.keypads.keypadScanSetup.viewModels

import android.Manifest
import androidx.annotation.RequiresPermission
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.BrabeFenScanResult
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupEventType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.repository.KeypadRepository
import com.brabefen.luna.repository.capabilities.SetupResourcesRepository
import com.brabefen.luna.ui.setup.issNewDeviceSetup.SetupResourcesResponseValidator
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.SortedSet
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Built through an assisted factory, so the optional serial number comes from the caller while the
 * repositories and the IO dispatcher are injected. Background work runs in viewModelScope on that
 * dispatcher and is cancelled with it when the ViewModel is cleared.
 */
@HiltViewModel(assistedFactory = ScanKeypadViewModelFactory::class)
class ScanKeypadViewModel @AssistedInject constructor(
    @Assisted inputSerialNumber: String?,
    private val setupResourcesRepository: SetupResourcesRepository,
    private val keypadRepository: KeypadRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Starts as initialization Processing, and restartScanState puts it back there. Every Success
     * wraps a ViewState: KeypadFound or one of the two ownership errors. Every Failure carries
     * either a companion tag from emitFailure or an error passed through from the validator or the
     * repository.
     */
    private val bluetoothScanResultFlow = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Processing.forInitialization("initialization")
    )

    val bluetoothScanState = bluetoothScanResultFlow.asStateFlow()

    /**
     * Holds navigation state apart from the scan outcome. init moves it straight to
     * RegisterDevice, and the public handlers set ScanKeypads, NoUnpairedLocksFound,
     * MultipleKeypadsScanned, NoKeypadsScanned and LinkedKeypadFound.
     */
    private val viewStateFlow = MutableStateFlow<ViewState>(ViewState.Initialization)
    val viewState = viewStateFlow.asStateFlow()
    /**
     * Set only in verifyScannedKeypad before the ownership check, so it keeps the scanned keypad
     * even when that check fails. The serial-number path in handleFoundKeypad never sets it.
     */
    var keypadScanResult: BrabeFenScanResult? = null

    /**
     * The object states go through viewStateFlow. KeypadFound and the two ownership errors travel
     * inside a Success on bluetoothScanResultFlow instead.
     */
    sealed class ViewState {
        object Initialization : ViewState()
        object ScanKeypads : ViewState()
        object NoUnpairedLocksFound : ViewState()
        object RegisterDevice : ViewState()
        object MultipleKeypadsScanned : ViewState()
        object NoKeypadsScanned : ViewState()
        object LinkedKeypadFound : ViewState()
        data class KeypadFound(val foundKeypadResult: BrabeFenScanResult) : ViewState()
        data class ErrorRegisteredByCurrentUser(val setupResources: SetupResourcesResponse) : ViewState()
        data class ErrorRegisteredByAnotherUser(val setupResources: SetupResourcesResponse) : ViewState()
        object ContinueRegistrationClicked : ViewState()
    }

    /**
     * Obtained through getInstance rather than injected, so its scan is not tied to viewModelScope
     * and is cancelled separately in onCleared.
     */
    private val bluetoothManager = BrabeFenBluetoothManager.getInstance()

    /*
    * The serial number can be null, so it is exposed as LiveData<String?> in order to
    * indicate this to the UI.
    */
    private val mutableSerialNumber = MutableLiveData(inputSerialNumber)
    val serialNumber: LiveData<String?>
        get() = mutableSerialNumber

    init {
        if (inputSerialNumber == null) {
            logger.debug("Serial number not provided.  Will need to retrieve the serial number during scan.")
        } else {
            logger.debug("Serial number not provided. We will need to finda device close by that matches the criteria later on.")
        }
        // Observers of viewState never see Initialization after construction, because a StateFlow
        // hands new collectors only its latest value.
        viewStateFlow.update { ViewState.RegisterDevice }
    }

    /**
     * The branch depends on serialNumber.value when the coroutine runs. Once a single-keypad scan
     * has posted its serial, a later call searches for that serial instead of accepting any
     * keypad.
     */
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN])
    fun checkAndScanForKeypad() {
        viewModelScope.launch(dispatcher) {
            val currentSerialNumber = serialNumber.value

            if (currentSerialNumber != null) {
                logger.info("Serial number is given: REDACTED")
                scanForSerialNumber(currentSerialNumber)
            } else {
                logger.info("Serial number is not given. Locating a device nearby.")
                scanForAnyKeypad()
            }
        }
    }

    /**
     * Chooses NoUnpairedLocksFound when there is no current user or no compatible lock, and
     * ScanKeypads otherwise. The lock check is repeated on every call.
     */
    fun continueClicked() {
        viewStateFlow.update {
            if (!this.hasCompatibleLocks())
                ViewState.NoUnpairedLocksFound
            else
                ViewState.ScanKeypads
        }
    }

    /**
     * Handles an empty result set. It publishes ERROR_NO_KEYPAD_FOUND, the same failure given when
     * a serial has no reset-code entry.
     */
    fun handleNoDevicesFound() {
        logger.warn("No devices found. Is it turned on? Is it in range?.  Failing...")
        logger.error("No(empty) devices found.  Failing...")
        handleNoKeypadFound()
    }

    /**
     * Changes only the navigation state; the matching scan failure comes from
     * handleMultipleDevicesFound.
     */
    fun multipleKeypadsFound() {
        viewStateFlow.update { ViewState.MultipleKeypadsScanned }
    }

    fun noKeypadFound() {
        viewStateFlow.update {
            ViewState.NoKeypadsScanned
        }
    }

    override fun onCleared() {
        super.onCleared()
        bluetoothManager.cancelScan()
    }

    fun onLinkedKeypadFound() {
        viewStateFlow.update {
            ViewState.LinkedKeypadFound
        }
    }

    /**
     * Fallback when a scan by serial did not see the keypad. A repository entry with the same
     * serial is published as a failure tagged ERROR_LINKED_KEYPAD_FOUND, with the reset code as
     * its message. No match ends as ERROR_NO_KEYPAD_FOUND.
     */
    fun lookupResetCodeForSerial(currentSerialNumber: String) {
        viewModelScope.launch(dispatcher) {
            logger.warn("Failed to locate nearby device REDACTED")
            val keypadWithResetCode = keypadRepository.getKeypadsWithResetCode()
                .find { it.serialNumber == currentSerialNumber }

            if (keypadWithResetCode != null) {
                emitFailure(
                    errorMessage = keypadWithResetCode.resetCode,
                    tag = ERROR_LINKED_KEYPAD_FOUND
                )
            } else {
                handleNoKeypadFound()
            }
        }
    }

    /**
     * The set is used only for its size in the log.
     */
    fun handleMultipleDevicesFound(scanResults: Set<BrabeFenScanResult>) {
        logger.warn("Multiple devices found matching criteria(${scanResults.size}).  Failing...")
        handleMultipleKeypadsFound()
    }

    /**
     * Reached when the scanner reports a null result set, as opposed to an empty one.
     */
    fun handleScanFailure() {
        logger.error("No(null) devices found.  Failing...")
        handleScanFailed()
    }

    fun restartScanState() {
        // Resets the view state the same way the Continue button does, then resets the scan state.
        continueClicked()
        // Resets the scan flow so collectors stop receiving the previous Success or Failure after
        // a restart.
        bluetoothScanResultFlow.value = ViewModelResult.Processing.forInitialization("initialization")
    }

    private fun handleMultipleKeypadsFound() {
        emitFailure(
            errorMessage = "scan finished but multiple keypads found in scanning",
            tag = ERROR_MULTIPLE_KEYPADS_FOUND
        )
    }

    private fun handleScanFailed() {
        emitFailure(
            errorMessage = "scanning keypad failed",
            tag = ERROR_SCAN_FAILED
        )
    }

    private fun handleNoKeypadFound() {
        emitFailure(
            errorMessage = "scan finished but not keypad found",
            tag = ERROR_NO_KEYPAD_FOUND
        )
    }

    /**
     * On this path several nearby keypads are not an error; the set is searched for an exact
     * serial match. Example: with keypads B and D in range and B requested, B is published as
     * KeypadFound with no ownership check. If C is requested, the reset-code lookup runs instead.
     */
    private fun handleFoundKeypad(currentSerialNumber: String, allFoundKeypads: SortedSet<BrabeFenScanResult>?) {
        if (allFoundKeypads == null) {
            handleScanFailure()
            return
        }
        val foundKeypad = allFoundKeypads.find { it.keypadSerialNumber == currentSerialNumber }
        if (foundKeypad == null) {
            lookupResetCodeForSerial(currentSerialNumber)
        } else {
            logger.info("Located device REDACTED")
            bluetoothScanResultFlow.update {
                ViewModelResult.Success.forEvent(ViewState.KeypadFound(foundKeypad))
            }
        }
    }

    /**
     * Decides by the size of the set. A size of 0 publishes ERROR_NO_KEYPAD_FOUND, and a size of 2
     * or more publishes ERROR_MULTIPLE_KEYPADS_FOUND. Exactly 1 goes on to verifyScannedKeypad, so
     * a keypad is accepted only when it is the only one seen.
     */
    private fun handleScanResults(allFoundKeypads: SortedSet<BrabeFenScanResult>?) {
        if (allFoundKeypads == null) {
            handleScanFailure()
            return
        }
        if (allFoundKeypads.isEmpty()) {
            handleNoDevicesFound()
        } else if (allFoundKeypads.size > 1) {
            handleMultipleDevicesFound(allFoundKeypads)
        } else {
            verifyScannedKeypad(allFoundKeypads.first())
        }
    }

    /**
     * Results arrive later through the callback, not as a return value, and are matched against
     * the serial captured here.
     */
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN])
    @WorkerThread
    fun scanForSerialNumber(currentSerialNumber: String) {
        val options = BrabeFenBluetoothManager.ScanOptions.AllKeypads { allFoundKeypads ->
            handleFoundKeypad(currentSerialNumber, allFoundKeypads)
        }
        bluetoothManager.scanForDevices(options)
    }

    /**
     * Runs the same all-keypads scan as scanForSerialNumber, but the results go to
     * handleScanResults, which demands a single keypad.
     */
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN])
    @WorkerThread
    fun scanForAnyKeypad() {
        val options = BrabeFenBluetoothManager.ScanOptions.AllKeypads { allFoundKeypads ->
            handleScanResults(allFoundKeypads)
        }
        bluetoothManager.scanForDevices(options)
    }

    /**
     * Returns false when there is no current user or the user has no locks. It returns true as
     * soon as one lock is compatible.
     */
    fun hasCompatibleLocks(): Boolean {
        val user = User.currentUser() ?: return false
        return user.locks().any { it.isCompatibleLockForKeypad() }
    }

    /**
     * Posts the scanned serial first, so serialNumber is updated whatever the verification
     * outcome. postValue applies the value on the main thread later, not at once.
     */
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN])
    @WorkerThread
    private fun verifyScannedKeypad(foundKeypadResult: BrabeFenScanResult) {
        viewModelScope.launch(dispatcher) {
            val scannedSerialNumber = foundKeypadResult.keypadSerialNumber
            logger.info("Nearby device identified and saved: REDACTED")
            mutableSerialNumber.postValue(scannedSerialNumber)

            keypadScanResult = foundKeypadResult
            // A failed fetch becomes a Failure carrying the repository error. A successful fetch
            // goes on to the ownership validator.
            when (val setupResourcesResult = setupResourcesRepository.fetchSetupResources(scannedSerialNumber.orEmpty())) {
                // step-1: validate the serial number
                is AuResult.Success -> {
                    // For the two ownership error codes, the validator's tag is cast back to
                    // SetupResourcesResponse below. Such a cast throws if the tag holds any other
                    // type.
                    val validatorResult = SetupResourcesResponseValidator().validateDeviceOwnership(setupResourcesResult.value)
                    when (validatorResult) {
                        // step-2: when serial number is valid
                        is ViewModelResult.Success -> {
                            SerialNumberCollectorUtil.logPandoraQRCodeKibanaMetrics(
                                eventType = PandoraSetupEventType.AG_PANDORA_SCAN_UNFILTERED_SUCCESS,
                                serialNumber = scannedSerialNumber
                            )

                            // serial number is valid
                            bluetoothScanResultFlow.update {
                                ViewModelResult.Success.forEvent(ViewState.KeypadFound(foundKeypadResult))
                            }
                        }

                        is ViewModelResult.Failure -> {
                            logger.error("Error Validating Serial Number due to ${validatorResult.error}")
                            // Every branch logs its own metric before publishing. Only
                            // unrecognised codes end as a Failure; both ownership cases are
                            // published as Success events carrying an error ViewState.
                            when (validatorResult.error.suplErrCode) {
                                // step-2: serial number is already registered to current user
                                17 -> {
                                    val setupResources = validatorResult.tag as SetupResourcesResponse
                                    SerialNumberCollectorUtil.logPandoraQRCodeKibanaMetrics(
                                        eventType = PandoraSetupEventType.AG_PANDORA_SCAN_UNFILTERED_OWNED_BY_CURRENT_USER,
                                        serialNumber = scannedSerialNumber
                                    )

                                    bluetoothScanResultFlow.update {
                                        ViewModelResult.Success.forEvent(ViewState.ErrorRegisteredByCurrentUser(setupResources))
                                    }
                                }

                                // step-2: serial is already registered to another user
                                18 -> {
                                    val setupResources = validatorResult.tag as SetupResourcesResponse
                                    SerialNumberCollectorUtil.logPandoraQRCodeKibanaMetrics(
                                        eventType = PandoraSetupEventType.AG_PANDORA_SCAN_UNFILTERED_OWNED_BY_ANOTHER_USER,
                                        serialNumber = scannedSerialNumber
                                    )

                                    bluetoothScanResultFlow.update {
                                        ViewModelResult.Success.forEvent(ViewState.ErrorRegisteredByAnotherUser(setupResources))
                                    }
                                }

                                else -> {
                                    SerialNumberCollectorUtil.logPandoraQRCodeKibanaMetrics(
                                        eventType = PandoraSetupEventType.AG_PANDORA_SCAN_UNFILTERED_FAILED_UNEXPECTEDLY,
                                        serialNumber = scannedSerialNumber
                                    )

                                    bluetoothScanResultFlow.update {
                                        // Any other error code passes the validator's own error
                                        // through unchanged, with its message and tag.
                                        ViewModelResult.Failure(validatorResult.error)
                                    }
                                }
                            }
                        }

                        // report on the progress when processing the setup resources
                        is ViewModelResult.Processing -> {
                            bluetoothScanResultFlow.update {
                                // A missing progress is reported as 0. For example, null progress
                                // with max 3 becomes Processing at 0 against 3.
                                ViewModelResult.Processing.forEvent(validatorResult.progress ?: 0, validatorResult.max)
                            }
                        }
                    }
                }

                is AuResult.Failure -> {
                    // Can be told apart from a validator failure by its fixed message, while still
                    // carrying the repository error.
                    SerialNumberCollectorUtil.logPandoraQRCodeKibanaMetrics(
                        eventType = PandoraSetupEventType.AG_PANDORA_SCAN_UNFILTERED_FAILED_TO_FETCH_SETUP_RESOURCES,
                        serialNumber = scannedSerialNumber
                    )

                    bluetoothScanResultFlow.update {
                        ViewModelResult.Failure.forEvent(
                            message = "Could not verify serial number through setup resources.",
                            error = setupResourcesResult.error
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * ERROR_LINKED_KEYPAD_FOUND, ERROR_NO_KEYPAD_FOUND, ERROR_MULTIPLE_KEYPADS_FOUND and
         * ERROR_SCAN_FAILED are the tags that emitFailure receives from the handlers above.
         */
        private val logger = LoggerFactory.getLogger(ScanKeypadViewModel::class.java.simpleName)
        const val ERROR_INITIALIZATION = "error_initialization"
        const val ERROR_LINKED_KEYPAD_FOUND = "error_linked_keypad_found"
        const val ERROR_NO_KEYPAD_FOUND = "error_no_keypad_found"
        const val ERROR_MULTIPLE_KEYPADS_FOUND = "error_multiple_keypads_found"
        const val ERROR_SCAN_FAILED = "error_scan_failed"
    }

    /**
     * Every tagged scan problem ends here. The update replaces whatever outcome was held, so
     * collectors see only the latest problem.
     */
    private fun emitFailure(errorMessage: String, tag: String) {
        // For a linked keypad the message is the reset code, which is kept out of the log
        logger.error(if (tag == ERROR_LINKED_KEYPAD_FOUND) tag else errorMessage)
        bluetoothScanResultFlow.update {
            ViewModelResult.Failure.forEvent(
                message = errorMessage,
                tag = tag
            )
        }
    }
}
