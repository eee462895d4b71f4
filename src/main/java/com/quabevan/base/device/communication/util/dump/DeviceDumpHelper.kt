/*
 * Writes readable diagnostic text about devices to a DataOutput, ending each line with CRLF
 * through the inherited println. dumpDeviceStats goes through the active connection managers in
 * instanceId order. For each manager that has stats, it prints a device header and then each stats
 * group. dumpDevices goes through every device from the data provider and prints its identity, its
 * parent, its capabilities, its connection types, the state of each direct connection and, when
 * one exists, its state manager's states. Both are suspend functions that use the four injected
 * services.
 */
package com.quabevan.base.device.communication.util.dump

import android.annotation.SuppressLint

import com.quabevan.BrabeFenV2
import com.quabevan.base.device.communication.DeviceConnectionService
import com.quabevan.base.device.communication.DeviceStateService
import com.quabevan.base.device.communication.DeviceStats
import com.quabevan.base.device.communication.DeviceTracker
import com.quabevan.base.device.communication.availableConnectionTypes
import com.quabevan.base.device.communication.connection.DirectConnectionInternal
import com.quabevan.base.device.communication.connection.connectionState
import com.quabevan.base.device.communication.getDeviceStatsMap
import com.quabevan.base.device.communication.model.ConnectionState
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.supportedConnectionTypes
import com.quabevan.base.device.model.timeZoneId
import com.quabevan.base.provider.IDeviceDataProvider
import com.quabevan.base.provider.getDeviceCapabilities

import java.io.DataOutput

@SuppressLint("VisibleForTests")
class DeviceDumpHelper(
    private val deviceDataProvider: IDeviceDataProvider,
    private val deviceTracker: DeviceTracker,
    private val deviceConnectionService: DeviceConnectionService,
    private val deviceStateService: DeviceStateService
) : DumpHelper() {
    /**
     * Takes the four services from a BrabeFenV2 instance.
     */
    constructor(core: BrabeFenV2) : this(
        core.deviceDataProvider,
        core.deviceTracker,
        core.deviceConnectionService,
        core.deviceStateService
    )

    /**
     * An empty stats group prints nothing, not even its header, so keys without data leave no
     * trace; otherwise the stats follow the header, indented eight spaces.
     */
    private fun DataOutput.printStats(header: String, stats: DeviceStats) {
        if (stats.isEmpty()) {
            return
        }
        println(header)
        stats.printTo(this, "        ")
    }


    suspend fun dumpDeviceStats(output: DataOutput) {
        // Sorting by instanceId gives the managers a fixed order in the dump.
        val managers = deviceConnectionService.activeConnectionManagers
            .sortedBy { it.instanceId }

        managers.forEach { mgr ->
            val stats = mgr.getDeviceStatsMap()
            // A manager with no stats at all is skipped, header included.
            if (stats.isEmpty()) {
                return@forEach // continue
            }
            val deviceInfo = deviceDataProvider.getDeviceInfoOrNull(mgr.deviceId)
            // Without stored device info, the header can show only the id's type caption and raw
            // id.
            if (deviceInfo == null) {
                output.println("=== ${mgr.deviceId.type.caption} ${mgr.deviceId.id} ===")
            } else {
                // A missing MAC prints as a fixed placeholder so the header keeps its shape.
                val mac = deviceInfo.mac ?: "00:00:00:00:00:00"
                output.println("=== ${deviceInfo.type.caption} ${deviceInfo.sn} / $mac / udid=${deviceInfo.udid} ===")

                if (deviceInfo.name != null) {
                    output.println("    Name: ${deviceInfo.name}")
                }
            }
            stats.forEach { (key, value) -> output.printStats("    ${key.caption}:", value) }
            output.println()
        }
    }


    suspend fun dumpDevices(output: DataOutput) {
        val allDevices = deviceDataProvider.getAllDevices()
        // Indexing by id lets a parent's name be looked up from the same list.
        val allDeviceMap = allDevices.associateBy { it.id }

        allDevices.forEach { deviceInfo ->
            val connectionManager = deviceConnectionService.getConnectionManager(deviceInfo.id)
            val capabilities = deviceDataProvider.getDeviceCapabilities(deviceInfo.id)
            // The tracker's cached info is tried before falling back to the placeholder MAC.
            val mac = deviceInfo.mac ?: deviceTracker.getCachedDeviceInfo(deviceInfo.id)?.mac ?: "00:00:00:00:00:00"
            output.println("=== ${deviceInfo.type.caption} ${deviceInfo.sn} / $mac / udid=${deviceInfo.udid} / timeZone=${deviceInfo.timeZoneId}")
            output.println()

            if (deviceInfo.name != null) {
                output.println("    Name: ${deviceInfo.name}")
            }
            if (deviceInfo.parentId != null) {
                // A parent missing from the provider's list is printed by id alone.
                val parent = allDeviceMap[deviceInfo.parentId]
                if (parent != null) {
                    output.println("    Parent: ${parent.name} - ${deviceInfo.parentId}")
                } else {
                    output.println("    Parent: ${deviceInfo.parentId}")
                }
            }
            output.println("    Capabilities: $capabilities")
            output.println("    Additional Device Info: \n$deviceInfo")
            output.println()

            val supportedConnections = connectionManager.supportedConnectionTypes
            output.println("    Supported connections: $supportedConnections")
            val availableConnections = connectionManager.availableConnectionTypes
            output.println("    Available connections: $availableConnections")
            // Each connection type is tried, and a type prints a line only if it has a
            // DirectConnectionInternal whose state is not NONE.
            ConnectionType.entries.forEach { type ->
                val directConnection = connectionManager.getConnectionOrNull(type) as? DirectConnectionInternal ?: return@forEach
                val connectionState = directConnection.connectionState.takeIf { it != ConnectionState.NONE }
                    ?: return@forEach

                var line = "    ${type.caption} connection: $connectionState"
                val connectionLocks = directConnection.connectionLocks
                // Locks are added to the line only when there are any.
                if (connectionLocks.isNotEmpty()) {
                    line += " / locks: $connectionLocks"
                }
                output.println(line)
            }

            // The state section, with its leading blank line, appears only when a state manager
            // exists for this device.
            deviceStateService.getDeviceStateManagerOrNull(deviceInfo.id)?.let { stateManager ->
                output.println()
                stateManager.printStatesTo(output, "    ")
            }
            output.println()
        }
    }
}
