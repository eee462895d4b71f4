/*
 * Adapts a downstream collector of non-null geofence actions so it can collect a flow of nullable
 * ones, passing each emission through one to one.
 */
package com.brabefen.luna.cameras.settings.viewmodel

import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellModeGeoFenceActionEntity

import kotlinx.coroutines.flow.FlowCollector

// Replaces a missing geofence action with the view model's default one
class DoorbellGeofenceCollector(
    private val collector: FlowCollector<DoorbellModeGeoFenceActionEntity>,
    private val model: CameraSettingsViewModel,
) : FlowCollector<DoorbellModeGeoFenceActionEntity?> {
    /**
     * The default is read from the model on every null emission, not captured at construction.
     */
    override suspend fun emit(value: DoorbellModeGeoFenceActionEntity?) {
        collector.emit(value ?: model.defaultDoorbellGeofence)
    }
}
