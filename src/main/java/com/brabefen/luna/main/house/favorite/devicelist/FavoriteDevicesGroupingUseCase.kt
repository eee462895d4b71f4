/*
 * Builds a flat list where each section header is followed by its devices as favorite entries.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import com.brabefen.luna.main.house.favorite.model.DeviceCategory
import com.brabefen.luna.main.house.favorite.model.FavoriteContent
import com.brabefen.luna.main.house.favorite.model.FavoriteItem
import com.brabefen.luna.main.house.favorite.model.FavoriteSection
import com.brabefen.luna.main.house.favorite.model.HouseDevice
import javax.inject.Inject

class FavoriteDevicesGroupingUseCase @Inject constructor() {
    operator fun invoke(devices: List<HouseDevice>): List<FavoriteItem> {
        // groupBy keeps sections in order of first appearance, so devices [window, lock, window]
        // give Windows then Locks; any other category falls into Accessories.
        val grouped = devices.groupBy { device ->
            when (device.category) {
                DeviceCategory.LOCK -> FavoriteSection.Locks
                DeviceCategory.WINDOWS -> FavoriteSection.Windows
                DeviceCategory.ALARMS -> FavoriteSection.Alarms
                else -> FavoriteSection.Accessories
            }
        }

        val result = mutableListOf<FavoriteItem>()
        // Headers appear only for sections that have devices, so an empty input yields an empty
        // list.
        grouped.forEach { (section, list) ->
            result.add(section)
            // Null ids and names become empty strings rather than dropping the device.
            list.map { device ->
                FavoriteContent(
                    device.deviceId.orEmpty(),
                    device.universalDeviceId.orEmpty(),
                    device.deviceName.orEmpty(),
                    device.defaultIcon
                )
            }.also { result.addAll(it) }
        }

        return result
    }
}
