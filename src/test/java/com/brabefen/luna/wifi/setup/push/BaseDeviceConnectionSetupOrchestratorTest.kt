/*
 * Runs BaseDeviceConnectionSetupOrchestrator with hand-written archiver, discovery agent,
 * connection delegate and connection interface. Each of them adds a tag to the shared steps list,
 * so a test can check the exact order of calls. connectError and pushError switch the connect and
 * push fakes to failing results, and the tests check which ConnectionProvisioningErrorCode each
 * failure becomes. The saved "net" value shows that the state the archiver saved is handed back to
 * restoreState, on success and after failures alike.
 */
package com.brabefen.luna.wifi.setup.push

import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.wifi.setup.ConnectedDeviceSetupFactories
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.impl.ConnectionCredentials
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.ConnectionProvisioningErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceConnectionErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceDiscoveryErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceDisconnectionErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceStateArchiverErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceStateUnarchiverErrorCode
import com.brabefen.luna.wifi.setup.push.error.PushCredentialErrorCode
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionDelegate
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionInterface
import com.brabefen.luna.wifi.setup.push.intf.DeviceDiscoveryAgent
import com.brabefen.luna.wifi.setup.push.intf.DeviceStateArchiver
import com.brabefen.luna.wifi.setup.push.intf.DiscoveryInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class BaseDeviceConnectionSetupOrchestratorTest {

    /**
     * JUnit makes a new instance for each test, so steps and both error fields start empty for
     * each one.
     */
    private val steps = mutableListOf<String>()
    /**
     * A null error field means the matching fake succeeds.
     */
    private var connectError: DeviceConnectionErrorCode? = null
    private var pushError: PushCredentialErrorCode? = null
    private val deviceInfo: DeviceInfo = ConnectedDeviceSetupFactories.newDeviceInfo(
        ConnectedDevice.WifiLocalWifiRemote("SN1", "B1", "B1", "L1", ConnectedDeviceType.VENUS, "Bridge-AP", "aa:bb"),
        "L1", null
    )
    /**
     * The discovery result carries nothing; it is only passed through from discover to connect and
     * push.
     */
    private val discovery = object : DiscoveryInfo {}

    private val archiver = object : DeviceStateArchiver {
        override fun saveState(outState: MutableMap<String, Any?>): BasicOperationResult<Unit, DeviceStateArchiverErrorCode, Throwable> {
            // Writing 7 under "net" lets the restore step's tag prove that the saved map came back
            // to restoreState.
            steps += "save"; outState["net"] = 7; return BasicOperationResult(Unit)
        }
        override fun restoreState(inState: Map<String, Any?>): BasicOperationResult<Unit, DeviceStateUnarchiverErrorCode, Throwable> {
            steps += "restore:${inState["net"]}"; return BasicOperationResult(Unit)
        }
    }
    private val agent = object : DeviceDiscoveryAgent {
        override fun discover(deviceInfo: DeviceInfo): BasicOperationResult<DiscoveryInfo, DeviceDiscoveryErrorCode, Throwable> {
            steps += "discover"; return BasicOperationResult(discovery)
        }
    }
    private val connection = object : DeviceConnectionInterface {
        override fun pushCredentials(deviceInfo: DeviceInfo, deviceDiscoveryInfo: DiscoveryInfo, connectionCredentials: ConnectionCredentials)
                : BasicOperationResult<Unit, PushCredentialErrorCode, Throwable> {
            steps += "push:${(connectionCredentials as ConnectionCredentials.WifiCredentials).ssid}"
            // A failure is built with both an error code and an exception whose message is the
            // code's name; success uses the one-argument form.
            return pushError?.let { BasicOperationResult(it, RuntimeException(it.name)) } ?: BasicOperationResult(Unit)
        }
        // The interface's own disconnect leaves no tag, so the "disconnect" in the expected steps
        // shows that teardown goes through the delegate.
        override fun disconnect(): Boolean = true
    }
    private val delegate = object : DeviceConnectionDelegate {
        override fun connect(deviceInfo: DeviceInfo, discoveryInfo: DiscoveryInfo, timeoutMs: Int)
                : BasicOperationResult<DeviceConnectionInterface, DeviceConnectionErrorCode, Throwable> {
            steps += "connect"
            // Only a successful connect hands out the connection interface, which the orchestrator
            // needs in order to push.
            return connectError?.let { BasicOperationResult(it, RuntimeException(it.name)) } ?: BasicOperationResult(connection)
        }
        override fun disconnect(deviceInfo: DeviceInfo, discoveryInfo: DiscoveryInfo, connectionInterface: DeviceConnectionInterface)
                : BasicOperationResult<Unit, DeviceDisconnectionErrorCode, Throwable> {
            steps += "disconnect"; return BasicOperationResult(Unit)
        }
    }

    /**
     * Every call builds a new orchestrator over the same fakes, so nothing carries over between
     * pushes except steps and the error fields.
     */
    private fun push() = BaseDeviceConnectionSetupOrchestrator(archiver, agent, delegate)
        .pushConnectionCredentials(deviceInfo, ConnectionCredentials.WifiCredentials("Home", null, "secret12"))

    @Test
    fun aPushRunsEveryStepOnceInOrderAndRestoresTheSavedState() {
        val result = push()
        // A successful push leaves no error code.
        assertEquals(null, result.errorCode)
        assertEquals(listOf("save", "discover", "connect", "push:Home", "disconnect", "restore:7"), steps)
    }

    @Test
    fun refusedCredentialsKeepTheirMeaningAndTheConnectionAndStateAreStillUndone() {
        pushError = PushCredentialErrorCode.INCORRECT_CREDENTIALS
        // Refused credentials keep their own code instead of being folded into a general failure.
        assertEquals(ConnectionProvisioningErrorCode.INCORRECT_CREDENTIALS, push().errorCode)
        // Even after the refusal, the connection is disconnected and the state restored.
        assertEquals(listOf("save", "discover", "connect", "push:Home", "disconnect", "restore:7"), steps)

        // steps is cleared so the second push starts from an empty list, though only its error
        // code is checked.
        steps.clear()
        pushError = PushCredentialErrorCode.SSID_NOT_FOUND
        // SSID_NOT_FOUND has no code of its own on this side and becomes
        // COMMUNICATIONS_BROKE_DOWN.
        assertEquals(ConnectionProvisioningErrorCode.COMMUNICATIONS_BROKE_DOWN, push().errorCode)
    }

    @Test
    fun aFailedConnectionIsNotDisconnectedAndOnlyAnUnavailableDeviceSaysSo() {
        connectError = DeviceConnectionErrorCode.ILLEGAL_DEVICE_STATE
        assertEquals(ConnectionProvisioningErrorCode.COMMUNICATION_CONNECTION_UNAVAILABLE, push().errorCode)
        // Without a connection interface, neither push nor disconnect runs, but the saved state is
        // still restored.
        assertEquals(listOf("save", "discover", "connect", "restore:7"), steps)

        connectError = DeviceConnectionErrorCode.CONNECTION_FAILED
        // steps is not cleared before this push, and only the mapping of CONNECTION_FAILED is
        // checked.
        assertEquals(ConnectionProvisioningErrorCode.COMMUNICATION_CONNECTION_FAILED, push().errorCode)
    }
}
