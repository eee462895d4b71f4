package com.brabefen.luna.ui.setup.bridgeV2.model

import android.os.Parcelable

/** What every bridge setup carries: the bridge and the lock it joins, as far as they are known. */
interface BridgeSetupIntf : Parcelable {
    val serialNumber: String?
    val lockId: String?
    val bridgeId: String?
}

/** A bridge being set up for the first time: the Wi-Fi it joins and its universal device id. */
interface NewBridge : BridgeSetupIntf {
    val ssid: String?
    val bssid: String?
    val universalDeviceID: String?
}

/** A bridge already registered, set up again. */
interface ExistBridge : BridgeSetupIntf
