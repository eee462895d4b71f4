/*
 * Each public method first sets viewState to a tagged Processing event and later replaces it with
 * a Success or Failure event. Repository calls run on the injected dispatcher inside
 * viewModelScope, while state is written back from the scope itself. getHouseList fills
 * knownHouses, validateHouseName checks names against it, and createHouse appends to it. Duplicate
 * checks therefore know only houses fetched or created through this view model. The Wi-Fi scan is
 * the only step kept in scanJob, so a new scan or reset cancels the one running.
 */
package com.brabefen.luna.ui.common.universal.setup.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.House
import com.brabefen.luna.model.MyHouseData
import com.brabefen.luna.model.User
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.ui.common.universal.setup.CreateHouseException
import com.brabefen.luna.ui.common.universal.setup.model.ChooseHouseError
import com.brabefen.luna.ui.common.universal.setup.model.FetchHousesError
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.wifi.WifiUtil
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.LoggerFactory

/**
 * The steps every device's setup shares: choosing or creating the house the device goes into, and scanning
 * for Wi-Fi networks (the device's own access point among them). Each step answers in [viewState].
 */
@HiltViewModel
class UniversalDeviceSetupViewModel @Inject constructor(
    private val houseRepository: HouseRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Each case is the payload of a Success event; HouseExists is a success too, and the screen
     * decides what a taken name means.
     */
    sealed class UniversalDeviceSetupViewState {
        data class HousesData(val houses: List<MyHouseData>) : UniversalDeviceSetupViewState()
        data class ContinueWithHouse(val houseId: String, val houseName: String?) : UniversalDeviceSetupViewState()
        object HouseNameValidated : UniversalDeviceSetupViewState()
        object HouseExists : UniversalDeviceSetupViewState()
        data class HouseCreated(val houseId: String, val houseName: String) : UniversalDeviceSetupViewState()

        /** The networks in reach, and the device's own access point when it was among them. */
        data class WifiNetworksFound(
            val networkList: List<String>,
            val wifiDeviceSSID: String?,
            val wifiDeviceBSSID: String?,
        ) : UniversalDeviceSetupViewState()
    }

    /**
     * Starts as an untagged Processing event, the same value reset restores.
     */
    private val _viewState =
        MutableStateFlow<ViewModelResult<UniversalDeviceSetupViewState>>(ViewModelResult.Processing.forEvent())
    val viewState: StateFlow<ViewModelResult<UniversalDeviceSetupViewState>> = _viewState.asStateFlow()

    /** The houses of the last fetch: a new house's name must differ from theirs. */
    private var knownHouses: List<MyHouseData> = emptyList()
    /**
     * Only the scan coroutine is tracked; the house coroutines are not, so reset does not stop
     * them.
     */
    private var scanJob: Job? = null

    /** Back to the idle state, dropping the answer of an earlier step. */
    fun reset() {
        // Cancelling first keeps a running scan from writing its answer over the reset state.
        scanJob?.cancel()
        _viewState.value = ViewModelResult.Processing.forEvent()
    }

    fun getHouseList() {
        // The tag lets the screen tell which request is in progress.
        _viewState.value = ViewModelResult.Processing.forEvent(TAG_GET_HOUSE_LIST)
        viewModelScope.launch {
            when (val result = withContext(dispatcher) { houseRepository.getHouseList() }) {
                is AuResult.Success -> {
                    // When currentUser gives null, toHouseData marks every house as guest.
                    val user = User.currentUser()
                    // The list is replaced, not merged, by each successful fetch.
                    knownHouses = result.value.map { house -> house.toHouseData(user) }
                    _viewState.value = ViewModelResult.Success.forEvent(UniversalDeviceSetupViewState.HousesData(knownHouses))
                }
                is AuResult.Failure -> {
                    // The error is wrapped so the screen sees a FetchHousesError, with the
                    // repository's error kept as its cause.
                    logger.warn("Failed to fetch the houses", result.error)
                    _viewState.value = ViewModelResult.Failure.forEvent(
                        error = FetchHousesError(result.error.message, result.error), tag = TAG_GET_HOUSE_LIST
                    )
                }
            }
        }
    }

    fun continueWithHouse(houseId: String, houseName: String?) {
        // Answers at once with no coroutine; an empty or whitespace-only id fails, and a null
        // houseName passes through unchanged.
        _viewState.value = if (houseId.isBlank()) {
            ViewModelResult.Failure.forEvent(error = ChooseHouseError("No house chosen"), tag = TAG_CHOOSE_HOUSE)
        } else {
            ViewModelResult.Success.forEvent(UniversalDeviceSetupViewState.ContinueWithHouse(houseId, houseName))
        }
    }

    /** A name is accepted when it has 1 to [MAX_HOUSE_NAME_LENGTH] characters and no known house has it. */
    fun validateHouseName(name: String) {
        // Length is counted after trimming: "  Home  " is checked as "Home", while 41 characters
        // with spaces around them fail with InvalidLength(41).
        val trimmed = name.trim()
        _viewState.value = when {
            trimmed.isEmpty() || trimmed.length > MAX_HOUSE_NAME_LENGTH ->
                ViewModelResult.Failure.forEvent(error = CreateHouseException.InvalidLength(trimmed.length))
            // Case is ignored, so "home" matches a known "Home" and gives HouseExists.
            knownHouses.any { it.houseName.equals(trimmed, ignoreCase = true) } ->
                ViewModelResult.Success.forEvent(UniversalDeviceSetupViewState.HouseExists)
            else -> ViewModelResult.Success.forEvent(UniversalDeviceSetupViewState.HouseNameValidated)
        }
    }

    fun createHouse(name: String) {
        val trimmed = name.trim()
        // The length rule is checked again because createHouse may be called without
        // validateHouseName; it does not check for a taken name.
        if (trimmed.isEmpty() || trimmed.length > MAX_HOUSE_NAME_LENGTH) {
            _viewState.value = ViewModelResult.Failure.forEvent(error = CreateHouseException.InvalidLength(trimmed.length))
            return
        }
        _viewState.value = ViewModelResult.Processing.forEvent(TAG_CREATE_HOUSE)
        viewModelScope.launch {
            when (val result = withContext(dispatcher) { houseRepository.createHouse(trimmed) }) {
                is AuResult.Success -> {
                    val house = result.value
                    // When the created house comes back without a name, the trimmed requested name
                    // is set, so the stored copy and HouseCreated both carry it.
                    if (house.name == null) house.name = trimmed
                    // The database write is called on the dispatcher before the answer is
                    // published.
                    withContext(dispatcher) { houseRepository.writeToDBAsync(house) }
                    // Appended as owner so a later validateHouseName sees the new name without a
                    // fetch.
                    knownHouses = knownHouses + MyHouseData(house.houseID, house.name, User.ACCESS_OWNER)
                    _viewState.value = ViewModelResult.Success.forEvent(
                        UniversalDeviceSetupViewState.HouseCreated(house.houseID, house.name)
                    )
                }
                is AuResult.Failure -> {
                    logger.warn("Failed to create the house", result.error)
                    // Every creation failure reaches the screen as NetworkError, wrapping the
                    // repository's error.
                    _viewState.value = ViewModelResult.Failure.forEvent(
                        error = CreateHouseException.NetworkError(result.error), tag = TAG_CREATE_HOUSE
                    )
                }
            }
        }
    }

    /**
     * Scans for Wi-Fi networks. The device's access point is the network whose name holds [deviceSerial];
     * with [deviceNetworkRequired] a scan that doesn't see it is repeated (up to [SCAN_ATTEMPTS] scans) before
     * answering without it. [removeDuplicates] keeps one result per network name.
     */
    fun scanForWifiNetworks(context: Context, deviceSerial: String, deviceNetworkRequired: Boolean, removeDuplicates: Boolean) {
        // Only one scan runs at a time, and an older scan cannot answer after a newer one has
        // started.
        scanJob?.cancel()
        _viewState.value = ViewModelResult.Processing.forEvent(TAG_SCAN_WIFI)
        // The application context is kept because the coroutine and the receiver may outlive the
        // context passed in.
        val appContext = context.applicationContext
        scanJob = viewModelScope.launch {
            // The safe cast yields null rather than throwing when no WifiManager is returned.
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager == null) {
                _viewState.value = ViewModelResult.Failure.forEvent("No Wi-Fi on this device", tag = TAG_SCAN_WIFI)
                return@launch
            }
            var results: List<ScanResult> = emptyList()
            var device: ScanResult? = null
            // Three scans when the device's network is required, otherwise one; if the device is
            // never seen, the last scan's results are used and device stays null.
            for (attempt in 1..(if (deviceNetworkRequired) SCAN_ATTEMPTS else 1)) {
                results = scan(appContext, wifiManager)
                if (removeDuplicates) results = WifiUtil.removeDuplicateResults(results)
                // The empty check is needed because every name contains an empty string, so an
                // empty serial would match the first result.
                device = results.firstOrNull { deviceSerial.isNotEmpty() && ssidOf(it).contains(deviceSerial, ignoreCase = true) }
                if (device != null) break
            }
            // Strongest signal first, then unnamed networks and the device's own name are dropped.
            // distinct keeps the first, strongest, copy: levels -40 "Home", -70 "Home" and -60
            // "Lab" give ["Home", "Lab"].
            val networks = results.sortedByDescending { it.level }
                .map(::ssidOf)
                .filter { it.isNotEmpty() && it != device?.let(::ssidOf) }
                .distinct()
            _viewState.value = ViewModelResult.Success.forEvent(
                UniversalDeviceSetupViewState.WifiNetworksFound(networks, device?.let(::ssidOf), device?.BSSID)
            )
        }
    }

    /** Starts a scan and waits for its results (or, when none arrive in time, takes the last ones). */
    @Suppress("DEPRECATION")
    private suspend fun scan(context: Context, wifiManager: WifiManager): List<ScanResult> {
        // Completed by the broadcast; completing it again has no effect, so extra broadcasts do no
        // harm.
        val received = CompletableDeferred<Unit>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                received.complete(Unit)
            }
        }
        // Registered before startScan so a quick broadcast is not missed; not exported, so other
        // apps cannot deliver to it.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        try {
            // When startScan returns false there is no wait and the cached results are read; after
            // SCAN_TIMEOUT_MS the wait ends with null and the current results are taken.
            if (wifiManager.startScan()) withTimeoutOrNull(SCAN_TIMEOUT_MS) { received.await() }
        } finally {
            // The receiver is unregistered even when the coroutine is cancelled while waiting.
            context.unregisterReceiver(receiver)
        }
        return try {
            // A null list becomes empty; a SecurityException also gives an empty list, and the
            // scan then answers with no networks.
            wifiManager.scanResults.orEmpty()
        } catch (e: SecurityException) {
            logger.warn("No permission to read the Wi-Fi scan results", e)
            emptyList()
        }
    }

    /**
     * The platform may wrap the SSID in double quotes; removeSurrounding strips them only when
     * both ends have one.
     */
    @Suppress("DEPRECATION")
    private fun ssidOf(result: ScanResult): String = result.SSID.orEmpty().removeSurrounding("\"")

    /**
     * Owner when the current user owns the house, guest otherwise, including when there is no
     * user.
     */
    private fun House.toHouseData(user: User?) =
        MyHouseData(houseID, name, if (user != null && hasOwner(user)) User.ACCESS_OWNER else User.ACCESS_GUEST)

    companion object {
        private val logger = LoggerFactory.getLogger(UniversalDeviceSetupViewModel::class.java)
        const val TAG_GET_HOUSE_LIST = "get_house_list"
        const val TAG_CREATE_HOUSE = "create_house"
        const val TAG_CHOOSE_HOUSE = "choose_house"
        const val TAG_SCAN_WIFI = "scan_wifi"
        // Counted on the trimmed name.
        const val MAX_HOUSE_NAME_LENGTH = 40
        private const val SCAN_ATTEMPTS = 3
        private const val SCAN_TIMEOUT_MS = 10_000L
    }
}
