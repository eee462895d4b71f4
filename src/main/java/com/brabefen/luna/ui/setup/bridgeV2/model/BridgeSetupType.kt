/*
 * Models the two ways a bridge setup can start, a new bridge or an existing one, as immutable
 * parcelable records. Each update method returns a modified copy and leaves the receiver
 * unchanged, so callers must keep the returned value. getBridgeType works out the bridge kind from
 * whichever identifiers are present.
 */
package com.brabefen.luna.ui.setup.bridgeV2.model

import com.brabefen.luna.constants.BridgeType
import kotlinx.android.parcel.Parcelize

sealed class BridgeSetupType : BridgeSetupIntf {
    /**
     * Only this variant also holds the Wi-Fi ssid and bssid and a universal device ID.
     */
    @Parcelize
    data class SetupNewBridge(
        override val serialNumber: String?,
        override val lockId: String?,
        override val bridgeId: String?,
        override val ssid: String?,
        override val bssid: String?,
        override val universalDeviceID: String?
    ) : BridgeSetupType(), NewBridge

    @Parcelize
    data class SetupExistBridge(
        override val serialNumber: String?,
        override val lockId: String?,
        override val bridgeId: String?,
    ) : BridgeSetupType(), ExistBridge

    /** The form the bridge setup's steps read [getBridgeType] in. */
    val bridgeType: BridgeType?
        @JvmName("bridgeTypeValue") get() = getBridgeType()

    fun getBridgeType(): BridgeType? {
        return when( this ) {
            is SetupNewBridge -> {
                // The serial number takes priority over the universal device ID. For example, if
                // both are non-blank, only the serial is used. Blank strings count as absent, so
                // if neither is set the result is null.
                when {
                    !this.serialNumber.isNullOrBlank() -> BridgeType.fromSerialNumber(this.serialNumber)
                    !this.universalDeviceID.isNullOrBlank() -> BridgeType.fromUniversalDeviceId(this.universalDeviceID)
                    else -> null
                }
            }
            is SetupExistBridge -> {
                when {
                    !this.serialNumber.isNullOrBlank() -> BridgeType.fromSerialNumber(this.serialNumber)
                    else -> null
                }
            }
        }
    }

    fun updateBridgeId(bridgeId: String?): BridgeSetupType {
        return when (this) {
            is SetupNewBridge -> this.copy(bridgeId = bridgeId)
            is SetupExistBridge -> this.copy(bridgeId = bridgeId)
        }
    }

    fun updateLockId(lockId: String?): BridgeSetupType {
        return when (this) {
            is SetupNewBridge -> this.copy(lockId = lockId)
            is SetupExistBridge -> this.copy(lockId = lockId)
        }
    }

    /**
     * For an existing bridge, ssid and bssid are dropped because that variant has no fields for
     * them.
     */
    fun updateSerialNumber(serialNumber: String?, ssid: String?, bssid: String?): BridgeSetupType {
        return when (this) {
            is SetupNewBridge -> this.copy(serialNumber = serialNumber, ssid = ssid, bssid = bssid)
            is SetupExistBridge -> this.copy(serialNumber = serialNumber)
        }
    }
}
