/*
 * Builds the register view model against the cloud rule's server and waits for it to settle in one
 * of two ways: connected, or carrying an error. When registration succeeds, the test checks that
 * the connected device is built from the setup type's fields. When no lock is given, the test
 * checks for the error instead.
 */
package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reskinned bridge setup registers the scanned bridge for the chosen lock before its Wi-Fi is provisioned. */
@RunWith(RobolectricTestRunner::class)
class BridgeSetupRegisterViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun viewModel(type: BridgeSetupType): BridgeSetupRegisterViewModel {
        // The application is initialised before getAPI() is called on the next line, and each test
        // builds its view model in this order.
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        // One API wrapper is shared by the bridge repository and its capabilities repository.
        return BridgeSetupRegisterViewModel(type, BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper)), Dispatchers.IO)
    }

    /**
     * Polls the state up to 500 times with a 10 ms sleep between polls, which is about 5 s at
     * most, and returns the first state that is connected or has an error. On timeout it returns
     * the current state, so the assertions that follow are the ones that fail.
     */
    private fun BridgeSetupRegisterViewModel.settled(): BridgeSetupRegisterUiState {
        repeat(500) {
            val state = uiState.value
            if (state.isConnected || state.error != null) return state
            Thread.sleep(10)
        }
        return uiState.value
    }

    @Test
    fun aRegisteredBridgeIsProvisionedNextOverItsAccessPoint() {
        // The first, second, fourth and fifth arguments ("B-77", "L-77", "Bridge-AP", "aa:bb") are
        // expected back on the device as serialNumber, associatedLockId, ssid and bssid.
        val state = viewModel(BridgeSetupType.SetupNewBridge("B-77", "L-77", null, "Bridge-AP", "aa:bb", null)).settled()
        assertTrue(state.isConnected)
        val device = state.connectedDevice as ConnectedDevice.WifiLocalWifiRemote
        assertEquals(listOf("B-77", "L-77", ConnectedDeviceType.VENUS, "Bridge-AP", "aa:bb"),
            listOf(device.serialNumber, device.associatedLockId, device.type, device.ssid, device.bssid))
        // The device inside deviceInfo's identification must equal the connected device itself.
        assertEquals(device, state.deviceInfo?.identification?.device)
    }

    @Test
    fun withoutALockThereIsNothingToRegister() {
        // The lock id is null here, and the expected outcome is UNKNOWN_ERROR rather than a
        // connection.
        assertEquals(BridgeSetupRegisterError.UNKNOWN_ERROR,
            viewModel(BridgeSetupType.SetupNewBridge("B-78", null, null, null, null, null)).settled().error)
    }
}
