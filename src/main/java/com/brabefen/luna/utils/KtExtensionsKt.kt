package com.brabefen.luna.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.SparseArray
import android.view.View
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.SetupResourceDeviceTypes
import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.libextensions.Lunabar
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.google.gson.Gson
import java.time.LocalTime
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import okio.ByteString.Companion.toByteString

fun CoordinatorLayout.showMessage(
    message: String,
    duration: Int = 0,
    textColor: Int? = null,
    actionText: String? = null,
    onClickListener: View.OnClickListener? = null
) {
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
    val deferred = CompletableDeferred<LocalTime?>()
    // Seconds and nanoseconds of startTime are dropped because the picker has only hour and
    // minute.
    val picker = MaterialTimePicker.Builder()
        .setTimeFormat(if (is24Hr) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H)
        .setHour(startTime.hour)
        .setMinute(startTime.minute)
        .setTheme(R.style.Theme_AUTalking_MaterialTimePickerDialog)
        .build()
    picker.addOnPositiveButtonClickListener { completeWithPickedTime(deferred, picker, it) }
    picker.addOnNegativeButtonClickListener { completeWithNull(deferred, it) }
    picker.addOnDismissListener { completeWithNullOnDismiss(deferred, it) }
    // The tag names the picker fragment in this FragmentManager.
    picker.show(this, "MaterialTimePickerDialog")
    return deferred
}

@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
fun ByteArray.skip(startIndex: Int, length: Int): Int {
    if (startIndex < 0) throw IndexOutOfBoundsException("start-index($startIndex) cannot be negative")
    require(length >= 0) { "length($length) cannot be negative" }
    // Both results count from startIndex. A sum that reaches or passes the end gives size - sum -
    // 1, so the result is never zero or above there. Example: size 10, start 8, length 4 gives -3;
    // start 6, length 4 gives -1.
    return when (startIndex + length) {
        // past the end of the array a negative value is returned
        in size..Int.MAX_VALUE -> size - (startIndex + length) - 1
        else -> startIndex + length
    }
}
@Throws(IndexOutOfBoundsException::class, IllegalArgumentException::class)
fun ByteArray.skipCheck(startIndex: Int, length: Int): Boolean {
    // Never returns false: a range that canSkip rejects throws ArraySkipException.
    return when {
        canSkip(startIndex, length) -> true
        else -> throw ArraySkipException(size, startIndex, length)
    }
}
fun Rect.square(bound: Bound = Bound.INNER) {
    val dh = height() - width()
    // if difference is 1, rect dimensions are around the same, so ignore this
    if (abs(dh) <= 1) return
    // Integer halving can leave sides that differ by one. Example: 10x15 gives newDiff 2, so INNER
    // yields 10x11 and OUTER yields 14x15.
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
fun View.stash() {
    // GONE, unlike INVISIBLE, frees the view's layout space.
    visibility = View.GONE
}
fun Lock.supportRemoteConnectWithPageLife(): Boolean = this.hasHub() || this.hasAzureDragonModule()
// Follows the chain of wrapped base contexts until an Activity is found
private fun findActivity(context: Context): Activity? {
    when (context) {
        is Activity   -> return context
        // Reaching a context that wraps nothing ends the search with null.
        !is ContextWrapper -> return null
        else               -> return findActivity(context.baseContext)
    }
}

/**
 * Returns [function]'s value if the receiver is true, or null otherwise.
 */
inline fun <T> Boolean?.then(function: () -> T): T? {
    // A null receiver counts as false.
    return if (this == true) function() else null
}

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
        // WINDOW_ZIGBEE_MODULE also maps here, so this mapping cannot be reversed one to one.
        // Every constant needs a branch or the function has no return and won't compile.
        SetupResourceDeviceTypes.WINDOW_ACTUATOR_REMOTE -> return AAEDeviceType.WINDOW_ACTUATOR_REMOTE
      }
}

fun Spanned.toAnnotatedString(): AnnotatedString {
    val builder = AnnotatedString.Builder()
    builder.append(this.toString())
    val spans = this.getSpans(0, length, Any::class.java)
    spans.forEach {
        val start = getSpanStart(it)
        val end = getSpanEnd(it)
        // Only these span types are kept; other spans and a StyleSpan with NORMAL style add
        // nothing. Overlapping spans stack in the result.
        when (it) {
            is StyleSpan -> when (it.style) {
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

inline fun <reified T> ApiResponse<out T>.toAuResult(
    defaultIfEmpty: T? = null,
    transformError: (Int?, Throwable?, ResponseBody?) -> Throwable = { _, _, _ -> Throwable() }
): AuResult<T> {
    val result = when (this) {
        is ApiEmptyResponse -> if (defaultIfEmpty != null) AuResult.Success(defaultIfEmpty) else AuResult.Failure(NullPointerException("Response body is empty"))
        is ApiSuccessResponse -> AuResult.Success(body)
        is ApiErrorResponse -> AuResult.Failure(transformError(code, error, errorBody))
    }
    return result
}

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
            // OkHttp's ResponseBody can be read only once, so the error body is consumed here. A
            // parse failure falls back to the raw error.
            val json = runCatching { Gson().fromJson(body?.string(), E::class.java) }
            AuResult.Failure(
                when {
                    // A body that parses to null, for example an empty error body, returns early
                    // with the raw error and skips transformError.
                    json.isSuccess -> transformError(cd, err, json.getOrNull() ?: return AuResult.Failure(err))
                    else            -> err
                }
            )
        }
    }
}

inline fun <reified T : Enum<T>> String.toEnum(): T? {
    return enumValueOrNull<T>(this)
}

inline fun <reified T : Enum<T>> List<String>.toEnumList(): List<T> {
    val list = mutableListOf<T>()
    this.forEach {
        // Strings with no matching constant are dropped, so the result can be shorter than the
        // input; order is kept.
        val enumValue = it.toEnum<T>()
        enumValue?.let {
            list += enumValue
        }
    }
    return list
}

/**
 * The fixed locale keeps the uppercase result independent of the device locale.
 */
fun ByteArray.toHexString(uppercase: Boolean = false): String =
        if (uppercase) toByteString().hex().toUpperCase(Locale.US) else toByteString().hex()

/**
 * Each call creates a new MutableLiveData seeded with the receiver.
 */
fun <T> T.toLiveData(): LiveData<T> = toMutableLiveData()

/**
 * Seconds are truncated. Example: 13:45:59 gives 49559 / 60 = 825.
 */
fun LocalTime.toMinuteOfDay() = toSecondOfDay() / 60

fun <T> T.toMutableLiveData(): MutableLiveData<T> = MutableLiveData(this)

/**
 * Convert a map to SparseArray
 * [ordered] 'true' will use append(Int, T), 'false' will use put(Int, T)
 */
fun <T> Map<Int, T>.toSparseArray(ordered: Boolean): SparseArray<T> {
    val sparseArray = SparseArray<T>(this.size)
    when {
        // append is cheapest with ascending keys, such as those of a sorted map. SparseArray falls
        // back to put when a key is out of order.
        ordered -> for ((k, v) in this) sparseArray.append(k, v)
        else -> for ((k, v) in this) sparseArray.put(k, v)
    }
    return sparseArray
}
