package com.brabefen.luna.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.utils.libextensions.Lunabar
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import kotlin.math.absoluteValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.slf4j.Logger

typealias CharSequenceInspector = (CharSequence) -> Unit

val SILENT: () -> Unit = {}

val KTLOG: Logger = LN.getLogger(Any::class.java)

val EMPTY_CONTENT: @Composable () -> Unit = {}

/**
 * If the fragment is not attached, activity is null, so nothing is shown, the inspector is not
 * called and the result is null.
 */
fun Fragment.alertBad(message: CharSequence, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) =
    activity?.run {
        also(message)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

fun Fragment.alert(message: CharSequence, alertDuration: Int, also: CharSequenceInspector) =
        activity?.run {
            also(message)
            Toast.makeText(this, message, alertDuration).show()
        }

fun Fragment.alertGood(message: CharSequence, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) =
    activity?.run {
        also(message)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

fun Fragment.alertBad(@StringRes messageResId: Int, also: CharSequenceInspector = EmptyCharSequenceInspector::invoke) =
    activity?.run {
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
 * The lambda is evaluated only when the receiver is empty.
 */
inline fun CharSequence.or(or: () -> CharSequence) =
        if (isEmpty()) or() else this

inline val CharSequence.orToString: String
    inline get() = (this.ifEmpty { "" }).toString()

fun CharSequence.or(orThis: CharSequence) =
        ifEmpty { orThis }


@Suppress("UNCHECKED_CAST")
fun <T : Any> Class<T>.defaultConstruts(vararg params: Any?) =
        ((this.constructors.find { it.parameters.isEmpty() }
                ?: this.constructors[0])
                .apply { isAccessible = true }
                .newInstance(*params)
        ) as? T

inline val CharSequence.ignore: (CharSequence) -> Unit
    inline get() = EmptyCharSequenceInspector


inline val (() -> Unit)?.silently: () -> Unit
    inline get() = this ?: {}

/**
 * When silent is false the throwable is rethrown unchanged and the inspector is not called.
 * Otherwise it is printed and passed to the inspector.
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

inline fun withSilentException(exceptionInspector: (Throwable) -> Unit, silent: Boolean, toExecute: () -> Unit, onFinal: (() -> Unit)? = null) {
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
        // This runs on success, after a swallowed failure, and also before a rethrown one
        // propagates.
        onFinal?.invoke()
    }
}
/**
 * Unlike ||, the fallback is evaluated at the call site even when the receiver is true.
 */
infix fun Boolean.or(fallback: Boolean) =
        if (this) true else fallback

/**
 * Time is in milliseconds. The posted runnable keeps a reference to the activity until it runs.
 */
fun FragmentActivity.finish(time: Long) {
    Handler(Looper.getMainLooper()).apply {
        postDelayed({ finish() }, time)
    }
}

/**
 * Fading out only animates alpha and leaves visibility as it is, so a faded-out view still takes
 * up layout space.
 */
fun View.fade(fadeOut: Boolean, duration: Long = 200) {
    if (fadeOut) {
        animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(null)
    } else {
        visibility = View.VISIBLE
        // Alpha is reset to 0 first so the fade-in always starts from transparent, even if the
        // view was already visible.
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
    // Worked example for a 100x60 rect: diff is -40 and diffByTwo is 20. INNER moves left and
    // right in by 20 to give 60x60, while OUTER moves top and bottom out by 20 to give 100x100.
    val width = width()
    val height = height()
    val diff = height - width

    // An already square rect is left untouched.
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

@JvmName("setSourceStateFlow")
fun <T> MutableStateFlow<PagingState>.sourceStateFlow(loadStates: CombinedLoadStates) {
    // The error is taken from append first, then prepend, then refresh. The end of pagination
    // counts only when both append and prepend have reached their ends.
    value = PagingState(loadStates.refresh is LoadState.Loading,
        (loadStates.append as? LoadState.Error)?.error ?: (loadStates.prepend as? LoadState.Error)?.error
            ?: (loadStates.refresh as? LoadState.Error)?.error,
        loadStates.append.endOfPaginationReached && loadStates.prepend.endOfPaginationReached)
}

@Suppress("NOTHING_TO_INLINE")
inline fun <T> StateFlow<T>.copy(): StateFlow<T> = this

/**
 * Splits on single spaces only, so runs of spaces are kept as empty parts. A null receiver gives
 * null.
 */
fun String?.capitalizeWords() = this?.split(" ")
        ?.joinToString(" ") { part ->
            part.replaceFirstChar { first -> first.uppercase() } }

/**
 * An empty body is reported as a NullPointerException failure. A body that declares itself
 * unsuccessful becomes a failure carrying its message.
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

fun <V> AuResult<V>.adapt(): com.quabevan.network.AuResult<V> =
    when (this) {
        is AuResult.Success -> com.quabevan.network.AuResult.Success(value)
        is AuResult.Failure -> com.quabevan.network.AuResult.Failure(error)
    }

fun com.quabevan.model.supporting.credentials.schedule.Rule.adapt(
    defaultTimeZoneIfOriginalNotPresent: DateTimeZone
): Rule =
    (if (recurrenceDays != null) {
        // A missing start or end becomes the current time, and a missing time zone becomes the
        // supplied default.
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
    // This collects for as long as lifecycleScope lives, which includes while the owner is
    // stopped. It is cancelled when the owner is destroyed.
    lifecycleOwner.lifecycleScope.launch { flow.collect(collector) }
}
