/*
 * Defines the navigation arguments of the bridge setup's step screens as plain data classes. Each
 * class writes its values into a Bundle with toBundle and reads them back with fromBundle. Two
 * private helpers handle the setup type, so every class stores it the same way. Most classes carry
 * only the setup type; BridgePermissionFragmentArgs adds a boolean, and
 * BridgeHandleErrorFragmentArgs adds a nullable error stored by name. A Bundle written by toBundle
 * reads back as the same values through the matching fromBundle.
 */
package com.brabefen.luna.ui.setup.bridgeV2.view

import android.os.Bundle
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeErrorType
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType

// The arguments of the bridge setup's steps, in the navigation arguments' builder form the activity uses. Each
// step reads the setup type under the key the step screens share ("bridgeSetupType").

@Suppress("DEPRECATION")
private fun Bundle.setupType(): BridgeSetupType =
    requireNotNull(getParcelable<BridgeSetupType>("bridgeSetupType")) { "bridgeSetupType is missing" }

/**
 * Pairs with setupType above. That helper throws IllegalArgumentException from requireNotNull when
 * a Bundle lacks the setup type, and its Suppress covers the untyped getParcelable, which is
 * deprecated on newer platform levels.
 */
private fun BridgeSetupType.toBundle(): Bundle = Bundle().apply { putParcelable("bridgeSetupType", this@toBundle) }

/**
 * This class and the next five share one shape, holding only the setup type, and differ only in
 * their own type.
 */
data class BridgeSetupProvisioningFragmentArgs(val bridgeSetupType: BridgeSetupType) : NavArgs {
    fun toBundle(): Bundle = bridgeSetupType.toBundle()

    class Builder(private val bridgeSetupType: BridgeSetupType) {
        fun build() = BridgeSetupProvisioningFragmentArgs(bridgeSetupType)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = BridgeSetupProvisioningFragmentArgs(bundle.setupType())
    }
}

data class BridgeSetupScanDevicesFragmentArgs(val bridgeSetupType: BridgeSetupType) : NavArgs {
    fun toBundle(): Bundle = bridgeSetupType.toBundle()

    class Builder(private val bridgeSetupType: BridgeSetupType) {
        fun build() = BridgeSetupScanDevicesFragmentArgs(bridgeSetupType)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = BridgeSetupScanDevicesFragmentArgs(bundle.setupType())
    }
}

data class BridgeSetupChooseLockFragmentArgs(val bridgeSetupType: BridgeSetupType) : NavArgs {
    fun toBundle(): Bundle = bridgeSetupType.toBundle()

    class Builder(private val bridgeSetupType: BridgeSetupType) {
        fun build() = BridgeSetupChooseLockFragmentArgs(bridgeSetupType)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = BridgeSetupChooseLockFragmentArgs(bundle.setupType())
    }
}

data class BridgeSetupRegisterFragmentArgs(val bridgeSetupType: BridgeSetupType) : NavArgs {
    fun toBundle(): Bundle = bridgeSetupType.toBundle()

    class Builder(private val bridgeSetupType: BridgeSetupType) {
        fun build() = BridgeSetupRegisterFragmentArgs(bridgeSetupType)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = BridgeSetupRegisterFragmentArgs(bundle.setupType())
    }
}

data class BluetoothTestSignalFragmentArgs(val bridgeSetupType: BridgeSetupType) : NavArgs {
    fun toBundle(): Bundle = bridgeSetupType.toBundle()

    class Builder(private val bridgeSetupType: BridgeSetupType) {
        fun build() = BluetoothTestSignalFragmentArgs(bridgeSetupType)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = BluetoothTestSignalFragmentArgs(bundle.setupType())
    }
}

data class BridgeSetupGetHelpFragmentArgs(val bridgeSetupType: BridgeSetupType) : NavArgs {
    fun toBundle(): Bundle = bridgeSetupType.toBundle()

    class Builder(private val bridgeSetupType: BridgeSetupType) {
        fun build() = BridgeSetupGetHelpFragmentArgs(bridgeSetupType)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = BridgeSetupGetHelpFragmentArgs(bundle.setupType())
    }
}

data class BridgePermissionFragmentArgs(val bridgeSetupType: BridgeSetupType, val isEmbedded: Boolean) : NavArgs {
    /**
     * isEmbedded is stored next to the setup type. fromBundle reads it with getBoolean, which
     * gives false when the entry is absent.
     */
    fun toBundle(): Bundle = bridgeSetupType.toBundle().apply { putBoolean("isEmbedded", isEmbedded) }

    class Builder(private val bridgeSetupType: BridgeSetupType, private val isEmbedded: Boolean) {
        fun build() = BridgePermissionFragmentArgs(bridgeSetupType, isEmbedded)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = BridgePermissionFragmentArgs(bundle.setupType(), bundle.getBoolean("isEmbedded"))
    }
}

data class BridgeHandleErrorFragmentArgs(val bridgeSetupType: BridgeSetupType, val error: BridgeErrorType?) : NavArgs {
    /**
     * The error is stored by its enum name, or as a null string when there is none. Example:
     * NO_LOCKS is written as "NO_LOCKS" and read back by valueOf. A missing or null entry reads
     * back as a null error, and a name that matches no value makes valueOf throw
     * IllegalArgumentException.
     */
    fun toBundle(): Bundle = bridgeSetupType.toBundle().apply { putString("error", error?.name) }

    class Builder(private val bridgeSetupType: BridgeSetupType, private val error: BridgeErrorType?) {
        fun build() = BridgeHandleErrorFragmentArgs(bridgeSetupType, error)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = BridgeHandleErrorFragmentArgs(
            bundle.setupType(), bundle.getString("error")?.let { BridgeErrorType.valueOf(it) },
        )
    }
}
