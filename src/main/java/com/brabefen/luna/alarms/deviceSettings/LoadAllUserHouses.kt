/*
 * Fetches the house behind each alarm hub in parallel and publishes the list as one success event.
 */
package com.brabefen.luna.alarms.deviceSettings

import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun AlarmDeviceSettingsViewModel.loadAllUserHouses(hubs: List<AlarmHub>) =
    coroutineScope {
        // Results keep the order of hubs; if any fetch throws, coroutineScope cancels the rest and
        // no state is published.
        val userHouses = hubs.map { async { loadUserHouse(it) } }.awaitAll()
        userHousesState.update { ViewModelResult.Success.forEvent(userHouses) }
    }

internal suspend fun AlarmDeviceSettingsViewModel.loadUserHouse(hub: AlarmHub): UserHouse {
    return fetchUserHouse(hub.houseId)
}
