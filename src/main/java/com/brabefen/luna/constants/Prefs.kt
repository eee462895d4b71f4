/*
 * Stores settings and small remembered states as key-value pairs in one private preferences file,
 * through small typed read and write helpers. Keys for one device or device type are built by
 * adding the type name or the device id to a base key, so each device or type gets its own entry.
 * Defaults differ from key to key. Flags that gate prompts and tips default to true, so they show
 * until turned off. Stored times default to 0, or to the current time for the lock dates.
 */
package com.brabefen.luna.constants

import android.content.Context
import android.content.SharedPreferences
import com.brabefen.luna.Luna
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.AAEDevice
import java.util.UUID

/** The app's settings and small remembered states, in the app's shared preferences. */
object Prefs {

    /**
     * Every value is read from and written to this one file, so a different name would start from
     * empty preferences.
     */
    private const val FILE = "luna_prefs"

    /**
     * This is a getter, not a stored field, so getSharedPreferences is called on the application
     * from Luna.getApp() at every access and never at object load.
     */
    private val prefs: SharedPreferences
        get() = Luna.getApp().getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Each read passes its default through to the preferences. Each write uses apply, which
     * updates the in-memory values at once and saves to disk without blocking the caller. Writing
     * a null string through putString removes the key.
     */
    private fun bool(key: String, default: Boolean) = prefs.getBoolean(key, default)
    private fun putBool(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    private fun long(key: String, default: Long) = prefs.getLong(key, default)
    private fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    private fun string(key: String): String? = prefs.getString(key, null)
    private fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    /** A random id made on first use and kept for the life of the install. */
    @JvmStatic
    @Synchronized
    fun getInstallID(): String = string("installID") ?: UUID.randomUUID().toString().also { putString("installID", it) }

    /** A random id for this run of the app. */
    private val sessionId: String = UUID.randomUUID().toString()

    /**
     * The same id is returned for every call in this process, because sessionId is set once when
     * the object is initialized.
     */
    @JvmStatic
    fun getAppSessionId(): String = sessionId

    /**
     * Prefs has no setter for this flag or the three that follow, so each stays at its default
     * false unless the file already holds a value.
     */
    @JvmStatic
    fun getDebugNativeAuthenticationDisabled(): Boolean = bool("debugNativeAuthenticationDisabled", false)

    @JvmStatic
    fun getRemoteLogStaging(): Boolean = bool("remoteLogStaging", false)

    @JvmStatic
    fun getShowToast(): Boolean = bool("showToast", false)

    @JvmStatic
    fun getChooseLock(): Boolean = bool("chooseLock", false)

    /**
     * Defaults to true, so feedback is asked for until setAskForLunaFeedback(false) is stored.
     */
    @JvmStatic
    fun shouldAskForLunaFeedback(): Boolean = bool("askForLunaFeedback", true)

    @JvmStatic
    fun setAskForLunaFeedback(ask: Boolean) = putBool("askForLunaFeedback", ask)

    /**
     * The key takes the enum's name, since AAEDeviceType does not override toString, for example
     * "askForDeviceFeedback_LOCK". Renaming an entry would lose the value saved under the old
     * name.
     */
    @JvmStatic
    fun shouldAskForDeviceFeedback(deviceType: AAEDeviceType): Boolean = bool("askForDeviceFeedback_$deviceType", true)

    @JvmStatic
    fun setAskForDeviceFeedback(deviceType: AAEDeviceType, ask: Boolean) = putBool("askForDeviceFeedback_$deviceType", ask)

    @JvmStatic
    fun getSuccessfulDeviceOperations(deviceType: AAEDeviceType): Int = prefs.getInt("successfulOperations_$deviceType", 0)

    /** Counts one more successful operation of this device type; the first one's date is kept. */
    @JvmStatic
    fun incrementSuccessfulDeviceOperations(deviceType: AAEDeviceType, device: AAEDevice?) {
        // Reads the count and writes it back one higher. A stored 4 becomes 5, and a type never
        // counted starts from the default 0 and becomes 1.
        val count = getSuccessfulDeviceOperations(deviceType) + 1
        prefs.edit().putInt("successfulOperations_$deviceType", count).apply()
        // The date is written only for LOCK and only while the stored value is still 0 or absent,
        // so later successes keep the first date.
        if (deviceType == AAEDeviceType.LOCK && long("lockFirstSuccessfulOperationDate", 0L) == 0L) {
            putLong("lockFirstSuccessfulOperationDate", System.currentTimeMillis())
        }
    }

    /**
     * When nothing is stored this returns the current time, so an absent date reads as now, even
     * though incrementSuccessfulDeviceOperations tests for the default 0.
     */
    @JvmStatic
    fun getLockFirstSuccessfulOperationDate(): Long = long("lockFirstSuccessfulOperationDate", System.currentTimeMillis())

    /**
     * Like the first-operation date, this reads as the current time until setLockInstallDate
     * stores a value.
     */
    @JvmStatic
    fun getLockInstallDate(): Long = long("lockInstallDate", System.currentTimeMillis())

    @JvmStatic
    fun setLockInstallDate(date: Long) = putLong("lockInstallDate", date)

    @JvmStatic
    fun setLastRatingRequestDate() = putLong("lastRatingRequestDate", System.currentTimeMillis())

    /** When the app last asked for a rating, in epoch milliseconds; 0 when never. */
    @JvmStatic
    fun getLastRatingRequestDate(): Long = long("lastRatingRequestDate", 0L)

    /** When the app last asked for an in-app review, in epoch milliseconds; 0 when never. */
    @JvmStatic
    fun getLastInAppReviewRequestDate(): Long = long("lastInAppReviewRequestDate", 0L)

    @JvmStatic
    fun setLastInAppReviewRequestDate() = putLong("lastInAppReviewRequestDate", System.currentTimeMillis())

    /**
     * A null lockId turns the key into "firmwareUpdateMandatory_null", so every call with a null
     * id shares one entry.
     */
    @JvmStatic
    fun isFirmwareUpdateMandatory(lockId: String?): Boolean = bool("firmwareUpdateMandatory_$lockId", false)

    @JvmStatic
    fun setFirmwareUpdateMandatory(lockId: String?, mandatory: Boolean) = putBool("firmwareUpdateMandatory_$lockId", mandatory)

    /**
     * A null device, or a null id, gives the key "shownUpdateDialog_null", which all such calls
     * share.
     */
    @JvmStatic
    fun getShownUpdateDialogFor(device: AAEDevice?): Boolean = bool("shownUpdateDialog_${device?.id}", false)

    @JvmStatic
    fun setShownUpdateDialogFor(device: AAEDevice?, shown: Boolean) = putBool("shownUpdateDialog_${device?.id}", shown)

    @JvmStatic
    fun isLockCapabilitiesSynced(): Boolean = bool("lockCapabilitiesSynced", false)

    @JvmStatic
    fun setLockCapabilitiesSynced(synced: Boolean) = putBool("lockCapabilitiesSynced", synced)

    /**
     * Defaults to true, so the region is checked until setCheckUserRegion(false) is stored.
     */
    @JvmStatic
    fun isCheckUserRegion(): Boolean = bool("checkUserRegion", true)

    @JvmStatic
    fun setCheckUserRegion(check: Boolean) = putBool("checkUserRegion", check)

    @JvmStatic
    fun getInterruptionAutoUnlockPromptTimestamp(): Long = long("interruptionAutoUnlockPromptTimestamp", 0L)

    @JvmStatic
    fun setInterruptionAutoUnlockPromptTimestamp(timestamp: Long) = putLong("interruptionAutoUnlockPromptTimestamp", timestamp)

    /** Time until which the low-battery alert of this lock is snoozed. */
    @JvmStatic
    fun getBatteryAlertSnoozeForLock(lock: AAEDevice): Long = long("batteryAlertSnooze_${lock.id}", 0L)

    /**
     * Stores the given time as it is. The getter reads back 0 for a lock whose alert was never
     * snoozed.
     */
    @JvmStatic
    fun setBatteryAlertSnoozedForLock(lock: AAEDevice, until: Long) = putLong("batteryAlertSnooze_${lock.id}", until)

    @JvmStatic
    fun getBatteryExtremelyLowAlertSnoozeForLock(lock: AAEDevice): Long = long("batteryExtremelyLowAlertSnooze_${lock.id}", 0L)

    @JvmStatic
    fun setBatteryExtremelyLowAlertSnoozedForLock(lock: AAEDevice, until: Long) =
        putLong("batteryExtremelyLowAlertSnooze_${lock.id}", until)

    /**
     * Returns null when nothing is stored or after clearCameraBeingOnboarded, which writes null
     * and so removes the key.
     */
    @JvmStatic
    fun getCameraBeingOnboarded(): String? = string("cameraBeingOnboarded")

    @JvmStatic
    fun setCameraBeingOnboarded(cameraId: String?) = putString("cameraBeingOnboarded", cameraId)

    @JvmStatic
    fun clearCameraBeingOnboarded() = putString("cameraBeingOnboarded", null)

    @JvmStatic
    fun getCameraHouseBeingOnboarded(): String? = string("cameraHouseBeingOnboarded")

    @JvmStatic
    fun setCameraHouseBeingOnboarded(houseId: String?) = putString("cameraHouseBeingOnboarded", houseId)

    @JvmStatic
    fun clearCameraHouseBeingOnboarded() = putString("cameraHouseBeingOnboarded", null)

    /**
     * Defaults to false, so the list layout is used until grid mode is saved.
     */
    @JvmStatic
    fun getCameraDisplayModeGrid(): Boolean = bool("cameraDisplayModeGrid", false)

    @JvmStatic
    fun setCameraDisplayMode(grid: Boolean) = putBool("cameraDisplayModeGrid", grid)

    @JvmStatic
    fun getShowPrivacyTooltip(): Boolean = bool("showPrivacyTooltip", true)

    @JvmStatic
    fun setShowPrivacyTooltip(show: Boolean) = putBool("showPrivacyTooltip", show)

    @JvmStatic
    fun getShowDetectionTooltip(): Boolean = bool("showDetectionTooltip", true)

    @JvmStatic
    fun setShowDetectionTooltip(show: Boolean) = putBool("showDetectionTooltip", show)

    /**
     * The JvmName on each accessor is needed because the default setter name would collide on the
     * JVM with setShowCameraReorderingTipsDashboard below. Java callers use those static
     * functions.
     */
    var showCameraReorderingTipsDashboard: Boolean
        @JvmName("showCameraReorderingTipsDashboardValue") get() = bool("showCameraReorderingTipsDashboard", true)
        @JvmName("showCameraReorderingTipsDashboardSet") set(value) = putBool("showCameraReorderingTipsDashboard", value)

    @JvmStatic
    fun showCameraReorderingTipsDashboard(): Boolean = showCameraReorderingTipsDashboard

    @JvmStatic
    fun setShowCameraReorderingTipsDashboard(show: Boolean) {
        showCameraReorderingTipsDashboard = show
    }

    /**
     * Renamed for the same reason: its default setter name would clash with
     * setShowCameraReorderingTipsContent.
     */
    var showCameraReorderingTipsContent: Boolean
        @JvmName("showCameraReorderingTipsContentValue") get() = bool("showCameraReorderingTipsContent", true)
        @JvmName("showCameraReorderingTipsContentSet") set(value) = putBool("showCameraReorderingTipsContent", value)

    @JvmStatic
    fun setShowCameraReorderingTipsContent(show: Boolean) {
        showCameraReorderingTipsContent = show
    }

    /** The version the user was last offered an upgrade to. */
    var upgradeTargetVersion: String?
        get() = string("upgradeTargetVersion")
        set(value) = putString("upgradeTargetVersion", value)

    /** When the user chose "later" on the upgrade offer; -1 when the offer was taken. */
    var upgradeIgnoreOrLaterTime: Long
        get() = long("upgradeIgnoreOrLaterTime", -1L)
        set(value) = putLong("upgradeIgnoreOrLaterTime", value)

    /** Numbers the lock setup flows, for the analytics of one flow. */
    val flowIdLockEventTracking: Int
        /**
         * Reads 0 until increaseFlowIdLockEventTracking has run once.
         */
        @JvmName("flowIdLockEventTrackingValue") get() = prefs.getInt("flowIdLockEventTracking", 0)

    @JvmStatic
    fun getFlowIdLockEventTracking(): Int = flowIdLockEventTracking

    /**
     * Reads the current number and stores it plus one, so 0 becomes 1 on the first call.
     */
    @JvmStatic
    fun increaseFlowIdLockEventTracking() = prefs.edit().putInt("flowIdLockEventTracking", flowIdLockEventTracking + 1).apply()
}
