/*
 * Holds one area's settings as parcelable data, so it can be passed in a Bundle or an Intent.
 * alarmId and name are read-only aliases of alarmID and areaName. devices refers to its members
 * only by type and ID strings, not by device objects.
 */
package com.brabefen.luna.alarms.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One security area of an alarm hub: its delays and sounds per mode, its arm state and the
 * devices in it.
 */
@Parcelize
data class SecurityArea(
    val alarmID: String,
    val areaId: String,
    val hubFirmwareAreaId: AreaId,
    val areaName: String,
    val fullSetEntryDelay: Int,
    val partSetEntryDelay: Int,
    val fullSetExitDelay: Int,
    val partSetExitDelay: Int,
    val fullSetExitDelaySound: AlarmDeviceVolume,
    val partSetExitDelaySound: AlarmDeviceVolume,
    val fullSetEntryDelaySound: AlarmDeviceVolume,
    val partSetEntryDelaySound: AlarmDeviceVolume,
    val fullSetConfirmationSound: AlarmDeviceVolume,
    val partSetConfirmationSound: AlarmDeviceVolume,
    val unsetConfirmationSound: AlarmDeviceVolume,
    val armState: ArmState,
    val devices: List<AlarmAreaDevice>,
) : Parcelable {

    val alarmId: String
        get() = alarmID

    val name: String
        get() = areaName

    /**
     * Keeps only the type and ID of a device, not its settings or status.
     */
    @Parcelize
    data class AlarmAreaDevice(
        val alarmDeviceType: String,
        val alarmDeviceId: String,
    ) : Parcelable
}
