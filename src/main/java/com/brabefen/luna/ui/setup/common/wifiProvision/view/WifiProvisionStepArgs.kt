/*
 * Each argument class turns its values into a Bundle with toBundle and back with fromBundle, using
 * the same string keys on both sides, so a key changed in one place must change in the other.
 * fromBundle is static because the fragments' navArgs() delegate finds it by reflection and calls
 * it. A missing required value throws IllegalArgumentException when the fragment first reads its
 * arguments; nullable values come back as null.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.view

import android.os.Bundle
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.WifiConfigurationError
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.WifiSetupStep
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice

// The arguments of the Wi-Fi provisioning screens, in the navigation arguments' builder form the activity uses.

@Suppress("DEPRECATION")
private fun Bundle.device(): ConnectedDevice =
    requireNotNull(getParcelable<ConnectedDevice>("connectedDevice")) { "connectedDevice is missing" }

/**
 * Only the device travels. fromBundle reads it with the device() helper, which throws when
 * connectedDevice is absent.
 */
data class GetWifiCredentialFragmentArgs(val connectedDevice: ConnectedDevice) : NavArgs {
    fun toBundle(): Bundle = Bundle().apply { putParcelable("connectedDevice", connectedDevice) }

    /**
     * The Builder only forwards its constructor values to build(); it has no setters.
     */
    class Builder(private val connectedDevice: ConnectedDevice) {
        fun build() = GetWifiCredentialFragmentArgs(connectedDevice)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = GetWifiCredentialFragmentArgs(bundle.device())
    }
}

/**
 * The name is required, while the password may be null; putString stores null and getString
 * returns null.
 */
data class SendWifiCredentialFragmentArgs(
    val connectedDevice: ConnectedDevice,
    val networkSSID: String,
    val password: String?,
) : NavArgs {
    fun toBundle(): Bundle = Bundle().apply {
        putParcelable("connectedDevice", connectedDevice)
        putString("networkSSID", networkSSID)
        putString("password", password)
    }

    class Builder(private val connectedDevice: ConnectedDevice, private val networkSSID: String, private val password: String?) {
        fun build() = SendWifiCredentialFragmentArgs(connectedDevice, networkSSID, password)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = SendWifiCredentialFragmentArgs(
            bundle.device(), requireNotNull(bundle.getString("networkSSID")), bundle.getString("password"),
        )
    }
}

/**
 * The whole AwaitDeviceOnline step travels as one Parcelable under the key step.
 */
data class AwaitDeviceOnlineFragmentArgs(val step: WifiSetupStep.AwaitDeviceOnline) : NavArgs {
    fun toBundle(): Bundle = Bundle().apply { putParcelable("step", step) }

    class Builder(private val step: WifiSetupStep.AwaitDeviceOnline) {
        fun build() = AwaitDeviceOnlineFragmentArgs(step)
    }

    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle) = AwaitDeviceOnlineFragmentArgs(
            requireNotNull(bundle.getParcelable<WifiSetupStep.AwaitDeviceOnline>("step")) { "step is missing" },
        )
    }
}

/**
 * The error is stored by its enum name and mapped back with valueOf. For example,
 * FAILED_WRONG_WIFI_PASSWORD round-trips as that string, and a missing or unknown name throws
 * IllegalArgumentException.
 */
data class HandleErrorFragmentArgs(
    val ssid: String?,
    val connectedDevice: ConnectedDevice,
    val error: WifiConfigurationError,
) : NavArgs {
    fun toBundle(): Bundle = Bundle().apply {
        putString("ssid", ssid)
        putParcelable("connectedDevice", connectedDevice)
        putString("error", error.name)
    }

    class Builder(private val ssid: String?, private val connectedDevice: ConnectedDevice, private val error: WifiConfigurationError) {
        fun build() = HandleErrorFragmentArgs(ssid, connectedDevice, error)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = HandleErrorFragmentArgs(
            bundle.getString("ssid"), bundle.device(), WifiConfigurationError.valueOf(requireNotNull(bundle.getString("error"))),
        )
    }
}

/**
 * Same shape as GetWifiCredentialFragmentArgs: only the device.
 */
data class TestSignalFragmentArgs(val connectedDevice: ConnectedDevice) : NavArgs {
    fun toBundle(): Bundle = Bundle().apply { putParcelable("connectedDevice", connectedDevice) }

    class Builder(private val connectedDevice: ConnectedDevice) {
        fun build() = TestSignalFragmentArgs(connectedDevice)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = TestSignalFragmentArgs(bundle.device())
    }
}
