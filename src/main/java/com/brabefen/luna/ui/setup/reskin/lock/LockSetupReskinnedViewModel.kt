/*
 * Drives the first screen of smart lock setup. It reads the device identifiers from saved state,
 * then loads the setup resources and lock capabilities to fill the screen. It then runs a
 * Bluetooth scan that sorts nearby locks by ownership and emits a one-shot event that starts
 * either the reset flow or, after a database sync, the registration flow. All results reach the UI
 * through one immutable state held in a StateFlow and replaced with copy(). Failures become
 * LockSetupReskinnedError values on that state. tryAgain re-enters whichever step is missing data.
 */
package com.brabefen.luna.ui.setup.reskin.lock

import android.app.Application
import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.work.Data
import androidx.work.WorkInfo
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.BrabeFenScanResult
import com.brabefen.luna.BuildConfig
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.DeviceType
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.database.DatabaseSyncUtility
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.ui.setup.lock.SmartLockSetupActivity
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.FlavorType
import com.brabefen.luna.utils.NetworkConnectionListener
import com.brabefen.luna.utils.valueOrNull
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import retrofit2.HttpException
import java.io.IOException
import java.net.UnknownHostException
import java.util.Locale
import java.util.SortedSet

@HiltViewModel(assistedFactory = LockSetupReskinnedViewModelFactory::class)
class LockSetupReskinnedViewModel @AssistedInject constructor(
    application: Application,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val lockCapabilitiesRepository: LockCapabilitiesRepository,
    private val networkConnection: NetworkConnectionListener,
    @Assisted private val initialState: LockSetupReskinnedUiState,
    private val savedStateHandle: SavedStateHandle,
    private val brandedUrlCreator: BrandedUrlCreator,
    private val lockRepository: LockRepository
) : AndroidViewModel(application) {

    /**
     * Starts from the state given to the assisted factory; every later change goes through update
     * so concurrent coroutines don't lose each other's fields.
     */
    private val mutableViewState = MutableStateFlow(initialState)
    val viewState: StateFlow<LockSetupReskinnedUiState> = mutableViewState

    private val appContext = application.applicationContext
    /**
     * Resolved once at construction and copied into the state in init.
     */
    private val supportUrl = brandedUrlCreator.getBrandedUri(Urls.SUPPORT).toString()

    /**
     * These identifiers come from the launching activity's saved-state keys and may each be null;
     * they feed both the resource request and the capability request.
     */
    private var serialNumber: String? = savedStateHandle[LockSetupReskinnedActivity.SERIAL_NUM]
    private var universalDeviceId: String? = savedStateHandle[LockSetupReskinnedActivity.UD_ID]
    private var hostHardwareId: String? = savedStateHandle[LockSetupReskinnedActivity.HOST_HARDWARE_ID]
    private var capabilitiesInput: CapabilitiesInput? = null
    /**
     * Filled by getSetupResource and never cleared, so a failed retry leaves any value from an
     * earlier success in place.
     */
    private var capabilities: LockCapabilities? = null
    private var deviceType: DeviceType? = null
    private var deviceResources: DeviceResourcesResponse? = null

    init {
        val input = CapabilitiesInput(
            deviceType = AAEDeviceType.LOCK.toQueryString(),
            serialNumber = serialNumber,
            universalDeviceID = universalDeviceId,
            hostHardwareID = hostHardwareId
        )
        // The device type is derived only from the identifiers, so it is fixed for the life of the
        // ViewModel and picks the error text in resolveSetupError.
        deviceType = DeviceType.fromCapabilitiesInput(input = input)
        capabilitiesInput = input
        mutableViewState.update {
            it.copy(
                supportUrl = supportUrl,
                serialNumber = capabilitiesInput?.serialNumber,
                universalDeviceId = capabilitiesInput?.universalDeviceID,
                hostHardwareId = capabilitiesInput?.hostHardwareID,
            )
        }

        // Resource loading starts as soon as the ViewModel is created; beginSetup is expected only
        // after this has filled deviceResources and capabilities.
        getSetupResource()
    }

    /**
     * Maps the device type to a device-specific failure description; a null or unlisted type falls
     * back to the generic description.
     */
    private fun resolveSetupError() : LockSetupReskinnedError.CommonError {
        val errorResId = when (deviceType) {
            DeviceType.SAHARA -> {
                R.string.lockSetupFailureDescriptionSahara
            }
            DeviceType.KALAHARI -> {
                R.string.lockSetupFailureDescriptionKalahari
            }
            DeviceType.ALLEGRO, DeviceType.FORTE -> {
                R.string.lockSetupFailureDescriptionNew
            }
            else -> {
                R.string.lockSetupFailureDescription
            }
        }

        return LockSetupReskinnedError.CommonError(errorResId)
    }

    /**
     * Returns true if this is a non-standalone lock on the flavor with the interconnect flow
     * Flavor check for setup customizations
     */
    private fun isGatemanNonStandalone() : Boolean {
        // A null capabilities object yields false here, so before capabilities load the lock is
        // treated as standalone.
        return BuildConfig.FLAVOR_TYPE == FlavorType.GATEMAN && capabilities?.standalone == false
    }


    /**
     * Launched on viewModelScope and returns the Job; the state shows loading and clears the
     * interconnect image while the scan and sync run.
     */
    fun beginSetup() = viewModelScope.launch {
        mutableViewState.update {
            it.copy(
                showLoading = true,
                loadingMessage = R.string.lockSetupLoadingMessage,
                brandedImageUrl = deviceResources?.mainImageUrls?.productImage,
                interconnectModuleImage = null
            )
        }

        try {
            // Any exception from the scan, including an ownership lookup failure, jumps straight
            // to the catch block below.
            val ownershipMap = scanForDevices()

            val unownedLocks = ownershipMap[SmartLockSetupActivity.LockOwnership.NONE]
            val currentUserLocks = ownershipMap[SmartLockSetupActivity.LockOwnership.CURRENT_USER]
            val otherUserLocks = ownershipMap[SmartLockSetupActivity.LockOwnership.OTHER_USER]

            // With no unowned lock there is nothing to register. If no locks were found at all it
            // is a setup error; otherwise the owned locks must be reset first.
            if (unownedLocks.isNullOrEmpty()) {
                if (currentUserLocks.isNullOrEmpty() && otherUserLocks.isNullOrEmpty()) {
                    val error = resolveSetupError()
                    throw error
                }

                val serialNumberToReset = serialNumber
                // Locks owned by the current user and by other users are merged into one id list,
                // e.g. [A] and [B, C] give [A, B, C].
                val standaloneLocksToReset = (currentUserLocks.orEmpty() + otherUserLocks.orEmpty()).map { it.id }

                mutableViewState.update {
                    it.copy(
                        event = LockSetupReskinnedEvent.StartResetLockFlow(
                            serialNumber = serialNumberToReset,
                            standaloneLocksToReset = standaloneLocksToReset
                        )
                    )
                }
                // The reset event ends this attempt without a database sync.
                return@launch
            }

            var unownedLock : Lock? = null

            // A lock is picked only when exactly one unowned lock was found; with two or more,
            // unownedLock stays null and only the serial number can identify the target.
            if (unownedLocks.size == 1) {
                unownedLock = unownedLocks.first()
            }

            // if lockID is null, then the serialNumber needs to be used
            // if lock is null too, then the serialNumber needs to be valid
            if(serialNumber.isNullOrBlank() && unownedLock?.id.isNullOrBlank()) {
                // a single unowned lock without an id cannot be set up without a serial number
                if (unownedLocks.size == 1) {
                    // One unowned lock with neither an id nor a serial number gives the
                    // device-specific setup error. Two or more unowned locks with no serial give
                    // the multiple-locks error below.
                    throw resolveSetupError()
                }

                // There are multiple unowned locks
                throw LockSetupReskinnedError.CommonError(R.string.lockSetupErrorMultipleUnownedLocks)
            }

            // Sync the database before starting the registration flow
            val data = Data.Builder()
                .putInt("SYNC_TABLE_KEY", 1)
                .build()
            // If the sync utility returns no flow, the coroutine ends here and the loading state
            // is not changed.
            val performAllSync = DatabaseSyncUtility.performDatabaseSync(appContext, false, data) ?: return@launch

            // Only finished work states are acted on; ENQUEUED, RUNNING and similar states are
            // ignored while the sync is still in progress.
            performAllSync.collectLatest {
                if (it?.state?.isFinished == true) {
                    when (it.state) {
                        WorkInfo.State.SUCCEEDED -> {
                            LOG.info("Sync house success start register flow")
                            mutableViewState.update {
                                // The registration event carries the current state's image URL and
                                // failure message, so it reflects whatever getSetupResource last
                                // stored; showLoading is left true.
                                it.copy(
                                    event = LockSetupReskinnedEvent.StartRegistrationFlow(
                                        id = unownedLock?.id,
                                        serialNumber = serialNumber,
                                        capabilities = capabilities,
                                        allUnownedLockIds = unownedLocks.map { it.id },
                                        hostHardwareId = hostHardwareId,
                                        brandedImageUrl = mutableViewState.value.brandedImageUrl,
                                        failedToRegisterMessage = mutableViewState.value.failedToRegisterMessage,
                                    )
                                )
                            }

                        }
                        else -> {
                            LOG.error("Failed to perform sync house")
                            // Any finished state other than SUCCEEDED, such as FAILED or
                            // CANCELLED, is shown as the universal error.
                            mutableViewState.update {
                                it.copy(
                                    error = LockSetupReskinnedError.UniversalError,
                                    showLoading = false
                                )
                            }
                        }
                    }
                }
            }
        } catch (exception: Throwable) {
            // UnknownHostException is a subclass of IOException, so it must be matched before the
            // IOException branch to get the network message instead of the server message.
            when (exception) {
                is UnknownHostException -> {
                    mutableViewState.update {
                        it.copy(
                            error = LockSetupReskinnedError.CommonError(R.string.error_network_connection),
                            showLoading = false
                        )
                    }
                }
                is HttpException, is IOException -> {
                    mutableViewState.update {
                        it.copy(
                            error = LockSetupReskinnedError.ServerError(R.string.error_server),
                            showLoading = false
                        )
                    }
                }
                is LockSetupReskinnedError -> {
                    // Errors thrown on purpose by this class, such as the setup or Bluetooth
                    // errors, are shown unchanged.
                    mutableViewState.update {
                        it.copy(
                            error = exception,
                            showLoading = false
                        )
                    }
                }
                else -> {
                    // Anything else, including the exception thrown when the Bluetooth adapter is
                    // null, becomes the universal error.
                    mutableViewState.update {
                        it.copy(
                            error = LockSetupReskinnedError.UniversalError,
                            showLoading = false
                        )
                    }
                }
            }
        }
    }

    /**
     * Attempts to create a BLE scan and grab the unowned BLE lock.
     * @return map from lock ownership status to the locks found
     */
    @VisibleForTesting
    @Throws(LockSetupReskinnedError::class)
    suspend fun scanForDevices(): Map<SmartLockSetupActivity.LockOwnership, List<Lock>> {
        // A scan still running from an earlier attempt is stopped before this one starts.
        BrabeFenBluetoothManager.getInstance().cancelScan()

        // Check if the bluetooth adaptor is enabled and try to enable it if it's not.
        if (BrabeFenBluetoothManager.getInstance().state == BrabeFenBluetoothManager.State.BluetoothDisabled) {
            val bluetoothAdapter = BrabeFenBluetoothManager.getInstance().bluetoothAdapter
                ?: throw Exception("bluetooth adapter was null")

            // enable() only requests the change; its result is not checked, and the scan below
            // runs whatever the adapter state is.
            if (bluetoothAdapter.isEnabled.not()) {
                bluetoothAdapter.enable()
            }
        }

        // The scan callback pushes each updated result set into the flow; awaitClose keeps the
        // scan alive until the collector cancels and then stops it.
        val deviceSetFlow = callbackFlow<SortedSet<BrabeFenScanResult>> {
            val scanOptions = BrabeFenBluetoothManager.ScanOptions.AllLocks {
                trySend(it)
            }

            BrabeFenBluetoothManager.getInstance().scanForDevices(scanOptions)

            awaitClose {
                BrabeFenBluetoothManager.getInstance().cancelScan()
            }
        }.debounce(DELAY_SHOWING_BLE_TURNED_OFF_ERROR)

        // Because of the debounce, a set is taken only after it has gone 1000 ms without being
        // replaced by a newer one. Taking that first value cancels the flow, which stops the scan.
        // The result is null if the flow completes without a value.
        val scanResultSet = deviceSetFlow.firstOrNull()

        if (scanResultSet.isNullOrEmpty()) {
            // No results while Bluetooth is off gives the Bluetooth-disabled message rather than
            // the device-specific setup error.
            if (BrabeFenBluetoothManager.isBleDisabled()) {
                throw LockSetupReskinnedError.CommonError(R.string.generalBluetoothDisabled)
            }

            val error = resolveSetupError()
            throw error
        }

        // Filter out scan results without a lock id
        val lockIdScanSet = scanResultSet.filter { scanResult ->
            scanResult.lockId != null
        }

        // Check ownership of each lock
        val ownershipPairs = lockIdScanSet.map { scanResult ->
            Lock(scanResult.lockId).apply {
                // The MAC address is upper-cased with the default locale before the ownership
                // lookup.
                macAddress = scanResult.device.address.uppercase(Locale.getDefault())
            }
        }.map { lock ->
            val result = lockRepository.isLockOwned(lock)
            (result as? AuResult.Success)?.valueOrNull()
                ?: (result as? AuResult.Failure)?.let { throw it.error }
        }.filterNotNull()

        // Group the locks by ownership
        val returnMap = ownershipPairs
            .groupBy({ it.second }, { it.first })

        // Ownership results are grouped by their second element, e.g. locks a (NONE), b (NONE) and
        // c (CURRENT_USER) give {NONE: [a, b], CURRENT_USER: [c]}. A successful lookup that yields
        // no value is dropped, and a failed lookup aborts the whole scan by throwing its error.
        return returnMap
    }

    /**
     * Returns the launched Job. With no connection it shows the network error without making any
     * request.
     */
    fun getSetupResource(): Job = viewModelScope.launch {
        if (!networkConnection.isCurrentlyConnected()) {
            mutableViewState.update {
                it.copy(
                    error = LockSetupReskinnedError.CommonError(R.string.error_network_connection),
                    showLoading = false
                )
            }
            return@launch
        }

        mutableViewState.update {
            it.copy(
                showLoading = true,
                loadingMessage = R.string.lockSetupFetchMainImage
            )
        }

        try {
            // A failed result becomes null through valueOrNull, which leads to the server error
            // below.
            deviceResources =  deviceResourceRepository.getDeviceResourcesCoroutine(
                universalDeviceId = universalDeviceId,
                serialNumber = serialNumber,
                hostHardwareId = hostHardwareId,
                withRegistrationSteps = true,

                )
                .valueOrNull()

            val input = CapabilitiesInput(
                deviceType = AAEDeviceType.LOCK.toQueryString(),
                serialNumber = serialNumber,
                universalDeviceID = universalDeviceId
            )

            // This request sends no host hardware id, unlike the input built in init.
            capabilities = lockCapabilitiesRepository.getDeviceCapabilitiesCoroutine(
                capabilitiesInput = input
            )

        } catch (e : Exception) {
            // Exceptions are only logged here; the null check below turns the missing data into a
            // server error.
            LOG.error("error getting lock capability", e)
        }

        // Both values must be present; this also keeps capabilities from being null in the title
        // choice below.
        if (deviceResources == null || capabilities == null) {
            mutableViewState.update {
                it.copy(
                    error = LockSetupReskinnedError.ServerError(R.string.error_server),
                    showLoading = false
                )
            }
            return@launch
        }

        val shouldDisplayInstallTips : Boolean
        @StringRes val titleResId : Int

        // A non-standalone lock gets the module installation guide title, and the tips are shown
        // only when a non-blank guide URL exists. A standalone lock always gets the lock guide
        // title with no tips.
        if (capabilities?.standalone == false) {
            titleResId = R.string.module_installation_guide

            // if no url is provided then don't display it
            shouldDisplayInstallTips = !deviceResources?.webUrlsModel?.lockModuleInstallationGuideUrl.isNullOrBlank()
        } else {
            shouldDisplayInstallTips = false
            titleResId = R.string.lock_installation_guide
        }

        mutableViewState.update {
            it.copy(
                // For the interconnect flow, we don't show the central image asset
                brandedImageUrl = when (isGatemanNonStandalone()) {
                    true -> null
                    false -> deviceResources?.mainImageUrls?.productImage
                },
                interconnectModuleImage = when (isGatemanNonStandalone()) {
                    true -> R.drawable.content_apartment_wifi
                    else -> null
                },
                failedToRegisterMessage = deviceResources?.failedToRegisterMessage,
                startingSetupMessage = deviceResources?.startingSetupMessage,
                showSetupContent = true,
                showLoading = false,
                callToActionTextResId = R.string.lockSetupGesture,
                titleResId = titleResId,
                showAdditionalInfo = shouldDisplayInstallTips
            )
        }
    }

    /**
     * Clears the error first. It re-runs the scan when both resources and capabilities are already
     * held; otherwise it re-fetches them.
     */
    fun tryAgain() {
        mutableViewState.update {
            it.copy(
                error = null,
                showLoading = false
            )
        }

        // If the required data was already fetched at the beginning of the flow,
        // call beginSetup instead of attempting to refresh data
        if (deviceResources != null && capabilities != null) {
            beginSetup()
        } else {
            getSetupResource()
        }
    }

    /**
     * Clears the one-shot event once the screen has handled it; until then every state emission
     * still carries it.
     */
    fun resetEventState() {
        mutableViewState.update {
            it.copy(
                event = null
            )
        }
    }

    companion object {
        // Debounce applied to the scan results before the first set is taken
        private const val DELAY_SHOWING_BLE_TURNED_OFF_ERROR = 1000L

        /**
         * Shared by all instances for the sync and capability-fetch log messages.
         */
        private val LOG = LoggerFactory.getLogger(LockSetupReskinnedViewModel::class.java)
    }
}
