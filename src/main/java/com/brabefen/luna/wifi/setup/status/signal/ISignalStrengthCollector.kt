package com.brabefen.luna.wifi.setup.status.signal

import com.brabefen.luna.utils.ThrownOperationResult

/** Measures a device's connection signals: the strength of each connection type, or why it could not. */
interface ISignalStrengthCollector {
    fun collect(): ThrownOperationResult<Map<ConnectionType, IConnectionSignalStrength>>
}
