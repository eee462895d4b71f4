/*
 * Turns a geofence transition into an alarm reminder notification and carries out the arm or
 * disarm action chosen from it. doAlarmWork loads the alarm hub, checks whether any of the
 * configured areas are armed, and passes that result with the reminder flags to
 * showReminderNotification. That method posts at most one notification, with a single action
 * button whose broadcast bundle holds notificationId, action, alarmId, houseId and areaIds.
 * doExtraWork reads the action, alarmId, houseId and areaIds keys from its input Data, sends the
 * arm state change through toggleAlarm, and posts a failure notice through showActionNotification
 * when the request does not succeed.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import androidx.work.Data
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.ArmStateResponse
import com.brabefen.luna.alarms.data.dto.UpdateAlarmStateRequest
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.isPermissionGranted
import com.brabefen.luna.utils.isSuccessFul
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
import com.pelnetro.design.theme.Icons
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shows alarm reminder notifications on geofence transitions and runs the arm/disarm actions chosen from them.
 */
class AlarmGeofenceWork(
    private val context: Context,
    private val notificationManager: NotificationManager,
    private val alarmRepository: AlarmRepository,
    private val houseRepository: HouseRepository,
) {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(AlarmGeofenceWork::class.java)
    }

    // check if any of the given areas of the alarm are armed
    private fun isAnyAreaArmed(alarmDetails: AlarmHub, armedAreaIds: List<String>?): Boolean =
        (armedAreaIds ?: return false).let { areas ->
            alarmDetails.status.areaArmState.any { area ->
                area.state != ArmState.ARM_STATE_UNSET && area.areaId in areas
            }
        }

    /**
     * The request code is derived from the house, and FLAG_UPDATE_CURRENT replaces the extras of
     * an existing PendingIntent for the same house, so each house keeps its own target.
     */
    private fun createHousePendingIntent(houseId: String, alarmId: String) = LunaIntents.clearActivityStackToHouseTaskBuilder(
        context, houseId, alarmId, true,
    ).getPendingIntent(houseId.hashCode(), FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT)

    /**
     * Posts a failure notice only for AWAY_ARM and DISARM; any other action returns before the
     * notification is built. Tapping it opens the house screen through the per-house
     * PendingIntent.
     */
    @SuppressLint("MissingPermission")
    private fun showActionNotification(action: AlarmCameraGeofenceAction, alarmId: String, houseId: String) {
        val builder = AlarmCameraGeofenceWorker.buildNotificationBase(notificationManager, context)
        val houseName = houseRepository.houseName(houseId)
        val activityPendingIntent = createHousePendingIntent(houseId, alarmId)

        val title: String
        val message: String

        // Every branch either assigns both title and message or returns, which lets the two vals
        // stay uninitialised above.
        when (action) {
            AlarmCameraGeofenceAction.AWAY_ARM -> {
                title = context.getString(R.string.notification_arm_away_failed_title)
                message = context.getString(R.string.notification_arm_away_failed_message, houseName)
            }

            AlarmCameraGeofenceAction.DISARM -> {
                title = context.getString(R.string.notification_disarm_failed_title)
                message = context.getString(R.string.notification_disarm_failed_message, houseName)
            }

            else -> return // NOOP
        }

        val notification = builder
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(activityPendingIntent)
            .build()

        // The id comes from ALARM_FAILED.getId(houseId), so it depends on the house and is
        // separate from the enter and exit reminder ids.
        notificationManager.notify(
            AlarmCameraGeofenceWorker.Companion.NotificationIds.ALARM_FAILED.getId(houseId),
            notification,
        )
    }

    /**
     * Decides which reminder, if any, to show. For example, ENTER with disarmReminder true and an
     * armed area gives the disarm reminder, and EXIT with armReminder true and nothing armed gives
     * the away-arm reminder. DWELL, any other transition, a null or false flag, or a mismatched
     * armed state only logs and returns. The caller's builder is filled in and built here.
     */
    @SuppressLint("MissingPermission")
    private fun showReminderNotification(
        geofencingTransition: Int?,
        disarmReminder: Boolean?,
        armReminder: Boolean?,
        areasArmed: Boolean,
        notificationBuilder: NotificationCompat.Builder,
        houseId: String,
        alarmId: String,
        areaIds: List<String>,
    ) {
        // Returns before any PendingIntent is created when notifications may not be posted.
        if (!isPermissionGranted(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        ) return

        val contentIntent = createHousePendingIntent(houseId, alarmId)

        val titleText: String
        val contentText: String
        val notificationId: Int

        val actionTitle: String
        val action: String

        // The reminder flags are nullable Booleans, so only an exact true selects a branch; null
        // counts the same as false.
        when {
            geofencingTransition == GEOFENCE_TRANSITION_ENTER &&
                disarmReminder == true && areasArmed -> {
                titleText = context.getString(R.string.notification_disarm_title)
                contentText = context.getString(R.string.notification_disarm_details)
                notificationId = AlarmCameraGeofenceWorker.Companion.NotificationIds.ALARM_ENTER.getId(houseId)

                actionTitle = context.getString(R.string.notification_disarm_action_title)
                // The action string stored in the bundle is the enum's value, which
                // AlarmCameraGeofenceAction.from turns back into an action when doExtraWork runs.
                action = AlarmCameraGeofenceAction.DISARM.value
            }

            geofencingTransition == GEOFENCE_TRANSITION_EXIT &&
                armReminder == true && !areasArmed -> {
                titleText = context.getString(R.string.notification_arm_away_title)
                contentText = context.getString(R.string.notification_arm_away_details)
                notificationId = AlarmCameraGeofenceWorker.Companion.NotificationIds.ALARM_EXIT.getId(houseId)

                actionTitle = context.getString(R.string.notification_arm_away_action_title)
                action = AlarmCameraGeofenceAction.AWAY_ARM.value
            }

            else -> {
                // This branch is the only record of a suppressed reminder, and it prints the
                // numeric transition constants so the logged value can be matched against them.
                logger.info(
                    "Condition for displaying push notification not met: \n" +
                        "geofencingTransition $geofencingTransition " +
                        "(${GEOFENCE_TRANSITION_ENTER} = Enter, " +
                        "${GEOFENCE_TRANSITION_EXIT} = Exit, " +
                        "$GEOFENCE_TRANSITION_DWELL = dwell)\n" +
                        "disarmReminder: $disarmReminder \n" +
                        "armReminder: $armReminder \n" +
                        "Areas to notify about are armed: $areasArmed",
                )
                return
            }
        }

        // The request code is the notification id, so each reminder has its own PendingIntent.
        // With FLAG_CANCEL_CURRENT, only an earlier PendingIntent of the same notification is
        // cancelled.
        val actionPendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId,
            AlarmCameraGeofenceBroadcastReceiver.createIntent(
                context,
                bundleOf(
                    "notificationId" to notificationId,
                    "action" to action,
                    "alarmId" to alarmId,
                    "houseId" to houseId,
                    "areaIds" to areaIds.toTypedArray(),
                ),
            ),
            PendingIntent.FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE,
        )

        // setAutoCancel removes the reminder when its body is tapped. The action button sends the
        // broadcast instead of opening the house screen.
        val notification = notificationBuilder
            .setContentTitle(titleText)
            .setContentText(contentText)
            .setAutoCancel(true)
            .addAction(
                Icons.SHIELD_HOME.resId,
                actionTitle,
                actionPendingIntent,
            )
            .setContentIntent(contentIntent)
            .build()

        notificationManager.notify(
            notificationId,
            notification,
        )
    }

    /**
     * Returns true once the hub is loaded and the reminder step has run, even if no notification
     * was posted. It returns false on a Failure result or on an exception thrown inside the try.
     * The getAlarmHubDetails call sits before the try, so an exception from it is not handled
     * here.
     */
    internal suspend fun doAlarmWork(
        alarmGeoFence: AlarmGeoFence,
        geofenceTransition: Int,
    ): Boolean {
        logger.info("doAlarmWork")
        // The builder is created before the hub lookup and is used only on the success path.
        val builder = AlarmCameraGeofenceWorker.buildNotificationBase(notificationManager, context)

        val alarmId = alarmGeoFence.alarmGeoFenceActionEntity.alarmId
        val areas = alarmGeoFence.alarmGeoFenceActionEntity.areas
        val disarmReminder = alarmGeoFence.alarmGeoFenceActionEntity.disarmReminder
        val armReminder = alarmGeoFence.alarmGeoFenceActionEntity.armReminder

        val resultAlarmHub = alarmRepository.getAlarmHubDetails(alarmId)
        return try {
            when (resultAlarmHub) {
                is AuResult.Success -> {
                    val alarmHub = resultAlarmHub.value

                    // For example, with areas ["a1"] and a hub whose a1 entry has any state other
                    // than ARM_STATE_UNSET, areasArmed is true. Areas of the hub that are not in
                    // the list are ignored.
                    val areasArmed = isAnyAreaArmed(alarmHub, areas)

                    showReminderNotification(
                        geofenceTransition,
                        disarmReminder,
                        armReminder,
                        areasArmed,
                        builder,
                        alarmHub.houseId,
                        alarmHub.ID,
                        areas,
                    )

                    true
                }

                is AuResult.Failure -> {
                    // The ViewModelException is built only to produce a message for the log and is
                    // never thrown.
                    val exception = ViewModelException(
                        OperationType.EVENT,
                        resultAlarmHub.error,
                        DefaultSupplementalErrorCodeMapper(resultAlarmHub.error),
                        null,
                    )
                    logger.error("Error getting alarm details " + exception.message)
                    false
                }
            }
        } catch (e: Exception) {
            val exception = ViewModelException(
                OperationType.EVENT,
                e,
                DefaultSupplementalErrorCodeMapper(e),
                null,
            )
            logger.error("Error getting alarm details " + exception.message)
            false
        }
    }

    /**
     * Unknown or missing actions fall to the else branch and do nothing. Both handled branches
     * read the same three keys and differ only in the arm state requested and the failure notice
     * shown.
     */
    suspend fun doExtraWork(inputData: Data) {
        when (AlarmCameraGeofenceAction.from(inputData.getString("action"))) {
            AlarmCameraGeofenceAction.AWAY_ARM -> {
                logger.info("Running Away Arm work")

                val alarmId = inputData.getString("alarmId")
                val houseId = inputData.getString("houseId")
                val areaIds = inputData.getStringArray("areaIds")?.toList()

                // A missing alarmId, houseId or areaIds ends the work silently, with no request
                // sent and no notice shown.
                if (alarmId == null || areaIds == null || houseId == null) return

                val result = toggleAlarm(alarmId, areaIds, ArmStateRequest.FULL_ARM)

                // Only an unsuccessful result posts the failure notice; a successful toggle shows
                // nothing.
                if (!result.isSuccessFul()) {
                    showActionNotification(AlarmCameraGeofenceAction.AWAY_ARM, alarmId, houseId)
                }
            }

            AlarmCameraGeofenceAction.DISARM -> {
                logger.info("Running Disarm work")

                val alarmId = inputData.getString("alarmId")
                val houseId = inputData.getString("houseId")
                val areaIds = inputData.getStringArray("areaIds")?.toList()

                if (alarmId == null || areaIds == null || houseId == null) return

                val result = toggleAlarm(alarmId, areaIds, ArmStateRequest.DISARM)

                if (!result.isSuccessFul()) {
                    showActionNotification(AlarmCameraGeofenceAction.DISARM, alarmId, houseId)
                }
            }

            else -> Unit // NOOP
        }
    }

    /**
     * Sends the requested arm state for just the listed areas by wrapping areaIds in
     * UpdateAlarmStateRequest, with null as its second argument. It is public only so tests can
     * call it directly.
     */
    @VisibleForTesting
    suspend fun toggleAlarm(
        alarmId: String,
        areaIds: List<String>,
        stateRequest: ArmStateRequest,
    ): AuResult<ArmStateResponse> =
        alarmRepository.updateAlarmArmState(
            alarmId,
            stateRequest,
            UpdateAlarmStateRequest(
                areaIds,
                null,
            ),
        )
}
