/*
 * Runs one auto-unlock or auto-open of a single lock as a foreground IntentService. operateLock
 * first builds a shared ongoing notification with a Cancel action, then starts the service with
 * the lock ID. onCreate takes a wake lock, pauses background sync and registers the cancel
 * receiver. onHandleIntent then loads the lock, blocks on a Bluetooth connection, checks the door
 * state, and sends the command either remotely or over Bluetooth with timed retries. Outcomes go
 * to a separate result notification, metrics, analytics events and a bus event, and onDestroy
 * undoes what onCreate set up; the running flag and operationDone let the cancel receiver and the
 * worker thread end the operation from either side.
 */
package com.brabefen.luna.autounlock;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.brabefen.ble2.BrabeFenBluetoothManager;
import com.brabefen.ble2.LockAction;
import com.brabefen.ble2.LockInfo;
import com.brabefen.ble2.proto.DoorState;
import com.brabefen.luna.Luna;
import com.brabefen.luna.R;
import com.brabefen.luna.analytics.LunaEvent;
import com.brabefen.luna.autounlock.kibana.AutoUnlockEventType;
import com.brabefen.luna.autounlock.kibana.AutoUnlockKibanaMetrics;
import com.brabefen.luna.autounlock.kibana.AutoUnlockModel;
import com.brabefen.luna.autounlock.remoteOp.RemoteOpFacade;
import com.brabefen.luna.autounlock.remoteOp.RemoteOpInterface;
import com.brabefen.luna.ble2.BackgroundSyncTask;
import com.brabefen.luna.database.DeviceLocation;
import com.brabefen.luna.database.UserLocation;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.repository.LockRepository;
import com.brabefen.luna.scheduled.WorkRequestSubmitter;
import com.brabefen.luna.system.notifications.ChannelManager;
import com.brabefen.luna.ui.startup.StartAux;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.busEvents.AutoUnlockEvent;
import com.brabefen.luna.utils.libextensions.LunaBus;

import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AndroidEntryPoint
public class LockOperationService extends IntentService
{
    public static final Logger logger = LoggerFactory.getLogger(LockOperationService.class);
    public static final LunaBus lunaBus = LunaBus.getInstance();

    /**
     * Loaded from the repository in onHandleIntent and null before that, which is why the cancel
     * receiver checks it for null.
     */
    public Lock lock;
    /**
     * Set by the cancel receiver or the success path. The retry predicates read it to stop
     * retrying, and the success and failure blocks skip their reporting once it is set.
     */
    public boolean operationDone;
    public PowerManager.WakeLock wakeLock;
    public BroadcastReceiver cancelReceiver;
    public static final String CANCEL_INTENT = "com.brabefen.luna.LockOperation.Cancel";
    /**
     * Incremented for every operation notification, so each Cancel PendingIntent gets its own
     * request code.
     */
    public static int requestCodeCounter = 9421;
    /**
     * Set in onCreate and cleared on success, failure, cancel and in onDestroy; operateLock
     * ignores calls while it is true.
     */
    public static boolean running;
    /**
     * Built by operateLock before the service is started and read by startForegroundNotification,
     * so the service depends on operateLock having run first.
     */
    public static Notification operationNotification;

    @Inject
    public LockRepository lockRepository;
    @Inject
    public LockOperationServiceDelegate geofenceDelegate;

    public LockOperationService()
    {
        super("LockOperationService");
    }

    public LockOperationService(String name)
    {
        super(name);
    }

    public static boolean isRunning()
    {
        return running;
    }

    public static void setRunning(boolean isRunning)
    {
        running = isRunning;
    }

    /**
     * Creates the partial wake lock lazily and acquires it with a 20 * 60 * 1000 = 1,200,000 ms
     * (20 minute) timeout. That equals the 15-minute connection window plus the 5-minute unlock
     * window, so it expires even if onDestroy never releases it.
     */
    private void acquireWakeLock()
    {
        if (wakeLock == null)
        {
            PowerManager pm = getSystemService(PowerManager.class);

            if (pm != null)
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AutoUnlockForegroundService.class.getSimpleName());
            else
                new LunaEvent("Auto-Unlock").putCustomAttribute("Wake_Lock", "Failure to get wake lock").logThis();
        }

        if (!wakeLock.isHeld())
        {
            wakeLock.acquire(20 * 60 * 1000L);
            wakeLock.setReferenceCounted(false); // Ensure we can release wakelock multiple times without crash
        }
        else
            new LunaEvent("Auto-Unlock").putCustomAttribute("Wake_Lock", "Wake lock not held").logThis();

    }

    /**
     * Entry point for starting an operation from any context; it returns immediately without doing
     * anything while a previous operation is marked running.
     */
    public static void operateLock(Context context, Lock lock)
    {
        if (running)
            return;

        Luna.getApp().initToLevel(1);

        // Post persistent "working" notification
        String statusText = context.getString(R.string.unlock_operating_notification_msg, lock.getHouseName());

        // When the house still has the default placeholder name, a differently worded message is
        // used instead of the one that names the house.
        if (lock.getHouseName().trim().equalsIgnoreCase(context.getString(R.string.common_misc_default_name_string))) {
            statusText = context.getString(R.string.unlock_operating_notification_msg_default_name, lock.getHouseName());
        }
        AuAux.clearDebugNotifications(context);

        // A lock with the auto-open capability gets the auto-open title; a lock without it, or
        // with no capabilities, gets the auto-lock title.
        boolean autoOpen = (lock.getCapabilities() != null && lock.getCapabilities().getAutoOpen());
        int resId = (autoOpen) ? R.string.auto_open_status : R.string.auto_lock_status;
        // Ongoing, maximum-priority notification with an indeterminate progress bar; its Cancel
        // action broadcasts CANCEL_INTENT to the receiver registered in onCreate.
        operationNotification = new NotificationCompat.Builder(context, ChannelManager.getChannelId(ChannelManager.ChannelType.AU_OPERATION))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(context.getString(resId, lock.getName()))
                .setContentText(statusText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(statusText))
                .addAction(R.drawable.ic_times_circle, context.getString(R.string.common_misc_button_cancel_string),
                        PendingIntent.getBroadcast(
                                context,
                                requestCodeCounter++,
                                new Intent(CANCEL_INTENT),
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();

        // onHandleIntent stops the service if this extra is missing or names a lock not in the
        // database.
        Intent requestIntent = new Intent(context, LockOperationService.class);
        requestIntent.putExtra("com.brabefen.lock_extras_key", lock.getID());
        // Start intent as foreground service
        context.startForegroundService(requestIntent);
    }

    /**
     * Releases only when held; together with setReferenceCounted(false) this lets it be called
     * repeatedly.
     */
    private void releaseWakeLock()
    {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Foreground ID 3883 differs from the result notification ID 3884, so posting a result does
     * not replace the ongoing notification. From Android Q on, the connected-device service type
     * is passed explicitly.
     */
    @SuppressLint("ForegroundServiceType")
    private void startForegroundNotification()
    {
        //Make service a foreground service to ensure it runs reliably
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(3883, operationNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else
            startForeground(3883, operationNotification);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before anything else so that a concurrent operateLock call sees the service as busy.
        LockOperationService.running = true;


        AuAux.initDebugNotifications(this);

        // Hold onto a wake lock until operation is complete (cleanup in onDestroy())
        acquireWakeLock();

        // Disable background sync until this operation is done
        BackgroundSyncTask.setEnabled(false);

        // Register receiver that will respond to a user interruption notification
        cancelReceiver = new BroadcastReceiver()
        {
            // Runs on the main thread while onHandleIntent may still be blocked on the worker
            // thread. Setting operationDone makes the next retry check return false and makes the
            // result blocks skip, so a cancel is reported only as this failed attempt.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                operationDone = true;
                setRunning(false);
                AutoUnlockMetrics builder = AutoUnlockMetrics.with("AutoUnlockUnlockAttemptCompleted")
                        .setSuccess(false);
                if (lock != null) {
                    LockInfo.LockType lockType = lock.getType();
                    if (lockType != null) {
                        builder.setLockType(lockType.name());
                    }
                }
                WorkRequestSubmitter.submit(builder.build());
                new LunaEvent("Auto-Unlock")
                        .putCustomAttribute("Lock Operation","User Cancelled")
                        .logThis();
                // Dropping the connection also unblocks any pending Bluetooth call on the worker
                // thread.
                if (lock != null)
                    lock.closeBLConnection(0);
                // A null lock ID signals that no unlock happened, as on the failure path; success
                // posts the real lock ID.
                getBus().post(new AutoUnlockEvent(null));
                stopSelf();
            }
        };

        // Not exported, so broadcasts from other apps are not delivered to this receiver.
        ContextCompat.registerReceiver(this, cancelReceiver, new IntentFilter(CANCEL_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy()
    {
        // Cleared here as well because the early returns in onHandleIntent do not reset it
        // themselves.
        LockOperationService.running = false;

        BackgroundSyncTask.setEnabled(true);
        releaseWakeLock();

        if (cancelReceiver != null)
        {
            try
            {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered; that case is only logged so destruction continues.
                unregisterReceiver(cancelReceiver);
            }
            catch (IllegalArgumentException e)
            {
                logger.error("Unregister BroadcastReceiver", e);
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, so the blocking Rx calls below do not block the
     * main thread. startForeground is called first because a service started with
     * startForegroundService must promote itself promptly.
     */
    @Override
    @SuppressLint("ForegroundServiceType")
    public void onHandleIntent(Intent intent)
    {
        // Make service a foreground service to ensure it runs reliably
        startForegroundNotification();

        logger.warn("AutoLock onHandleIntent started");
        logger.debug("Lock Operation Intent received. {}", intent);
        if(!intent.hasExtra("com.brabefen.lock_extras_key"))
        {
            logger.error("Intent did not contain a LockID, this is a fatal error!");
            stopSelf();
            return;
        }
        // The same ID extra is read again for the log message, which hashes it rather than logging
        // it raw.
        this.lock = lockRepository.lockFromDB(intent.getStringExtra("com.brabefen.lock_extras_key"));

        if(lock == null)
        {
            logger.error("The lock {} does not exist in our database, cannot unlock", BrabeFenUtils.idLogHash(intent.getStringExtra("com.brabefen.lock_extras_key")));
            stopSelf();
            return;
        }

        // Blocks for up to 15 minutes. It returns normally even when every attempt fails, because
        // the fallback turns the final error into the lock itself.
        awaitBluetoothConnection();

        // Built once and reused for every metrics event in this operation, including those sent
        // from the remote-op callbacks.
        AutoUnlockModel model = new AutoUnlockModel(lock.getID(), lock.getModuleSerialNumber(), lock.getSku(), lock.getBattery());

        // Check DoorState and AutoOpen status
        boolean autoOpen = (lock.getCapabilities() != null) && lock.getCapabilities().getAutoOpen();

        DoorState doorState;
        try
        {
            // blockingGet rethrows a failed door-status request, which the catch below handles.
            doorState = lock.sendGetDoorStatusRx().blockingGet();
            logger.warn("AutoLock trigger status: AutoOpenEnabled=" + autoOpen +
                    " DoorState=" + doorState.name());

            // Auto-open proceeds only when the door reports CLOSED. Otherwise the method returns
            // without a result notification, and onDestroy later resets running and the wake lock.
            if (autoOpen)
                if (doorState != DoorState.CLOSED) {
                    logger.warn("AutoOpen cannot be triggered because status is not closed");
                    return;
                }
        }
        catch (Exception e) //Indicates the get door status command failed
        {
            // A failed door-status read is logged and counted, but the operation continues to the
            // unlock step.
            logger.error("AutoOpen might not be triggered via Bluetooth, send DOOR_STATE command failed ", e);
            new LunaEvent("Auto-Unlock")
                    .putCustomAttribute("Lock Operation", "Door State command failed")
                    .logThis();
            AutoUnlockKibanaMetrics.autoUnlockMetrics(AutoUnlockEventType.AG_AUTO_UNLOCK_SEND_DOOR_STATE_FAILURE, model);
        }

        logger.warn("AutoLock/AutoOpen can be triggered");

        // Records whether a Bluetooth connection was already open before the command was sent. The
        // failure path uses it to label the failure as a BLE error or a timeout.
        boolean unlockBT = false;
        try
        {
            //Use remote unlock when available, otherwise unlock via Bluetooth
            if(lock.hasRemoteConnect() && AppFeaturesModel.isAutoUnlockWithRemoteOpEnabled())
            {
                // Facade callbacks that post the result notification and a remote success or
                // failure metric; they reach the lock through the static getLock helper.
                RemoteOpInterface remoteOpInterface = new RemoteOpInterface() {
                    @Override
                    public void onOpSuccess() {
                        String statusText = getString(R.string.unlock_operating_notification_msg, getLock(LockOperationService.this).getHouseName());

                        if (getLock(LockOperationService.this).getHouseName().trim().equalsIgnoreCase(getString(R.string.common_misc_default_name_string))) {
                            statusText = getString(R.string.unlock_operating_notification_msg_default_name, getLock(LockOperationService.this).getHouseName());
                        }

                        // The success titles take the lock name as an argument, unlike the failure
                        // titles used in onOpFailure.
                        int resId = (autoOpen) ? R.string.auto_open_status_open : R.string.auto_open_status_close;

                        postResultNotification(getString(resId, getLock(LockOperationService.this).getName()), statusText, true);
                        AutoUnlockKibanaMetrics.autoUnlockMetrics(AutoUnlockEventType.AG_REMOTE_AUTO_UNLOCK_OPERATION_SUCCESS, model);

                    }

                    @Override
                    public void onOpFailure()
                    {
                        int resId = (autoOpen) ? R.string.auto_open_status_failed : R.string.auto_lock_status_failed;
                        postResultNotification(getString(resId),
                                getString(R.string.unlock_failed_notification_msg, getLock(LockOperationService.this).getName()), false);
                        AutoUnlockKibanaMetrics.autoUnlockMetrics(AutoUnlockEventType.AG_REMOTE_AUTO_UNLOCK_OPERATION_FAILURE, model);
                    }
                };

                RemoteOpFacade remoteOpFacade = new RemoteOpFacade(remoteOpInterface);

                AutoUnlockKibanaMetrics.autoUnlockMetrics(AutoUnlockEventType.AG_REMOTE_AUTO_UNLOCK_SEND_UNLOCK_COMMAND_TO_LOCK, model);
                remoteOpFacade.sendRemoteUnlockOp(lock);

            }
            else // remote unlock not available
            {
                // The Bluetooth path is taken when the lock has no remote connection or the
                // remote-op feature flag is off.
                unlockBT = lock.hasOpenBLConnection();
                AutoUnlockKibanaMetrics.autoUnlockMetrics(AutoUnlockEventType.AG_AUTO_UNLOCK_SEND_UNLOCK_COMMAND_TO_LOCK, model);
                //Send action via Bluetooth
                sendUnlockCommand();
            }

            // Reached after either path returns without throwing. It is skipped if the cancel
            // receiver already finished the operation.
            if (!operationDone)
            {
                // Operation has completed
                operationDone = true;

                // Show notification with whether AutoLock is enabled or disabled
                notifyAutoLockState(autoOpen);
                AutoUnlockMetrics builder = AutoUnlockMetrics.with("AutoUnlockUnlockAttemptCompleted")
                        .setSuccess(true);
                LockInfo.LockType lockType = lock.getType();
                if (lockType != null) {
                    builder.setLockType(lockType.name());
                    new LunaEvent("Auto-Unlock")
                            .putCustomAttribute("Lock Operation", "Success - LockType: " + lockType.name())
                            .logThis();
                }
                WorkRequestSubmitter.submit(builder.build());
                new LunaEvent("Auto-Unlock")
                        .putCustomAttribute("Process", "AutoUnlocked")
                        .logThis();
                new LunaEvent("Auto-Unlock")
                        .putCustomAttribute("Lock Operation", "Success")
                        .logThis();
                AutoUnlockKibanaMetrics.autoUnlockMetrics(AutoUnlockEventType.AG_AUTO_UNLOCK_OPERATION_SUCCESS, model);

                // A location entry and an exit geofence are recorded only when a stored location
                // exists for this lock ID.
                DeviceLocation location = DeviceLocation.ofDevice(lock.getID());
                if(location != null) {
                    saveUnlockLocation(location);
                    geofenceDelegate.addExitGeofence(this, location);
                }
                // Cleared before the bus event so that listeners see the service as idle.
                LockOperationService.running = false;
                lock.closeBLConnection(0);
                // Posting the lock ID tells subscribers the unlock succeeded.
                lunaBus.post(new AutoUnlockEvent(lock.getID()));
                stopSelf();
            }
        }
        catch (Exception e)
        {
            // Reached mainly when sendUnlockCommand gives up, since retry rethrows the last error
            // once shouldRetryUnlock returns false.
            logger.error("AU BLE lock operation error", e);
            AuAux.showDebugNotification(this, "LockOp Exception: " + e.getMessage(), ++AuAux.debugNotifId);

            if (!operationDone)
            {
                postResultNotification(
                        (autoOpen)?getString(R.string.auto_open_status_failed):getString(R.string.auto_lock_status_failed),
                        getString(R.string.unlock_failed_notification_msg, lock.getName()), false);
                AutoUnlockMetrics builder = AutoUnlockMetrics.with("AutoUnlockUnlockAttemptCompleted")
                        .setSuccess(false);
                LockInfo.LockType lockType = lock.getType();
                if (lockType != null) {
                    builder.setLockType(lockType.name());
                    new LunaEvent("Auto-Unlock")
                            .putCustomAttribute("Lock Operation", "Failed - LockType: " + lockType.name())
                            .logThis();
                }
                // Example: if a connection was open at send time and all retries failed, the
                // cancel type is "BLEOperationError"; with no open connection it is "TimedOut".
                String info = unlockBT?"BLEOperationError":"TimedOut";
                builder.setCancelType(info);
                WorkRequestSubmitter.submit(builder.build());
                new LunaEvent("Auto-Unlock")
                        .putCustomAttribute("Lock Operation","Failed")
                        .logThis();

                AutoUnlockKibanaMetrics.autoUnlockMetrics(AutoUnlockEventType.AG_AUTO_UNLOCK_OPERATION_FAILURE, model);

                // Unlike the success path, this path does not call stopSelf; the IntentService
                // stops itself once onHandleIntent returns.
                LockOperationService.running = false;
                lock.closeBLConnection(0);
                lunaBus.post(new AutoUnlockEvent(null));
            }
        }
    }

    /**
     * Keep trying to connect for up to 15 minutes
     */
    @SuppressLint("CheckResult")
    public final void awaitBluetoothConnection()
    {
        // Make sure another scan isn't already running
        BrabeFenBluetoothManager btManager = BrabeFenBluetoothManager.getInstance();
        btManager.cancelScan();

        // The deadline is fixed once, before any attempt, so time spent inside attempts counts
        // toward the 15 minutes.
        DateTime timeout = DateTime.now().plusMinutes(15);

        // Because retry resubscribes through delaySubscription, every attempt waits 300 ms first.
        // Retries end after 360 attempts, past the deadline, or on cancel; for example, 360
        // attempts cost at least 360 × 300 ms = 108 s of delay alone.
        lock.getBluetoothConnectionOnce(null)
            .delaySubscription(300, TimeUnit.MILLISECONDS)
            .retry((count, err) -> shouldRetryConnection(timeout, count, err))
        .onErrorResumeNext(error -> fallbackOnConnectionError(error)).blockingGet();
    }

    @SuppressLint("CheckResult")
    public final void sendUnlockCommand()
    {
        // Send unlock command, and retry for up to 5 minutes
        DateTime timeout = DateTime.now().plusMinutes(5);

        // Locks with unlatch enabled get UNLATCH, all others get UNLOCK.
        final LockAction action = lock.isUnlatchEnabled() ? LockAction.UNLATCH : LockAction.UNLOCK;

        // Same retry pattern as the connection, capped at 60 attempts or 5 minutes. Once the
        // predicate returns false, blockingGet throws into the catch in onHandleIntent.
        lock.sendLockActionRx(action)
                .delaySubscription(300, TimeUnit.MILLISECONDS)
                .retry((count, err) -> shouldRetryUnlock(timeout, count, err))
                .blockingGet();
    }

    /**
     * Posts the success notification, adding auto-lock timer details only when the duration can
     * still be read over Bluetooth.
     */
    @SuppressLint("CheckResult")
    public final void notifyAutoLockState(boolean autoOpen){

        String statusText = getString(R.string.unlock_operating_notification_msg, lock.getHouseName());

        if (lock.getHouseName().trim().equalsIgnoreCase(getString(R.string.common_misc_default_name_string))) {
            statusText = getString(R.string.unlock_operating_notification_msg_default_name, lock.getHouseName());
        }

        // Without an open connection the auto-lock duration cannot be read, so a plain success
        // notification is posted.
        boolean isBLEConnected = lock.hasOpenBLConnection();

        if (!isBLEConnected) {
            int resId = (autoOpen)?R.string.auto_open_status_open:R.string.auto_open_status_close;
            postResultNotification(getString(resId, lock.getName()), statusText, true);
        } else {
            try  {
                // Effectively final copy of statusText so that the lambda can capture it.
                String finalS = statusText;
                // doOnError only logs. blockingGet still rethrows the error, and the catch then
                // falls back to the plain success notification.
                lock.getAutoLockDurationRx()
                        .map(LockOperationService::unwrapSecond)
                        .doOnSuccess(d -> showAutoLockStatus(finalS, autoOpen, d))
                        .doOnError(e -> logLoadError(e))
                        .blockingGet();
            } catch (Exception e)
                {
                    logger.error("Error determining DoorSense and AutoLock state", e);

                    int resId = autoOpen?R.string.auto_open_status_open:R.string.auto_open_status_close;
                    postResultNotification(getString(resId, lock.getName()), statusText, true);
                }
        }
    }

    /**
     * Only logs; the error still propagates to the caller of blockingGet.
     */
    public static void logLoadError(Throwable throwable) throws Exception
    {
        logger.error("Error getting AutoLock data", throwable);
    }

    /**
     * Appends a localized auto-lock timer sentence to the status text, then posts the success
     * notification.
     */
    public final void showAutoLockStatus(String statusText, boolean autoOpen, Integer duration) throws Exception
    {
        StringBuilder statusBuilder = new StringBuilder(statusText);

        Resources res = getResources();
        // The timer text is added only for a non-zero duration while the lock's door state is INIT
        // or UNKNOWN. In every other case only the base status text is posted.
        if (duration != 0 && (lock.getDoorState() == DoorState.INIT || lock.getDoorState() == DoorState.UNKNOWN)) {
            //TODO Performance check, does this timer and formatting work properly
            if (duration < 60) {
                int resId = (autoOpen)?R.string.sense_autolock_locked_seconds_desc:R.string.sense_locked_timer_desc;
                statusBuilder.append(getString(resId, lock.getName(), res.getQuantityString(R.plurals.time_seconds, duration, duration)));
            }
            else if (duration / 60 == 1) {

                // Exactly 60 seconds is shown as "1 minute". Example: 95 gives 95 / 60 = 1 with 95
                // % 60 = 35, so the 1-minute text and the 35-second text are appended together in
                // the else branch.
                if (duration % 60 == 0) {
                    int resId = (autoOpen)?R.string.sense_autolock_locked_seconds_desc:R.string.sense_locked_timer_desc;
                    statusBuilder.append(getString(resId, lock.getName(), res.getQuantityString(R.plurals.time_minutes, 1, 1)));
                } else {
                    int minutes = 1;
                    int seconds = duration % 60;
                    String secondsStr = res.getQuantityString(R.plurals.time_seconds, seconds,
                            seconds);
                    int resId = (autoOpen)?R.string.sense_autolock_locked_seconds_desc:R.string.sense_locked_timer_desc;
                    statusBuilder.append(getString(resId, lock.getName(),
                            res.getQuantityString(R.plurals.time_minutes, minutes, minutes) +
                                    secondsStr));
                }
            }
            else {

                // Durations of two minutes or more, for example 180 → 3 minutes, or 150 → 2
                // minutes plus the 30-second text.
                int minutes = duration / 60;
                if (duration % 60 == 0){
                    int resId = (autoOpen)?R.string.sense_autolock_locked_seconds_desc:R.string.sense_locked_timer_desc;
                    statusBuilder.append(getString(resId, lock.getName(),res.getQuantityString(R.plurals.time_minutes, minutes, minutes)));
                } else {

                    int seconds = duration % 60;
                    String secondsStr = res.getQuantityString(R.plurals.time_seconds, seconds, seconds);
                    int resId = (autoOpen)?R.string.sense_autolock_locked_seconds_desc:R.string.sense_locked_timer_desc;
                    statusBuilder.append(getString(resId, lock.getName(),res.getQuantityString(R.plurals.time_minutes, minutes, minutes) + secondsStr));
                }
            }
        }
        int resId = (autoOpen)?R.string.auto_open_status_open:R.string.auto_open_status_close;
        postResultNotification(getString(resId, lock.getName()), statusBuilder.toString(), true);
    }


    /**
     * Both the remote callbacks and the Bluetooth paths use this for success and failure
     * notifications.
     */
    public final void postResultNotification(String title, String statusText, boolean alert)
    {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ChannelManager.getChannelId(ChannelManager.ChannelType.AU_NOTIFICATION))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(statusText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(statusText))
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Only alerting results play the bundled chime and vibrate; the pattern array alternates
        // off and on durations in milliseconds.
        if(alert)
            notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + "com.brabefen.luna" + "/" + R.raw.chimes))
                    .setVibrate(new long[]{15, 205, 32, 220});

        // The fixed ID 3884 makes each new result replace the previous result notification.
        NotificationManagerCompat.from(getApplicationContext()).notify(3884, notificationBuilder.build());
    }


    /**
     * Saves a history entry marking the lock as auto-unlocked at its stored coordinates, then
     * makes it the favorite lock.
     */
    public final void saveUnlockLocation(DeviceLocation location)
    {
        UserLocation userLocation = new UserLocation();
        userLocation.location = new UserLocation.LocationData(location.getLatitude(), location.getLongitude());
        userLocation.actionTaken = new UserLocation.EventString(UserLocation.EventString.Action.AUTOUNLOCKED,lock.getName());
        userLocation.deviceID = lock.getID();
        userLocation.save();

        // Also, remember this lock as the favorite lock
        StartAux.setFavoriteLockId(this, lock.getID());
    }


    /**
     * Returns true to retry while fewer than 60 attempts have run, the operation is not cancelled,
     * and the 5-minute deadline has not passed. Example: attempt 60 before the deadline logs
     * "Failed to Unlock" and returns false.
     */
    public final boolean shouldRetryUnlock(DateTime deadline, Integer count, Throwable err) throws Exception
    {
        logger.debug("Lock Operation failed due to {}. This was attempt #{}", err.getLocalizedMessage(), count);
        AuAux.showDebugNotification(this, "Unlock failed at attempt " + count, ++AuAux.debugNotifId);
        if(count >= 60 && !operationDone && !deadline.isBeforeNow())
            new LunaEvent("Auto-Unlock").putCustomAttribute("UNLOCK_OP", "Failed to Unlock").logThis();

        return count < 60 && !operationDone && deadline.isAfterNow();
    }


    /**
     * Same rule as shouldRetryUnlock, but with a cap of 360 attempts and the 15-minute deadline
     * from awaitBluetoothConnection.
     */
    public final boolean shouldRetryConnection(DateTime deadline, Integer count, Throwable err) throws Exception
    {
        logger.debug("Connection to {} failed due to {}. This was attempt #{}", BrabeFenUtils.idLogHash(lock.getID()), err.getLocalizedMessage(), count);
        AuAux.showDebugNotification(LockOperationService.this, "Connection failed at attempt " + count, ++AuAux.debugNotifId);
        if(count >= 360 && !operationDone && !deadline.isBeforeNow())
            new LunaEvent("Auto-Unlock").putCustomAttribute("UNLOCK_OP", "Failure to connect").logThis();
        return  count < 360 && !operationDone && deadline.isAfterNow();

    }

    /**
     * Reports the connection failure, then returns the lock as a successful value so that
     * awaitBluetoothConnection completes instead of throwing.
     */
    public final SingleSource fallbackOnConnectionError(Throwable error) throws Exception
    {
        logger.error("AutoOpen get Connection is failed, ", error);
        new LunaEvent("Auto-Unlock").putCustomAttribute("UNLOCK_OP", "Failure within 15 mins").logThis();
        AutoUnlockModel model = new AutoUnlockModel(lock.getID(), lock.getModuleSerialNumber(), lock.getSku(), lock.getBattery());
        AutoUnlockKibanaMetrics.autoUnlockMetrics(AutoUnlockEventType.AG_AUTO_UNLOCK_BLUETOOTH_CONNECTION_FAILURE, model);
        return Single.just(lock);
    }

    /**
     * Keeps only the Integer duration from the pair; the Boolean first element is dropped.
     */
    public static Integer unwrapSecond(Pair<Boolean, Integer> x) throws Exception
    { return x.second; }

    /**
     * Static accessors such as getLock let the anonymous callbacks reach the instance state of the
     * enclosing service.
     */
    public static void setOperationDone(LockOperationService logOperationService, boolean operationDone)
    { logOperationService.operationDone = operationDone;}

    public static Lock getLock(LockOperationService logOperationService)
    { return logOperationService.lock;}

    /**
     * Static wrapper that forwards to the instance method on the given service.
     */
    public static void postResultNotification(LockOperationService lockOperationService,
                                              String title, String statusText, boolean alert)
    {
        lockOperationService.postResultNotification(title, statusText, alert);
    }

    /**
     * The cancel receiver posts through this accessor, while the other paths use lunaBus directly.
     */
    public static LunaBus getBus()
    { return lunaBus; }
}
