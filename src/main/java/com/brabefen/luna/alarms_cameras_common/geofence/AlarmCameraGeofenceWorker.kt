/*
 * Handles background work for alarm and camera geofences in three modes chosen from the input
 * data. A boot-install request reinstalls every house's geofences. An extra-work request is routed
 * by its action name to the alarm or camera helper. A transition request for one house runs three
 * lookups at once (alarm reminders, doorbell mode, privacy mode) and passes each enabled one to
 * its helper. The companion object holds shared notification-id counters, the input-data keys the
 * helpers read, and builders used to enqueue the work and create notifications.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.model.User
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.system.notifications.ChannelManager
import com.brabefen.luna.utils.getNotificationManager
import com.google.android.gms.location.Geofence
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.atomic.AtomicInteger

@HiltWorker
class AlarmCameraGeofenceWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted workerParams: WorkerParameters,
    private val geoFenceRepository: GeoFenceRepository,
    alarmRepository: AlarmRepository,
    doorbellRepository: DoorbellRepository,
    houseRepository: HouseRepository,
) : CoroutineWorker(context, workerParams) {
    /**
     * The same manager is passed to both helpers, so debug and helper notifications go through one
     * instance.
     */
    private val notificationManager = getNotificationManager(context)
    private val alarmGeofenceWork = AlarmGeofenceWork(applicationContext, notificationManager, alarmRepository, houseRepository)
    private val cameraGeofenceWork = CameraGeofenceWork(applicationContext, notificationManager, doorbellRepository, houseRepository)

    /**
     * Posts only when the auto-unlock debug flag is set, and each post takes a new id from
     * notificationIdCounter, so earlier debug notifications are not replaced.
     */
    @SuppressLint("MissingPermission")
    private fun showGeofenceTransitionDebug(geofenceTransition: Int) {
        if (LunaConfig.getConfig().isDebuggingAutoUnlock()) {
            val builder = buildNotificationBase(notificationManager, applicationContext)
            // Codes other than ENTER and EXIT fall through as the raw Int, which the string
            // template below prints as a number.
            val text = when (geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> "ENTER"
                Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT"
                else -> geofenceTransition
            }
            val notification = builder
                .setContentTitle("Geofence debug transition")
                .setContentText("$text")
                .build()
            notificationManager.notify(notificationIdCounter.getAndIncrement(), notification)
        }
    }

    override suspend fun doWork(): Result {
        logger.info("doWork")
        Luna.getApp().initToLevel(1)
        // Failure rather than retry, so WorkManager does not run this request again while no user
        // is set.
        if (User.currentUser() == null) {
            logger.warn("CurrentUser is null on geofence work trigger - probably logged out, do nothing")
            return Result.failure()
        }
        // runAttemptCount starts at 0, so attempts 0 through 3 do the work and the fifth run
        // (count 4) stops with failure, which bounds the retries returned below.
        if (runAttemptCount > 3) {
            logger.error("doWork retries $runAttemptCount, giving up")
            return Result.failure()
        }

        // This check comes before the extra-work and transition checks, so a request with
        // boot_install set ignores every other key.
        val bootInstall = inputData.getBoolean("boot_install", false)
        if (bootInstall) {
            return installAllGeofences()
        }

        val extraWork = inputData.getBoolean(WORK_ID_EXTRA_BUNDLE, false)
        if (extraWork) {
            return dispatchExtraWork(inputData)
        }
        val houseId = inputData.getString("house_id")
        val geofenceTransition = inputData.getInt("GEOFENCE_TRANSITION_KEY", -1)

        // -1 is the default when the key is absent, so a request missing either the house or the
        // transition fails without retrying.
        if (houseId == null || geofenceTransition == -1) {
            return Result.failure()
        }

        showGeofenceTransitionDebug(geofenceTransition)

        // Each async block returns null when its setting is absent or disabled, and otherwise the
        // helper's Boolean. For example, alarm true, doorbell null and privacy false filter to
        // [true, false], which gives retry; if all three are null the list is empty and the result
        // is success.
        return withContext(Dispatchers.IO) {
            listOf(
                async {
                    logger.info("getAlarmGeoFenceFlow")
                    val alarmGeoFence = geoFenceRepository.getAlarmGeoFenceFlow(houseId).firstOrNull()
                    // Alarm work runs only when at least one of the arm and disarm reminders is
                    // set.
                    val res = if (alarmGeoFence != null && (alarmGeoFence.alarmGeoFenceActionEntity.armReminder || alarmGeoFence.alarmGeoFenceActionEntity.disarmReminder)) {
                        alarmGeofenceWork.doAlarmWork(alarmGeoFence, geofenceTransition)
                    } else {
                        null
                    }
                    logger.info("getAlarmGeoFenceFlow returning $res")
                    res
                },
                async {
                    logger.info("getDoorbellModeGeofence")
                    val doorbellModeGeofenceActionEntity = geoFenceRepository.getDoorbellModeGeofence(houseId).firstOrNull()
                    val res = if (doorbellModeGeofenceActionEntity != null && doorbellModeGeofenceActionEntity.enabled) {
                        cameraGeofenceWork.doCameraWork(doorbellModeGeofenceActionEntity, geofenceTransition)
                    } else {
                        null
                    }
                    logger.info("getDoorbellModeGeofence returning $res")
                    res
                },
                async {
                    logger.info("getPrivacyModeGeofence")
                    val privacyGeofenceAction = geoFenceRepository.getPrivacyModeGeofence(houseId).firstOrNull()
                    val res = if (privacyGeofenceAction != null && privacyGeofenceAction.enabled) {
                        cameraGeofenceWork.doCameraWork(privacyGeofenceAction, geofenceTransition)
                    } else {
                        null
                    }

                    logger.info("getPrivacyModeGeofence return $res")
                    res
                },
            ).awaitAll().filterNotNull().let { resultList ->
                return@withContext if (resultList.any { it.not() }) {
                    Result.retry()
                } else {
                    Result.success()
                }
            }
        }
    }

    /**
     * The helpers' outcomes are not inspected, so this returns success for every action, including
     * a missing or unknown one, which is only logged.
     */
    private suspend fun dispatchExtraWork(inputData: Data): Result {
        val actionString = inputData.getString(ACTION_NAME)

        when (AlarmCameraGeofenceAction.from(actionString)) {
            AlarmCameraGeofenceAction.DISARM,
            AlarmCameraGeofenceAction.AWAY_ARM -> alarmGeofenceWork.doExtraWork(inputData)
            AlarmCameraGeofenceAction.ENABLE_PRIVACY,
            AlarmCameraGeofenceAction.DISABLE_PRIVACY -> cameraGeofenceWork.doExtraWork(inputData)
            null -> logger.warn("Unknown extraWork type data: $inputData")
        }
        return Result.success()
    }

    private suspend fun installAllGeofences(): Result {
        // A false result means at least one house failed. The retry reruns the whole install,
        // limited by the runAttemptCount check in doWork.
        val installed = geoFenceRepository.installAllHousesGeofences(applicationContext)
        return if (installed) {
            Result.success()
        } else {
            logger.warn("Some geofence failed to install. Queue retry.")
            Result.retry()
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(AlarmCameraGeofenceWorker::class.java.simpleName)

        /**
         * Advances once per newly seen house id, and each step reserves a new block of per-house
         * notification ids.
         */
        private val idCounter: AtomicInteger = AtomicInteger(0)
        /**
         * Debug transition ids start here and increase by one per post, apart from the per-house
         * ids, which start at 1910000001.
         */
        private val notificationIdCounter: AtomicInteger = AtomicInteger(1910100000)
        /**
         * This map lives only in memory, so house-to-block assignments begin again when the
         * process restarts.
         */
        private val houseNotificationIds: MutableMap<String, Int> = mutableMapOf()

        enum class NotificationIds(private val baseOffset: Int) {
            CAMERA_PRIVACY_ENABLE(10),
            CAMERA_PRIVACY_DISABLE(11),
            ALARM_ENTER(12),
            ALARM_EXIT(13),
            ALARM_FAILED(14),
            PRIVACY_MODE_FAILED(15);

            // Each house gets its own id block on first use; the enum offset selects the id within it
            internal fun getId(houseId: String): Int {
                // With 6 entries, the first house gets base 0*6+1910000001 = 1910000001, so
                // ALARM_ENTER (offset 12) is 1910000013. The second house gets base 1910000007, so
                // ALARM_ENTER is 1910000019. Offsets 10 to 15 keep each house's six ids next to
                // each other, without overlap.
                return baseOffset + houseNotificationIds.computeIfAbsent(houseId) { idCounter.getAndIncrement() * entries.size + 1910000001 }
            }
        }

        /**
         * These keys are shared with the helpers' doExtraWork, which read the same Data. A request
         * with WORK_ID_EXTRA_BUNDLE true also needs ACTION_NAME for dispatchExtraWork.
         */
        const val WORK_ID_EXTRA_BUNDLE = "extra_work"
        const val ALARM_ID = "alarmId"
        const val HOUSE_ID = "houseId"
        const val CAMERA_IDS = "cameraIds"
        const val AREA_IDS = "areaIds"
        const val ACTION_NAME = "action"
        const val NOTIFICATION_ID = "notificationId"

        object RequestCodes {
            const val CAMERA_LIST = 204
            const val ACTION = 202
        }

        /**
         * The data carries only boot_install, so doWork takes the reinstall path. Plain enqueue is
         * not unique, so each call adds another request.
         */
        fun enqueueReinstallGeofencesWork(context: Context) {
            val installGeofenceData = Data.Builder()
                .putBoolean("boot_install", true)
                .build()

            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequestBuilder<AlarmCameraGeofenceWorker>()
                    .setInputData(installGeofenceData)
                    .build(),
            )
        }

        /**
         * The channel is registered on every call, so callers need no separate setup; registering
         * it again under the same id does not create a duplicate. The builder comes back with
         * auto-cancel and the small icon set, and callers add the title and text.
         */
        fun buildNotificationBase(notificationManager: NotificationManager, context: Context) = NotificationCompat.Builder(
            context,
            ChannelManager.ChannelType.AU_NOTIFICATION.let { channelType ->
                val channel = NotificationChannel(
                    ChannelManager.getChannelId(channelType),
                    ChannelManager.getChannelName(context, channelType),
                    NotificationManager.IMPORTANCE_HIGH,
                )
                notificationManager.createNotificationChannel(channel)
                channel.id
            },
        )
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_logo_notification)
    }
}
