package com.brabefen.luna.wifi.setup.status.signal

/** A signal reading of one link (Wi-Fi or BLE): its rating and its raw strength. */
interface IConnectionSignalStrength {
    val signalQuality: SignalQuality
    val signalStrength: Int
}
