/*
 * Gathers the app's shared top-level extension functions, properties and small helpers. They keep
 * no state of their own except the KTLOG logger, which the retry loops and the Wi‑Fi check write
 * to. Network results pass from ApiResponse into the app's AuResult, and adapt converts between
 * that type and the library's AuResult. retry, coRetry and their optional variants rerun a
 * producer until a predicate accepts its result. UI helpers cover toasts, Lunabar messages,
 * visibility, fades, lock-screen window flags and rectangle squaring, and navigation helpers wrap
 * NavController popUpTo patterns and JSON-backed NavType arguments. Compose helpers register
 * lifecycle observers inside DisposableEffect and remove them on dispose, and showTimePickerDialog
 * turns a MaterialTimePicker's callbacks into one Deferred through the completeWith helpers.
 */
package com.brabefen.luna.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Base64
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.SparseArrayCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.PopUpToBuilder
import androidx.navigation.fragment.NavHostFragment
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.SetupResourceDeviceTypes
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.utils.libextensions.Lunabar
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.quabevan.ble.supporting.OfflineKey
import com.quabevan.ble.supporting.OfflineKeys
import com.quabevan.model.Bridge
import com.quabevan.model.data.lock.KeypadInformation
import com.quabevan.model.data.lock.LockData
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import com.quabevan.util.orDefault
import io.reactivex.disposables.Disposable
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.ByteString.Companion.toByteString
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.unbescape.html.HtmlEscape
import retrofit2.HttpException
import retrofit2.Response

/**
 * Shared logger: the retry helpers and isWifiEnabledAndConnected log through it, and
 * shouldShowRequestPermissionsRationale uses it when no logger is passed.
 */
val KTLOG: Logger = LoggerFactory.getLogger("KtExtensions")

val unitAction = { unit() }

/**
 * Empty composable lambda for optional content slots.
 */
val composableContent: @Composable () -> Unit = {}

/**
 * Keeps the popUpTo target itself on the back stack; navigateSingleTopPopUp relies on this.
 */
fun PopUpToBuilder.disableInclusive() {
    inclusive = false
}

/**
 * Positive-button handler for showTimePickerDialog: it completes the deferred with the picker's
 * hour and minute.
 */
fun completeWithPickedTime(deferred: CompletableDeferred<LocalTime?>, picker: MaterialTimePicker, view: View) {
    deferred.complete(LocalTime.of(picker.hour, picker.minute))
}

/**
 * Negative-button handler for showTimePickerDialog: it completes with null, so the caller sees a
 * cancel.
 */
fun completeWithNull(deferred: CompletableDeferred<LocalTime?>, view: View) {
    deferred.complete(null)
}

/**
 * Dismiss handler. A CompletableDeferred completes only once, so this null is ignored when a
 * button handler has already completed it.
 */
fun completeWithNullOnDismiss(deferred: CompletableDeferred<LocalTime?>, dialogInterface: DialogInterface) {
    deferred.complete(null)
}

/**
 * Converts the library's AuResult into the app's AuResult, carrying the value or error over. The
 * `out V` receiver lets a result of a subtype be adapted to AuResult<V>.
 */
fun <V : Any> com.quabevan.network.AuResult<out V>.adapt(): AuResult<V> {
    return when (this) {
        is com.quabevan.network.AuResult.Success -> AuResult.Success(this.value)
        is com.quabevan.network.AuResult.Failure -> AuResult.Failure(this.error)
    }
}

/**
 * The also callback receives the message before the toast is shown.
 */
inline fun Activity.alert(message: CharSequence, alertDuration: Int, also: (CharSequence) -> Unit) {
    also.invoke(message)
    Toast.makeText(this, message, alertDuration).show()
}

/**
 * Example: "  " with alternate "n/a" gives "n/a", "x" gives "x", and a null receiver with a null
 * alternate gives null.
 */
inline fun <T: CharSequence> T?.altIfNullOrBlank(alternate: T?) = if (isNullOrBlank()) alternate else this


/**
 * Any non-zero value counts as true, so both 1 and -1 give true.
 */
inline fun Int.asBoolean() = 0 != this

/**
 * Inverse of asBoolean: only 0 gives true.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun Int.asBooleanInv() = 0 == this

/**
 * Each visibility helper here maps true to the first View constant in its name and false to the
 * second; for example, true.asGoneElseVisible() is View.GONE.
 */
inline fun Boolean.asGoneElseInvisible() = if (this) View.GONE else View.INVISIBLE

inline fun Boolean.asGoneElseVisible() = if (this) View.GONE else View.VISIBLE

/**
 * true is 1 and false is 0; asIntInv below swaps them.
 */
inline fun Boolean.asInt() = if (this) 1 else 0

inline fun Boolean.asIntInv() = if (this) 0 else 1

inline fun Boolean.asInvisibleElseGone() = if (this) View.INVISIBLE else View.GONE

inline fun Boolean.asInvisibleElseVisible() = if (this) View.INVISIBLE else View.VISIBLE

/**
 * Maps true to RESULT_OK and false to RESULT_CANCELED, the codes passed to setResult.
 */
inline fun Boolean.asResultCode() = if (this) Activity.RESULT_OK else Activity.RESULT_CANCELED

inline fun Boolean.asVisibleElseGone() = if (this) View.VISIBLE else View.GONE

inline fun Boolean.asVisibleElseInvisible() = if (this) View.VISIBLE else View.INVISIBLE

/**
 * Writes the value into 8 bytes in ByteBuffer's default big-endian order, so 1L becomes
 * 0,0,0,0,0,0,0,1.
 */
inline fun Long.bytes() = ByteBuffer.allocate(Long.SIZE_BYTES).putLong(this).array()

/**
 * True when some activity handles ACTION_VIEW for the parsed URL; see resolveActivityForUrl.
 */
inline fun Context.canResolveActivityForUrl(url: String) = this.resolveActivityForUrl(url) != null

/**
 * True when startIndex + length is still an index inside the array, since skip signals an overrun
 * with a negative value. Negative arguments throw as in skip.
 */
@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
inline fun ByteArray.canSkip(startIndex: Int, length: Int) = skip(startIndex, length) > -1

/**
 * Only the first character changes, and only when it is lower case. It is titlecased with the
 * locale from LocaleUtils.currentLocale(), so "élan" becomes "Élan", while "Élan" and "" come back
 * unchanged.
 */
fun String.capitalized(): String {
    return if (isNotEmpty()) buildString {
        val firstChar = first()
        append(if (firstChar.isLowerCase()) firstChar.titlecase(LocaleUtils.currentLocale()) else firstChar.toString())
        append(substring(1))
    } else {
        this
    }
}

// Runs [execution] up to [maxAttempts] times while [retryWhen] asks for another try;
// a null result falls back to [fallback].
suspend inline fun <T, R> coOptRetry(
    maxAttempts: Int,
    delayInMillis: Long,
    input: T,
    crossinline execution: (T) -> R,
    crossinline retryWhen: (T, R) -> Boolean,
    noinline fallback: (T, R?, Exception?) -> R? = { _, _, _ -> null }
): R? {
    // With fewer than one attempt, execution runs once with no catching and no fallback, so its
    // exception or null reaches the caller as is.
    if (maxAttempts < 1) {
        return execution(input)
    }
    // attempts counts every finished try, whether it threw or was rejected. result keeps the last
    // value produced, so an attempt that throws leaves the previous value in place.
    var attempts = 0
    var result: R? = null
    var exception: Exception? = null
    do {
        try {
            result = execution(input)
            // An accepted result ends the loop at once and is returned without calling the
            // fallback.
            if (!retryWhen(input, result)) {
                exception = null
                break
            }
            // A rejected result still uses up an attempt, and no delay follows the last one.
            // Example: maxAttempts 3 with a 100 ms delay and every result rejected waits twice,
            // about 200 ms, then returns the third result because it is not null.
            attempts++
            if (attempts < maxAttempts && delayInMillis > 0) {
                delay(delayInMillis)
            }
            exception = null
        } catch (t: CancellationException) {
            // Cancellation, including the kind raised inside delay, is rethrown so the coroutine
            // stops instead of the error counting as a failed attempt.
            throw t
        } catch (t: InterruptedException) {
            throw t
        } catch (ex: Exception) {
            // Any other exception is logged and counted, and only the most recent one is kept for
            // the fallback.
            exception = ex
            attempts++
            KTLOG.warn("Execution Failed", exception)
            if (attempts < maxAttempts && delayInMillis > 0) {
                delay(delayInMillis)
            }
        }
    } while (attempts < maxAttempts)
    // The fallback runs only when no attempt left a non-null value. It receives the input, null
    // and the last exception, which is null if the final attempt did not throw.
    return when (result) {
        null -> fallback(input, result, exception)
        else -> result
    }
}

// Like coOptRetry, but throws when neither the attempts nor the fallback yield a value.
suspend inline fun <T, R> coRetry(
    maxAttempts: Int,
    delayMs: Long,
    input: T,
    crossinline producer: (T) -> R,
    crossinline retryWhen: (T, R) -> Boolean,
    noinline defaultOnFailure: (T, R?, Throwable?) -> R? = { _, _, _ -> null }
): R {
    // Same single-shot path as coOptRetry, except that the !! turns a null result into a
    // NullPointerException.
    if (maxAttempts < 1) {
        return producer(input)!!
    }
    var attempts = 0
    var result: R? = null
    var exception: Throwable? = null
    do {
        try {
            // The loop mirrors coOptRetry: rejected results and exceptions both use up an attempt,
            // and the delay only separates attempts.
            result = producer(input)
            if (!retryWhen(input, result)) {
                exception = null
                break
            }
            attempts++
            if (attempts < maxAttempts && delayMs > 0) {
                delay(delayMs)
            }
            exception = null
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: InterruptedException) {
            throw ex
        } catch (ex: Exception) {
            // Exceptions other than cancellation and interruption are stored and counted, so a
            // later attempt that succeeds still wins.
            exception = ex
            attempts++
            KTLOG.warn("Execution Failed", exception)
            if (attempts < maxAttempts && delayMs > 0) {
                delay(delayMs)
            }
        }
    } while (attempts < maxAttempts)
    // Order of fallbacks: the last non-null result, then defaultOnFailure, and only if that also
    // gives null, an exception built by orDefault from the last exception and the attempts
    // message.
    return result ?: defaultOnFailure(input, result, exception)
        ?: throw exception.orDefault("Execution failed after $maxAttempts attempts")
}

// Collects this flow into [collector] whenever the current lifecycle is at least [state].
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
    // Combines the ten flows in two groups of five, each packed into a Quintuple, and then
    // combines the two groups. Nothing is emitted until each of the ten flows has emitted once.
    // After that, any emission reruns transform with the latest value of every flow.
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
    // With these four components, `val (left, top, right, bottom) = rectF` destructures a
    // rectangle.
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

//endregion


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
    // Forwards the source through a MediatorLiveData and drops a value equal to the previous one
    // by equals. The mediator observes its source only while it has an active observer itself.
    val mediatorLiveData = MediatorLiveData<T>()

    // The state lives in this observer object, so each call gets its own lastObj and first-value
    // flag.
    val observer = object : Observer<T> {
        private var initialized = false
        private var lastObj: T? = null
        override fun onChanged(value: T) {
            val wasInitialized = initialized
            if (!wasInitialized) {
                initialized = true
            }

            // The first value always passes, even null, because lastObj starts as null and a first
            // null would otherwise look unchanged.
            if (!wasInitialized || value != lastObj) {
                lastObj = value
                // postValue hands the value to the main thread. Several posts made before it runs
                // are merged, so only the latest is delivered.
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
    // True only when the package has a launcher entry point; an installed package without one
    // gives false.
    return this.packageManager.getLaunchIntentForPackage(packageName) != null
}
//endregion

//region Gson
fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? =
    try {
        // Gson returns null for a missing key and throws ClassCastException when the member is not
        // an object. The catch turns that, and any other error, into null.
        getAsJsonObject(key)
    } catch (ignored: Exception) {
        null
    }

//endregion

fun String.encodeBase64Url(): String? {
    return try {
        // Encodes the string's UTF-8 bytes in the URL-safe alphabet, with - and _ in place of +
        // and /, on one line. Padding "=" is kept.
        Base64.encodeToString(toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    } catch (ignored: Exception) {
        null
    }
}

fun String.decodeBase64Url(): String? {
    return try {
        // Invalid Base64 or any other decoding failure gives null. The decoded bytes are read with
        // the platform default charset.
        String(Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP))
    } catch (ignored: Exception) {
        null
    }
}

fun FragmentActivity.findNavControllerCompat(@IdRes viewId: Int): NavController {
    val navHostFragment = supportFragmentManager.findFragmentById(viewId)

    // A fragment that is found but is not a NavHostFragment makes the cast throw
    // ClassCastException; a missing fragment throws IllegalStateException.
    return if (navHostFragment !== null) {
        (navHostFragment as NavHostFragment).navController
    } else {
        throw IllegalStateException("Could not find nav controller")
    }
}

/**
 * Each containsAnOwned… check here returns false for an empty list. It returns true as soon as one
 * lock is owned by the user and passes the support check named in the body.
 */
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

/**
 * Keeps, in list order, the user's owned locks that accept entry codes or inside-door PIN
 * credentials.
 */
fun List<Lock>.getListOfUserOwnedLocks(user: User): List<Lock> {
    return filter {
        it.hasOwner(user) && (it.supportsEntryCodes() || it.supportsInsideDoorPinCredentials())
    }
}

/**
 * Keeps the houses this user is the defined owner of where none of the house's owned locks is in
 * integration mode. A house with no owned locks passes.
 */
fun User.getOwnedHousesWithoutIntegratedLocks(): List<House> {
    return houses.filter { house ->
        this.isDefinedOwnerOf(house) &&
            house.ownedLocks().none {
                // A null entry in ownedLocks counts as not integrated.
                it?.isIntegrationModeEnabled() ?: false
            }
    }
}

/**
 * INVISIBLE keeps the view's layout space, while stash uses GONE to release it.
 */
inline fun View.hide() {
    this.visibility = View.INVISIBLE
}

/**
 * The closure runs only when both values are non-null, and it receives them smart-cast to non-null
 * types.
 */
inline fun <T1, T2, R> ifLet(first: T1?, second: T2?, closure: (T1, T2) -> R): R? {
    return if (first != null && second != null) closure(first, second) else null
}

fun <T : Comparable<T>> T.isAtLeast(other: T): Boolean = this >= other

fun <T : Comparable<T>> T.isAtMost(other: T): Boolean = this <= other

fun <T : Comparable<T>> T.isGreaterThan(other: T): Boolean = this > other

fun <T : Comparable<T>> T.isLessThan(other: T): Boolean = this < other

fun <T : CharSequence> T?.isNotNullOrBlank(): Boolean = !isNullOrBlank()

inline fun AuResult<*>.isUnavailableNetwork(): Boolean =
    if (this is AuResult.Failure) {
        // Only the wrapped cause is examined. A timeout or an unresolved host counts as an
        // unavailable network; any other failure, or a success, does not.
        error.cause is SocketTimeoutException || error.cause is UnknownHostException
    } else false

/**
 * An empty collection counts as all successful, since all returns true when there are no elements.
 */
inline fun Collection<AuResult<*>>.isAllSuccessful(): Boolean = all { it.isSuccessFul() }

inline fun Collection<ViewModelResult<*>>.isAllViewModelResultSuccess(): Boolean =
    all { it.isViewModelResultSuccess() }

inline fun ViewModelResult<*>.isViewModelResultSuccess(): Boolean =
    this is ViewModelResult.Success

/**
 * A null receiver, like any type not listed, maps to Error.UnknownError.
 */
inline fun Throwable?.mapToError(): Error {
    return when (this) {
        is HttpException -> Error.ServerError
        is UnknownHostException -> Error.NetworkError
        else -> Error.UnknownError
    }
}

/**
 * Logs msg with this throwable's stack trace at the chosen SLF4J level, ERROR by default.
 */
inline fun Throwable.log(
    logger: Logger,
    msg: String,
    logLevel: Slf4jLogLevel = Slf4jLogLevel.ERROR
) {
    when (logLevel) {
        Slf4jLogLevel.DEBUG -> logger.debug(msg, this)
        Slf4jLogLevel.INFO -> logger.info(msg, this)
        Slf4jLogLevel.WARN -> logger.warn(msg, this)
        Slf4jLogLevel.ERROR -> logger.error(msg, this)
    }
}

/**
 * Example: code 42 with an error whose message is "boom" logs "error-code=42; msg=boom". A null
 * error logs "msg=null" with no stack trace.
 */
inline fun <T> Logger.logErrorCode(errorCode: T, error: Throwable?) =
    error(
        "error-code=$errorCode; msg=${error?.message}",
        error
    )

inline fun <T> Logger.logWarningCode(errorCode: T, error: Throwable?) =
    warn(
        "warning-code=$errorCode; msg=${error?.message}",
        error
    )

inline fun Logger.logFragmentAlreadyExistsWarning(tag: String) =
    warn("Fragment for tag '$tag' already exists")

/**
 * Same result as !values.contains(this), built with filter; isOnTheSetOf below gives the opposite.
 */
fun <T : Enum<T>> T.isNotOnTheSetOf(values: List<T>): Boolean =
    values.filter { it == this }.isEmpty()

fun <T : Enum<T>> T.isOnTheSetOf(values: List<T>): Boolean =
    values.filter { it == this }.isNotEmpty()

inline fun NavController.navigateWithClear(route: String) {
    navigate(route) { popUpTo(0) { inclusive = true } }
}

inline fun NavController.navigateWithPopUp(toRoute: String, fromRoute: String) {
    // fromRoute and everything above it are popped before toRoute is pushed, so going back from
    // toRoute does not return to fromRoute.
    navigate(toRoute) { popUpTo(fromRoute) { inclusive = true } }
}

/**
 * Checks a single runtime permission string; it does not request it.
 */
fun Context.isPermissionGranted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Both conditions must hold: the Wi‑Fi radio is enabled, and the active network has the Wi‑Fi
 * transport. Each failing step is logged at debug level and gives false.
 */
inline fun Context.isWifiEnabledAndConnected(): Boolean {
    val wifiManager = getSystemService(Context.WIFI_SERVICE) as? WifiManager
    // takeIf turns false into null, so from here on null means disabled or unknown and non-null
    // means enabled.
    val isWifiEnabled = wifiManager?.isWifiEnabled.takeIf { it != null && it == true }

    if (isWifiEnabled != null) {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val hasWifiConnection =
            connectivityManager?.let { cm ->
                val net = cm.activeNetwork
                // activeNetwork may be null or have no capabilities. Those cases, like a cellular
                // active network, leave hasWifiConnection null.
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    .takeIf { it == true }
            }

        if (hasWifiConnection != null) return true
        else {
            KTLOG.debug("#Network: Wifi has no networkCapabilities or connection")
        }
    } else {
        KTLOG.debug("#Network: Wifi is Disabled")
    }
    return false
}

inline fun ApiResponse<*>.isSuccessFul(
    successStrategy: SuccessDeterminationStrategy = SuccessDeterminationStrategy.ACCEPT_NO_CONTENT
): Boolean {
    // ACCEPT_NO_CONTENT, the default, treats both a body and an empty response as success.
    // EXPECT_CONTENT accepts only a body, EXPECT_NO_CONTENT accepts only an empty response, and an
    // error response is never a success.
    return when (successStrategy) {
        SuccessDeterminationStrategy.ACCEPT_NO_CONTENT -> (this is ApiSuccessResponse || this is ApiEmptyResponse)
        SuccessDeterminationStrategy.EXPECT_CONTENT -> this is ApiSuccessResponse
        SuccessDeterminationStrategy.EXPECT_NO_CONTENT -> this is ApiEmptyResponse
    }
}

/**
 * Opens the store listing through ACTION_VIEW on an https link, so whichever app handles that link
 * may open it.
 */
inline fun Context.launchPlayStoreWithAppPackage(packageName: String) {
    val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
    )
    // FLAG_ACTIVITY_NEW_TASK is needed when the receiver is not an Activity, for example an
    // application context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/**
 * The same new-task ACTION_VIEW launch for any uri; no handler check is made before startActivity.
 */
inline fun Context.launchActivityIntentOnNewTask(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, uri)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

inline fun NavController.navigateUpOrAction(action: () -> Unit) {
    // navigateUp returns false when there is nothing to pop, such as at the start destination, and
    // only then does action run.
    val success = navigateUp()
    if (!success) {
        action()
    }
}

@Composable
fun Lifecycle.observeAsState(
    event: Lifecycle.Event = Lifecycle.Event.ON_ANY
): MutableState<Lifecycle.Event> {
    val lifecycle = this
    // The state holds event, ON_ANY by default, until the first lifecycle callback arrives.
    val stateObserver = remember { mutableStateOf(event) }
    // Keyed on the lifecycle, so switching to a different lifecycle instance removes the old
    // observer and registers a new one.
    DisposableEffect(lifecycle) {
        // Mirrors every lifecycle event into the remembered state
        val observer = LifecycleEventObserver { _, lifecycleEvent ->
            stateObserver.value = lifecycleEvent
        }
        // Adding the observer replays the events that lead up to the current state, so the state
        // soon reflects where the lifecycle already is.
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops the lifecycle from holding the observer and the
        // state after the composable has left composition.
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    return stateObserver
}

/**
 * Returns true only when a launch intent exists and startActivity did not throw. With no launch
 * intent it returns false without opening the store.
 */
fun Context.openApp(packageName: String): Boolean {
    return try {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            startActivity(intent)
            true
        } else {
            false
        }
    } catch (ex: ActivityNotFoundException) {
        // Only an ActivityNotFoundException from startActivity leads to the store page, and the
        // result is still false.
        launchPlayStoreWithAppPackage(packageName)
        false
    }
}


/**
 * Pairs the reified KType with a NavType that stores the value as JSON, the pair shape used for
 * typeMap entries in type-safe navigation.
 */
inline fun <reified T> kTypeNavTypePairOf(): Pair<KType, NavType<T>> {
    val json = Json
    // isNullableAllowed is false, so the argument cannot be null.
    return typeOf<T>() to object : NavType<T>(isNullableAllowed = false) {
        override fun get(bundle: Bundle, key: String): T? =
            bundle.getString(key)?.let { json.decodeFromString<T>(string = it) }

        override fun parseValue(value: String): T =
            json.decodeFromString<T>(string = value)

        override fun put(bundle: Bundle, key: String, value: T) {
            bundle.putString(key, json.encodeToString(value))
        }

        // serializeAsValue percent-encodes the JSON so that characters such as / and ? survive
        // inside a route string, while put stores the raw JSON in the Bundle.
        override fun serializeAsValue(value: T): String =
            Uri.encode(json.encodeToString(value))
    }
}

/**
 * A set of cross modules extensions
 */

/**
 * Logger for the Kotlin classes.
 */

private val LOG: Logger = createLogger()
private fun createLogger(): Logger {
    return LoggerFactory.getLogger("KtExtensions")
}

/**
 * Util method to retry a function for a configurable amount of times.
 *
 * @param maxAttempts Max number retries.
 * @param delayMs Blocking delay in milli seconds that the function waits between a failed call and the next retry
 * @param input Input of the function to execute.
 * @param producer Function to execute.
 * @param retryWhen A Method to check whether the result is a failure or not.
 * @param defaultOnFailure An optional method that produces a default value when all retries are exhausted.
 */
inline fun <T, R> optRetry(
    maxAttempts: Int,
    delayMs: Long,
    input: T,
    producer: (T) -> R,
    retryWhen: (T, R) -> Boolean,
    defaultOnFailure: (T, R?, Throwable?) -> R? = { _, _, _ ->
        null
    }
): R? {
    // if this is a no retry just attempt to get the value.
    if (maxAttempts < 1) {
        // Zero or negative maxAttempts runs producer once, with no catching and no fallback.
        return producer(input)
    }
    // The waits below use Thread.sleep, so a call from the main thread blocks that thread for
    // every delay.
    var attemptNo = 0
    var res: R? = null
    var lastException: Throwable? = null
    do {
        // currException is reset on each round, so only the exception of the final attempt reaches
        // lastException.
        var currException: Throwable? = null
        try {
            res = producer(input)
            // retryWhen true means the result is rejected: the attempt counts, and the thread
            // sleeps only if another attempt follows.
            if (retryWhen(input, res)) {
                attemptNo++
                if (attemptNo < maxAttempts) {
                    if (delayMs > 0) {
                        Thread.sleep(delayMs)
                    }
                }
            } else {
                break
            }
        } catch (ex: InterruptedException) {
            throw ex
        } catch (ex: Exception) {
            // Exceptions other than interruption are logged and counted, and res keeps the value
            // of an earlier attempt, if any.
            currException = ex
            KTLOG.warn("Execution Failed", ex)
            attemptNo++
            if (attemptNo < maxAttempts) {
                if (delayMs > 0) {
                    Thread.sleep(delayMs)
                }
            }
        }
        // Example: maxAttempts 2, where producer first throws and then returns a rejected "x". Two
        // attempts run with one sleep between them, lastException ends as null, and "x" is
        // returned.
        if (attemptNo >= maxAttempts) {
            lastException = currException
            break
        }
    } while (true)
    // defaultOnFailure is consulted only when no attempt left a non-null value.
    if (res == null) {
        // try to get a default value
        res = defaultOnFailure(input, res, lastException)
    }
    return res
}

/**
 * Util method to retry a function for a configurable amount of times.
 *
 * @param maxAttempts Max number retries.
 * @param delayMs Blocking delay in milli seconds that the function waits between a failed call and the next retry
 * @param input Input of the function to execute.
 * @param producer Function to execute.
 * @param retryWhen A Method to check whether the result is a failure or not.
 * @param defaultOnFailure An optional method that produces a default value when all retries are exhausted.
 */
inline fun <T, R> retry(
    maxAttempts: Int,
    delayMs: Long,
    input: T,
    producer: (T) -> R,
    retryWhen: (T, R) -> Boolean,
    defaultOnFailure: (T, R?, Throwable?) -> R? = { _, _, _ ->
        null
    }
): R {
    // The lambda given as optRetry's fallback either returns defaultOnFailure's value or throws.
    // The !! matters only on the maxAttempts < 1 path, where optRetry skips the fallback, so a
    // null from producer ends in a NullPointerException.
    return optRetry(maxAttempts, delayMs, input, producer, retryWhen) { value, res, lastException ->
        // fail when no default value can be produced either
        defaultOnFailure(value, res, lastException)
            ?: throw lastException.orDefault("Execution failed after $maxAttempts attempts")
    }!!
}

/**
 * call this function to keep the screen on during a composition
 */
@Composable
fun KeepScreenOn() {
    val currentContext = LocalContext.current
    // Keyed on Unit, so the flag is added once when KeepScreenOn enters composition and cleared
    // when it leaves.
    DisposableEffect(Unit) {
        // The composition's context may be a ContextWrapper, so findActivity unwraps it. If no
        // Activity is found, the window is null and neither step has an effect.
        val window = findActivity(currentContext)?.window
        // keep screen on
        window?.addFlags(FLAG_KEEP_SCREEN_ON)
        onDispose {
            window?.clearFlags(FLAG_KEEP_SCREEN_ON)
        }
    }
}

/**
 * Real List.replace method (does not update item if a replace element is not found).
 */
fun <T> List<T>.replace(with: T, predicate: (T) -> Boolean) =
    map {
        // Every matching element is replaced, not only the first, and a new list is returned; with
        // no match, the new list equals the original.
        if (predicate(it)) with else it
    }

/**
 * A simple game to get the NavController to do a popUpTo one route and not just duplicate
 * the target route in the backstack.
 */
fun NavController.popBackTo(route: String) {
    // Pushing route while popping up to route inclusively removes its existing entry and anything
    // above it, so one copy of route ends up on top.
    navigate(route) {
        popUpTo(route) {
            inclusive = true
        }
    }
}

/**
 * A method to check if we can handle a value.
 *
 */
fun Context.resolveActivityForUrl(url: String): ComponentName? {
    // Returns null when no activity handles ACTION_VIEW for the URL.
    val resolveIntentView = Intent(Intent.ACTION_VIEW)
    resolveIntentView.data = Uri.parse(url)
    return resolveIntentView.resolveActivity(packageManager)
}

/**
 * Returns this string only when [debugFlag] is set, a placeholder otherwise.
 */
inline fun String.redact(debugFlag: Boolean = false): String =
    if (!debugFlag) "REDACTED" else this

/**
 * Returns the body of a successful response; empty and error responses are passed to [failureHandler].
 */
inline fun <reified V> ApiResponse<V>.requireSuccessResponse(
    failureHandler: (ApiErrorResponse<V>) -> V = {
        throw IllegalStateException(it.toString())
    }
): V = when (this) {
    is ApiSuccessResponse -> body
    is ApiEmptyResponse -> failureHandler(
        ApiResponse.create(
            NullPointerException("Unexpected Empty Response: $rawResponse"),
            Response.success<V>(null, rawResponse)
        )
    )
    is ApiErrorResponse -> failureHandler(this)
}

/**
 * A navigation argument type that stores its value as JSON.
 */
inline fun <reified T> serializableNavType(
    isNullableAllowed: Boolean = false,
    json: Json = Json
): NavType<T> = object : NavType<T>(isNullableAllowed) {
    // get reads back the JSON string stored by put; a missing key gives null.
    override fun get(bundle: Bundle, key: String): T? =
        bundle.getString(key)?.let { json.decodeFromString<T>(it) }

    override fun parseValue(value: String): T = json.decodeFromString<T>(value)

    // The value is encoded with Uri.encode so the JSON can sit inside a route, while parseValue
    // decodes the JSON text it is given with the same json instance.
    override fun serializeAsValue(value: T): String = Uri.encode(json.encodeToString(value))

    override fun put(bundle: Bundle, key: String, value: T) {
        bundle.putString(key, json.encodeToString(value))
    }
}

/**
 * Sets every element of the array to [value] and returns the same array.
 */
fun BooleanArray.setAll(value: Boolean): BooleanArray {
    // Changes the array in place and returns the same array for chaining.
    for (i in indices) {
        this[i] = value
    }
    return this
}

/**
 * Masks the alpha channel of this color with [alpha256].
 */
fun Int.setAlpha(alpha256: Int): Int = this and ((alpha256 shl 24) or 0xffffff)

/**
 * Fills the builder with a fixed successful JSON response.
 */
fun okhttp3.Response.Builder.setCustomResponseOK(): okhttp3.Response.Builder {
    // Fills in a fixed HTTP/1.1 200 "OK" response whose JSON body has a success field holding the
    // string "true". The caller still sets the request before build().
    val body = "{\"success\":\"true\"}".toResponseBody("application/json".toMediaTypeOrNull())
    return code(200).message("OK").body(body).protocol(Protocol.HTTP_1_1)
}

fun <K, V> MutableMap<K, String>.setIfNotEmptyString(key: K, value: String?) {
    // Null and empty strings are skipped, but a blank string such as " " is stored.
    if (value != null && value.length > 0) {
        this[key] = value
    }
}

/**
 * A null value leaves any existing entry for key as it was rather than removing it.
 */
fun <K, V> MutableMap<K, V>.setIfNotNull(key: K, value: V?) {
    if (value != null) {
        this[key] = value
    }
}

/**
 * Lets the activity show over the lock screen, turn the screen on and keep it on.
 */
fun AppCompatActivity.setupShowOnLockScreen() {
    // On API 27 and later, the Activity methods set the lock-screen behaviour. Below that the
    // window flags alone do it, and they are added on every version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    }
    val activityWindow = window
    activityWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    activityWindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    activityWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    activityWindow.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
}


/**
 * Sets VISIBLE, while hide and stash set INVISIBLE and GONE.
 */
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Callback type that receives an alert's text before the toast shows.
 */
typealias CharSequenceInspector = (CharSequence) -> Unit

/**
 * Shared no-op action, alongside EMPTY_CONTENT for composable slots.
 */
val SILENT: () -> Unit = {}

val EMPTY_CONTENT: @Composable () -> Unit = {}

/**
 * The Fragment variants do nothing and return null when the fragment is not attached to an
 * activity. The Bad versions show a long toast and the Good versions a short one.
 */
fun Fragment.alertBad(message: CharSequence, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) =
    activity?.run {
        also(message)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

fun Fragment.alertGood(message: CharSequence, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) =
    activity?.run {
        also(message)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

fun Fragment.alertBad(@StringRes messageResId: Int, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) =
    activity?.run {
        // The string is resolved on the activity, so the callback sees the text rather than the
        // resource id.
        val message = getString(messageResId)
        also(message)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

fun Fragment.alertGood(@StringRes messageResId: Int, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) =
    activity?.run {
        val message = getString(messageResId)
        also(message)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

/**
 * The Activity variants follow the same long/short rule without the attachment check.
 */
fun Activity.alertBad(message: CharSequence, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) {
    also(message)
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun Activity.alertGood(message: CharSequence, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) {
    also(message)
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Activity.alertBad(@StringRes messageResId: Int, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) {
    val message = getString(messageResId)
    also(message)
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun Activity.alertGood(@StringRes messageResId: Int, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) {
    val message = getString(messageResId)
    also(message)
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun CoordinatorLayout.showMessage(
        message: Int,
        duration: Int,
        textColor: Int?,
        actionText: String?,
        onClickListener: View.OnClickListener?) {

    // The text colour and the action are set only when given, and an action with a null listener
    // is still added.
    Lunabar
            .with(this)
            .message(message)
            .duration(duration)
            .apply {
                textColor?.let {
                    textColor(it)
                }
                actionText?.let {
                    action(actionText, onClickListener)
                }
            }
            .show()
}

/**
 * Each of these system-service getters uses an unchecked cast, so a service that returns null ends
 * in an exception instead of a null.
 */
inline val Context.inflater
    get() =
        getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
inline val Context.connectivityManager
    inline get() =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

inline val Context.wifiManager: WifiManager
    inline get() =
        getSystemService(Context.WIFI_SERVICE) as WifiManager

inline val Context.notificationManager: NotificationManager
    inline get() =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/**
 * The fallback lambda runs only for an empty sequence, so blank text such as " " is returned as
 * is.
 */
inline fun CharSequence.or(or: () -> CharSequence) =
        if (isEmpty()) or() else this

/**
 * An empty sequence becomes "", and any other is converted with toString.
 */
inline val CharSequence.orToString: String
    inline get() = (this.ifEmpty { "" }).toString()

/**
 * Eager counterpart of the lambda form: orThis is evaluated at the call even when it is not used.
 */
fun CharSequence.or(orThis: CharSequence) =
        ifEmpty { orThis }

/**
 * Picks the public no-argument constructor if there is one, otherwise the first public
 * constructor, makes it accessible and calls it with params. params must fit the chosen
 * constructor, or newInstance throws IllegalArgumentException. A class with no public constructor
 * throws on constructors[0]. The safe cast gives null only if the instance is not a T.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> Class<T>.defaultConstruts(vararg params: Any?) =
        ((this.constructors.find { it.parameters.isEmpty() }
                ?: this.constructors[0])
                .apply { isAccessible = true }
                .newInstance(*params)
        ) as? T

inline val CharSequence.ignore: (CharSequence) -> Unit
    inline get() = EmptyCharSequenceInspector

/**
 * Turns a nullable callback into one that can always be called; null becomes a no-op.
 */
inline val (() -> Unit)?.silently: () -> Unit
    inline get() = this ?: {}

/**
 * With silent false, the exception is rethrown unchanged. With silent true, it is printed, handed
 * to exceptionInspector, and execution continues after the call.
 */
inline fun withSilentException(exceptionInspector: (Throwable) -> Unit, silent: Boolean, toExecute: () -> Unit) {
    try {
        toExecute()
    } catch (e: Throwable) {
        if (!silent)
            throw e
        else {
            e.printStackTrace()
            exceptionInspector(e)
        }
    }
}

/**
 * onFinal runs in finally, so it also runs when toExecute completes normally and when the
 * exception is rethrown.
 */
inline fun withSilentException(exceptionInspector: (Throwable) -> Unit, silent: Boolean, toExecute: () -> Unit, noinline onFinal: (() -> Unit)? = null) {
    try {
        toExecute()
    } catch (e: Throwable) {
        if (!silent)
            throw e
        else {
            e.printStackTrace()
            exceptionInspector(e)
        }
    } finally {
        onFinal?.invoke()
    }
}
/**
 * Same result as ||, but fallback is evaluated before the call, so it is not short-circuited.
 */
infix fun Boolean.or(fallback: Boolean) =
        if (this) true else fallback

/**
 * Finishes the activity after time milliseconds by posting to the main looper.
 */
fun FragmentActivity.finish(time: Long) {
    Handler(Looper.getMainLooper()).apply {
        postDelayed({ finish() }, time)
    }
}

/**
 * Fading out only animates alpha to 0 and leaves visibility as it was. Fading in first makes the
 * view visible at alpha 0, so it starts from fully transparent.
 */
fun View.fade(fadeOut: Boolean, duration: Long = 200) {
    if (fadeOut) {
        // setListener(null) clears a listener left by an earlier fade-in, because a
        // ViewPropertyAnimator keeps its listener across animations.
        animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(null)
    } else {
        visibility = View.VISIBLE
        alpha = 0f
        animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.VISIBLE
                    }
                })
    }
}

/**
 * Makes the rect square by shrinking its longer side ([Bound.INNER])
 * or growing its shorter side ([Bound.OUTER]) around the center.
 */
fun RectF.square(bound: Bound) {
    // Example: a 4×10 rect gives diff 6 and diffByTwo 3. INNER moves top and bottom in by 3 each,
    // making it 4×4; OUTER moves left and right out by 3 each, making it 10×10. Both keep the same
    // center.
    val width = width()
    val height = height()
    val diff = height - width

    // An already square rect is left unchanged.
    if (diff == 0f)
        return

    val diffByTwo = diff.absoluteValue / 2
    when(bound) {
        Bound.INNER -> {
            if (width < height) {
                top += diffByTwo
                bottom -= diffByTwo
            } else {
                left += diffByTwo
                right -= diffByTwo
            }
        }
        Bound.OUTER -> {
            if (width < height) {
                left -= diffByTwo
                right += diffByTwo
            } else {
                top -= diffByTwo
                bottom += diffByTwo
            }
        }
    }
}

/**
 * Exposed on the JVM under the name setSourceStateFlow.
 */
@JvmName("setSourceStateFlow")
fun <T> MutableStateFlow<PagingState>.sourceStateFlow(loadStates: CombinedLoadStates) {
    // The loading flag follows refresh only. The error is the first one found among append,
    // prepend and refresh, in that order. The end flag needs both append and prepend to report the
    // end of pagination.
    value = PagingState(loadStates.refresh is LoadState.Loading,
        (loadStates.append as? LoadState.Error)?.error ?: (loadStates.prepend as? LoadState.Error)?.error
            ?: (loadStates.refresh as? LoadState.Error)?.error,
        loadStates.append.endOfPaginationReached && loadStates.prepend.endOfPaginationReached)
}

/**
 * Returns the same instance typed as a read-only StateFlow.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun <T> StateFlow<T>.copy(): StateFlow<T> = this

/**
 * Splits only on single spaces, so "a  b" keeps an empty part and its double space. Each part gets
 * an upper-cased first character, so "hello wORLD" becomes "Hello WORLD"; null gives null.
 */
fun String?.capitalizeWords() = this?.split(" ")
        ?.joinToString(" ") { part ->
            part.replaceFirstChar { first -> first.uppercase() } }

/**
 * An empty response and an error response both fail. A body is a success only when
 * responseSuccess() is true; otherwise its message becomes the failure's exception message.
 */
fun ApiResponse<SuccessResponse>.toAuResult(): AuResult<Unit> {
    return when (this) {
        is ApiEmptyResponse -> AuResult.Failure(NullPointerException("Response body is empty"))
        is ApiErrorResponse -> AuResult.Failure(error)
        is ApiSuccessResponse -> {
            if (body.responseSuccess()) {
                AuResult.Success(Unit)
            } else {
                AuResult.Failure(Exception(body.message))
            }
        }
    }
}

/**
 * Inverse of the earlier adapt: converts the app's AuResult into the library's, carrying the value
 * or error over.
 */
fun <V : Any> AuResult<V>.adapt(): com.quabevan.network.AuResult<V> =
    when (this) {
        is AuResult.Success -> com.quabevan.network.AuResult.Success(value)
        is AuResult.Failure -> com.quabevan.network.AuResult.Failure(error)
    }

/**
 * Builds the app Rule from a library rule, using the recurring factory when recurrenceDays is
 * present and the one-off factory otherwise.
 */
fun com.quabevan.model.supporting.credentials.schedule.Rule.adapt(
    defaultTimeZoneIfOriginalNotPresent: DateTimeZone
): Rule =
    (if (recurrenceDays != null) {
        // A missing start or end becomes the time of conversion, a missing original time zone
        // becomes the given default, and the library rule's id is copied onto the result in both
        // branches.
        Rule.create(
            startDateTime ?: DateTime.now(),
            endDateTime ?: DateTime.now(),
            recurrenceDays ?: DateTimeUtil.allTheDaysOfTheWeekBiWeekly,
            originalTimeZone ?: defaultTimeZoneIfOriginalNotPresent
        )
    } else {
        Rule.create(
            startDateTime ?: DateTime.now(),
            endDateTime ?: DateTime.now(),
            originalTimeZone ?: defaultTimeZoneIfOriginalNotPresent
        )
    }).also { it.setIdentifier(id) }

fun <T> collectOnLifecycle(
    lifecycleOwner: LifecycleOwner,
    flow: Flow<T>,
    collector: FlowCollector<T>
) {
    // Collection runs in lifecycleScope, so it continues while the owner is stopped and ends only
    // when that scope is cancelled on destroy.
    lifecycleOwner.lifecycleScope.launch { flow.collect(collector) }
}

fun CoordinatorLayout.showMessage(
    message: String,
    duration: Int = 0,
    textColor: Int? = null,
    actionText: String? = null,
    onClickListener: View.OnClickListener? = null
) {
    // Text overload: duration defaults to 0, and the colour and action are applied only when
    // given.
    val lb = Lunabar.with(this).message(message).duration(duration)
    if (textColor != null) {
        lb.textColor(textColor)
    }
    if (actionText != null) {
        lb.action(actionText, onClickListener)
    }
    lb.show()
}

fun FragmentManager.showTimePickerDialog(
    is24Hr: Boolean,
    startTime: LocalTime
): Deferred<LocalTime?> {
    // The deferred is returned at once; the caller awaits it to get the chosen time, or null on
    // cancel or dismiss.
    val deferred = CompletableDeferred<LocalTime?>()
    val picker = MaterialTimePicker.Builder()
        .setTimeFormat(if (is24Hr) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H)
        .setHour(startTime.hour)
        .setMinute(startTime.minute)
        .setTheme(R.style.Theme_AUTalking_MaterialTimePickerDialog)
        .build()
    // Listener order does not matter, because complete is first-wins: after a positive click, the
    // later dismiss callback cannot replace the picked time with null.
    picker.addOnPositiveButtonClickListener { completeWithPickedTime(deferred, picker, it) }
    picker.addOnNegativeButtonClickListener { completeWithNull(deferred, it) }
    picker.addOnDismissListener { completeWithNullOnDismiss(deferred, it) }
    // Shows the dialog fragment in this FragmentManager under the tag "MaterialTimePickerDialog".
    picker.show(this, "MaterialTimePickerDialog")
    return deferred
}

@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
fun ByteArray.skip(startIndex: Int, length: Int): Int {
    // A negative start throws IndexOutOfBoundsException, and a negative length throws
    // IllegalArgumentException.
    if (startIndex < 0) throw IndexOutOfBoundsException("start-index($startIndex) cannot be negative")
    require(length >= 0) { "length($length) cannot be negative" }
    // Returns the index reached, or a negative number when it lands at or past the end. With size
    // 10: start 3 and length 6 give 9; start 3 and length 7 give 10 - 10 - 1 = -1; start 8 and
    // length 5 give -4.
    return when (startIndex + length) {
        // past the end of the array a negative value is returned
        in size..Int.MAX_VALUE -> size - (startIndex + length) - 1
        else -> startIndex + length
    }
}
/**
 * Returns true when the skip stays inside the array and throws ArraySkipException otherwise, so it
 * never returns false.
 */
@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
fun ByteArray.skipCheck(startIndex: Int, length: Int): Boolean {
    return when {
        canSkip(startIndex, length) -> true
        else -> throw ArraySkipException(size, startIndex, length)
    }
}
/**
 * Integer variant of RectF.square, with INNER as the default; a difference of 0 or 1 pixel is left
 * as it is.
 */
fun Rect.square(bound: Bound = Bound.INNER) {
    val dh = height() - width()
    // if difference is 1, rect dimensions are around the same, so ignore this
    if (abs(dh) <= 1) return
    // Halving truncates, so an odd difference is not fully closed: 10×15 gives newDiff 2 and ends
    // as 10×11.
    val newDiff = abs(dh) / 2
    when (bound) {
        Bound.INNER -> {
            if (width() < height()) {
                // make height the same as width
                top += newDiff
                bottom -= newDiff
            } else {
                // make width the same as height
                left += newDiff
                right -= newDiff
            }
        }
        Bound.OUTER -> {
            if (width() < height()) {
                // make width the same as height
                left -= newDiff
                right += newDiff
            } else {
                // make height the same as width
                top -= newDiff
                bottom += newDiff
            }
        }
    }
}
/**
 * GONE removes the view from layout, unlike hide.
 */
fun View.stash() {
    visibility = View.GONE
}
fun Lock.supportRemoteConnectWithPageLife(): Boolean = this.hasHub() || this.hasAzureDragonModule()
// Follows the chain of wrapped base contexts until an Activity is found
private fun findActivity(context: Context): Activity? {
    // Recurses through ContextWrapper.baseContext until it reaches an Activity. A context that
    // never leads to one, such as the application context, gives null.
    when (context) {
        is Activity   -> return context
        !is ContextWrapper -> return null
        else               -> return findActivity(context.baseContext)
    }
}

/**
 * Returns [function]'s value if the receiver is true, or null otherwise.
 */
inline fun <T> Boolean?.then(function: () -> T): T? {
    // A null receiver counts as false, so function runs only for true.
    return if (this == true) function() else null
}

/**
 * Maps one to one, except that WINDOW_ZIGBEE_MODULE and WINDOW_ACTUATOR_REMOTE both map to
 * WINDOW_ACTUATOR_REMOTE. Several names also change, for example ALARM to ALARM_HUB and
 * INDOOR_SIREN to INTERNAL_SIREN.
 */
fun SetupResourceDeviceTypes.toAAEDevice(): AAEDeviceType {
      when (this){
        SetupResourceDeviceTypes.LOCK -> return AAEDeviceType.LOCK
        SetupResourceDeviceTypes.DOORBELL-> return AAEDeviceType.DOORBELL
        SetupResourceDeviceTypes.KEYPAD -> return AAEDeviceType.KEYPAD
        SetupResourceDeviceTypes.BRIDGE -> return AAEDeviceType.BRIDGE
        SetupResourceDeviceTypes.CHIME -> return AAEDeviceType.CHIME
        SetupResourceDeviceTypes.WINDOW_ACTUATOR_HUB -> return AAEDeviceType.WINDOW_ACTUATOR_HUB
        SetupResourceDeviceTypes.ALARM -> return AAEDeviceType.ALARM_HUB
        SetupResourceDeviceTypes.INDOOR_CONTACT -> return AAEDeviceType.INDOOR_CONTACT
        SetupResourceDeviceTypes.OUTDOOR_CONTACT -> return AAEDeviceType.OUTDOOR_CONTACT
        SetupResourceDeviceTypes.BREAK_IN_SENSOR -> return AAEDeviceType.BREAK_IN_SENSOR
        SetupResourceDeviceTypes.BUTTON -> return AAEDeviceType.BUTTON
        SetupResourceDeviceTypes.ALARM_KEYPAD -> return AAEDeviceType.ALARM_KEYPAD
        SetupResourceDeviceTypes.KEYFOB -> return AAEDeviceType.KEYFOB
        SetupResourceDeviceTypes.INDOOR_MOTION_SENSOR -> return AAEDeviceType.ALARM_PIR_INDOOR
        SetupResourceDeviceTypes.OUTDOOR_MOTION_SENSOR ->return AAEDeviceType.ALARM_PIR_OUTDOOR
        SetupResourceDeviceTypes.INDOOR_SIREN  -> return AAEDeviceType.INTERNAL_SIREN
        SetupResourceDeviceTypes.OUTDOOR_SIREN-> return AAEDeviceType.EXTERNAL_SIREN
        SetupResourceDeviceTypes.SMOKE_SENSOR -> return AAEDeviceType.SMOKE_SENSOR
        SetupResourceDeviceTypes.WINDOW_ZIGBEE_MODULE -> return AAEDeviceType.WINDOW_ACTUATOR_REMOTE
        SetupResourceDeviceTypes.WINDOW_ACTUATOR -> return AAEDeviceType.WINDOW_ACTUATOR_WA
        SetupResourceDeviceTypes.DOOR_POSITION_SENSOR -> return AAEDeviceType.DOOR_POSITION_SENSOR
        SetupResourceDeviceTypes.WINDOW_ACTUATOR_REMOTE -> return AAEDeviceType.WINDOW_ACTUATOR_REMOTE
      }
}

/**
 * Copies the plain text, then converts only bold, italic, bold-italic, underline and
 * foreground-colour spans into SpanStyles over the same ranges. Any other span, such as a link or
 * size span, is dropped.
 */
fun Spanned.toAnnotatedString(): AnnotatedString {
    val builder = AnnotatedString.Builder()
    builder.append(this.toString())
    // Asking for Any returns every span type, and the when below picks the ones it converts.
    val spans = this.getSpans(0, length, Any::class.java)
    spans.forEach {
        val start = getSpanStart(it)
        val end = getSpanEnd(it)
        when (it) {
            is StyleSpan -> when (it.style) {
                // A StyleSpan with normal style adds nothing.
                Typeface.BOLD -> builder.addStyle(
                    SpanStyle(fontWeight = FontWeight.Bold),
                    start,
                    end
                )
                Typeface.ITALIC -> builder.addStyle(
                    SpanStyle(fontStyle = FontStyle.Italic),
                    start,
                    end
                )
                Typeface.BOLD_ITALIC -> builder.addStyle(
                    SpanStyle(
                        fontWeight = FontWeight.Bold,
                        fontStyle = FontStyle.Italic
                    ), start, end
                )
            }
            is UnderlineSpan -> builder.addStyle(
                SpanStyle(textDecoration = TextDecoration.Underline),
                start,
                end
            )
            is ForegroundColorSpan -> builder.addStyle(
                SpanStyle(color = Color(it.foregroundColor)),
                start,
                end
            )
        }
    }
    return builder.toAnnotatedString()
}

/**
 * An empty response succeeds only when defaultIfEmpty is non-null; otherwise it fails with a
 * NullPointerException.
 */
inline fun <reified T> ApiResponse<out T>.toAuResult(
    defaultIfEmpty: T? = null,
    transformError: (Int?, Throwable?, ResponseBody?) -> Throwable = { _, _, _ -> Throwable() }
): AuResult<T> {
    // Unless transformError is supplied, an error response fails with a new Throwable that carries
    // none of code, error or errorBody.
    val result = when (this) {
        is ApiEmptyResponse -> if (defaultIfEmpty != null) AuResult.Success(defaultIfEmpty) else AuResult.Failure(NullPointerException("Response body is empty"))
        is ApiSuccessResponse -> AuResult.Success(body)
        is ApiErrorResponse -> AuResult.Failure(transformError(code, error, errorBody))
    }
    return result
}

/**
 * Error responses try to parse the error body into E with Gson, then pass it to transformError
 * together with the status code and the original error.
 */
inline fun <reified T, reified E : Any> ApiResponse<out T>.toAuResultGson(
    defaultIfEmpty: T? = null,
    transformError: (Int?, Throwable?, E?) -> Throwable
): AuResult<T> {
    return when (this) {
        is ApiEmptyResponse -> if (defaultIfEmpty != null) AuResult.Success(defaultIfEmpty) else AuResult.Failure(NullPointerException("Response body is empty"))
        is ApiSuccessResponse -> AuResult.Success(body)
        is ApiErrorResponse -> {
            val cd = code
            val err = error
            val body = errorBody
            // string() consumes the OkHttp body, so errorBody cannot be read again after this
            // point.
            val json = runCatching { Gson().fromJson(body?.string(), E::class.java) }
            AuResult.Failure(
                when {
                    // A parse that throws keeps the original error. A parse that yields null, as
                    // with an empty body, returns a failure with the original error straight from
                    // the function.
                    json.isSuccess -> transformError(cd, err, json.getOrNull() ?: return AuResult.Failure(err))
                    else            -> err
                }
            )
        }
    }
}

/**
 * Looks up the constant by name through enumValueOrNull; a name with no match gives null.
 */
inline fun <reified T : Enum<T>> String.toEnum(): T? {
    return enumValueOrNull<T>(this)
}

/**
 * Skips strings that match no constant and keeps the rest in input order, so ["A", "x", "B"] gives
 * two entries when only A and B exist.
 */
inline fun <reified T : Enum<T>> List<String>.toEnumList(): List<T> {
    val list = mutableListOf<T>()
    this.forEach {
        val enumValue = it.toEnum<T>()
        enumValue?.let {
            list += enumValue
        }
    }
    return list
}

/**
 * okio's hex output is lower case: [0x0A, 0xFF] gives "0aff", or "0AFF" with uppercase.
 */
fun ByteArray.toHexString(uppercase: Boolean = false): String =
        if (uppercase) toByteString().hex().uppercase(Locale.US) else toByteString().hex()

/**
 * Wraps any value, including null, in a new LiveData that holds it as its initial value.
 */
fun <T> T.toLiveData(): LiveData<T> = toMutableLiveData()

/**
 * Drops the seconds: 13:45:59 is 49559 seconds, which gives 825.
 */
fun LocalTime.toMinuteOfDay() = toSecondOfDay() / 60

fun <T> T.toMutableLiveData(): MutableLiveData<T> = MutableLiveData(this)

/**
 * Convert a map to SparseArray
 * [ordered] 'true' will use append(Int, T), 'false' will use put(Int, T)
 */
fun <T> Map<Int, T>.toSparseArray(ordered: Boolean): SparseArray<T> {
    // The initial capacity matches the map size, so the array does not need to grow.
    val sparseArray = SparseArray<T>(this.size)
    when {
        // append is cheaper when keys arrive in ascending order, and SparseArray.append falls back
        // to put for a key not above the last one, so an unordered map still gives the same
        // content.
        ordered -> for ((k, v) in this) sparseArray.append(k, v)
        else -> for ((k, v) in this) sparseArray.put(k, v)
    }
    return sparseArray
}

// Kotlin extension methods
@Suppress("UNCHECKED_CAST")
@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
fun <T> Array<T>.skip(startIndex: Int, length: Int): Int {
    /*  Calculates the index that lies a specified number of "subsequent elements"
    *   forward from the startIndex.
    *   If the calculated index reaches or exceeds the Array's size, a negative value is returned instead.
    */
    return when {
        // Array variant of skip with the same rules: for size 5, start 2 and length 2 give 4,
        // while start 2 and length 3 give -1.
        startIndex < 0 -> throw IndexOutOfBoundsException("start-index($startIndex) cannot be negative")
        length < 0 -> throw IllegalArgumentException("length($length) cannot be negative")
        else -> {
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
    // canSkip is true exactly when skip returns 0 or more.
    return this.skip(startIndex, length) > -1
}

/*
 * Guarded approach to skipping forward through elements within an Array from a reference index
 * by an arbitrary number of places; throws an ArraySkipException when that is not possible.
 */
@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
fun <T> Array<T>.skipCheck(startIndex: Int, length: Int): Boolean {
    // Inside with, `this` is the Boolean from canSkip, so the when returns true or throws
    // ArraySkipException carrying the array size.
    with(this.canSkip(startIndex, length)) {
        when (true) {
            this -> return true
            else -> throw ArraySkipException(arraySize = this@skipCheck.size, startIndex, length)
        }
    }
}

/**
 * Three-value ifLet, whose closure may itself return null.
 */
fun <T1, T2, T3, R> ifLet(p1: T1?, p2: T2?, p3: T3?, closure: (T1, T2, T3) -> R?): R? {
    return if (p1 != null && p2 != null && p3 != null) closure(p1, p2, p3) else null
}

/**
 * Four-value ifLet: any null argument skips the closure.
 */
fun <T1, T2, T3, T4, R> ifLet(p1: T1?, p2: T2?, p3: T3?, p4: T4?, closure: (T1, T2, T3, T4) -> R): R? {
    return if (p1 != null && p2 != null && p3 != null && p4 != null) closure(p1, p2, p3, p4) else null
}

/**
 * Fills the array index by index from the initializer: setAll { it % 2 == 0 } on four elements
 * gives true, false, true, false.
 */
fun BooleanArray.setAll(booleanArrayInitializer: (Int) -> Boolean): BooleanArray {
    for (i in 0 until size) {
        this[i] = booleanArrayInitializer(i)
    }
    return this
}

@Suppress("UNCHECKED_CAST")
fun Disposable?.tryDispose() {
    // A null receiver or one already disposed is left alone; only a live disposable is disposed.
    this?.let { d ->
        when (d.isDisposed) {
            false -> d.dispose()
            else -> null
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Gson.tryFromJson(message: String, classOf: Class<T>): T? {
    // Any parse exception gives null, and Gson also returns null for an empty string.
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
    // checked nor logged. An empty list gives false.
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

/**
 * Infix form, as in `flag then label`. value is evaluated even when the receiver is false or null,
 * which then gives null.
 */
@Suppress("NOTHING_TO_INLINE")
inline infix fun <T> Boolean?.then(value: T): T? {
    return if (this == true) value else null
}

// Returns the receiver unchanged; the debug option is not applied.
fun <T> T.withDebugOption(debugOption: T): T {
    return this
}

//Kotlin extensions methods
@Suppress("UNCHECKED_CAST", "NAME_SHADOWING")
fun String.unescape(): String {
    // Replaces HTML character references through unbescape, so "&lt;b&gt;" becomes "<b>".
    return HtmlEscape.unescapeHtml(this)
}

/**
 * Pops up to destination id 0 without the inclusive flag that navigateWithClear sets.
 */
fun NavOptionsBuilder.resetBackStack() {
    popUpTo(0)
}

/**
 * The route stays on the stack because inclusive is disabled, while entries above it are popped,
 * and launchSingleTop avoids a second copy of the destination on top.
 */
fun NavOptionsBuilder.navigateSingleTopPopUp(route: String) {
    launchSingleTop = true
    popUpTo(route) { disableInclusive() }
}

inline fun <reified T : Enum<T>> Int?.toEnum(valueExtractor: (T) -> Int?): T? {
    return null
}

/**
 * Pops route itself as well as the entries above it.
 */
fun NavOptionsBuilder.popUpToInclusive(route: String) {
    popUpTo(route) { inclusive = true }
}

/**
 * Returns null without calling also when the fragment is not attached, and Unit after showing the
 * toast otherwise.
 */
fun Fragment.alert(
    message: CharSequence,
    alertDuration: Int,
    also: (CharSequence) -> Unit = EmptyCharSequenceInspector::invoke
): Unit? {
    return activity?.let {
        also(message)
        Toast.makeText(it, message, alertDuration).show()
    }
}

/**
 * Resolves the resource to text first, so also receives the same string that is shown.
 */
fun Activity.alert(
    @StringRes messageResId: Int,
    alertDuration: Int,
    also: (CharSequence) -> Unit = EmptyCharSequenceInspector::invoke
) {
    val message = getString(messageResId)
    also(message)
    Toast.makeText(this, message, alertDuration).show()
}

/**
 * Only Success counts, so every Failure is unsuccessful.
 */
fun AuResult<*>.isSuccessFul(): Boolean {
    return (this is AuResult.Success)
}

/**
 * Copies this app Lock into the library's LockData and lets Lock.Factory.fromLockData build the
 * library Lock from it.
 */
fun Lock.adapt() : com.quabevan.model.Lock {

    // calibrated is the inverse of requiresCalibration, and the battery level is widened to
    // Double.
    return com.quabevan.model.Lock.Factory.fromLockData( LockData(
        id = this.getID(),
        serial= this.getSerial(),
        name = this.getName(),
        houseId = this.getHouseID(),
        houseName = this.getHouseName(),
        offlineKeys = this.let {
            // Created, loaded and deleted offline keys are copied entry by entry with user, slot
            // and key, and the createdhk list is left empty.
            OfflineKeys(
                created = it.getCreatedKeys().map{
                    OfflineKey(userId = it.UserID, slot = it.slot, key = it.key, created = DateTime("2005-03-25"), loaded = DateTime("2005-03-25"))
                },
                loaded = it.getLoadedKeys().map{
                    OfflineKey(userId = it.UserID, slot = it.slot, key = it.key, created = DateTime("2005-03-25"), loaded = DateTime("2005-03-25"))
                },
                deleted = it.getDeletedKeys().map{
                    OfflineKey(userId = it.UserID, slot = it.slot, key = it.key, created = DateTime("2005-03-25"), loaded = DateTime("2005-03-25"))
                },
                createdhk = emptyList()
            )
        },
        doorAjarTiming = this.getDoorAjarTiming(),
        hostHardwareId = this.getHostHardwareID(),
        battery = this.getBattery().toDouble(),
        calibrated = !this.requiresCalibration(),
        connectedBridge = if (this.getBridge() != null) {
            // When a bridge is present, it is copied with its status times, while its lock list,
            // app id, MAC address, authentication token and updatedAt stay empty or null.
            Bridge(
                id = this.getBridge().getID(),
                deviceModel = this.getBridge().deviceModel,
                isOperative = this.getBridge().isOnline(),
                firmwareVersion = this.getBridge().getFirmwareVersion(),
                supportsHyperBridge = this.getBridge().isHyperbridgeEnabled(),
                locks = emptyList(),
                status = com.quabevan.model.data.bridge.BridgeStatus(
                    currentState = this.getBridge().getBridgeStatus()?.getCurrentStatus(),
                    updatedAt = this.getBridge().getBridgeStatus()?.getUpdated(),
                    lastOnlineAt = this.getBridge().getBridgeStatus()?.getLastOnline(),
                    lastOfflineAt = this.getBridge().getBridgeStatus()?.getLastOffline()),
                appId = null,
                wifiMacAddress = null,
                bridgeAuthenticationToken = null,
                createdAt = this.getBridge().getCreatedAtDateTime(),
                mfgBridgeId = this.getBridge().getMfgBridgeId(),
                updatedAt =  null
            )
        } else {
            null
        },
        connectedKeypad = if (this.getKeypad() != null) {
            // The keypad's battery goes in as text in interpretedBatteryLevel, and rawBatteryLevel
            // is fixed at -1.
            KeypadInformation(
                id = this.getKeypad().getID(),
                serialNumber = this.getKeypad().getSerial(),
                lockId = this.getKeypad().lockID,
                firmwareVersion = this.getKeypad().getFirmwareVersion(),
                interpretedBatteryLevel = this.getKeypad().getBattery().toString(),
                rawBatteryLevel = -1
            )
        } else {
            null
        },
        isGalileo = this.isGalileoBundle(),
        isHomeKitEnabled = this.getIsHomekitEnabled(),
        isZWaveEnabled = this.getZwaveEnabled(),
        messagingUrl = this.getProtocolURL(),
        parametersToSet = this.getParametersToSet(),
        pubsubChannel = this.getChannel(),
        remoteOperateSecret = this.getRemoteOperateSecret(),
        sku = this.getSku(),
        supportsEntryCodes = this.supportsEntryCodes(),
        timezone = this.getLockTimezone().toString(),
        integrationMode = this.isIntegrationModeEnabled(),
        accessScheduleAllowed = this.isAccessScheduleAllowed(),
        moduleEnrollmentStatus = this.getModuleEnrollmentStatus()?.name,
        moduleSerialNumber = this.getModuleSerialNumber(),
        doorPositionSensorID = this.getDoorPositionSensor()?.ID
    ))
}

/**
 * Writes the latest lifecycle event into state.
 */
fun updateEventState(state: MutableState<Lifecycle.Event>, owner: LifecycleOwner, event: Lifecycle.Event) {
    state.value = event
}

/**
 * Call inside a DisposableEffect block; the returned onDispose result removes the observer when
 * the effect leaves or restarts.
 */
fun DisposableEffectScope.observeLifecycleEffect(
    lifecycle: Lifecycle,
    state: MutableState<Lifecycle.Event>
): DisposableEffectResult {
    // The observer forwards each event to updateEventState.
    val observer = LifecycleEventObserver { owner, event -> updateEventState(state, owner, event)}
    lifecycle.addObserver(observer)
    return onDispose { lifecycle.removeObserver(observer) }
}

/**
 * Same as toSparseArray but builds a SparseArrayCompat, and it uses put, the unordered path, by
 * default.
 */
fun <T> Map<Int, T>.toSparseArrayCompat(ordered: Boolean = false): SparseArrayCompat<T> {
    val array = SparseArrayCompat<T>(size)
    when(ordered) {
        true -> for ((key, value) in entries) array.append(key, value)
        else -> for ((key, value) in entries) array.put(key, value)
    }
    return array
}

/** Makes a when used as a statement exhaustive: the compiler then asks for every case. */
val <T> T.exhaustive: T
    get() = this
