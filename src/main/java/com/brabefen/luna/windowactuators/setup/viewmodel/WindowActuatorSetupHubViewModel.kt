/*
 * Runs the hub setup from the registration steps to the online check, keeping the user's choices
 * in its own fields across the screens that share it. Permissions come first, since the Wi-Fi
 * scans need location access. getAvailableHubList fetches the hub's key and access point name for
 * the serial number and looks for that network, prepareNavigateToHouse settles the house, and
 * configNetworkInfo hands the hub a home network, registers it and checks it. Later steps read
 * what earlier ones stored, and long steps are kept in job so end() can cancel them.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsInfo
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.request.WAHubRegistrationRequest
import com.brabefen.luna.windowactuators.model.setup.HubScanException
import com.brabefen.luna.windowactuators.model.setup.RegisterHubError
import com.brabefen.luna.windowactuators.model.setup.SetupWifiException
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.brabefen.luna.windowactuators.setup.hub.WaHubWifiLink
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Sets up a window actuator hub (its serial number scanned): shows the hub's registration steps,
 * finds the hub's access point over Wi-Fi, settles the house, hands the hub the home Wi-Fi
 * credentials, registers it with the server and checks that it came online.
 */
@HiltViewModel(assistedFactory = WindowActuatorSetupHubViewModelFactory::class)
class WindowActuatorSetupHubViewModel @AssistedInject constructor(
    @Assisted("serialNumber") private val serialNumber: String?,
    @Assisted("udId") private val udId: String?,
    @Assisted("lockId") private val lockId: String?,
    @ApplicationContext private val context: Context,
    systemRepository: WindowActuatorSystemRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val houseRepository: HouseRepository,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val hubLink: WaHubWifiLink,
    brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher dispatcher: CoroutineDispatcher,
) : WaSetupViewModel<WindowActuatorSetupHubViewModel.ViewState>(
    ViewState.Initialization, { ViewState.WebPageIntent(it) }, brandedUrlCreator, systemRepository, dispatcher,
) {

    companion object {
        /** A Wi-Fi scan (the hub's access point, the home networks) needs the location permission. */
        val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        /**
         * ScanResult.frequency is in MHz; a network seen only above this value counts as 5 GHz,
         * which configNetworkInfo turns down.
         */
        private const val MIN_5GHZ_FREQUENCY = 4900
    }

    // Each state is emitted as an event wrapped in ViewModelResult through the inherited state
    // flow.
    sealed class ViewState {
        object Initialization : ViewState()
        object NeedRequestPermission : ViewState()
        object HasPermission : ViewState()
        object HasPermissionManual : ViewState()
        object OpenPermissionSetting : ViewState()
        object NavigateToHouseCreate : ViewState()
        object NavigateToHouseSelect : ViewState()
        object ContinueWithHouse : ViewState()
        object HubSuccessAndOffline : ViewState()
        data class SingleHubData(val hubSsid: String) : ViewState()
        data class MultipleHubsData(val hubSsids: List<String>) : ViewState()
        data class HubSuccessAndOnline(val supportOmniHub: Boolean) : ViewState()
        data class AvailableNetworkList(val list: List<String>) : ViewState()
        data class SelectedHouseId(val selectedHouseId: String) : ViewState()
        data class RegistrationResourceData(val info: List<ModuleRegisterInstructionsInfo>) : ViewState()
        data class WebPageIntent(val intent: Intent) : ViewState()
    }

    // Written by setSelectedHouseId or, when there is a single house, by prepareNavigateToHouse;
    // configNetworkInfo uses it to find the house's window system.
    var selectedHouseId: String? = null
        private set
    var selectedHouseName: String? = null
        private set
    var selectedLocationId: String? = null
    var selectedWifiName: String? = null
        private set
    // Set to true when configNetworkInfo starts and to false once the hub has been registered.
    var connectingToHub = false

    // The home networks from the last scan, without the hub's own; both scan methods fill it.
    private val _wifiList = MutableStateFlow<List<String>>(emptyList())
    val wifiList: StateFlow<List<String>> = _wifiList

    // Set by the two permission entry points. It decides which state a granted permission leads
    // to, and it lets configNetworkInfo send a network that isn't in range.
    private var isManualSetup = false
    // The hub's access point, taken from the scan or from chooseHub. configNetworkInfo sends to
    // it, and it is left out of the home network list.
    private var hubSsid: String? = null
    // Taken from the server's answer for the serial number and passed to the hub with the home
    // credentials.
    private var publicKey: String? = null
    // Looked up from the application context on each use.
    private val wifiManager get() = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun setSelectedHouseId(houseId: String) {
        selectedHouseId = houseId
    }

    fun setSelectedHouseName(houseName: String?) {
        selectedHouseName = houseName
    }

    fun obtainSelectedHouseId(): String? = selectedHouseId

    /** Tells the screens waiting on it which house was chosen. */
    fun getSelectedHouseId() {
        // Without a house, nothing is emitted.
        val houseId = selectedHouseId ?: return
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.SelectedHouseId(houseId))
    }

    fun setSelectedWifiName(name: String) {
        selectedWifiName = name
    }

    fun setIsManualSetup(isManual: Boolean) {
        isManualSetup = isManual
    }

    /** The hub's registration steps, as the server describes them. */
    fun getRegistrationResource() {
        viewModelScope.launch(dispatcher) {
            // Without a device id from the caller, the hub's own universal device id is used.
            val udid = udId ?: UniversalDeviceId.WINDOW_ACTUATOR_HUB.value
            // A missing step list becomes an empty one, still reported as a success.
            when (val result = deviceResourceRepository.getDeviceResourcesCoroutine(udid, serialNumber, null, true)) {
                is AuResult.Success -> _viewState.value =
                    ViewModelResult.Success.forEvent(ViewState.RegistrationResourceData(result.value.registrationSteps.orEmpty()))
                is AuResult.Failure -> fail("loading the hub's registration steps failed", result.error)
            }
        }
    }

    // Both location permissions must be granted.
    private fun hasPermissions() = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Asks for the permission only when it is missing. */
    fun checkPermissions() {
        // When the permissions are granted, the state is left as it is.
        if (!hasPermissions()) _viewState.value = ViewModelResult.Success.forEvent(ViewState.NeedRequestPermission)
    }

    fun checkPermissionAndNextScreen() {
        // Remembered so that the answer to a permission request returns to the automatic path.
        isManualSetup = false
        _viewState.value = ViewModelResult.Success.forEvent(
            if (hasPermissions()) ViewState.HasPermission else ViewState.NeedRequestPermission
        )
    }

    fun checkPermissionAndManual() {
        isManualSetup = true
        _viewState.value = ViewModelResult.Success.forEvent(
            if (hasPermissions()) ViewState.HasPermissionManual else ViewState.NeedRequestPermission
        )
    }

    /** The answer to the permission request: granted goes on the way asked, refused sends to the settings. */
    fun registerForActivityResult(grants: Map<String, Boolean>) {
        // An empty answer counts as refused, and so does any single denial: {fine: true, coarse:
        // false} goes to the settings.
        val granted = grants.isNotEmpty() && grants.values.all { it }
        _viewState.value = ViewModelResult.Success.forEvent(
            when {
                !granted -> ViewState.OpenPermissionSetting
                isManualSetup -> ViewState.HasPermissionManual
                else -> ViewState.HasPermission
            }
        )
    }

    /**
     * Looks for the hub's own access point: the server names it with the hub's key. Wi-Fi off,
     * or no such network in range, is a scan failure.
     */
    fun getAvailableHubList() {
        _viewState.value = ViewModelResult.Processing.forEvent("scan_hub")
        // Kept in job so end() can cancel the scan. Each check below ends the scan with its
        // exception through fail.
        job = viewModelScope.launch(dispatcher) {
            if (!wifiManager.isWifiEnabled) return@launch fail("Wi-Fi is off", HubScanException.WiFiDisabled)
            val sn = serialNumber ?: return@launch fail("no serial number", HubScanException.NotHubFound)
            when (val key = systemRepository.getBridgePublicKey(sn)) {
                is AuResult.Failure -> fail("the hub's key is unknown", HubScanException.NotHubFound)
                is AuResult.Success -> {
                    // Stored for configNetworkInfo, which sends it to the hub together with the
                    // home credentials.
                    publicKey = key.value.key
                    val name = key.value.ssid
                    // Keeps only networks whose name equals the one the server gave. A missing
                    // name keeps none, so the scan fails as not in range.
                    val found = wifiManager.scanResultsOrEmpty().map { it.SSID }.filter { !name.isNullOrEmpty() && it == name }.distinct()
                    when {
                        found.isEmpty() -> fail("the hub's network $name is not in range", HubScanException.NotHubFound)
                        else -> {
                            // The first match is the default hub; chooseHub replaces it when the
                            // user picks another.
                            hubSsid = found.first()
                            // Set before the state is emitted, so the hub list screen can read it
                            // when it reacts.
                            foundHubs = found
                            _viewState.value = ViewModelResult.Success.forEvent(
                                if (found.size == 1) ViewState.SingleHubData(found.first()) else ViewState.MultipleHubsData(found)
                            )
                        }
                    }
                }
            }
        }
    }

    /** The hubs' access points the last scan found. */
    var foundHubs: List<String> = emptyList()
        private set

    /** Of several hubs in range, the one to set up; the house step follows. */
    fun chooseHub(ssid: String) {
        // Stored before the house step so that configNetworkInfo sends to the chosen access point.
        hubSsid = ssid
        prepareNavigateToHouse()
    }

    /** The hub goes to a house: none yet means one is created, one is taken, several are chosen from. */
    fun prepareNavigateToHouse() {
        // Replaces job, so end() then cancels this step.
        job = viewModelScope.launch(dispatcher) {
            when (val result = houseRepository.getHouseList()) {
                is AuResult.Failure -> fail("loading the houses failed", result.error)
                is AuResult.Success -> {
                    val houses = result.value
                    _viewState.value = ViewModelResult.Success.forEvent(
                        when (houses.size) {
                            0 -> ViewState.NavigateToHouseCreate
                            // The only house is taken without asking, and its id and name are
                            // stored before the state is emitted. Two houses instead give
                            // NavigateToHouseSelect, and nothing is stored.
                            1 -> ViewState.ContinueWithHouse.also {
                                selectedHouseId = houses.first().houseID
                                selectedHouseName = houses.first().name
                            }
                            else -> ViewState.NavigateToHouseSelect
                        }
                    )
                }
            }
        }
    }

    // Drops empty names, the hub's access point and repeats: ["Home", "Home", "", hubSsid] gives
    // ["Home"]. The result is also published to wifiList.
    private fun scanNetworks(): List<String> =
        wifiManager.scanResultsOrEmpty().map { it.SSID }.filter { it.isNotEmpty() && it != hubSsid }.distinct().also { _wifiList.value = it }

    fun startScanNetworkInfo() {
        job = viewModelScope.launch(dispatcher) {
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.AvailableNetworkList(scanNetworks()))
        }
    }

    fun startScanNetworkInfoForManual() {
        // Only wifiList is updated; no state is emitted.
        job = viewModelScope.launch(dispatcher) { scanNetworks() }
    }

    /**
     * Hands the hub the home network, registers the hub in the chosen house's window system (a
     * new one when the house has none) and checks that it came online.
     */
    fun configNetworkInfo(ssid: String, password: String) {
        // Fails before Processing is shown, so no job starts.
        val sn = serialNumber ?: return fail("no serial number", RegisterHubError.IllegalDeviceError)
        _viewState.value = ViewModelResult.Processing.forEvent("send_network_info")
        connectingToHub = true
        job = viewModelScope.launch(dispatcher) {
            val networks = wifiManager.scanResultsOrEmpty().filter { it.SSID == ssid }
            // In manual setup, a network that is not in range is still sent to the hub.
            if (!isManualSetup && networks.isEmpty()) return@launch fail("$ssid not in range", SetupWifiException.ConnectNetworkNameError)
            // Fails only when every access point with that name is above the limit: 2412 and 5180
            // together pass, while 5180 alone fails. An empty list passes.
            if (networks.isNotEmpty() && networks.all { it.frequency > MIN_5GHZ_FREQUENCY }) {
                return@launch fail("$ssid is 5 GHz only", SetupWifiException.Connect5GBWifiNotSupportedError)
            }
            // Needs the access point and key from getAvailableHubList. Any failure here is
            // reported as a pairing error.
            val sent = hubLink.sendNetworkInfo(hubSsid.orEmpty(), publicKey.orEmpty(), ssid, password)
            if (sent.isFailure) return@launch fail("the hub did not take the network", SetupWifiException.PairingModeError)

            _viewState.value = ViewModelResult.Processing.forEvent("hub_register")
            val houseId = selectedHouseId
            // Reuses the house's first stored window system. With none, or without a house, a new
            // random id names a new system.
            val systemId = houseId?.let { systemRepository.getSystemListFromDbByHouseId(it).firstOrNull()?.systemId }
                ?: UUID.randomUUID().toString()
            val registered = systemRepository.registerWaHub(WAHubRegistrationRequest(sn), systemId)
            if (registered is AuResult.Failure) return@launch fail("registering the hub failed", registered.error)
            // Runs only after registration has succeeded and before the hub is read back.
            systemRepository.getProvisionInfoFromAPIAndUpdate(systemId, sn)

            _viewState.value = ViewModelResult.Processing.forEvent("check_hub")
            // Stored before the check so the finish screen can route with it, whatever the hub's
            // state.
            registeredSystemId = systemId
            connectingToHub = false
            // The hub is registered by this point, so a failed read is reported as offline rather
            // than as a failure. An isOnline of null also counts as offline.
            _viewState.value = when (val hub = hubRepository.getWindowActuatorHubAndUpdate(systemId)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(
                    if (hub.value.isOnline == true) ViewState.HubSuccessAndOnline(false) else ViewState.HubSuccessAndOffline
                )
                is AuResult.Failure -> ViewModelResult.Success.forEvent(ViewState.HubSuccessAndOffline)
            }
        }
    }

    /** The window system the hub was registered in. */
    var registeredSystemId: String? = null
        private set

    fun onPageViewAnalyticsEnd() = Unit
}

/** The networks in range of the last scan; none when the scan can't be read (no location permission). */
internal fun WifiManager.scanResultsOrEmpty(): List<ScanResult> = try {
    // A null list becomes empty. A missing permission therefore makes the hub scan fail as not in
    // range and, outside manual setup, makes the home network check fail the same way.
    scanResults.orEmpty()
} catch (e: SecurityException) {
    emptyList()
}
