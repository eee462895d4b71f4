/*
 * Keeps each house's geofence location and its alarm, doorbell and privacy mode actions in
 * GeoFenceDao, and registers stored locations with the platform through
 * GeoFencePlatformIntegration. Reads are either direct calls or Flows, and the action Flows pass
 * through distinctUntilChanged. installGeofences reads the saved row for a house and installs it,
 * or uninstalls when no row exists, so a location must be saved before it can be installed.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import android.content.Context
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import javax.inject.Inject

class GeoFenceRepository @Inject constructor(
    private val geoFenceDao: GeoFenceDao,
) {

    companion object {
        /**
         * Inside the companion, this::class is the companion object, so log lines carry the
         * companion's class name.
         */
        private val logger = LoggerFactory.getLogger(this::class.java)
        const val RADIUS = 150f
    }

    //region Geofence base data
    suspend fun deleteHouseLocation(houseId: String) {
        logger.info("deleteHouseLocation")
        // Only the stored row is removed; the platform registration goes away when a later
        // installGeofences call for this house finds no row and uninstalls.
        geoFenceDao.deleteGeoFenceById(houseId)
        // Logs the rows left after the delete.
        dumpToLog()
    }

    suspend fun getHouseLocation(houseId: String): GeoFenceEntity? {
        return geoFenceDao.getGeoFenceById(houseId)
    }

    fun getHouseLocationFlow(houseId: String): Flow<GeoFenceEntity?> =
        geoFenceDao.getGeoFenceByIdFlow(houseId)

    suspend fun updateGeoFenceLocation(houseId: String, latitude: Double, longitude: Double) {
        logger.debug("updateGeoFenceLocation $houseId $latitude $longitude")
        // Wraps the raw coordinates in a LocationData before handing the entity to the DAO.
        geoFenceDao.upsertGeoFence(GeoFenceEntity(houseId, LocationData(latitude, longitude)))
    }

    suspend fun installAllHousesGeofences(context: Context): Boolean {
        logger.info("Install all houses geofences")
        val allGeoFences: List<GeoFenceEntity> = geoFenceDao.getAllGeoFences()
        // map calls installGeofence for every row, even after one fails, so a single failure does
        // not stop later installs. With no stored rows the list is empty and all returns true.
        val status: List<Boolean> = allGeoFences.map { installGeofence(context, it) }
        return status.all { it }
    }

    suspend fun installGeofences(context: Context, houseId: String): Boolean {
        logger.info("installGeofences")
        val houseGeoFences = getHouseLocation(houseId)
        logger.info("house geofence location: $houseGeoFences")
        try {
            // A missing row counts as success once the uninstall finishes, so the method returns
            // true.
            if (houseGeoFences == null) {
                logger.info("Geofence missing or removed, uninstalling.")
                GeoFencePlatformIntegration.uninstallGeofences(context, houseId)
            } else {
                // A false result or an ApiException from the install becomes false here, because
                // installGeofence catches its own ApiException.
                if (!installGeofence(context, houseGeoFences)) return false
            }
            return true
        } catch (ex: ApiException) {
            logger.error("Failed to addGeofences", ex)
        }
        return false
    }

    /** Installs one house's geofence; an ApiException gives false. */
    private suspend fun installGeofence(context: Context, geofence: GeoFenceEntity): Boolean {
        try {
            val success = GeoFencePlatformIntegration.installGeofences(
                context,
                geofence.houseId,
                geofence.location,
            )
            // The result is logged and returned as given, so a false from the platform call passes
            // straight to the caller.
            logger.info("Successfully added geofence: $success")
            return success
        } catch (ex: ApiException) {
            logger.error("Failed to addGeofences", ex)
            return false
        }
    }

    suspend fun dumpToLog() {
        // joinToString uses its default ", " separator, so each table's rows share one line of the
        // log message.
        val geofences = geoFenceDao.getAllGeoFences().joinToString { geofenceText(it) }
        val alarmActions = geoFenceDao.getAllAlarmGeoFenceActions().joinToString{ alarmActionText(it) }
        val cameraActions = geoFenceDao.getAllCameraGeoFenceActions().joinToString { doorbellActionText(it) }
        logger.info("db stored geofences: \n\t$geofences \n\t$alarmActions\n\t$cameraActions")

    }

    //endregion

    //region alarm mode
    fun getAlarmGeoFenceFlow(houseId: String): Flow<AlarmGeoFence?> {
        // Drops an emission equal to the previous one, as judged by the element's equals, so
        // collectors react only to real changes.
        return geoFenceDao.getAlarmGeoFenceActionsFlow(houseId).distinctUntilChanged()
    }

    fun getAlarmGeoFenceAction(houseId: String): AlarmGeoFenceActionEntity? {
        // Unlike the other reads, this is neither suspend nor a Flow and returns the current row
        // or null.
        return geoFenceDao.getAlarmGeoFenceActionsOnce(houseId)
    }

    suspend fun upsertAlarmGeoFenceAction(alarmGeoFenceActionEntity: AlarmGeoFenceActionEntity) {
        logger.debug("updateAlarmGeoFenceAction {}", alarmGeoFenceActionEntity)
        geoFenceDao.insertAlarmGeoFenceAction(alarmGeoFenceActionEntity)
    }

    //endregion

    //region Camera notification mode

    fun getDoorbellModeGeofence(houseId: String): Flow<DoorbellModeGeoFenceActionEntity?> {
        return geoFenceDao.getDoorbellModeGeoFenceActionsFlow(houseId).distinctUntilChanged()
    }

    fun getDoorbellModeGeofenceByCameraId(cameraId: String): Flow<DoorbellModeGeoFenceActionEntity?> {
        return geoFenceDao.getDoorbellModeGeoFenceActionsFlowByCamera(cameraId).distinctUntilChanged()
    }

    suspend fun updateDoorbellModeGeofenceAction(
        doorbellModeGeoFenceActionEntity: DoorbellModeGeoFenceActionEntity,
        context: Context? = null
    ) {
        logger.info("updateCameraGeofenceAction => $doorbellModeGeoFenceActionEntity")
        geoFenceDao.insertDoorbellModeGeoFenceAction(doorbellModeGeoFenceActionEntity)
        // With a context, the geofence for the action's house is reinstalled right away. The
        // Boolean result is ignored.
        context?.let {
            installGeofences(it, doorbellModeGeoFenceActionEntity.houseId)
        }
    }

    //endregion

    //region Privacy mode
    suspend fun updatePrivacyModeGeofenceAction(data: PrivacyModeGeoFenceAction) {
        logger.info("updatePrivacyModeGeofenceAction => $data")
        geoFenceDao.insertPrivacyModeGeoFenceAction(data.toEntity())
    }

    fun getPrivacyModeGeofence(houseId: String): Flow<PrivacyModeGeoFenceAction?> {
        return geoFenceDao.getPrivacyModeGeoFenceActionsFlow(houseId)
            .distinctUntilChanged()
            .map {
                it?.let {
                    PrivacyModeGeoFenceAction(
                        entityId = it.id,
                        houseId = it.houseId,
                        cameraIds = it.cameraIds,
                        enabled = it.enabled,
                        arrivingMode = PrivacyModeGeoFenceAction.PrivacyModeArriving(it.arrivingMode),
                        leavingMode = PrivacyModeGeoFenceAction.PrivacyModeLeaving(it.leavingMode)
                    )
                }
            }
    }

    //endregion

    //region utils
    private fun geofenceText(geoFence: GeoFenceEntity) = geoFence.toString()
    private fun alarmActionText(alarmAction: AlarmGeoFenceActionEntity) = alarmAction.toString()
    private fun doorbellActionText(doorbellAction: DoorbellModeGeoFenceActionEntity) = doorbellAction.toString()
    //endregion

}
