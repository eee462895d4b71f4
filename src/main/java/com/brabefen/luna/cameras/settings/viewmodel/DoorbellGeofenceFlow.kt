/*
 * Turns a flow of nullable geofence actions into a non-null flow by collecting it through
 * DoorbellGeofenceCollector, which fills nulls from the view model's default.
 */
package com.brabefen.luna.cameras.settings.viewmodel

import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellModeGeoFenceActionEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DoorbellGeofenceFlow(
    private val flow: Flow<DoorbellModeGeoFenceActionEntity?>,
    private val model: CameraSettingsViewModel,
) : Flow<DoorbellModeGeoFenceActionEntity> {
    /**
     * Each collect call collects the upstream flow again; nothing is cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<DoorbellModeGeoFenceActionEntity>) {
        flow.collect(DoorbellGeofenceCollector(collector, model))
    }
}
