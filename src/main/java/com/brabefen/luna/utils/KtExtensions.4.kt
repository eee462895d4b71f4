package com.brabefen.luna.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import androidx.navigation.NavType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@JvmField
val KTLOG: Logger = LoggerFactory.getLogger("KtExtensions")

/**
 * INVISIBLE keeps the view's layout space, so surrounding views do not shift.
 */
inline fun View.hide() {
    this.visibility = View.INVISIBLE
}

/**
 * Returns null when either argument is null, and also when the closure itself returns null, so
 * callers cannot tell the two apart.
 */
inline fun <T1, T2, R> ifLet(first: T1?, second: T2?, closure: (T1, T2) -> R): R? {
    return if (first != null && second != null) closure(first, second) else null
}

inline fun RectF.inflateBy(valueX: Float, valueY: Float) {
    // Each side moves by half, so the centre stays put: left 0, right 100, valueX 10 gives -5 and
    // 105, a width of 110.
    val halfValueX = valueX / 2
    val halfValueY = valueY / 2
    left -= halfValueX
    right += halfValueX
    top -= halfValueY
    bottom += halfValueY
}

fun <T : Comparable<T>> T.isAtLeast(other: T): Boolean = this >= other

fun <T : Comparable<T>> T.isAtMost(other: T): Boolean = this <= other

fun <T : Comparable<T>> T.isGreaterThan(other: T): Boolean = this > other

fun <T : Comparable<T>> T.isLessThan(other: T): Boolean = this < other

fun <T : CharSequence> T?.isNotNullOrBlank(): Boolean = !isNullOrBlank()

inline fun AuResult<*>.isUnavailableNetwork(): Boolean =
    if (this is AuResult.Failure) {
        // Only the wrapped cause is checked. An Error whose own type is a timeout, but whose cause
        // is not, counts as available.
        error.cause is SocketTimeoutException || error.cause is UnknownHostException
    } else false

/**
 * An empty collection counts as all successful.
 */
inline fun Collection<AuResult<*>>.isAllSuccessful(): Boolean = all { it.isSuccessFul() }

inline fun Collection<ViewModelResult<*>>.isAllViewModelResultSuccess(): Boolean =
    all { it.isViewModelResultSuccess() }

inline fun ViewModelResult<*>.isViewModelResultSuccess(): Boolean =
    this is ViewModelResult.Success

/**
 * Null, SocketTimeoutException and every other type map to UnknownError.
 */
inline fun Throwable?.mapToError(): Error {
    return when (this) {
        is HttpException -> Error.ServerError
        is UnknownHostException -> Error.NetworkError
        else -> Error.UnknownError
    }
}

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
 * A null error still logs, with "msg=null".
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
 * An empty list always gives true here and false in isOnTheSetOf.
 */
fun <T : Enum<T>> T.isNotOnTheSetOf(values: List<T>): Boolean =
    values.filter { it == this }.isEmpty()

fun <T : Enum<T>> T.isOnTheSetOf(values: List<T>): Boolean =
    values.filter { it == this }.isNotEmpty()

inline fun NavController.navigateWithClear(route: String) {
    // Popping inclusively up to id 0 empties the back stack before route is pushed.
    navigate(route) { popUpTo(0) { inclusive = true } }
}

inline fun NavController.navigateWithPopUp(toRoute: String, fromRoute: String) {
    // fromRoute is popped too, so Back does not return to it.
    navigate(toRoute) { popUpTo(fromRoute) { inclusive = true } }
}

fun Context.isPermissionGranted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

inline fun Context.isWifiEnabledAndConnected(): Boolean {
    val wifiManager = getSystemService(Context.WIFI_SERVICE) as? WifiManager
    // Null stands for no WifiManager or Wi-Fi switched off. Only an actual true survives.
    val isWifiEnabled = wifiManager?.isWifiEnabled.takeIf { it != null && it == true }

    if (isWifiEnabled != null) {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val hasWifiConnection =
            connectivityManager?.let { cm ->
                val net = cm.activeNetwork
                // activeNetwork may be null, and so may the capabilities. Both end up as null and
                // so as false.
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
    return when (successStrategy) {
        // The default strategy treats an empty body as success.
        SuccessDeterminationStrategy.ACCEPT_NO_CONTENT -> (this is ApiSuccessResponse || this is ApiEmptyResponse)
        SuccessDeterminationStrategy.EXPECT_CONTENT -> this is ApiSuccessResponse
        SuccessDeterminationStrategy.EXPECT_NO_CONTENT -> this is ApiEmptyResponse
    }
}

inline fun Context.launchPlayStoreWithAppPackage(packageName: String) {
    val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
    )
    // Needed when this Context is not an Activity, which has no task to start into.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

inline fun Context.launchActivityIntentOnNewTask(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, uri)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

inline fun NavController.navigateUpOrAction(action: () -> Unit) {
    // navigateUp returns false at the start destination, and only then does action run.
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
    // Holds the passed event until the first real event arrives.
    val stateObserver = remember { mutableStateOf(event) }
    // Keyed on lifecycle, so a new lifecycle re-registers and the old observer is removed.
    DisposableEffect(lifecycle) {
        // Mirrors every lifecycle event into the remembered state
        val observer = LifecycleEventObserver { _, lifecycleEvent ->
            stateObserver.value = lifecycleEvent
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    return stateObserver
}

fun Context.openApp(packageName: String): Boolean {
    return try {
        // Null when the package is not installed or has no launcher entry. The result is false,
        // without a store fallback.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            startActivity(intent)
            true
        } else {
            false
        }
    } catch (ex: ActivityNotFoundException) {
        // Still returns false, even though the store page may have opened.
        launchPlayStoreWithAppPackage(packageName)
        false
    }
}

fun Context.openAppSettings() {
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).also { settingsIntent ->
        settingsIntent.data = Uri.fromParts("package", packageName, null)
        startActivity(settingsIntent)
    }
}

inline fun <reified T> kTypeNavTypePairOf(): Pair<KType, NavType<T>> {
    val json = Json
    // get yields null for a missing key. A value that does not decode under the default Json
    // settings throws.
    return typeOf<T>() to object : NavType<T>(isNullableAllowed = false) {
        override fun get(bundle: Bundle, key: String): T? =
            bundle.getString(key)?.let { json.decodeFromString<T>(string = it) }

        override fun parseValue(value: String): T =
            json.decodeFromString<T>(string = value)

        override fun put(bundle: Bundle, key: String, value: T) {
            bundle.putString(key, json.encodeToString(value))
        }

        override fun serializeAsValue(value: T): String =
            json.encodeToString(value)
    }
}
