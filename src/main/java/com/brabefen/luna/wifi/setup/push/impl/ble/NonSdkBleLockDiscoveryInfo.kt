package com.brabefen.luna.wifi.setup.push.impl.ble

import com.brabefen.luna.model.Lock
import com.brabefen.luna.wifi.setup.push.intf.DiscoveryInfo

/** A device reached over the Bluetooth link of [lock]. */
data class NonSdkBleLockDiscoveryInfo(val lock: Lock) : DiscoveryInfo
