/*
 * Backs a lock's Matter settings screen by running Bluetooth commands that reset Matter or enable
 * commissioning mode, and by loading commissioning info, fabric names and a product image from
 * repositories. Construction reads the lock once from the database and caches its serial number,
 * its network stacks and the lock itself, and every later call reads those cached values. Each
 * Bluetooth operation opens the shared managed connection, sends one command and closes the
 * connection when the command ends. Results reach the UI only through read-only StateFlows; the UI
 * can reset the two operation states with updateState and updateDisconnectMatterState.
 */
package com.brabefen.luna.ui.settings.matter.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.quabevan.model.data.capabilities.NetworkStack
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.matter.extension.isMatterCommissioned
import com.brabefen.luna.ui.settings.matter.model.MatterCommissioningInfo
import com.brabefen.luna.ui.settings.matter.model.toMatterCommissioningInfo
import com.brabefen.luna.ui.settings.matter.repository.MatterRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.LoggerFactory

/**
 * lockId and managedLockConnection come from the assisted factory when the ViewModel is created,
 * while the other parameters are injected; every coroutine launched here runs on the injected IO
 * dispatcher.
 */
@HiltViewModel(assistedFactory = MatterViewModelFactory::class)
class MatterViewModel @AssistedInject constructor(
    @Assisted private val lockId: String,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val matterRepository: MatterRepository,
    lockRepository: LockRepository,
    val brandedUrlCreator: BrandedUrlCreator,
    @Assisted private val managedLockConnection: ManagedLockConnection,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) :
    ViewModel() {

    /**
     * Assigned only in init; supportsMatterOverWiFi and both bridge-warning checks read it, so an
     * empty list makes all three return false.
     */
    private var supportedNetworkStacks: List<NetworkStack> = emptyList()

    /**
     * Holds the default MatterCommissioningInfo until getCommissioningInfo succeeds; a failed
     * fetch leaves the previous value in place.
     */
    private val mutableCommissioningInfo = MutableStateFlow(MatterCommissioningInfo())
    val matterCommissioningInfo = mutableCommissioningInfo.asStateFlow()

    /**
     * Stays an empty string until getDeviceResources succeeds, and is also set to empty when the
     * response has no product image.
     */
    private val mutableProductImageUrl = MutableStateFlow("")
    val productImageUrl = mutableProductImageUrl.asStateFlow()

    /**
     * Tracks setLockInCommissionMode; Failure carries the raw Throwable from the reset step, the
     * commissioning step or the coroutine exception handler.
     */
    sealed class CommissioningModeRequestState {
        data object Initial : CommissioningModeRequestState()
        data object Loading : CommissioningModeRequestState()
        data object Success : CommissioningModeRequestState()
        data class Failure(val exception: Throwable) : CommissioningModeRequestState()
    }

    private val mutableCommissioningModeRequestState =
        MutableStateFlow<CommissioningModeRequestState>(CommissioningModeRequestState.Initial)
    val commissioningModeRequestState = mutableCommissioningModeRequestState.asStateFlow()

    /**
     * Success holds the vendor names of the lock's fabrics, and Failure wraps the error in a
     * ViewModelException.
     */
    sealed class FabricListState {
        data object Initial : FabricListState()
        data object Loading : FabricListState()
        data class Success(val fabricNames: List<String>) : FabricListState()
        data class Failure(val exception: ViewModelException) : FabricListState()
    }

    private val mutableFabricListState = MutableStateFlow<FabricListState>(FabricListState.Initial)
    val fabricListState = mutableFabricListState.asStateFlow()

    /**
     * Tracks disconnectMatter, which differs from the commissioning flow in that it only resets
     * Matter.
     */
    sealed class DisconnectMatterState {
        data object Initial : DisconnectMatterState()
        data object Loading : DisconnectMatterState()
        data object Success : DisconnectMatterState()
        data class Failure(val exception: Throwable) : DisconnectMatterState()
    }

    private val mutableDisconnectMatterState =
        MutableStateFlow<DisconnectMatterState>(DisconnectMatterState.Initial)
    val disconnectMatterState = mutableDisconnectMatterState.asStateFlow()

    /**
     * Declared lateinit but assigned in both branches of init, so it is always set once
     * construction finishes.
     */
    private lateinit var lockSerialNumber: String
    /**
     * Null when the lock was not in the database; every lock-dependent method then does nothing or
     * returns false or an empty string.
     */
    private var lock: Lock? = null

    init {
        // Read only once, so later database changes to this lock are not seen by this ViewModel.
        val lock = lockRepository.lockFromDB(lockId)
        if (lock != null) {
            this.lockSerialNumber = lock.serial
            // If any link in this chain is null, supportedNetworkStacks keeps its empty default
            // and only a debug line is logged.
            lock.capabilities?.matterInfo?.networkStacks?.let {
                supportedNetworkStacks = it
            } ?: logger.debug("Capabilities or MatterInfo or NetworkStacks is null")
            this.lock = lock
        } else {
            this.lockSerialNumber = ""
            supportedNetworkStacks = emptyList()
            logger.debug("Get lockFromDb - Lock is null")
        }
    }

    /**
     * Starts from Success and only doOnError changes result; on a send error, await rethrows it,
     * so the error reaches the caller's CoroutineExceptionHandler instead of being returned.
     */
    suspend fun setMatterCommissioningMode(lock: Lock): AuResult<Boolean> {
        var result: AuResult<Boolean> = AuResult.Success(true)
        // A failed open returns at once, before any command is sent or close is called.
        val connectionResult: AuResult<Lock> = managedLockConnection.open(lock)
        if (connectionResult is AuResult.Failure) {
            logger.error("Couldn't open lock connection - ${connectionResult.error.message}")
            return AuResult.Failure(connectionResult.error)
        }
        (connectionResult as AuResult.Success)
            .value
            .sendSetMatterCommissioningMode()
            .doOnError {
                logger.error("sendSetMatterCommissioningMode failed", it)
                result = AuResult.Failure(it)
            }
            .doOnSuccess {
                logger.debug("Set commissioning mode success")
            }
            .doFinally {
                // doFinally runs on success, error or disposal, so the connection is closed when
                // each command ends and the next operation must open it again.
                managedLockConnection.close()
            }.await()
        return result
    }


    /**
     * Sends the disconnect-Matter Bluetooth command and follows the same open, send and close
     * pattern as setMatterCommissioningMode; both setLockInCommissionMode and disconnectMatter
     * call it.
     */
    suspend fun resetMatter(lock: Lock): AuResult<Boolean> {
        var result: AuResult<Boolean> = AuResult.Success(true)
        val connectionResult: AuResult<Lock> = managedLockConnection.open(lock)
        if (connectionResult is AuResult.Failure) {
            logger.error("sendResetMatterBleCommand failed", connectionResult.error)
            return AuResult.Failure(connectionResult.error)
        }
        (connectionResult as AuResult.Success)
            .value
            .sendDisconnectMatterOnBle()
            .doOnError {
                logger.error("sendDisconnectMatterBleCommand failed", it)
                result = AuResult.Failure(it)
            }
            .doOnSuccess {
                logger.debug("sendResetMatterBleCommand success")
                result = AuResult.Success(true)
            }
            .doFinally {
                managedLockConnection.close()
            }
            .await()
        return result
    }

    // Resets Matter on the lock first, then puts it into commissioning mode
    fun setLockInCommissionMode() {
        // Resetting to Initial before Loading makes observers see a new cycle even when the
        // previous request ended in Success.
        mutableCommissioningModeRequestState.value = CommissioningModeRequestState.Initial
        val lock = lock
        if (lock != null) {
            mutableCommissioningModeRequestState.value = CommissioningModeRequestState.Loading
            // The handler turns anything thrown inside the coroutine, including errors rethrown by
            // await, into a Failure state.
            viewModelScope.launch(
                dispatcher + CoroutineExceptionHandler { _, exception ->
                    logger.error("setMatterCommissionMode or resetMatter failed", exception)
                    mutableCommissioningModeRequestState.value =
                        CommissioningModeRequestState.Failure(exception)
                },
            ) {
                // A failed reset stops the flow, so commissioning mode is never requested on a
                // lock whose reset failed.
                val resultResetMatter = resetMatter(lock)
                if (resultResetMatter is AuResult.Failure) {
                    logger.error("resetAndSetCommissioningMode failed - ${resultResetMatter.error}")
                    mutableCommissioningModeRequestState.value =
                        CommissioningModeRequestState.Failure(resultResetMatter.error)
                    return@launch
                }
                // Wait after the reset before enabling commissioning mode
                delay(8000L)
                // This opens a second Bluetooth session, because resetMatter already closed the
                // first; the whole flow takes at least eight seconds plus both sessions.
                val result = setMatterCommissioningMode(lock)
                if (result is AuResult.Failure) {
                    mutableCommissioningModeRequestState.value =
                        CommissioningModeRequestState.Failure(result.error)
                } else {
                    mutableCommissioningModeRequestState.value =
                        CommissioningModeRequestState.Success
                }
            }
        } else {
            // With no lock, the state stays Initial and no coroutine starts.
            logger.error("Lock is null")
        }
    }

    /**
     * Fetches commissioning info by the cached serial number; failures are only logged, so the
     * flow keeps its current value.
     */
    fun getCommissioningInfo() {
        viewModelScope.launch(dispatcher) {
            val result = matterRepository.getMatterCommissioningInfo(lockSerialNumber)
            val type = OperationType.EVENT
            // The try covers only the result handling and the mapping done by
            // toMatterCommissioningInfo, not the repository call above it.
            try {
                when (result) {
                    is AuResult.Success -> {
                        mutableCommissioningInfo.value = result.value.toMatterCommissioningInfo()
                    }

                    is AuResult.Failure -> {
                        // The exception is built only so it can be logged; it is not published to
                        // any state.
                        val exception = ViewModelException(
                            type,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error),
                            null,
                        )
                        logger.error(
                            "Error getting resources for Lock - lockSerialNumber=$lockSerialNumber ",
                            exception,
                        )
                    }
                }
            } catch (e: Exception) {
                val exception = ViewModelException(type, e, DefaultSupplementalErrorCodeMapper(e), null)
                logger.error(
                    "Error getting resources for Lock - lockSerialNumber=$lockSerialNumber ",
                    exception,
                )
            }
        }
    }

    /**
     * Looks up resources by serial number only, passing null for the other two arguments.
     */
    fun getDeviceResources() {
        viewModelScope.launch(dispatcher) {
            val result = deviceResourceRepository.getDeviceResourcesCoroutine(
                null,
                lockSerialNumber,
                null,
            )
            val type = OperationType.EVENT
            try {
                when (result) {
                    is AuResult.Success -> {
                        // For example, a response whose mainImageUrls is null leaves the URL as
                        // "".
                        mutableProductImageUrl.value = result.value.mainImageUrls?.productImage ?: ""
                    }

                    is AuResult.Failure -> {
                        val exception = ViewModelException(
                            type,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error),
                            null,
                        )
                        logger.error(
                            "Error getting resources for Lock - lockSerialNumber=$lockSerialNumber ",
                            exception,
                        )
                    }
                }
            } catch (e: Exception) {
                val exception = ViewModelException(type, e, DefaultSupplementalErrorCodeMapper(e), null)
                logger.error(
                    "Error getting resources for Lock - lockSerialNumber=$lockSerialNumber ",
                    exception,
                )
            }
        }
    }

    fun getFabricList() {
        // Loading is set right away on the caller's thread, before the coroutine starts.
        mutableFabricListState.value = FabricListState.Loading
        viewModelScope.launch(dispatcher) {
            val result = matterRepository.getMatterInfo(lockSerialNumber)
            val type = OperationType.EVENT
            try {
                when (result) {
                    is AuResult.Success -> {
                        // Fabrics without a vendor name are dropped, so three fabrics with one
                        // unnamed vendor produce Success with two names.
                        mutableFabricListState.value =
                            FabricListState.Success(result.value.mapNotNull { fabricInfo -> fabricInfo.vendorName })
                    }

                    is AuResult.Failure -> {
                        val exception = ViewModelException(
                            type,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error),
                            null,
                        )
                        logger.error(
                            "Error getting fabric list - lockSerialNumber=$lockSerialNumber ",
                            exception,
                        )
                        mutableFabricListState.value = FabricListState.Failure(exception)
                    }
                }
            } catch (e: Exception) {
                val exception = ViewModelException(type, e, DefaultSupplementalErrorCodeMapper(e), null)
                logger.error(
                    "Error getting fabric list - lockSerialNumber=$lockSerialNumber ",
                    exception,
                )
                mutableFabricListState.value = FabricListState.Failure(exception)
            }
        }
    }

    fun lockHasBeenCommissioned(): Boolean {
        // Returns false when no lock was loaded.
        return lock?.isMatterCommissioned() ?: false
    }

    fun isMultiDeviceBridgeInUse(): Boolean {
        return lock?.isMultiDeviceBridgeInUse() ?: false
    }

    fun shouldWarnToInstallInternalBridge(): Boolean {
        // Needs Wi-Fi support and a loaded lock whose integrated bridge is not in use; with a null
        // lock the comparison with false fails, so no warning is shown.
        return supportsMatterOverWiFi() && lock?.isIntegratedBridgeInUse() == false
    }

    fun shouldWarnToRemoveExternalBridge(): Boolean {
        // Like the check above, a null lock or a null result counts as false.
        return supportsMatterOverWiFi() && (lock?.hasIntegratedBridgeButOtherIsUsed() == true)
    }

    /**
     * Empty when there is no lock or the lock has no bridge.
     */
    fun getBridgeId(): String = lock?.bridge?.getID() ?: ""

    fun supportsMatterOverWiFi() =
        supportedNetworkStacks.contains(NetworkStack.WIFI)

    fun disconnectMatter() {
        // Initial is set right away, but Loading is set only inside the coroutine, so observers
        // can briefly see Initial; with no lock the state stays Initial.
        mutableDisconnectMatterState.value = DisconnectMatterState.Initial
        val lock = lock
        if (lock != null) {
            viewModelScope.launch(
                dispatcher + CoroutineExceptionHandler { _, exception ->
                    logger.error("disconnectMatter failed", exception)
                    mutableDisconnectMatterState.value = DisconnectMatterState.Failure(exception)
                },
            ) {
                mutableDisconnectMatterState.value = DisconnectMatterState.Loading
                val result = resetMatter(lock)
                when (result) {
                    is AuResult.Failure -> {
                        logger.error("disconnectMatter failed", result.error)
                        mutableDisconnectMatterState.value =
                            DisconnectMatterState.Failure(result.error)
                    }

                    is AuResult.Success -> {
                        logger.debug("disconnectMatter success")
                        mutableDisconnectMatterState.value = DisconnectMatterState.Success
                    }
                }
            }
        }
    }

    /**
     * Lets the UI set any disconnect state, for example putting Initial back after it has handled
     * a result.
     */
    fun updateDisconnectMatterState(state: DisconnectMatterState) {
        mutableDisconnectMatterState.value = state
    }

    /**
     * Does the same for the commissioning-mode request state.
     */
    fun updateState(state: CommissioningModeRequestState) {
        mutableCommissioningModeRequestState.value = state
    }

    override fun onCleared() {
        // Closes the shared connection when the ViewModel is discarded, covering a Bluetooth
        // operation that was still running.
        managedLockConnection.close()
        super.onCleared()
    }

    companion object {

        /**
         * The logger is named with the class's simple name.
         */
        private val logger = LoggerFactory.getLogger(MatterViewModel::class.java.simpleName)
    }
}
