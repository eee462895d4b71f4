/*
 * Defines the closed set of Wi-Fi setup failures, with every subtype marked @Serializable so
 * values can be encoded by kotlinx.serialization. The companion's from function turns a
 * provisioning error code into one of these cases.
 */
package com.brabefen.luna.ui.setup.setupWifi

import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.wifi.setup.push.error.ConnectionProvisioningErrorCode
import kotlinx.serialization.Serializable

@Serializable
sealed class WifiSetupError {
    @Serializable
    data object LocationDisabled : WifiSetupError()

    @Serializable
    data object WifiDisabled : WifiSetupError()

    @Serializable
    data object SsidNotFound : WifiSetupError()

    @Serializable
    data object TestSignalFailed : WifiSetupError()

    @Serializable
    data object IncorrectCredentials : WifiSetupError()

    @Serializable
    data object NetworkError : WifiSetupError()

    @Serializable
    data object ServerError : WifiSetupError()

    @Serializable
    data object CannotConnectToExistingBridge : WifiSetupError()

    /**
     * The bridgeType may be null; it is carried with the error as given.
     */
    @Serializable
    data class DeviceUnableToComeOnline(val bridgeType: BridgeType?) : WifiSetupError()

    @Serializable
    data object BridgeAlreadySetup : WifiSetupError()

    @Serializable
    data object BridgeOverrideSetup : WifiSetupError()

    @Serializable
    data object Wifi5GHzNotSupported : WifiSetupError()

    @Serializable
    data object NoBluetoothConnection : WifiSetupError()

    @Serializable
    data object ReachMaximumConnection : WifiSetupError()

    @Serializable
    data object UnknownError: WifiSetupError()

    @Serializable
    data class SendCredentialsFailed(val bridgeType: BridgeType?): WifiSetupError()

    companion object {
        /**
         * Four codes map to their own objects and bridgeType is ignored for them.
         */
        fun from(
            error: ConnectionProvisioningErrorCode?,
            bridgeType: BridgeType?
        ): WifiSetupError {
            return when (error) {
                ConnectionProvisioningErrorCode.INCORRECT_CREDENTIALS -> {
                    IncorrectCredentials
                }
                ConnectionProvisioningErrorCode.BRIDGE_OVERRIDE_SETUP -> {
                    BridgeOverrideSetup
                }
                ConnectionProvisioningErrorCode.BRIDGE_ALREADY_SETUP -> {
                    BridgeAlreadySetup
                }
                ConnectionProvisioningErrorCode.TEST_SIGNAL_NO_NETWORK -> {
                    TestSignalFailed
                }
                else -> {
                    SendCredentialsFailed(bridgeType)
                }
            }
        }
    }
}
