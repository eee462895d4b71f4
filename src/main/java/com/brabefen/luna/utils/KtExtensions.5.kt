package com.brabefen.luna.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.navigation.NavController
import androidx.navigation.NavType
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import com.quabevan.util.orDefault
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.ResponseBody.Companion.toResponseBody
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.Response

/**
 * A set of cross modules extensions
 */

/**
 * Logger for the Kotlin classes.
 */
val KTLOG: Logger = LoggerFactory.getLogger("DEVOPS")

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
        // With fewer than one attempt the producer runs once, unguarded: its exceptions propagate
        // and defaultOnFailure is never called.
        return producer(input)
    }
    // Counts attempts that ended in a retry-worthy result or an exception; the loop stops once it
    // reaches maxAttempts.
    var attemptNo = 0
    var res: R? = null
    var lastException: Throwable? = null
    do {
        var currException: Throwable? = null
        try {
            res = producer(input)
            if (retryWhen(input, res)) {
                // With maxAttempts 3 and delayMs 100 there are at most 3 calls and 2 sleeps,
                // because no sleep follows the final attempt.
                attemptNo++
                if (attemptNo < maxAttempts) {
                    if (delayMs > 0) {
                        // The sleep blocks the calling thread, so this should not run on the main
                        // thread.
                        Thread.sleep(delayMs)
                    }
                }
            } else {
                break
            }
        } catch (ex: InterruptedException) {
            // Interruption is rethrown rather than counted as a failed attempt, so a cancelled
            // thread stops retrying at once.
            throw ex
        } catch (ex: Exception) {
            currException = ex
            KTLOG.warn("Execution Failed", ex)
            attemptNo++
            if (attemptNo < maxAttempts) {
                if (delayMs > 0) {
                    Thread.sleep(delayMs)
                }
            }
        }
        if (attemptNo >= maxAttempts) {
            // Only the final attempt's exception is kept. If that attempt returned a value
            // instead, lastException stays null.
            lastException = currException
            break
        }
    } while (true)
    // The default is used only when no value was kept. A retry-worthy non-null result from the
    // last successful call is returned as is, even though retries ran out.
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
    // When defaultOnFailure also gives null, the lambda throws, built from the last exception and
    // the message.
    return optRetry(maxAttempts, delayMs, input, producer, retryWhen) { value, res, lastException ->
        // fail when no default value can be produced either
        defaultOnFailure(value, res, lastException)
            ?: throw lastException.orDefault("Execution failed after $maxAttempts attempts")
    }!!
}

/**
 * Perform the specified [mapping][transform] asynchronously, using all the elements of
 * this collection as functions input, and returns a list of the output.
 *
 * This can be seen as a parallel version of [map][Iterable.map] function. The only
 * hitch here is that the mapping function needs to be a suspending method.
 *
 * Note that the order of elements in the result list is the same as the original collection
 * elements order
 *
 * @param context context in which the mapping function should be performed.
 */
public suspend fun <T, U> Iterable<T>.parallelMap(
    context: CoroutineDispatcher,
    transform: suspend (T) -> U
): Iterable<U> = coroutineScope {
    // Every element's coroutine starts before any is awaited. If one fails, coroutineScope cancels
    // the rest, and awaitAll keeps the input order.
    val deferreds = map {
        // Run in the specified context
        async(context) {
            transform(it)
        }
    }
    deferreds.awaitAll()
}

/**
 * call this function to keep the screen on during a composition
 */
@Composable
fun KeepScreenOn() {
    val currentContext = LocalContext.current
    // The Unit key runs this once per entry into composition. Without an Activity window, nothing
    // is changed.
    DisposableEffect(Unit) {
        val window = currentContext.findActivity()?.window
        // keep screen on
        window?.addFlags(FLAG_KEEP_SCREEN_ON)
        onDispose {
            // Leaving composition clears the flag, so the screen can time out again.
            window?.clearFlags(FLAG_KEEP_SCREEN_ON)
        }
    }
}

/**
 * Real List.replace method (does not update item if a replace element is not found).
 */
fun <T> List<T>.replace(newValue: T, predicate: (T) -> Boolean) =
    map {
        // Every matching element is replaced, not just the first. With no match the result is an
        // unchanged copy.
        if (predicate(it)) newValue else it
    }

/**
 * A simple game to get the NavController to do a popUpTo one route and not just duplicate
 * the target route in the backstack.
 */
fun NavController.popBackTo(route: String) {
    navigate(route) {
        // The inclusive pop removes the existing entry for the route, so navigating leaves one
        // entry rather than a duplicate.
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
    val resolveIntentView = Intent(Intent.ACTION_VIEW)
    resolveIntentView.data = Uri.parse(url)
    // Null when no activity can handle ACTION_VIEW for this URI.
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
    // A missing key yields null rather than a decode failure.
    override fun get(bundle: Bundle, key: String): T? =
        bundle.getString(key)?.let { json.decodeFromString<T>(it) }

    override fun parseValue(value: String): T = json.decodeFromString<T>(value)

    // Only the route form is URI-encoded, because the JSON is embedded in a route string. Bundles
    // store the raw JSON.
    override fun serializeAsValue(value: T): String = Uri.encode(json.encodeToString(value))

    override fun put(bundle: Bundle, key: String, value: T) {
        bundle.putString(key, json.encodeToString(value))
    }
}

/**
 * Sets every element of the array to [value] and returns the same array.
 */
fun BooleanArray.setAll(value: Boolean): BooleanArray {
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
    val body = "{\"success\":\"true\"}".toResponseBody("application/json".toMediaTypeOrNull())
    return code(200).message("OK").body(body).protocol(Protocol.HTTP_1_1)
}

fun <K, V> MutableMap<K, String>.setIfNotEmptyString(key: K, value: String?) {
    // Null and empty strings are skipped, and the key keeps any earlier value. Whitespace-only
    // strings are still stored.
    if (value != null && value.length > 0) {
        this[key] = value
    }
}

fun <K, V> MutableMap<K, V>.setIfNotNull(key: K, value: V?) {
    // A null leaves any existing entry for the key untouched.
    if (value != null) {
        this[key] = value
    }
}

/**
 * Lets the activity show over the lock screen, turn the screen on and keep it on.
 */
fun AppCompatActivity.setupShowOnLockScreen() {
    // The setters exist from API 27. The window flags below are added on every version.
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
 * Returns true as soon as one of the [permissions] needs a rationale.
 */
fun Activity.shouldShowRequestPermissionsRationale(
    permissions: List<String>,
    log: Logger = LOG
): Boolean {
    // Stops at the first permission that needs a rationale, so later ones are neither queried nor
    // logged. An empty list gives false.
    for (permission in permissions) {
        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        log.debug("$permission: ${if (showRationale) "show rationale" else "don't show rationale"}")
        if (showRationale) {
            return true
        }
    }
    return false
}

fun View.show() {
    visibility = View.VISIBLE
}
