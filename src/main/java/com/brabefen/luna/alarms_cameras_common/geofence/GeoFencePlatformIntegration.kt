/*
 * Registers and removes one circular geofence per house through the Play services geofencing
 * client, so that enter and exit transitions reach AlarmCameraGeofenceBroadcastReceiver as
 * broadcasts. installGeofences checks location permission, builds the geofence and request, then
 * suspends until the add task finishes. uninstallGeofences removes the geofence by the same id
 * that geofenceId derives from the house id, so both calls must be made with the same houseId.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brabefen.luna.utils.isPermissionGranted
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.tasks.await
import org.slf4j.LoggerFactory

object GeoFencePlatformIntegration {

    private val logger = LoggerFactory.getLogger("GeoFencePlatformIntegration")

    /**
     * The lint suppression rests on the runtime ACCESS_FINE_LOCATION check below. Returns false
     * only when that permission is missing. A failed add task makes await throw, so the caller
     * sees an exception rather than false.
     */
    @SuppressLint("MissingPermission")
    suspend fun installGeofences(context: Context, houseId: String, location: LocationData) : Boolean
    {
        logger.info("installGeofences")

        val geofencingClient = LocationServices.getGeofencingClient(context)

        if (!context.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false
        }

        val geofence = buildGeofence(geofenceId(houseId), location)
        // With both initial triggers set, Play services reports enter right away if the device is
        // already inside the circle when it is added, and exit if it is outside.
        val geofencingRequest = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT)
            .addGeofence(geofence)
            .build()
        val geofencePendingIntent = createPendingIntent(context, houseId)

        logger.info("Installing geofenceReq $geofencingRequest")
        geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent).await()
        logger.info("Successfully added geofence# ${geofencingRequest.geofences}")

        return true
    }



    suspend fun uninstallGeofences(context: Context, houseId: String) {
        val geofencingClient = LocationServices.getGeofencingClient(context)

        geofencingClient
            .removeGeofences(listOf(geofenceId(houseId)))
                .await()
    }

    /**
     * Radius is 150 metres around the house location, and the geofence watches both entering and
     * leaving.
     */
    private fun buildGeofence(id: String, location: LocationData): Geofence = Geofence.Builder()
        .setRequestId(id)
        .setCircularRegion(location.latitude, location.longitude, 150f)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
        .build()


    private fun createPendingIntent(context: Context, houseId: String): PendingIntent {
        // The data URI makes each house's intent distinct under Intent.filterEquals, which ignores
        // extras. So even with the shared request code 500, each house gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val intent = Intent(context, AlarmCameraGeofenceBroadcastReceiver::class.java).putExtra("house_id", houseId)
            .setData(Uri.fromParts("geofence", houseId, null))
        logger.info("Generate pending intent for house $houseId: ${intent.extras?.keySet()?.joinToString { it }}")

        return PendingIntent.getBroadcast(
            context,
            500,
            intent,
            // Important: allow mutability so that the system can add data from intent
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }


    /**
     * The same house always yields the same id, which lets uninstallGeofences find the geofence
     * again.
     */
    private fun geofenceId(houseId : String) = "A&S_geofence_${houseId}"
}
