/*
 * Starts two lookups at construction: the product image and, for anything but a lock, the bridge's
 * 5 GHz support. It exposes each as a StateFlow. scanWifiNetworks and connectToWifi are the
 * WifiSetupSource entry points. The first refreshes wifiNetworks; the second pushes credentials
 * and answers on connectionResult on success, or on viewEvent with a ShowError on failure. All
 * work runs in viewModelScope on the injected IO dispatcher, so it stops when the view model is
 * cleared.
 */
package com.brabefen.luna.ui.setup.common.wifiProvisionV2

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.ui.setup.setupWifi.WifiSetupError
import com.brabefen.luna.ui.setup.setupWifi.WifiSetupSource
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.RxWifiManager
import com.brabefen.luna.wifi.setup.ConnectedDeviceSetupFactory
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.impl.ConnectionCredentials
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.LoggerFactory

/**
 * The Wi-Fi provisioning of a device (a bridge over its access point, or a lock's Wi-Fi module over Bluetooth):
 * the networks the phone sees, the push of the chosen network's credentials through the provisioning engine,
 * and the device's picture. A failed push is reported as an error event.
 */
@HiltViewModel(assistedFactory = WifiProvisionV2ViewModel.Factory::class)
class WifiProvisionV2ViewModel @AssistedInject constructor(
    @Assisted private val connectedDevice: ConnectedDevice,
    @Assisted private val deviceInfo: DeviceInfo?,
    @ApplicationContext private val context: Context,
    private val setupFactory: ConnectedDeviceSetupFactory,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val bridgeCapabilitiesRepository: BridgeCapabilitiesRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel(), WifiSetupSource {

    @AssistedFactory
    interface Factory {
        /**
         * Hilt passes the device and an optional descriptor; when the descriptor is null,
         * connectToWifi builds a new one for each push.
         */
        fun create(connectedDevice: ConnectedDevice, deviceInfo: DeviceInfo?): WifiProvisionV2ViewModel
    }

    sealed class Event {
        data class ShowError(val error: WifiSetupError) : Event()
    }

    /**
     * Buffered channels hold events sent while no screen collects them, and receiveAsFlow hands
     * each event to a single collector, so an error shown once is not replayed.
     */
    private val events = Channel<Event>(Channel.BUFFERED)
    val viewEvent: Flow<Event> = events.receiveAsFlow()

    private val mutableProductImageUrl = MutableStateFlow<String?>(null)
    val productImageUrlFlow: StateFlow<String?> = mutableProductImageUrl.asStateFlow()

    private val mutableIntroSeen = MutableStateFlow(false)

    /** Whether the bridge also works on a 5 GHz network (its capabilities say so). */
    private val mutableSupports5GHz = MutableStateFlow(false)
    val supports5GHz: StateFlow<Boolean> = mutableSupports5GHz.asStateFlow()

    private val mutableWifiNetworks = MutableStateFlow<List<String>>(emptyList())
    override val wifiNetworks: StateFlow<List<String>> = mutableWifiNetworks.asStateFlow()

    /**
     * Carries no data: each Unit means one successful push.
     */
    private val mutableConnectionResult = Channel<Unit>(Channel.BUFFERED)
    override val connectionResult: Flow<Unit> = mutableConnectionResult.receiveAsFlow()

    init {
        viewModelScope.launch(dispatcher) {
            val result = deviceResourceRepository.getDeviceResourcesCoroutine(null, connectedDevice.serialNumber, null)
            // A failed lookup or a missing mainImageUrls leaves the image URL null.
            if (result is AuResult.Success) mutableProductImageUrl.value = result.value.mainImageUrls?.productImage
            // Locks skip the capability lookup and keep supports5GHz false; for a bridge, a failed
            // lookup also leaves it false.
            if (connectedDevice.type != ConnectedDeviceType.LOCK) {
                bridgeCapabilitiesRepository.getBridgeCapabilities(connectedDevice.serialNumber)
                    .onSuccess { mutableSupports5GHz.value = it.support5GHZ() }
            }
        }
    }

    /** The user has read the bridge's introduction. */
    fun setAwareIntroSeen() {
        mutableIntroSeen.value = true
    }

    override fun scanWifiNetworks() {
        viewModelScope.launch(dispatcher) {
            // Results become SSIDs, with blank names dropped and duplicates removed in first-seen
            // order; for example, Home, Home and an empty name give [Home]. A failed scan is only
            // logged, and the previous list stays.
            runCatching { RxWifiManager.scanNetworks(context).await() }
                .onSuccess { results -> mutableWifiNetworks.value = results.map { it.SSID }.filter { it.isNotBlank() }.distinct() }
                .onFailure { logger.warn("Wi-Fi scan failed", it) }
        }
    }

    override fun connectToWifi(ssid: String, password: String, isManuallyEnteredSsid: Boolean) {
        viewModelScope.launch(dispatcher) {
            // The descriptor passed at creation is used when present; otherwise a new one is built
            // from the device and its associated lock.
            val info = deviceInfo ?: setupFactory.newDeviceInfo(connectedDevice, connectedDevice.associatedLockId)
            // The push is called directly inside the coroutine on the IO dispatcher, so a blocking
            // push does not hold the main thread.
            val result = setupFactory.newWifiSetupOrchestrator(context, info)
                .pushConnectionCredentials(info, ConnectionCredentials.WifiCredentials(ssid, null, password))
            val errorCode = result.errorCode
            // A null errorCode means success. Any code is logged together with the engine's error
            // and turned into a WifiSetupError, which also depends on the bridge type derived from
            // the serial number.
            if (errorCode == null) {
                mutableConnectionResult.send(Unit)
            } else {
                logger.error("Could not provision ${connectedDevice.serialNumber}: $errorCode", result.error)
                events.send(Event.ShowError(WifiSetupError.from(errorCode, BridgeType.fromSerialNumber(connectedDevice.serialNumber))))
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(WifiProvisionV2ViewModel::class.java.simpleName)
    }
}
