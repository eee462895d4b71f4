package com.brabefen.luna.windowactuators.wifiswitch.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.SetupWifiException
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.brabefen.luna.windowactuators.setup.hub.WaHubWifiLink
import com.brabefen.luna.windowactuators.setup.viewmodel.scanResultsOrEmpty
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Moves a registered window actuator hub to another home network: the hub's picture for the guide, the location
 * permission a Wi-Fi scan needs, the networks in range (or a name typed in), and the new network handed to the hub
 * over its own access point (found by its address, else by the name the server gives it); the hub is then read
 * again from the server. The system, the hub's serial number and its access point's address come from the screen's
 * intent.
 */
@HiltViewModel
class WaWifiSwitchViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val context: Context,
    private val systemRepository: WindowActuatorSystemRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val hubLink: WaHubWifiLink,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    companion object {
        /** A Wi-Fi scan needs the location permission. */
        val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        const val SYSTEM_ID = "wa_system_id"
        const val SERIAL_NUMBER = "wa_serial_number"
        const val AP_MAC_ADDRESS = "wa_ap_mac_address"
        private const val MIN_5GHZ_FREQUENCY = 4900
        private val LOG = LoggerFactory.getLogger(WaWifiSwitchViewModel::class.java.simpleName)
    }

    sealed class ViewState {
        object Initialization : ViewState()
        object NeedRequestPermission : ViewState()
        object HasPermission : ViewState()
        object HasPermissionManual : ViewState()
        object OpenPermissionSetting : ViewState()
        object SynchronizedDatabase : ViewState()
        data class HubImageUrl(val productImage: String) : ViewState()
        data class AvailableNetworkList(val list: List<String>) : ViewState()
        data class WifiNameData(val wifiName: String) : ViewState()
    }

    private val systemId: String = savedStateHandle.get<String>(SYSTEM_ID).orEmpty()
    private val serialNumber: String = savedStateHandle.get<String>(SERIAL_NUMBER).orEmpty()
    private val apMacAddress: String = savedStateHandle.get<String>(AP_MAC_ADDRESS).orEmpty()

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /** Whether the user types the network's name rather than picking it from a scan. */
    private var isManual = false

    private val wifiManager get() = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** The hub's picture, for the guide to its pairing mode. */
    fun getRegistrationResource() {
        viewModelScope.launch(dispatcher) {
            val result = deviceResourceRepository.getDeviceResourcesCoroutine(UniversalDeviceId.WINDOW_ACTUATOR_HUB.value, serialNumber, null)
            when (result) {
                is AuResult.Success -> _viewState.value = ViewModelResult.Success.forEvent(
                    ViewState.HubImageUrl(result.value.mainImageUrls?.productImage.orEmpty())
                )
                // The guide shows no picture then; the switch itself goes on.
                is AuResult.Failure -> LOG.warn("loading the hub's picture failed: ${result.error}")
            }
        }
    }

    private fun hasPermissions() = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Asks for the permission only when it is missing. */
    fun checkPermissions() {
        if (!hasPermissions()) _viewState.value = ViewModelResult.Success.forEvent(ViewState.NeedRequestPermission)
    }

    /** On to the networks in range, or to typing the name in when [manual]; the permission first. */
    fun checkPermissionAndNextScreen(manual: Boolean = false) {
        isManual = manual
        _viewState.value = ViewModelResult.Success.forEvent(
            when {
                !hasPermissions() -> ViewState.NeedRequestPermission
                manual -> ViewState.HasPermissionManual
                else -> ViewState.HasPermission
            }
        )
    }

    /** The answer to the permission request: granted goes on the way asked, refused sends to the settings. */
    fun registerForActivityResult(grants: Map<String, Boolean>) {
        val granted = grants.isNotEmpty() && grants.values.all { it }
        _viewState.value = ViewModelResult.Success.forEvent(
            when {
                !granted -> ViewState.OpenPermissionSetting
                isManual -> ViewState.HasPermissionManual
                else -> ViewState.HasPermission
            }
        )
    }

    /** The home networks in range: every network but the hub's own access point. */
    private fun homeNetworks(): List<String> = wifiManager.scanResultsOrEmpty()
        .filter { it.SSID.isNotEmpty() && !it.BSSID.equals(apMacAddress, ignoreCase = true) }
        .map { it.SSID }
        .distinct()

    fun startScanNetworkInfo() {
        isManual = false
        viewModelScope.launch(dispatcher) {
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.AvailableNetworkList(homeNetworks()))
        }
    }

    /** The name is typed in: the networks in range are only used to check it when it is sent. */
    fun startScanNetworkInfoForManual() {
        isManual = true
    }

    fun continueWithWifiName(name: String) {
        if (name.isBlank()) return
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.WifiNameData(name))
    }

    /**
     * Hands the hub the network [ssid] with [password]: a picked network must still be in range and not 5 GHz
     * only; the hub must take it. The hub is then read again and stored.
     */
    fun configNetworkInfo(ssid: String, password: String) {
        _viewState.value = ViewModelResult.Processing.forEvent("send_network_info")
        viewModelScope.launch(dispatcher) {
            val results = wifiManager.scanResultsOrEmpty()
            val networks = results.filter { it.SSID == ssid }
            if (!isManual && networks.isEmpty()) return@launch fail("$ssid not in range", SetupWifiException.ConnectNetworkNameError)
            if (networks.isNotEmpty() && networks.all { it.frequency > MIN_5GHZ_FREQUENCY }) {
                return@launch fail("$ssid is 5 GHz only", SetupWifiException.Connect5GBWifiNotSupportedError)
            }
            val key = systemRepository.getBridgePublicKey(serialNumber)
            if (key is AuResult.Failure) return@launch fail("the hub's key is unknown", SetupWifiException.PairingModeError)
            val keyData = (key as AuResult.Success).value
            val hubSsid = results.firstOrNull { it.BSSID.equals(apMacAddress, ignoreCase = true) }?.SSID ?: keyData.ssid.orEmpty()
            val sent = hubLink.sendNetworkInfo(hubSsid, keyData.key.orEmpty(), ssid, password)
            if (sent.isFailure) return@launch fail("the hub did not take the network", SetupWifiException.PairingModeError)
            hubRepository.getWindowActuatorHubAndUpdate(systemId)
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.SynchronizedDatabase)
        }
    }

    fun reset() {
        _viewState.value = ViewModelResult.Success.forInitialization(ViewState.Initialization)
    }

    private fun fail(message: String, error: Throwable) {
        LOG.error("$message: $error")
        _viewState.value = ViewModelResult.Failure.forEvent(message, error)
    }
}
