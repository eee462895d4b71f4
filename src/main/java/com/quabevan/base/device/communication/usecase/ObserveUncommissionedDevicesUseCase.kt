package com.quabevan.base.device.communication.usecase

import com.quabevan.BrabeFenV2
import com.quabevan.base.device.communication.DeviceTracker
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.ScannedDevice
import com.quabevan.base.provider.IDeviceDataProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Use-case that produces a [Flow] of [ScannedDevice]s that are reachable over BLE but
 * **not** yet in the local device store.  Filtering is done by comparing [ScannedDevice.id]
 * to the ids of the known devices.
 */
class ObserveUncommissionedDevicesUseCase(
    private val deviceTracker: DeviceTracker,
    private val deviceDataProvider: IDeviceDataProvider
) {
    /** Convenience constructor that extracts the required components from [BrabeFenV2]. */
    constructor(core: BrabeFenV2) : this(core.deviceTracker, core.deviceDataProvider)

    /**
     * combine emits nothing until both the BLE scan and the device store have emitted at least
     * once.
     */
    fun observeUncommissionedDevices(): Flow<List<ScannedDevice>> {
        val reachableDevices = deviceTracker.observeReachableDevices(ConnectionType.BLE)
        // Store updates that leave the id set unchanged, such as edits to other device fields, do
        // not trigger re-filtering.
        val knownDeviceIds = deviceDataProvider
            .observeAllDevices()
            .map { devices -> devices.map { it.id }.toHashSet() }
            .distinctUntilChanged()
        // Re-filters on every new scan or id-set change, keeping scan order.
        return combine(reachableDevices, knownDeviceIds) { scanned, known ->
            scanned.filter { it.id !in known }
        }
    }
}
