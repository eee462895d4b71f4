package com.brabefen.luna.ui.setup.common.wifiProvision.driver

import android.os.Parcelable
import com.brabefen.luna.ui.setup.common.wifiProvision.model.TestSignalStatus
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import kotlinx.parcelize.Parcelize

/**
 * The steps of a device's Wi-Fi provisioning. The screen submits the step it shows, filled with the user's
 * answer; the view model answers with the next step. A step is kept across process death, so it is Parcelable.
 */
sealed class WifiSetupStep : Parcelable {

    /** The user asked to leave from this step. */
    fun cancel(): WifiSetupStep = Cancel(this)

    /** The user asked to leave the signal test at this step. */
    fun testSignalCancel(): WifiSetupStep = TestSignalCancel(this)

    /** The user asked to leave after the device may already hold the credentials (it may need a reset). */
    fun factoryResetBridge(): WifiSetupStep = FactoryResetBridge(this)

    @Parcelize
    data class CheckPermissions(
        val connectedDevice: ConnectedDevice,
        val action: CheckPermissionAction?,
        val isEmbedded: Boolean,
    ) : WifiSetupStep()

    @Parcelize
    data class GetCredentials(
        val connectedDevice: ConnectedDevice,
        val networkSSID: String?,
        val password: String?,
        val error: Int?,
    ) : WifiSetupStep()

    /** [error]: the ordinal of the ConnectionProvisioningErrorCode the push ended with, null on success. */
    @Parcelize
    data class SendCredential(
        val connectedDevice: ConnectedDevice,
        val networkSSID: String,
        val password: String?,
        val error: Int? = null,
    ) : WifiSetupStep()

    @Parcelize
    data class AwaitDeviceOnline(
        val connectedDevice: ConnectedDevice,
        val action: AwaitDeviceOnlineAction?,
        val isRetrySetupWifiVenusBridge: Boolean = false,
    ) : WifiSetupStep()

    /** [error]: as in [SendCredential]. */
    @Parcelize
    data class TestSignalStrength(
        val connectedDevice: ConnectedDevice,
        val error: Int? = null,
    ) : WifiSetupStep()

    @Parcelize
    data class ErrorState(
        val connectedDevice: ConnectedDevice,
        val error: WifiConfigurationError,
        val ssid: String?,
        val action: ErrorStateAction?,
    ) : WifiSetupStep()

    @Parcelize
    data class Cancel(val step: WifiSetupStep) : WifiSetupStep()

    @Parcelize
    data class TestSignalCancel(val step: WifiSetupStep) : WifiSetupStep()

    @Parcelize
    data class FactoryResetBridge(val step: WifiSetupStep) : WifiSetupStep()

    /** Asks the user to confirm leaving [step]; [confirmed] is the answer. */
    @Parcelize
    data class CancellationRequested(
        val step: WifiSetupStep,
        val confirmed: Boolean,
        val isTestSignalStrength: Boolean = false,
        val testSignalStatus: TestSignalStatus? = null,
    ) : WifiSetupStep()

    /** Asks the user to confirm a factory reset of the device set up in [step]. */
    @Parcelize
    data class FactoryResetRequested(
        val step: WifiSetupStep,
        val confirmed: Boolean,
    ) : WifiSetupStep()

    @Parcelize
    data object FactoryReseted : WifiSetupStep()

    @Parcelize
    data object Canceled : WifiSetupStep()

    @Parcelize
    data object SetResultFinished : WifiSetupStep()
}
