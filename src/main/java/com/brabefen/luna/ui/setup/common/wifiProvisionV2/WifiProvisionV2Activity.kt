/*
 * Hosts a Compose Wi-Fi provisioning flow for one connected device. The companion's createIntent
 * helpers pack the device, optional device info and setup mode into extras. onCreate reads the
 * device back, stops if it is missing, then builds two Hilt view models from it and gives the host
 * composable callbacks for completion, cancel, help and going home. Completion and cancel both
 * return request code 1 and finish the activity, and completion also returns the associated lock
 * id.
 */
package com.brabefen.luna.ui.setup.common.wifiProvisionV2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModel
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModelFactory
import com.brabefen.luna.ui.setup.reskin.SetupMode
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class WifiProvisionV2Activity : AppCompatActivity() {

    /**
     * Read lazily from the extras bundle. It stays null when the activity was started through the
     * serial-number createIntent, which sets no device_info.
     */
    private val deviceInfo by lazy { extractDeviceInfo() }
    /**
     * Unlike deviceInfo, this uses the intent overload of getParcelableCompat rather than the
     * extras bundle.
     */
    private val setupMode by lazy { extractSetupMode() }

    private fun extractDeviceInfo(): DeviceInfo? {
        return intent.extras?.let {
            Compatibility.getParcelableCompat(it, "device_info", DeviceInfo::class.java)
        }
    }

    private fun extractSetupMode(): SetupMode? {
        return Compatibility.getParcelableCompat(intent, "setupMode", SetupMode::class.java)
    }

    /**
     * Assigned in onCreate only after the extra is found. The callbacks read it with safe calls,
     * so with no device the lock id falls back to an empty string and help does nothing.
     */
    private var connectedDevice: ConnectedDevice? = null

    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    private fun onBackToHomepageClicked() {
        // The lock id is an empty string when there is no device or no associated lock.
        // startActivities launches the whole stack the builder made.
        LunaIntents.clearActivityStackToHouseLockTaskBuilder(this, connectedDevice?.associatedLockId ?: "")
            .startActivities()
    }

    private fun onGetHelpClicked() {
        // The help URL depends on the device type. A null type, including when there is no device,
        // opens nothing.
        when (connectedDevice?.type) {
            ConnectedDeviceType.VENUS -> {
                val intent = brandedUrlCreator.getBrandedIntent(Urls.VENUS_WIFI_BLE)
                startActivity(intent)
            }

            ConnectedDeviceType.LOCK -> {
                val intent = brandedUrlCreator.getBrandedIntent(Urls.SMART_LOCK_WIFI_TROUBLESHOOT)
                startActivity(intent)
            }

            null -> {}
        }

    }

    private fun onSetupCanceled() {
        val result = Intent()
            .putExtra("ACTIVITY_REQUEST_CODE", 1)
        setResult(Activity.RESULT_CANCELED, result)
        finish()
    }

    private fun onSetupCompleted() {
        val result = Intent()
            .putExtra("ACTIVITY_REQUEST_CODE", 1)
            .putExtra(
                "com.brabefen.lock_extras_key",
                connectedDevice?.associatedLockId
            )
        // The lock extra can be null when the device has no associated lock id.
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so edge-to-edge is set before the window content is built.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val connectedDevice = intent.extras?.let {
            Compatibility.getParcelableCompat(it, "connected_device", ConnectedDevice::class.java)
        }
        // The early return keeps setContent from running, so no view model is ever made without a
        // device.
        if (connectedDevice == null) {
            LOGGER.warn("Missing connected device param")
            finish()
            return
        }

        // The smart-cast non-null local is what the setContent lambdas capture. The field is kept
        // for the click callbacks.
        this.connectedDevice = connectedDevice

        setContent {
            // The creationCallback hands the device and the lazily read deviceInfo to the assisted
            // factory.
            val provisionV2ViewModel: WifiProvisionV2ViewModel = hiltViewModel(
                creationCallback = { factory: WifiProvisionV2ViewModel.Factory ->
                    factory.create(connectedDevice, deviceInfo)
                }
            )
            val testSignalViewModel: TestSignalViewModel = hiltViewModel(
                creationCallback = { factory: TestSignalViewModelFactory ->
                    factory.create(connectedDevice, true)
                }
            )
            // Any setupMode other than AddDeviceFromLockSetup, null included, picks the
            // after-registration quit dialog.
            WifiProvisionV2Host(
                viewModel = provisionV2ViewModel,
                testSignalViewModel = testSignalViewModel,
                connectedDevice = connectedDevice,
                onSetupCompleted = ::onSetupCompleted,
                onSetupCanceled = ::onSetupCanceled,
                onGetHelpClicked = ::onGetHelpClicked,
                onBackToHomepageClicked = ::onBackToHomepageClicked,
                type = if (setupMode is SetupMode.AddDeviceFromLockSetup) {
                    QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterLockRegistration
                } else {
                    QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration
                }
            )
        }
    }

    companion object {
        @JvmStatic
        private val LOGGER = LoggerFactory.getLogger(WifiProvisionV2Activity::class.java)

        @JvmStatic
        fun createIntent(
            context: Context,
            serialNumber: String,
            lockId: String?,
            bridgeId: String?,
            type: ConnectedDeviceType
        ): Intent {
            // The serial number becomes the mac. The lock id is used as both setupName and
            // associatedLockId, and the bridge id becomes peripheralId.
            val connectedDevice = ConnectedDevice.BleLocalWifiRemote(
                mac = serialNumber,
                setupName = lockId,
                peripheralId = bridgeId,
                associatedLockId = lockId,
                type = type
            )
            // No device info or setup mode is passed here, so both lazy fields resolve to null in
            // the activity.
            return createIntent(context, connectedDevice)
        }


        @JvmStatic
        fun createIntentForBridgeSetup(context: Context,
                                       connectedDevice: ConnectedDevice,
                                       deviceInfo: DeviceInfo,
                                       setupMode: SetupMode? = null): Intent {
            return createIntent(context, connectedDevice, deviceInfo, setupMode)
        }

        @JvmStatic
        private fun createIntent(context: Context,
                                 connectedDevice: ConnectedDevice,
                                 deviceInfo: DeviceInfo? = null,
                                 setupMode: SetupMode? = null): Intent {
            // These keys must match the ones read in extractDeviceInfo, extractSetupMode and
            // onCreate, or the values come back null.
            return Intent(context, WifiProvisionV2Activity::class.java)
                .putExtra("connected_device", connectedDevice)
                .putExtra("device_info", deviceInfo)
                .putExtra("setupMode", setupMode)
        }
    }
}
