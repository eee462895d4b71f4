/*
 * Defines the event names and property keys used for app analytics, and one helper per tracked
 * event. Each helper turns its arguments into a String-keyed map and passes it, with an action
 * name, to the logAnalytic or setUserProperty methods inherited from BaseAnalytic. Enum values
 * such as lock types, door states and dialog actions are recorded by their name, while booleans
 * and numbers are recorded via toString. spike is the only helper gated by readiness checks.
 * reportVideoAvailability builds a Gson JsonObject, hands it to WorkRequestSubmitter.submit
 * instead of logAnalytic, and returns it.
 */
package com.brabefen.luna.analytics

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_ACTIVITY
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_BRIDGE_TOGGLE
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_COMPOSABLE
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_CONNECT_TO_STATUS_TIME
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_DIALOG
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_DOOR_STATE
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_FRAGMENT
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_LOCK_STATE
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_NAVIGATION
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_ON_PROMO_PRESSED
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_OPERATE_LOCK
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_PROMO_SHOWN
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_BUSY_LOCK
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_CLEAR_BLUETOOTH_CACHE
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_CONNECTING_POPUP_SHOWN
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_FAILED
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_LOCK_FOUND
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_LOCK_NOT_SUPPORTED
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_NEXT_TO_DOOR_POPUP_SHOWN
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_NOT_BUSY_LOCK
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_POPUP_SHOWN
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_REFRESH_PERIPHERAL_CACHE
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_SCAN_FOR_LOCK
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_SCREEN_STARTED
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_STARTED
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_SUCCEEDED
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_TOGGLE_BLUETOOTH
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_REPAIR_TRY_TO_CONNECT
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_ROOTED_DEVICE
import com.brabefen.luna.analytics.FireAnalytics.Action.Companion.ACTION_SPIKE
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_APP_BRAND
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_APP_VERSION
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_CURRENT_SCREEN
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_DIFF
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_DISPLAYED_LOCK_STATUS
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_DOOR_STATE
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_HAS_BRIDGE
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_HAS_OPEN_BL_CONNECTION
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_LOCK_STATE
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_LOCK_TYPE
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_NAME
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_NEW_STATE
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_PRESSED_BUTTON
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_PROMO
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_PROMO_BUTTON_PRESSED
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_SPIKE_DATA
import com.brabefen.luna.analytics.FireAnalytics.Prop.PROP_USING_VENUS
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.promt.promo.Promo
import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.brabefen.luna.ui.animation.LockViewStateProvider.LockViewState
import com.afollestad.materialdialogs.DialogAction
import com.google.gson.JsonObject
import org.joda.time.DateTime
import org.joda.time.Seconds
import org.json.JSONObject

object FireAnalytics : BaseAnalytic() {

    const val UNKNOWN: String = "Unknown"

    /**
     * The annotation acts only as a namespace: its companion holds the user-property keys passed
     * to setUserProperty. SOURCE retention means the annotation itself is dropped at compile time,
     * while its const values are still inlined at every use.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class UserProperty {
        companion object {
            const val AUTO_UNLOCK_ENABLED = "autoUnlockEnabled"
            const val BATTERY_OPTIMIZATION_ENABLED = "batteryOptimization"
        }
    }

    /**
     * Event names passed as the first argument of logAnalytic. They are sent exactly as written,
     * so editing a string changes the recorded event name for every caller. Casing is mixed, for
     * example "Spike" and "ConnectToStatusTime" versus camelCase.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Action {
        companion object {
            const val ACTION_ACTIVITY = "activity"
            const val ACTION_BRIDGE_TOGGLE = "bridgeToggle"
            const val ACTION_COMPOSABLE = "composable"
            const val ACTION_CONNECT_TO_STATUS_TIME = "ConnectToStatusTime"
            const val ACTION_DIALOG = "dialog"
            const val ACTION_DOOR_STATE = "doorState"
            const val ACTION_FRAGMENT = "fragment"
            const val ACTION_LOCK_STATE = "lockState"
            const val ACTION_NAVIGATION = "navigation"
            const val ACTION_ON_PROMO_PRESSED = "onPromoPressed"
            const val ACTION_OPERATE_LOCK = "operateLock"
            const val ACTION_PROMO_SHOWN = "actionPromoShown"
            const val ACTION_REPAIR_BUSY_LOCK = "repairBusyLock"
            const val ACTION_REPAIR_CLEAR_BLUETOOTH_CACHE = "repairClearBluetoothCache"
            const val ACTION_REPAIR_CONNECTING_POPUP_SHOWN = "repairConnectingPopupShown"
            const val ACTION_REPAIR_FAILED = "repairFailed"
            const val ACTION_REPAIR_LOCK_FOUND = "actionRepairLockFound"
            const val ACTION_REPAIR_LOCK_NOT_SUPPORTED = "repairLockNotSupported"
            const val ACTION_REPAIR_NEXT_TO_DOOR_POPUP_SHOWN = "repairNextToDoorPopupShown"
            const val ACTION_REPAIR_NOT_BUSY_LOCK = "repairNotBusyLock"
            const val ACTION_REPAIR_POPUP_SHOWN = "repairPopupShown"
            const val ACTION_REPAIR_REFRESH_PERIPHERAL_CACHE = "repairRefreshPeripheralCache"
            const val ACTION_REPAIR_SCAN_FOR_LOCK = "repairScanForLock"
            const val ACTION_REPAIR_SCREEN_STARTED = "repairScreenStarted"
            const val ACTION_REPAIR_STARTED = "repairStarted"
            const val ACTION_REPAIR_SUCCEEDED = "repairSucceeded"
            const val ACTION_REPAIR_TOGGLE_BLUETOOTH = "repairToggleBluetooth"
            const val ACTION_REPAIR_TRY_TO_CONNECT = "repairTryToConnect"
            const val ACTION_ROOTED_DEVICE = "rootedDevice"
            const val ACTION_SPIKE = "Spike"
            const val ACTION_TAB_CHANGED = "tabChanged"
        }
    }

    /**
     * Keys for the property maps. A key is the literal string, not the constant name:
     * PROP_PROMO_BUTTON_PRESSED writes "promoButtonPresses". PROP_DOOR_STATE and PROP_LOCK_STATE
     * hold the same strings as the matching action names.
     */
    object Prop {
        const val PROP_CURRENT_SCREEN = "currentScreen"
        const val PROP_DIFF = "diff"
        const val PROP_DISPLAYED_LOCK_STATUS = "displayedLockStatus"
        const val PROP_DOOR_STATE = "doorState"
        const val PROP_HAS_BRIDGE = "hasBridge"
        const val PROP_HAS_OPEN_BL_CONNECTION = "hasOpenBLConnection"
        const val PROP_LOCK_STATE = "lockState"
        const val PROP_LOCK_TYPE = "lockType"
        const val PROP_NAME = "name"
        const val PROP_NEW_STATE = "newState"
        const val PROP_PRESSED_BUTTON = "pressedButton"
        const val PROP_PROMO = "promo"
        const val PROP_PROMO_BUTTON_PRESSED = "promoButtonPresses"
        const val PROP_SPIKE_DATA = "spikeData"
        const val PROP_USING_VENUS = "usingVenus"
        const val PROP_APP_VERSION = "appVersion"
        const val PROP_APP_BRAND = "appBrand"
    }

    /**
     * The flag is stored as the string "true" or "false", not as a boolean.
     */
    @JvmStatic
    fun setAutoUnlockState(enabled: Boolean) =
        setUserProperty(UserProperty.AUTO_UNLOCK_ENABLED, enabled.toString())

    @JvmStatic
    fun setBatteryOptimizationState(enabled: Boolean) =
        setUserProperty(UserProperty.BATTERY_OPTIMIZATION_ENABLED, enabled.toString())

    /**
     * Returns silently, logging nothing, unless both checks pass. AppFeaturesModel is asked first,
     * so BrabeFenAPIClient is not queried when the feature check already fails. The data string is
     * recorded unchanged under PROP_SPIKE_DATA.
     */
    @JvmStatic
    fun spike(data: String) {
        if (!AppFeaturesModel.readyForTrackingSpike()) return
        if (!BrabeFenAPIClient.isReadyForLogging()) return

        val exists = mutableMapOf<String, String>()
        exists[PROP_SPIKE_DATA] = data
        logAnalytic(ACTION_SPIKE, exists)
    }

    /**
     * trackActivity, trackDialog and trackFragment all write the caller's text under the same
     * PROP_NAME key and differ only in the action name. Dashboards must therefore split them by
     * action, not by key.
     */
    @JvmStatic
    fun trackActivity(activity: String) = logAnalytic(
        ACTION_ACTIVITY,
        mutableMapOf(
            PROP_NAME to activity
        )
    )

    @JvmStatic
    fun trackBridgeSwitch(usingVenus: Boolean) = logAnalytic(
        ACTION_BRIDGE_TOGGLE,
        mutableMapOf(
            PROP_USING_VENUS to usingVenus.toString()
        )
    )

    @JvmStatic
    fun trackDialog(dialog: String) = logAnalytic(
        ACTION_DIALOG,
        mutableMapOf(
            PROP_NAME to dialog
        )
    )

    @JvmStatic
    fun trackFragment(fragment: String) = logAnalytic(
        ACTION_FRAGMENT,
        mutableMapOf(
            PROP_NAME to fragment
        )
    )

    /**
     * Records both the screen the user was on and the button pressed, as two keys in one event.
     */
    @JvmStatic
    fun trackNavigation(currentScreen: String, button: String) {
        val exists = mutableMapOf<String, String>()
        exists[PROP_CURRENT_SCREEN] = currentScreen
        exists[PROP_PRESSED_BUTTON] = button
        logAnalytic(ACTION_NAVIGATION, exists)
    }

    /**
     * Unlike the other helpers, the event name is free-form and the properties go through the
     * JSONObject overload of logAnalytic. Nothing here checks the name against the Action
     * constants.
     */
    @JvmStatic
    fun trackReview(eventName: String, properties: JSONObject) = logAnalytic(eventName, properties)

    /**
     * Both values come from the caller; nothing here reads the version or brand itself.
     */
    @JvmStatic
    fun trackRootedDevice(appVersion: String, appBrand: String) {
        val exists = mutableMapOf<String, String>()
        exists[PROP_APP_VERSION] = appVersion
        exists[PROP_APP_BRAND] = appBrand
        logAnalytic(ACTION_ROOTED_DEVICE, exists)
    }

    /**
     * diff is written as a decimal string, for example 1500 becomes "1500". Its unit is whatever
     * the caller measured, since no conversion happens here.
     */
    @JvmStatic
    fun connectedToFirstStatus(diff: Long) = logAnalytic(
        ACTION_CONNECT_TO_STATUS_TIME,
        mutableMapOf(
            PROP_DIFF to diff.toString()
        )
    )

    /**
     * Logs which DialogAction was pressed by its enum name, then forwards the promo to
     * ReviewAnalytics. Both calls run on every press, in this order.
     */
    @JvmStatic
    fun onPromoPressed(promo: Promo, second: DialogAction) {
        logAnalytic(
            ACTION_ON_PROMO_PRESSED,
            mutableMapOf(
                PROP_PROMO_BUTTON_PRESSED to second.name
            )
        )
        ReviewAnalytics.onPromoPressed(promo)
    }

    /**
     * Returns the same map it logged, so the caller sees exactly the recorded properties. For
     * example, null status with hasBridge=true, usingVenus=false and hasOpenBLConnection=true
     * gives three entries: hasBridge=true, usingVenus=false, hasOpenBLConnection=true.
     */
    @JvmStatic
    fun operateLock(
        displayedLockStatus: LockStatus?,
        hasBridge: Boolean,
        usingVenus: Boolean,
        hasOpenBLConnection: Boolean
    ): Map<String, String> {
        val exists = mutableMapOf<String, String>()
        // A null status omits the key entirely rather than writing "null". The map then has three
        // entries instead of four.
        displayedLockStatus?.let {
            exists[PROP_DISPLAYED_LOCK_STATUS] = displayedLockStatus.name
        }
        exists[PROP_HAS_BRIDGE] = hasBridge.toString()
        exists[PROP_USING_VENUS] = usingVenus.toString()
        exists[PROP_HAS_OPEN_BL_CONNECTION] = hasOpenBLConnection.toString()

        logAnalytic(
            ACTION_OPERATE_LOCK,
            exists
        )
        return exists
    }

    /**
     * The promo is identified by the key from getPromoKey(), not by its object or display text.
     */
    @JvmStatic
    fun promoShown(promo: Promo) {
        logAnalytic(
            ACTION_PROMO_SHOWN,
            mutableMapOf(
                PROP_PROMO to promo.getPromoKey().key
            )
        )
    }

    /**
     * This and every repair helper below record only lock.type.name under PROP_LOCK_TYPE. They
     * differ solely in the action name, so the lock's identity is never included.
     */
    @JvmStatic
    fun repairBusyLock(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_BUSY_LOCK,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairConnectingPopupShown(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_CONNECTING_POPUP_SHOWN,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    /**
     * The method name differs from the event: this writes ACTION_REPAIR_LOCK_NOT_SUPPORTED, whose
     * value is "repairLockNotSupported".
     */
    @JvmStatic
    fun repairDoesNotSupportBusyLock(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_LOCK_NOT_SUPPORTED,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairFailed(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_FAILED,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    /**
     * Its event string carries an "action" prefix ("actionRepairLockFound") that the other repair
     * events lack.
     */
    @JvmStatic
    fun repairLockFound(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_LOCK_FOUND,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairNextToDoorPopupShown(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_NEXT_TO_DOOR_POPUP_SHOWN,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairNotBusyLock(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_NOT_BUSY_LOCK,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairPopupShown(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_POPUP_SHOWN,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairScreenStarted(lock: Lock){
        logAnalytic(
            ACTION_REPAIR_SCREEN_STARTED,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }


    @JvmStatic
    fun repairStarted(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_STARTED,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairSucceeded(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_SUCCEEDED,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    /**
     * This writes "repairClearBluetoothCache". The three helpers below likewise drop the "TryTo"
     * part of their method names in the recorded action.
     */
    @JvmStatic
    fun repairTryToClearBluetoothCache(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_CLEAR_BLUETOOTH_CACHE,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairTryToConnect(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_TRY_TO_CONNECT,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairTryToRefreshPeripheralCache(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_REFRESH_PERIPHERAL_CACHE,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairTryToScanForLock(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_SCAN_FOR_LOCK,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    @JvmStatic
    fun repairTryToToggleBluetooth(lock: Lock) {
        logAnalytic(
            ACTION_REPAIR_TOGGLE_BLUETOOTH,
            mutableMapOf(
                PROP_LOCK_TYPE to lock.type.name
            )
        )
    }

    /**
     * Builds {"event":"VideoEventAvailableToUser","videoEventMetrics":{...}}. The metrics always
     * hold availability and dvrID; deviceID and doorbellSN appear only when doorbell is non-null.
     * Gson's addProperty writes a JSON null when dvrId is null rather than skipping the key.
     */
    @JvmStatic
    fun reportVideoAvailability(
        doorbell: Doorbell?,
        dvrId: String?,
        availability: String,
        startDateTime: DateTime?,
        endDateTime: DateTime?
    ): JsonObject {

        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "event",
            "VideoEventAvailableToUser"
        )

        val videoEventMetrics = JsonObject()
        videoEventMetrics.addProperty("availability", availability)
        videoEventMetrics.addProperty("dvrID", dvrId)

        if (doorbell != null) {
            videoEventMetrics.addProperty("deviceID", doorbell.getID())
            videoEventMetrics.addProperty("doorbellSN", doorbell.getSerial())
        }

        // The "age" block is present only when both a start time and an end time exist.
        if (endDateTime != null && startDateTime != null) {
            val age = JsonObject()
            // The Joda secondsBetween result is negative when the end precedes the start. Each
            // unit below is a total in that unit, truncated by integer division, not a remainder.
            // For example, 90061 seconds gives 1501 minutes, 25 hours and 1 day.
            val seconds: Long = Seconds.secondsBetween(startDateTime, endDateTime).seconds.toLong()
            val minutes = seconds / 60
            val hours = minutes / 60
            val days = hours / 24

            age.addProperty("seconds", seconds)
            age.addProperty("minutes", minutes)
            age.addProperty("hours", hours)
            age.addProperty("days", days)

            videoEventMetrics.add("age", age)
        }

        jsonObject.add("videoEventMetrics", videoEventMetrics)

        // The payload is submitted before being returned. The caller gets the same instance that
        // was submitted, not a copy.
        WorkRequestSubmitter.submit(jsonObject)
        return jsonObject
    }

    fun logEvent(eventName: String, propertiesMap: Map<String,String>) = logAnalytic(eventName, propertiesMap)

    /**
     * The two property sets are passed unchanged as separate arguments. The first accepts nullable
     * values of any type; the second is a Gson JsonObject.
     */
    fun logEvent(eventName: String, fireBasePropertiesMap: Map<String,Any?>, kibanaProperties: JsonObject) = logAnalytic(eventName, fireBasePropertiesMap, kibanaProperties)

    /**
     * Values may be of any type or null. Their conversion is left to logAnalyticForAny.
     */
    fun logEventForAny(eventName: String, propertiesMap: Map<String,Any?>) = logAnalyticForAny(eventName, propertiesMap)

    /**
     * The lowercase name of a Unit-returning composable would trip the ComposableNaming lint,
     * hence the suppression. Call it from inside a composable body, not from ordinary code.
     */
    @SuppressLint("ComposableNaming")
    @Composable
    fun trackComposableView(name:String){
        // With key Unit, the effect runs once when this call enters composition, not on each
        // recomposition. It fires again only after the composable leaves and re-enters
        // composition.
        LaunchedEffect(key1 = Unit){
            logAnalytic(
                ACTION_COMPOSABLE,
                mapOf(
                    PROP_NAME to name
                )
            )
        }
    }
    /**
     * Records both the previous and the new state by enum name. A transition from one state to
     * itself still logs an event.
     */
    fun trackDoorState(doorState: DoorState, newState: DoorState) = logAnalytic(
        ACTION_DOOR_STATE,
        mutableMapOf(
            PROP_DOOR_STATE to doorState.name,
            PROP_NEW_STATE to newState.name
        )
    )
    /**
     * Works like trackDoorState but takes LockViewState values. Only the shared PROP_NEW_STATE key
     * is reused between the two events.
     */
    fun trackLockState(lockState: LockViewState, newState: LockViewState) = logAnalytic(
        ACTION_LOCK_STATE,
        mutableMapOf(
            PROP_LOCK_STATE to lockState.name,
            PROP_NEW_STATE to newState.name
        )
    )
}
