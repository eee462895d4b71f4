package com.brabefen.luna.utils

import android.content.Context
import android.graphics.RectF
import android.util.Base64
import android.view.View
import androidx.annotation.IdRes
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot

fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> combine10(
    flow: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    flow4: Flow<T4>,
    flow5: Flow<T5>,
    flow6: Flow<T6>,
    flow7: Flow<T7>,
    flow8: Flow<T8>,
    flow9: Flow<T9>,
    flow10: Flow<T10>,
    transform: suspend (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10) -> R
): Flow<R> {
    // combine() has typed overloads for at most five flows, so the ten flows are combined as two
    // groups of five and then merged. Nothing is emitted until all ten flows have emitted at least
    // once.
    return combine(
        combine(
            flow,
            flow2,
            flow3,
            flow4,
            flow5
        ) { f1, f2, f3, f4, f5 -> Quintuple(f1, f2, f3, f4, f5) },
        combine(
            flow6,
            flow7,
            flow8,
            flow9,
            flow10
        ) { f6, f7, f8, f9, f10 -> Quintuple(f6, f7, f8, f9, f10) }
    ) { t1, t2 ->
        transform(
            t1.t1,
            t1.t2,
            t1.t3,
            t1.t4,
            t1.t5,
            t2.t1,
            t2.t2,
            t2.t3,
            t2.t4,
            t2.t5
        )
    }
}

//region RectF
/**
 * getter: returns the left value of the rectangle
 */
operator fun RectF.component1(): Float {
    return left
}

/**
 * getter: returns the top value of the rectangle
 */
operator fun RectF.component2(): Float {
    return top
}

/**
 * getter: returns the right value of the rectangle
 */
operator fun RectF.component3(): Float {
    return right
}

/**
 * getter: returns the bottom value of the rectangle
 */
operator fun RectF.component4(): Float {
    return bottom
}


/**
 * An extension on RectF which expands it to the bounds of a Circle that would fully encompass the Rectangle
 */
fun RectF.encapsulatingCircle(roundUp: Boolean = false) {
    val currentWidth = width()
    val currentHeight = height()

    // The diagonal of the rectangle is the diameter of its circumscribed circle. For example, a 6
    // x 8 rectangle gives a diameter of 10, a width padding of 2 and a height padding of 1.
    val diameter = hypot(currentWidth, currentHeight)

    val widthPadding = (diameter - currentWidth) / 2f
    val heightPadding = (diameter - currentHeight) / 2f

    // Equal padding on opposite sides keeps the centre fixed, so the result is a square whose side
    // equals the diameter.
    this.left = left - widthPadding
    this.right += widthPadding

    this.top = top - heightPadding
    this.bottom += heightPadding

    if (roundUp) {
        // Rounding goes outward on every edge, so it can only grow the square and never cut into
        // the circle.
        this.left = floor(this.left.toDouble()).toFloat()
        this.right = ceil(this.right.toDouble()).toFloat()
        this.top = floor(this.top.toDouble()).toFloat()
        this.bottom = ceil(this.bottom.toDouble()).toFloat()
    }
}
//endregion

val KTLOG: Logger = LoggerFactory.getLogger("KtExtensions")
val doNothing0: () -> Unit = {}
val doNothing0Composable: @Composable () -> Unit = {}

//region View
fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}
//endregion

//region LiveData
fun <T> LiveData<T>.distinctUntilChanged(): LiveData<T> {
    val mediatorLiveData = MediatorLiveData<T>()

    val observer = object : Observer<T> {
        private var initialized = false
        private var lastObj: T? = null
        override fun onChanged(value: T) {
            // The flag lets the first value through even when it is null. Otherwise lastObj's
            // initial null would make a first null look unchanged.
            val wasInitialized = initialized
            if (!wasInitialized) {
                initialized = true
            }

            if (!wasInitialized || value != lastObj) {
                lastObj = value
                // postValue delivers on the main thread, and several posts made before delivery
                // collapse into the latest value.
                mediatorLiveData.postValue(value)
            }
        }
    }
    mediatorLiveData.addSource(this, observer)

    return mediatorLiveData
}
//endregion

//region Context
fun Context.doesPackageExistWithLauncherIntent(packageName: String): Boolean {
    return this.packageManager.getLaunchIntentForPackage(packageName) != null
}
//endregion

//region Gson
fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? =
    try {
        // A missing key yields null, and a value that is not an object throws ClassCastException,
        // which is turned into null here.
        getAsJsonObject(key)
    } catch (ignored: Exception) {
        null
    }



//endregion

fun String.encodeBase64Url(): String? {
    return try {
        Base64.encodeToString(toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    } catch (ignored: Exception) {
        null
    }
}

fun String.decodeBase64Url(): String? {
    return try {
        // Malformed input makes decode throw IllegalArgumentException, and null is returned
        // instead.
        String(Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP))
    } catch (ignored: Exception) {
        null
    }
}

fun FragmentActivity.findNavControllerCompat(@IdRes viewId: Int): NavController {
    val navHostFragment = supportFragmentManager.findFragmentById(viewId)

    // Only a missing fragment raises IllegalStateException. A fragment that is not a
    // NavHostFragment fails the cast instead.
    return if (navHostFragment !== null) {
        (navHostFragment as NavHostFragment).navController
    } else {
        throw IllegalStateException("Could not find nav controller")
    }
}

fun List<Lock>.containsAnOwnedFingerprintOnlyLock(user: User): Boolean {
    return any { it.hasOwner(user) && it.supportsFingerprintOnlyAccess() }
}

fun List<Lock>.containsAnOwnedFaceOnlyLock(user: User): Boolean {
    return any { it.hasOwner(user) && it.supportsFaceOnlyAccess() }
}

fun List<Lock>.containsAnOwnedExternalFingerprintOnlyLock(user: User): Boolean {
    return any { it.hasOwner(user) && it.supportsExternalFingerprintOnlyAccess() }
}

fun List<Lock>.containsAnOwnedPalmOnlyLock(user: User): Boolean {
    return any { it.hasOwner(user) && it.supportsPalmOnlyAccess() }
}

fun List<Lock>.containsAnOwnedRfidOnlyLock(user: User): Boolean {
    return any { it.hasOwner(user) && it.supportsRFIDOnlyAccess() }
}

fun List<Lock>.containsAnOwnedEntryCodedLock(user: User): Boolean {
    return any { it.hasOwner(user) && it.supportsEntryCodes() }
}

fun List<Lock>.containsAnOwnedHandleCodeLock(user: User): Boolean {
    return any { it.hasOwner(user) && it.supportsInsideDoorPinCredentials() }
}

fun List<Lock>.getListOfUserOwnedLocks(user: User): List<Lock> {
    return filter {
        it.hasOwner(user) && (it.supportsEntryCodes() || it.supportsInsideDoorPinCredentials())
    }
}

fun User.getOwnedHousesWithoutIntegratedLocks(): List<House> {
    return houses.filter { house ->
        this.isDefinedOwnerOf(house) &&
            house.ownedLocks().none {
                // Null entries count as locks without integration mode.
                it?.isIntegrationModeEnabled() ?: false
            }
    }
}
