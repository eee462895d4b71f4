package com.brabefen.luna.alarms_cameras_common.geofence

import kotlinx.coroutines.flow.StateFlow

/**
 * What the house location screens ([HouseLocationNavHost]) ask of the view model of the automation they serve.
 */
interface GeofenceViewModel {
    val geoFenceUiState: StateFlow<GeoFenceState>

    /** Reads the house's stored location into the state (LOADING, then LOADED or FAILURE). */
    fun loadHouseLocation()

    /** Stores [location] as the house's location and installs its geofence (PROCESSING, then IDLE or FAILURE). */
    fun confirmLocation(location: LocationData)

    /** Lets the user pick the location again on the map. */
    fun editLocation()

    /** Removes the house's location and its geofence. */
    fun removeHouseLocation()

    /** Leaves the FAILURE of a save behind, once the error has been shown. */
    fun clearErrorState()
}
