package com.quabevan.model.data.capabilities

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/** Door Position sensor UX Capabilities
 * @property batteryLevelVisualization Battery level visualization type
 * @property showBatteryLevelIcon Whether to show battery level icon
 * */
@Parcelize
data class DoorPositionSensorUxCapabilities(
    val batteryLevelVisualization: BatteryLevelVisualization,
    val showBatteryLevelIcon: Boolean
) : Parcelable
