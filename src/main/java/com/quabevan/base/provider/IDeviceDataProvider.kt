/*
 * Declares the contract for reading device data by DeviceId. It has suspend getters for device
 * info, capabilities, keys, auth data, time zone offsets, chipsets and firmware, StateFlows that
 * observe info and capabilities, and refresh calls with no result. Getters named OrNull return
 * null instead of throwing. The extensions in IDeviceDataProviderKt turn those nulls into
 * DeviceNotFoundException.
 */
package com.quabevan.base.provider

import com.quabevan.base.device.communication.model.DeviceAuthData
import com.quabevan.base.device.communication.model.FirmwareUpdateImage
import com.quabevan.base.device.communication.model.OfflineKeys
import com.quabevan.base.device.communication.model.UncommissionedDeviceInfo
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.DeviceInfo
import com.quabevan.base.device.model.FirmwareUpdateInfo
import com.quabevan.base.device.model.FirmwareVersion
import com.quabevan.base.device.model.TimeZoneOffsets
import com.quabevan.model.data.capabilities.Capabilities
import com.quabevan.model.data.capabilities.Chipset
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow

interface IDeviceDataProvider {
    /**
     * Nullable counterpart of the getDeviceInfo extension, which throws when this returns null.
     */
    suspend fun getDeviceInfoOrNull(deviceId: DeviceId): DeviceInfo?

    fun observeDeviceInfo(deviceId: DeviceId): StateFlow<DeviceInfo>

    suspend fun refreshDeviceInfo(deviceId: DeviceId)

    suspend fun refreshDevices()

    suspend fun getAllDevices(): List<DeviceInfo>

    fun observeAllDevices(): StateFlow<List<DeviceInfo>>

    suspend fun getDeviceOfflineKeysOrNull(deviceId: DeviceId): OfflineKeys?

    suspend fun getDeviceAuthData(deviceId: DeviceId): DeviceAuthData?

    suspend fun getDeviceCapabilitiesOrNull(deviceId: DeviceId): Capabilities?

    fun observeDeviceCapabilities(deviceId: DeviceId): StateFlow<Capabilities>

    suspend fun refreshDeviceCapabilities(deviceId: DeviceId)

    /**
     * When omitted, useDeviceTimeZone defaults to false.
     */
    suspend fun getDeviceTimeZoneOffsetsOrNull(deviceId: DeviceId, useDeviceTimeZone: Boolean = false): TimeZoneOffsets?

    suspend fun getChipsetsFromCapability(deviceId: DeviceId): Map<Int, Chipset?>

    suspend fun getPrimaryChip(deviceId: DeviceId): Chipset?

    suspend fun getFirmwareUpdateInfo(deviceId: DeviceId, currentVersion: FirmwareVersion, chipsetName: String? = null): FirmwareUpdateInfo?

    suspend fun getLockFirmwareUpdatesInfo(deviceId: DeviceId, currentVersions: Map<String, FirmwareVersion>): List<FirmwareUpdateInfo>

    /**
     * Declares IOException for Java callers, who must then handle it; Kotlin callers are not
     * forced to catch it.
     */
    @Throws(IOException::class)
    suspend fun getFirmwareUpdateImage(deviceId: DeviceId, currentVersion: FirmwareVersion, chipsetName: String?): FirmwareUpdateImage?

    fun putUncommissionedDeviceInfo(deviceId: DeviceId, info: UncommissionedDeviceInfo)
}
