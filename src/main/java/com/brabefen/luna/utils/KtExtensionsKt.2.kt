package com.brabefen.luna.utils

import android.app.Activity
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.SparseArrayCompat
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavOptionsBuilder
import com.brabefen.luna.model.Lock
import com.quabevan.ble.supporting.OfflineKey
import com.quabevan.ble.supporting.OfflineKeys
import com.quabevan.model.Bridge
import com.quabevan.model.data.lock.KeypadInformation
import com.quabevan.model.data.lock.LockData
import com.google.gson.Gson
import io.reactivex.disposables.Disposable
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.unbescape.html.HtmlEscape

val KTLOG: Logger = LoggerFactory.getLogger("KtExtensionsKt")

// Kotlin extension methods
@Suppress("UNCHECKED_CAST")
@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
fun <T> Array<T>.skip(startIndex: Int, length: Int): Int {
    /*  Calculates the index that lies a specified number of "subsequent elements"
    *   forward from the startIndex.
    *   If the calculated index reaches or exceeds the Array's size, a negative value is returned instead.
    */
    return when {
        // Negative bounds fail fast here, so the caller's result is never checked against an
        // invalid index.
        startIndex < 0 -> throw IndexOutOfBoundsException("start-index($startIndex) cannot be negative")
        length < 0 -> throw IllegalArgumentException("length($length) cannot be negative")
        else -> {
            // Past the end the result is always negative: size 5, start 2, length 3 gives 5 - 5 -
            // 1 = -1. Inside it is the plain sum: start 1, length 2 gives 3.
            when {
                (startIndex + length) >= this.size -> size - (startIndex + length) - 1
                else -> startIndex + length
            }
        }
    }
}

/*
 * Simple method to check if an array can be accessed forward
 * from a reference index by an arbitrary number of places.
 */
@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
fun <T> Array<T>.canSkip(startIndex: Int, length: Int): Boolean {
    // Any non-negative result from skip is an index inside the array.
    return this.skip(startIndex, length) > -1
}

/*
 * Guarded approach to skipping forward through elements within an Array from a reference index
 * by an arbitrary number of places; throws an ArraySkipException when that is not possible.
 */
@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
fun <T> Array<T>.skipCheck(startIndex: Int, length: Int): Boolean {
    // Either returns true or throws ArraySkipException, so callers never see false.
    with(this.canSkip(startIndex, length)) {
        when (true) {
            this -> return true
            else -> throw ArraySkipException(arraySize = this@skipCheck.size, startIndex, length)
        }
    }
}

/**
 * Returns null either when an argument is null or when the closure itself returns null; callers
 * cannot tell these apart.
 */
fun <T1, T2, T3, R> ifLet(p1: T1?, p2: T2?, p3: T3?, closure: (T1, T2, T3) -> R?): R? {
    return if (p1 != null && p2 != null && p3 != null) closure(p1, p2, p3) else null
}

fun <T1, T2, T3, T4, R> ifLet(p1: T1?, p2: T2?, p3: T3?, p4: T4?, closure: (T1, T2, T3, T4) -> R): R? {
    return if (p1 != null && p2 != null && p3 != null && p4 != null) closure(p1, p2, p3, p4) else null
}

/**
 * Fills the receiver in place in index order and returns the same instance for chaining.
 */
fun BooleanArray.setAll(booleanArrayInitializer: (Int) -> Boolean): BooleanArray {
    for (i in 0 until size) {
        this[i] = booleanArrayInitializer(i)
    }
    return this
}

@Suppress("UNCHECKED_CAST")
fun Disposable?.tryDispose() {
    // A null receiver is a no-op, and an already disposed Disposable is not disposed again.
    this?.let { d ->
        when (d.isDisposed) {
            false -> d.dispose()
            else -> null
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Gson.tryFromJson(message: String, classOf: Class<T>): T? {
    // Every Exception, including malformed JSON, becomes null, so a null result carries no failure
    // detail.
    return try {
        this.fromJson<T>(message, classOf) as T
    } catch (e: Exception) {
        null
    }
}

fun AppCompatActivity.shouldShowRequestPermissionsRationale(
    permissions: List<String>,
    log: Logger = KTLOG
): Boolean {
    // Stops at the first permission that needs a rationale, so later permissions are neither
    // checked nor logged. An empty list yields false.
    permissions.forEach {
        val shouldShowRequestPermRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(this@shouldShowRequestPermissionsRationale, it)
        log.debug("$it: ${if (shouldShowRequestPermRationale) "show rationale" else "don't show rationale"}")
        if (shouldShowRequestPermRationale) {
            return true
        }
    }
    return false
}

@Suppress("NOTHING_TO_INLINE")
inline infix fun <T> Boolean?.then(value: T): T? {
    // Both null and false map to null; only true passes the value through.
    return if (this == true) value else null
}

// Returns the receiver unchanged; the debug option is not applied.
fun <T> T.withDebugOption(debugOption: T): T {
    return this
}

//Kotlin extensions methods
@Suppress("UNCHECKED_CAST", "NAME_SHADOWING")
fun String.unescape(): String {
    return HtmlEscape.unescapeHtml(this)
}

fun NavOptionsBuilder.resetBackStack() {
    popUpTo(0)
}

/**
 * The single-top launch keeps a second copy of the destination off the top of the stack.
 */
fun NavOptionsBuilder.navigateSingleTopPopUp(route: String) {
    launchSingleTop = true
    // Non-inclusive, so the route stays on the stack and only the entries above it are popped.
    popUpTo(route) { disableInclusive() }
}

inline fun <reified T : Enum<T>> Int?.toEnum(valueExtractor: (T) -> Int?): T? {
    return null
}

fun NavOptionsBuilder.popUpToInclusive(route: String) {
    // Inclusive, so the route entry itself is popped along with everything above it.
    popUpTo(route) { inclusive = true }
}

fun Fragment.alert(
    message: CharSequence,
    alertDuration: Int,
    also: (CharSequence) -> Unit = EmptyCharSequenceInspector::invoke
): Unit? {
    // If the fragment is not attached, activity is null. Then neither the callback nor the toast
    // runs and the result is null.
    return activity?.let {
        // The callback sees the message before the toast is shown.
        also(message)
        Toast.makeText(it, message, alertDuration).show()
    }
}

fun Activity.alert(
    @StringRes messageResId: Int,
    alertDuration: Int,
    also: (CharSequence) -> Unit = EmptyCharSequenceInspector::invoke
) {
    // The resource id is resolved against this activity, so the callback receives the final text.
    val message = getString(messageResId)
    also(message)
    Toast.makeText(this, message, alertDuration).show()
}

fun AuResult<*>.isSuccessFul(): Boolean {
    return (this is AuResult.Success)
}

fun Lock.adapt() : com.quabevan.model.Lock {

    return com.quabevan.model.Lock.Factory.fromLockData( LockData(
        id = this.getID(),
        serial= this.getSerial(),
        name = this.getName(),
        houseID = this.getHouseID(),
        houseName = this.getHouseName(),
        keys = this.let {
            OfflineKeys(
                created = it.getCreatedKeys().map{
                    OfflineKey(UserID = it.UserID, slot = it.slot, key = it.key, createdAt = DateTime("2005-03-25"), updatedAt = DateTime("2005-03-25"))
                },
                loaded = it.getLoadedKeys().map{
                    OfflineKey(UserID = it.UserID, slot = it.slot, key = it.key, createdAt = DateTime("2005-03-25"), updatedAt = DateTime("2005-03-25"))
                },
                deleted = it.getDeletedKeys().map{
                    OfflineKey(UserID = it.UserID, slot = it.slot, key = it.key, createdAt = DateTime("2005-03-25"), updatedAt = DateTime("2005-03-25"))
                },
                stayUnlocked = emptyList()
            )
        },
        relock = this.getDoorAjarTiming(),
        hostHardwareID = this.getHostHardwareID(),
        battery = this.getBattery(),
        requiresCalibration = this.requiresCalibration(),
        bridge = if (this.getBridge() != null) {
            Bridge(
                id = this.getBridge().getID(),
                bridgeType = this.getBridge().deviceModel,
                isOnline = this.getBridge().isOnline(),
                firmwareVersion = this.getBridge().getFirmwareVersion(),
                isHyperbridgeEnabled = this.getBridge().isHyperbridgeEnabled(),
                bluetoothVersion = emptyList(),
                bridgeStatus = com.quabevan.model.data.bridge.BridgeStatus(
                    currentStatus = this.getBridge().getBridgeStatus()?.getCurrentStatus(),
                    updated = this.getBridge().getBridgeStatus()?.getUpdated(),
                    lastOnline = this.getBridge().getBridgeStatus()?.getLastOnline(),
                    lastOffline = this.getBridge().getBridgeStatus()?.getLastOffline()),
                canFactoryReset = null,
                canHardReset = null,
                canSoftReset = null,
                createdAtDateTime = this.getBridge().getCreatedAtDateTime(),
                mfgBridgeId = this.getBridge().getMfgBridgeId(),
                updatedAtDateTime =  null
            )
        } else {
            null
        },
        keypad = if (this.getKeypad() != null) {
            KeypadInformation(
                id = this.getKeypad().getID(),
                serial = this.getKeypad().getSerial(),
                lockId = this.getKeypad().lockID,
                firmwareVersion = this.getKeypad().getFirmwareVersion(),
                batteryLevel = this.getKeypad().getBattery().toString(),
                canFactoryReset = -1
            )
        } else {
            null
        },
        isGalileoBundle = this.isGalileoBundle(),
        isHomekitEnabled = this.getIsHomekitEnabled(),
        isZwaveEnabled = this.getZwaveEnabled(),
        protocolURL = this.getProtocolURL(),
        parametersToSet = this.getParametersToSet(),
        channel = this.getChannel(),
        remoteOperateSecret = this.getRemoteOperateSecret(),
        sku = this.getSku(),
        usesEntryCodes = this.supportsEntryCodes(),
        timezone = this.getLockTimezone().toString(),
        isInIntegrationMode = this.isIntegrationModeEnabled(),
        isAccessScheduleAllow = this.isAccessScheduleAllowed(),
        moduleEnrollmentStatusDescription = this.getModuleEnrollmentStatus()?.name,
        moduleSerialNumber = this.getModuleSerialNumber(),
        doorPositionSensorId = this.getDoorPositionSensor()?.getID()
    ))
}

fun updateEventState(state: MutableState<Lifecycle.Event>, owner: LifecycleOwner, event: Lifecycle.Event) {
    state.value = event
}

fun DisposableEffectScope.observeLifecycleEffect(
    lifecycle: Lifecycle,
    state: MutableState<Lifecycle.Event>
): DisposableEffectResult {
    // The owner argument is passed along, but only the event is written to the state.
    val observer = LifecycleEventObserver { owner, event -> updateEventState(state, owner, event)}
    // Adding an observer replays the events up to the lifecycle's current state, so the state is
    // set right away.
    lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it from outliving the composable and writing to a
    // stale state.
    return onDispose { lifecycle.removeObserver(observer) }
}

fun <T> Map<Int, T>.toSparseArrayCompat(ordered: Boolean = false): SparseArrayCompat<T> {
    // Capacity is preset to the map size to avoid regrowing while filling.
    val array = SparseArrayCompat<T>(size)
    when(ordered) {
        // append is meant for keys in ascending order; pass ordered only when the map iterates its
        // keys that way.
        true -> for ((key, value) in entries) array.append(key, value)
        else -> for ((key, value) in entries) array.put(key, value)
    }
    return array
}
