package com.brabefen.luna.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.PopUpToBuilder
import com.google.android.material.timepicker.MaterialTimePicker
import java.nio.ByteBuffer
import java.time.LocalTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import org.slf4j.Logger
import org.slf4j.LoggerFactory

val KTLOG: Logger = LoggerFactory.getLogger("KtExtensions")

val unitAction = { unit() }

val composableContent: @Composable () -> Unit = {}

fun PopUpToBuilder.disableInclusive() {
    inclusive = false
}

fun completeWithPickedTime(deferred: CompletableDeferred<LocalTime?>, picker: MaterialTimePicker, view: View) {
    deferred.complete(LocalTime.of(picker.hour, picker.minute))
}

fun completeWithNull(deferred: CompletableDeferred<LocalTime?>, view: View) {
    deferred.complete(null)
}

/**
 * complete() is a no-op once the deferred is done, so a dismiss after a positive click keeps the
 * picked time.
 */
fun completeWithNullOnDismiss(deferred: CompletableDeferred<LocalTime?>, dialogInterface: DialogInterface) {
    deferred.complete(null)
}

@Composable
fun KeepScreenOn() {
    val context = LocalContext.current
    // The Unit key keeps the effect from restarting on recomposition. It is disposed only when
    // KeepScreenOn leaves the composition.
    DisposableEffect(Unit) { keepScreenOnEffect(context, this) }
}

fun <V> com.quabevan.network.AuResult<out V>.adapt(): AuResult<V> {
    return when (this) {
        is com.quabevan.network.AuResult.Success -> AuResult.Success(this.value)
        is com.quabevan.network.AuResult.Failure -> AuResult.Failure(this.error)
    }
}

inline fun Activity.alert(message: CharSequence, alertDuration: Int, also: (CharSequence) -> Unit) {
    // also sees the message before the toast is shown.
    also.invoke(message)
    Toast.makeText(this, message, alertDuration).show()
}

inline fun Activity.alert(@StringRes messageResId: Int, alertDuration: Int, also: (CharSequence) -> Unit = EmptyCharSequenceInspector::invoke) = alert(getString(messageResId), alertDuration, also)

inline fun Activity.alertBad(@StringRes messageResId: Int, also: (CharSequence) -> Unit = EmptyCharSequenceInspector::invoke) = alert(messageResId, Toast.LENGTH_LONG, also)

inline fun Activity.alertGood(@StringRes messageResId: Int, also: (CharSequence) -> Unit = EmptyCharSequenceInspector::invoke) = alert(messageResId, Toast.LENGTH_SHORT, also)

/**
 * Returns null without toasting or calling also when the fragment has no activity.
 */
inline fun Fragment.alertBad(@StringRes messageResId: Int, also: (CharSequence) -> Unit) = activity?.alertBad(messageResId, also)

inline fun Fragment.alertGood(@StringRes messageResId: Int, also: (CharSequence) -> Unit) = activity?.alertGood(messageResId, also)

inline fun <T: CharSequence> T?.altIfNullOrBlank(alternate: T?) = if (isNullOrBlank()) alternate else this

/**
 * An empty array yields true.
 */
inline fun Context.arePermissionsGranted(permissions: Array<String>) = permissions.all { perm -> PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, perm) }

inline fun Int.asBoolean() = 0 != this

@Suppress("NOTHING_TO_INLINE")
inline fun Int.asBooleanInv() = 0 == this

inline fun Boolean.asGoneElseInvisible() = if (this) View.GONE else View.INVISIBLE

inline fun Boolean.asGoneElseVisible() = if (this) View.GONE else View.VISIBLE

inline fun Boolean.asInt() = if (this) 1 else 0

inline fun Boolean.asIntInv() = if (this) 0 else 1

inline fun Boolean.asInvisibleElseGone() = if (this) View.INVISIBLE else View.GONE

inline fun Boolean.asInvisibleElseVisible() = if (this) View.INVISIBLE else View.VISIBLE

inline fun Boolean.asResultCode() = if (this) Activity.RESULT_OK else Activity.RESULT_CANCELED

inline fun Boolean.asVisibleElseGone() = if (this) View.VISIBLE else View.GONE

inline fun Boolean.asVisibleElseInvisible() = if (this) View.VISIBLE else View.INVISIBLE

/**
 * ByteBuffer defaults to big-endian, so 1L becomes [0,0,0,0,0,0,0,1].
 */
inline fun Long.bytes() = ByteBuffer.allocate(Long.SIZE_BYTES).putLong(this).array()

inline fun Context.canResolveActivityForUrl(url: String) = this.resolveActivityForUrl(url) != null

@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
inline fun ByteArray.canSkip(startIndex: Int, length: Int) = skip(startIndex, length) > -1

fun String.capitalized(): String {
    return if (isNotEmpty()) buildString {
        val firstChar = first()
        // titlecase() may return more than one char. Only a lowercase first char is changed, and
        // the rest is kept as is.
        append(if (firstChar.isLowerCase()) firstChar.titlecase(LocaleUtils.currentLocale()) else firstChar.toString())
        append(substring(1))
    } else {
        this
    }
}

// Calls producer up to maxAttempts times while retryWhen asks for another try, waiting delayMs between tries;
// falls back to defaultOnFailure when no output was ever produced.
@Throws(CancellationException::class, Exception::class)
suspend fun <T, R> coOptRetry(maxAttempts: Int, delayMs: Long, input: T, producer: (T) -> R, retryWhen: (input: T, output: R?) -> Boolean = { _, output -> null == output }, defaultOnFailure: (T, R?, Throwable?) -> R): R =
    if (maxAttempts < 1) producer(input) else {
        var lastOutput: R? = null
        var lastError: Throwable? = null
        for (i in 1..maxAttempts) {
            try {
                lastOutput = producer(input)
                if (retryWhen(input, lastOutput)) {
                    lastError = null
                    // There is no wait after the final attempt.
                    if (i < maxAttempts && delayMs > 0L) delay(delayMs)
                } else {
                    lastError = null
                    break
                }
            } catch(ce: CancellationException) {
                throw ce
            } catch(ie: InterruptedException) {
                throw ie
            } catch (ex: Exception) {
                KTLOG.warn("Execution Failed", ex)
                lastError = ex
                if (i < maxAttempts && delayMs > 0L) delay(delayMs)
            }
        }
        // The fallback runs only when the last successful call gave null or every call threw. A
        // non-null output is returned even if retryWhen still wanted another try. For example, if
        // try 1 returns "a" and asks for a retry, then try 2 throws, "a" is returned.
        if (null == lastOutput) defaultOnFailure(input, lastOutput, lastError) else lastOutput
    }
