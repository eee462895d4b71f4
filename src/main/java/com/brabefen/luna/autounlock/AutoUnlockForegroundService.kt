/*
 * Handles the geofence transitions named in intent extras from GeofenceBroadcastReceiver, entering
 * the foreground on every start. An exit saves the action and re-arms both wake-up fences through
 * the delegate. An enter adds the device to trackedDevices; for the first such device it also
 * starts location updates and a 20-minute give-up timer on the main-thread handler. Each location
 * fix unlocks every tracked device whose home lies within HOME_RADIUS_METERS. When the set empties
 * or the timer fires, tracking stops and the service ends.
 */
package com.brabefen.luna.autounlock

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.brabefen.luna.R
import com.brabefen.luna.database.DeviceLocation
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.notifications.ChannelManager
import com.google.android.gms.location.Geofence
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Runs while a geofence transition is handled. Leaving home re-arms the wake-up fences; coming
 * near home follows the location until the phone is back inside the home circle, then unlocks
 * the door through [LockOperationService].
 */
@AndroidEntryPoint
class AutoUnlockForegroundService : Service() {

    @Inject
    lateinit var delegate: AutoUnlockForegroundServiceDelegate

    @Inject
    lateinit var lockRepository: LockRepository

    private val handler = Handler(Looper.getMainLooper())
    private val giveUp = Runnable { stopTracking() }
    /**
     * Ids of the devices still being approached; while it is non-empty the service must keep
     * running.
     */
    private var trackedDevices: MutableSet<String> = mutableSetOf()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Goes foreground before any check, so even a start that stops at once has posted its
        // notification.
        startInForeground()
        val deviceId = intent?.getStringExtra(GeofenceBroadcastReceiver.EXTRA_DEVICE_ID)
        val deviceLocation = deviceId?.let { DeviceLocation.ofDevice(it) }
        // A missing extra, an unknown device or Auto-Unlock turned off all end here; the service
        // stops only if no other device is being tracked.
        if (deviceLocation == null || !deviceLocation.hasAutoUnlockEnabled()) {
            log.debug("#AU-CHECK no Auto-Unlock location for the transition, stopping")
            stopIfIdle()
            return START_NOT_STICKY
        }
        // A missing transition reads as -1, which matches no case and falls through to stopIfIdle.
        when (intent?.getIntExtra(GeofenceBroadcastReceiver.EXTRA_TRANSITION, -1)) {
            Geofence.GEOFENCE_TRANSITION_EXIT -> onLeftHome(deviceLocation)
            Geofence.GEOFENCE_TRANSITION_ENTER -> onApproachingHome(deviceLocation)
            else -> stopIfIdle()
        }
        return START_NOT_STICKY
    }

    private fun onLeftHome(deviceLocation: DeviceLocation) {
        deviceLocation.setPreviousAction("leftHome")
        deviceLocation.save()
        delegate.addInnerWakeUpGeofence(this, deviceLocation)
        // Passes whether nothing is being tracked, along with stopSelf as the callback the
        // delegate may call.
        delegate.addWakeUpGeofence(this, deviceLocation, trackedDevices.isEmpty()) { stopSelf() }
    }

    private fun onApproachingHome(deviceLocation: DeviceLocation) {
        val firstDevice = trackedDevices.isEmpty()
        trackedDevices.add(deviceLocation.deviceID)
        // Only the first device starts the timer and the updates, and later devices share that
        // stream; the 20-minute limit therefore counts from the first enter.
        if (firstDevice) {
            handler.postDelayed(giveUp, TRACKING_LIMIT_MILLIS)
            delegate.requestLocationUpdates(this, LOCATION_INTERVAL_MILLIS) { onLocation(it) }
        }
    }

    private fun onLocation(location: Location) {
        // Loops over a copy, because matched devices are removed from the set inside the loop.
        for (deviceId in trackedDevices.toList()) {
            val deviceLocation = DeviceLocation.ofDevice(deviceId) ?: continue
            // A fix more than 200 m from this home skips the device; for example, a fix 350 m away
            // keeps it tracked for the next update.
            if (location.distanceTo(homeOf(deviceLocation)) > AutoUnlockJobService.HOME_RADIUS_METERS) continue
            // Removed before the lock lookup, so a lock missing from the database is not tried
            // again on later fixes.
            trackedDevices.remove(deviceId)
            deviceLocation.setPreviousAction("cameHome")
            deviceLocation.save()
            val lock = lockRepository.lockFromDB(deviceLocation.deviceID)
            if (lock == null) {
                log.error("#AU-CHECK the lock of an Auto-Unlock location is not in the database")
                continue
            }
            AuAux.showNotification(applicationContext, "Service: Arrived, unlocking", ++AuAux.debugNotifId)
            LockOperationService.operateLock(this, lock)
        }
        // Once every tracked device has been handled, the updates and the timer end and the
        // service stops.
        if (trackedDevices.isEmpty()) stopTracking()
    }

    /** Nothing was reached in time: the wake-up fences stay armed for the next approach. */
    private fun stopTracking() {
        // Cancels the pending give-up runnable so it cannot fire again after tracking ends.
        handler.removeCallbacks(giveUp)
        delegate.stopLocationUpdates()
        trackedDevices.clear()
        stopSelf()
    }

    private fun stopIfIdle() {
        if (trackedDevices.isEmpty()) stopSelf()
    }

    private fun startInForeground() {
        val notification = NotificationCompat.Builder(
            this, ChannelManager.getChannelId(ChannelManager.ChannelType.AU_SERVICE)
        )
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        // There is no foreground service type before Android 10, so 0 is passed there.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    override fun onDestroy() {
        // Keeps the main-thread handler from calling stopTracking after the service is destroyed.
        handler.removeCallbacks(giveUp)
        super.onDestroy()
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(AutoUnlockForegroundService::class.java.simpleName)

        private const val NOTIFICATION_ID = 3882
        /**
         * Requested interval between fixes while approaching: one fix every 5 s.
         */
        private const val LOCATION_INTERVAL_MILLIS = 5000L
        /**
         * Upper bound on one approach: 20 min, or 1 200 000 ms.
         */
        private val TRACKING_LIMIT_MILLIS = TimeUnit.MINUTES.toMillis(20)

        /**
         * Flags of the geofence PendingIntents: Play services fills in the transition, so from
         * Android 12 the intent must be mutable.
         */
        @JvmStatic
        fun getMutablePendingIntentForGeofence(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

        /**
         * Wraps the saved coordinates in a Location so distanceTo can measure each fix against
         * home.
         */
        private fun homeOf(deviceLocation: DeviceLocation) = Location("home").apply {
            latitude = deviceLocation.latitude
            longitude = deviceLocation.longitude
        }
    }
}
