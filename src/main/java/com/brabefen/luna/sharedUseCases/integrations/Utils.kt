/*
 * Answers per-house capability checks for the current user: whether a house has an alarm hub, any
 * doorbell, or an outdoor-type camera. Each call reads User.currentUser() afresh and returns false
 * when nothing matches.
 */
package com.brabefen.luna.sharedUseCases.integrations

import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.model.doorbell.Doorbell

object Utils {
    @JvmStatic
    fun hasAlarmSystem(houseId: String): Boolean {
        // Hubs from every house with alarms are pooled, so the result is true only if some hub's
        // houseId equals the given id.
        val houses = User.currentUser().houses.filter { it.hasAlarms() }
        val houseAlarms = mutableListOf<AlarmHub>()
        houses.forEach {
            houseAlarms.addAll(it.houseAlarms())
        }

        if (houseAlarms.isEmpty()){
            return false
        } else {
            return houseAlarms.any { it.houseId == houseId }
        }
    }

    @JvmStatic
    fun hasCameraInHouse(houseId: String): Boolean {
        // A null current user or an unknown house falls through to false.
        return User.currentUser()?.getHouse(houseId)?.hasDoorbells() ?: false
    }

    @JvmStatic
    fun hasOutdoorCamera(houseId: String): Boolean {
        return User.currentUser()?.getHouse(houseId)?.let { house ->
            if (house.hasDoorbells()) {
                house.houseDoorbells().any {it.cameraType == Doorbell.CameraType.EagleDoorbell || it.cameraType == Doorbell.CameraType.EagleOutdoor }
            } else {
                false
            }
        } ?: false
    }
}
