/*
 * Reacts to geofence enter and exit transitions for doorbell cameras, either by patching one
 * doorbell's notification settings or by handling privacy mode for a house's cameras. For privacy
 * mode, each transition leads to one of three outcomes: nothing, a notification with an action
 * button, or setting privacy mode directly through DoorbellRepository. The notification's action
 * carries houseId, action and cameraIds extras to AlarmCameraGeofenceBroadcastReceiver, and
 * doExtraWork reads WorkManager Data under those same key names to run the matching toggle. Any
 * failed toggle posts a failure notification for the house.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmCameraGeofenceWorker.Companion.NotificationIds
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmCameraGeofenceWorker.Companion.buildNotificationBase
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.isPermissionGranted
import com.brabefen.luna.utils.isSuccessFul
import com.brabefen.luna.utils.valueOrNull
import com.google.android.gms.location.Geofence
import com.pelnetro.design.theme.Icons
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Every field is a val and nothing is cached, so each call reads the repositories afresh and the
 * public methods need no particular call order.
 */
class CameraGeofenceWork(
    private val context: Context,
    private val notificationManager: NotificationManager,
    private val doorbellRepository: DoorbellRepository,
    private val houseRepository: HouseRepository,
) {

    private companion object {
        val logger: Logger = LoggerFactory.getLogger(CameraGeofenceWork::class.java)
        // TODO: Break out the filter portion of this
        private fun needsPrivacyChange(
            cameraIds: Array<String>,
            enablePrivacyMode: Boolean,
            doorbellsResult: AuResult.Success<List<Doorbell>>
        ): Boolean {
            // Only doorbells whose ID is listed are kept, and listed IDs with no matching doorbell
            // are ignored. A doorbell with null settings or device compares null against the
            // Boolean, so it counts as needing a change. Example: with enablePrivacyMode true and
            // doorbells A (enabled=true) and B (enabled=false), B differs, so the result is true.
            val doorbellsOfInterest =
                doorbellsResult.value.filter { camera -> cameraIds.contains(camera.ID) }

            // No matching doorbells means there is nothing to change
            if (doorbellsOfInterest.isEmpty()) return false

            // Only return false if all of the doorbells are already in the privacy mode we want to set
            return doorbellsOfInterest.any { doorbell ->
                doorbell.doorbellSettings?.device?.enabled != enablePrivacyMode
            }
        }
    }

    /**
     * Posts a prompt to change privacy mode for cameraIds. It returns false only when notification
     * permission is missing. Other transitions, cameras already in the target state and a posted
     * notification all return true. A null from valueOrNull is not equal to false, so in that case
     * the notification is still posted.
     */
    @SuppressLint("MissingPermission")
    private suspend fun sendPrivacyModeNotification(
        houseId: String,
        cameraIds: Array<String>,
        geofenceTransition: Int
    ): Boolean {
        val notificationBuilder =
            buildNotificationBase(notificationManager, context)

        // Each branch of the when below assigns these once. The else branch returns before they
        // are read, which lets them stay vals without initial values.
        val title: String
        val text: String
        val actionTitle: String
        val notificationId: Int
        val pendingIntentAction: String

        // TODO: Extend this to handle 1 vs more cameras
        val enablePrivacyMode: Boolean = when (geofenceTransition) {
            // Arriving sets false as the target value that needsPrivacyChange compares against
            // device.enabled, and pairs it with the CAMERA_PRIVACY_ENABLE id and the
            // ENABLE_PRIVACY action.
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                title = context.getString(R.string.alarms_eagle_geofence_notification_arriving_title)
                text = context.getString(R.string.alarms_eagle_geofence_notification_arriving_text)
                actionTitle =
                    context.getString(R.string.alarms_eagle_geofence_notification_enable_button)
                notificationId =
                    NotificationIds.CAMERA_PRIVACY_ENABLE.getId(houseId)
                pendingIntentAction = AlarmCameraGeofenceAction.ENABLE_PRIVACY.value
                false
            }
            // Leaving sets true as the target value, with the CAMERA_PRIVACY_DISABLE id and the
            // DISABLE_PRIVACY action.
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                title = context.getString(R.string.alarms_eagle_geofence_notification_leaving_title)
                text = context.getString(R.string.alarms_eagle_geofence_notification_leaving_text)
                actionTitle =
                    context.getString(R.string.alarms_eagle_geofence_notification_disable_button)
                notificationId =
                    NotificationIds.CAMERA_PRIVACY_DISABLE.getId(houseId)
                pendingIntentAction = AlarmCameraGeofenceAction.DISABLE_PRIVACY.value
                true
            }
            else -> return true
        }

        // The permission is checked before the repository call, so no doorbells are fetched when
        // nothing can be shown.
        if (!isPermissionGranted(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            )
        ) return false

        val result = doorbellRepository.getDoorbellsMine()

        val needsPrivacyChange = result.map { doorbellsResult ->
            needsPrivacyChange(cameraIds, enablePrivacyMode, doorbellsResult)
        }.valueOrNull()

        if (needsPrivacyChange == false) {
            logger.info("All cameras are already in the desired privacy mode settings, cancelling work.")
            return true
        }

        // Uses the same key names (action, houseId, cameraIds) that doExtraWork reads from its
        // Data. notificationId is carried as well.
        val broadcastReceiverExtras = Bundle().apply {
            putInt("notificationId", notificationId)
            putString("action", pendingIntentAction)
            putString("houseId", houseId)
            putStringArray("cameraIds", cameraIds)
        }

        val intent = AlarmCameraGeofenceBroadcastReceiver.createIntent(
            context = context,
            extras = broadcastReceiverExtras,
        )

        // The request code is the notification id, so FLAG_CANCEL_CURRENT cancels only an earlier
        // PendingIntent of the same notification. FLAG_IMMUTABLE keeps these extras from being
        // altered.
        val disableOrEnablePrivacyPendingIntent: PendingIntent =
            PendingIntent.getBroadcast(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val taskStackBuilder = LunaIntents.clearActivityStackToHouseDoorbellTaskBuilder(context, houseId)

        // The request code is the notification id, so each notification keeps its own content
        // intent.
        val doorbellPageIntent =
            taskStackBuilder.getPendingIntent(
                notificationId,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // Tapping the body opens the house's doorbell page, while the action button sends the
        // broadcast built above.
        val notification: Notification = notificationBuilder
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(doorbellPageIntent) // Launch app on tap
            .addAction(
                Icons.STATE_EYE_SLASH.resId,
                actionTitle,
                disableOrEnablePrivacyPendingIntent
            )
            .build()

        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // The id is per house and per direction, so posting again replaces an earlier prompt of
        // the same kind. doCameraWork cancels both kinds by these ids on the next transition.
        notificationManagerCompat.notify(notificationId, notification)

        return true
    }

    /**
     * Does nothing when houseId is null. The PRIVACY_MODE_FAILED id for the house serves as both
     * the PendingIntent request code and the notification id, so a newer failure replaces the
     * older one rather than stacking.
     */
    @SuppressLint("MissingPermission")
    private fun showPrivacyModeFailed(enablePrivacyMode: Boolean, houseId: String?) {
        if (houseId != null) {
            val notificationBuilder =
                buildNotificationBase(notificationManager, context)

            val houseName = houseRepository.houseName(houseId)

            val title: String
            val text: String

            // enablePrivacyMode picks the enable or disable wording, and the house name is
            // inserted into the text in both cases.
            if (enablePrivacyMode) {
                title =
                    context.getString(R.string.alarms_privacy_mode_failed_enable_title)
                text = context.getString(R.string.alarms_privacy_mode_failed_enable_text, houseName)
            } else {
                title =
                    context.getString(R.string.alarms_privacy_mode_failed_disable_title)
                text =
                    context.getString(R.string.alarms_privacy_mode_failed_disable_text, houseName)
            }

            val taskStackBuilder = LunaIntents.clearActivityStackToHouseDoorbellTaskBuilder(context, houseId)

            val doorbellPageIntent =
                taskStackBuilder.getPendingIntent(
                    NotificationIds.PRIVACY_MODE_FAILED.getId(houseId),
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )

            val notification: Notification = notificationBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(doorbellPageIntent) // Launch app on tap
                .build()

            notificationManager.notify(
                NotificationIds.PRIVACY_MODE_FAILED.getId(houseId),
                notification
            )
        }
    }

    /**
     * Patches one doorbell's notification settings: enter uses homeMode and exit uses awayMode. It
     * returns true without updating when the doorbell is not in the local database, the transition
     * is neither, the doorbell has no settings, or toSettingsDtoMode gives null. Otherwise it
     * returns whether the update succeeded.
     */
    internal suspend fun doCameraWork(
        doorbellModeGeoFenceActionEntity: DoorbellModeGeoFenceActionEntity,
        geofenceTransition: Int
    ): Boolean {
        logger.info("doCameraWork doorbell transition=$geofenceTransition, $doorbellModeGeoFenceActionEntity")
        val doorbell =
            doorbellRepository.doorbellFromDB(doorbellModeGeoFenceActionEntity.cameraId)
                ?: return true

        val desiredMode: DoorbellGeofenceNotificationMode? = when (geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                doorbellModeGeoFenceActionEntity.homeMode
            }
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                doorbellModeGeoFenceActionEntity.awayMode
            }
            else -> null
        }

        // Both non-null branches copy the current settings DTO, so only the notification fields
        // change. None turns the button notification off but keeps the current
        // doorbellNotificationMode.
        val newDoorbellSettings = when (desiredMode) {
            null -> {
                null
            }
            DoorbellGeofenceNotificationMode.None -> {
                // Disable notifications
                doorbell
                    .doorbellSettings
                    ?.asDto(doorbell.cameraType)
                    ?.copy(
                        isDoorbellButtonNotificationEnabled = false,
                    )
            }
            // If toSettingsDtoMode returns null, the let is skipped and the result is null, which
            // later means no update.
            DoorbellGeofenceNotificationMode.Text, DoorbellGeofenceNotificationMode.Call -> {
                // Set the desired notification mode
                desiredMode.toSettingsDtoMode()?.let { doorbellNotificationMode ->
                    doorbell
                        .doorbellSettings
                        ?.asDto(doorbell.cameraType)
                        ?.copy(
                            doorbellNotificationMode = doorbellNotificationMode,
                            isDoorbellButtonNotificationEnabled = true,
                        )
                }
            }
        }

        if (newDoorbellSettings == null) {
            return true
        } else {
            logger.info("Patching user settings")
            return isSuccessFul(
                doorbellRepository.updateEagleDoorbellUserSettings(
                    doorbellModeGeoFenceActionEntity.cameraId,
                    newDoorbellSettings
                )
            )
        }
    }

    /**
     * A null or unknown action, or a missing cameraIds array, does nothing. The Boolean from
     * togglePrivacyMode is discarded, so a failure surfaces only through its notification.
     */
    suspend fun doExtraWork(inputData: Data) {
        val houseId: String? = inputData.getString("houseId")
        when (AlarmCameraGeofenceAction.from(inputData.getString("action"))) {
            AlarmCameraGeofenceAction.ENABLE_PRIVACY -> {
                logger.info("Running Enable privacy mode work")
                inputData.getStringArray("cameraIds")?.let { cameraIds ->
                    togglePrivacyMode(cameraIds.toList(), true, houseId)
                }
            }
            AlarmCameraGeofenceAction.DISABLE_PRIVACY -> {
                logger.info("Running Disable privacy mode work")
                inputData.getStringArray("cameraIds")?.let { cameraIds ->
                    togglePrivacyMode(cameraIds.toList(), false, houseId)
                }
            }
            else -> {
                // Really just listed here for documentation
            }
        }
    }

    /**
     * Calls are made one after another. Because map finishes before all is checked, every camera
     * gets a setPrivacyMode call even after one fails. Example: [a, b, c] with b failing makes
     * three calls, returns false and posts one failure notification. An empty list returns true
     * and posts nothing.
     */
    private suspend fun togglePrivacyMode(
        cameraIds: List<String>,
        enablePrivacyMode: Boolean,
        houseId: String?,
    ): Boolean {
        logger.info("togglePrivacyMode, $cameraIds, enablePrivacyMode=$enablePrivacyMode")
        // TODO: Do this in parallel
        val result = cameraIds.map { cameraId ->
            isSuccessFul(doorbellRepository.setPrivacyMode(cameraId, enablePrivacyMode))
        }.all { success -> success }

        if (!result) {
            showPrivacyModeFailed(enablePrivacyMode, houseId)
        }

        return result
    }

    /**
     * Handles a privacy-mode geofence for a house. Enter uses arrivingMode and exit uses
     * leavingMode, and any other transition returns true before anything else happens. Both
     * pending privacy prompts for the house are cancelled first, and then the mode chooses between
     * a prompt, a direct toggle or nothing.
     */
    internal suspend fun doCameraWork(
        privacyModeGeofence: PrivacyModeGeoFenceAction,
        geofenceTransition: Int
    ): Boolean {
        logger.info("doCameraWork privacy mode transition=$geofenceTransition, $privacyModeGeofence")
        val likelyInGeofencedHouseDoorbells =
            doorbellRepository.doorbellsFromDB(privacyModeGeofence.houseId)

        // Keeps only configured IDs that also belong to doorbells stored for the house, and null
        // doorbell IDs are dropped. Example: cameraIds [a, b, c] with stored doorbells a and c
        // gives {a, c}.
        val likelyInGeofenceDoorbellIds = privacyModeGeofence.cameraIds
            .toSet()
            .intersect(
                likelyInGeofencedHouseDoorbells
                    .mapNotNull { it.ID }
                    .toSet()
            )

        // Other transitions return here, before the cancels below, so they leave existing prompts
        // in place.
        val privacyGeofenceCameraModeHolder: PrivacyModeGeoFenceAction.PrivacyMode = when (geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> privacyModeGeofence.arrivingMode
            Geofence.GEOFENCE_TRANSITION_EXIT -> privacyModeGeofence.leavingMode
            else -> return true
        }

        // Both directions are cancelled for every handled transition, including None, so a prompt
        // left from the opposite transition is not still actionable.
        NotificationManagerCompat.from(context)
            .let { notificationManagerCompat ->
                notificationManagerCompat.cancel(
                    NotificationIds.CAMERA_PRIVACY_ENABLE.getId(
                        privacyModeGeofence.houseId
                    )
                )
                notificationManagerCompat.cancel(
                    NotificationIds.CAMERA_PRIVACY_DISABLE.getId(
                        privacyModeGeofence.houseId
                    )
                )
            }

        // Text prompts only for the filtered IDs and reports true whatever
        // sendPrivacyModeNotification returned. Toggle acts on the full configured cameraIds list,
        // uses destinationToggleMode as the target, and returns whether every camera succeeded.
        return when (privacyGeofenceCameraModeHolder.mode) {
            PrivacyGeofenceNotificationMode.Text -> {
                sendPrivacyModeNotification(
                    privacyModeGeofence.houseId,
                    likelyInGeofenceDoorbellIds.toTypedArray(),
                    geofenceTransition
                )
                true
            }
            PrivacyGeofenceNotificationMode.Toggle -> {
                togglePrivacyMode(
                    privacyModeGeofence.cameraIds,
                    privacyGeofenceCameraModeHolder.destinationToggleMode,
                    privacyModeGeofence.houseId
                )
            }
            PrivacyGeofenceNotificationMode.None -> true
        }
    }
}
