/*
 * Gathers unrelated Android helpers: power and network checks, duration arithmetic, a map
 * comparison, a ticker flow, screen measurement, image loading and EXIF checks through Coil and
 * ExifInterface, JPEG compression to a file, closing the app's tasks, and phone-number parsing.
 * The methods do not depend on one another except in the image path, where rotateImageIfNeeded
 * calls needsRotation and then loadBitmap, which calls loadBitmapFromUri. State shared across
 * calls is limited to the logger and a lazily created PhoneNumberUtil.
 */
package com.brabefen.luna.utils

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.TypedValue
import android.view.WindowManager
import android.app.Activity
import androidx.annotation.IntRange
import androidx.annotation.WorkerThread
import androidx.core.graphics.drawable.toBitmap
import androidx.exifinterface.media.ExifInterface
import coil.ImageLoader
import coil.executeBlocking
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.brabefen.luna.model.LockStatus
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.RoundingMode
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object BrabeFenUtilsKt {

    /**
     * Logger used by deepEquals and by the image and compression helpers for their error and
     * comparison messages.
     */
    private val KTLOG = org.slf4j.LoggerFactory.getLogger("KtExtensions")

    /**
     * check if user enabled battery optimization feature
     */
    @JvmStatic
    fun isBatteryOptimizationEnabled(context: Context): Boolean {
        // Below API 28 the check is skipped and the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val powerManager: PowerManager = context.getSystemService(
                PowerManager::class.java
            )!!
            val isIgnored = powerManager.isIgnoringBatteryOptimizations(
                context.packageName
            )
            // The app counts as optimized, so the method returns true, when the system does not
            // exempt this package from battery optimization.
            if (!isIgnored) {
                return true
            }
        }

        return false
    }

    @JvmStatic
    fun getDurationInSecond(startTime: Long, endTime: Long): Long {
        // Integer division truncates, e.g. start 1000, end 4999 gives 3999 / 1000 = 3. A
        // non-positive start or a start after the end gives 0.
        return if (startTime > 0 && startTime <= endTime) {
            (endTime - startTime) / 1000
        } else {
            0L
        }
    }

    /**
     * With decimal = 1, start 1000 and end 4550, the difference is 3550, and 3550 / 1000 = 3.55
     * rounds HALF_UP to 3.6. BigDecimal avoids floating error before rounding.
     */
    fun getDurationInSecond(startTime : Long, endTime: Long, decimal : Int = 0): Double {
        return if (startTime > 0 && startTime <= endTime) {
            (endTime.toBigDecimal() - startTime.toBigDecimal()).divide(1000.toBigDecimal(),decimal, RoundingMode.HALF_UP).toDouble()
        } else {
            0.0
        }
    }

    @JvmStatic
    @WorkerThread
    fun isNetworkConnected(context: Context): Boolean {
        // Both RxWifiManager results are read before the capabilities, and both are used in the
        // expression below.
        val isWifiConnected = RxWifiManager.isWiFiActive()
        val isWifiHaveInternet = RxWifiManager.hasInternet(context)
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // True only when there is an active network's capabilities, the hasInternet result is
        // true, and either the Wi-Fi flag is set or the network has the MMS capability.
        return networkCapabilities != null &&
                isWifiHaveInternet &&
                (isWifiConnected || networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_MMS))
    }

    /**
     * Only an Activity that is destroyed or finishing is rejected. Any other Context passes.
     */
    fun Context.isValidGlideContext(): Boolean {
        if (this is Activity) {
            if (this.isDestroyed || this.isFinishing) {
                return false
            }
        }
        return true
    }

    /**
     * Check if this lock status lock status has a valid clickable icon
     */
    @JvmStatic
    fun lockCircleClickable(newLockStatus: LockStatus?): Boolean =
        newLockStatus != LockStatus.LOCKING && newLockStatus != LockStatus.UNLOCKING && newLockStatus != LockStatus.UNLATCHING && newLockStatus != LockStatus.SECUREING


    /**
     * Delays PhoneNumberUtil.getInstance until the first parse. Kotlin's default lazy is
     * synchronized, so concurrent first calls share one instance.
     */
    private val phoneNumberUtilLazy = lazy { createPhoneNumberUtil() }

    private fun createPhoneNumberUtil(): PhoneNumberUtil = PhoneNumberUtil.getInstance()

    private fun getPhoneNumberUtil(): PhoneNumberUtil {
        return phoneNumberUtilLazy.value
    }

    /**
     * Returns the string with one leading zero removed and surrounding whitespace trimmed.
     *
     * @param phoneNumber the string to remove the leading zero from
     */
    fun removeZeroPrefix(phoneNumber: String): String {
        // At most one "0" is removed, and only if it is the very first character. For example,
        // "00123" becomes "0123", while " 0123" keeps its zero and is only trimmed to "0123".
        return phoneNumber.removePrefix("0").trim()
    }


    /**
     * Compares this map with [others] by size and by the list of their values, logging the result.
     */
    @JvmStatic
    fun <T> HashMap<String, T>?.deepEquals(others: HashMap<String, T>?, clazz: Class<T>): Boolean {
        // A null receiver equals only a null argument.
        if (this == null) return if (others == null) {
            KTLOG.info("List<${clazz.simpleName}> Deep Equals: same -> {this.size=${this?.size}, others.size=${others?.size}}")
            true
        } else {
            KTLOG.info("List<${clazz.simpleName}> Deep Equals: not same -> {this.size=${this?.size}, others.size=${others?.size}}")
            false
        }
        if (others == null) {
            KTLOG.info("List<${clazz.simpleName}> Deep Equals: not same -> {this.size=${this.size}, others.size=${others?.size}")
            return false
        }
        // Different sizes return false before any value is compared.
        return if (this.size != others.size) {
            KTLOG.info("List<${clazz.simpleName}> Deep Equals: not same -> {this.size=${this.size}, others.size=${others.size}")
            false
        } else {
            // Each hashSetOf call builds a set whose single element is the values list. The result
            // therefore matches comparing the two lists element by element in each map's iteration
            // order.
            val result = hashSetOf(this.values.toList()) == hashSetOf(others.values.toList())
            KTLOG.info("List<${clazz.simpleName}> Deep Equals: values ${if (result) "same" else "not same"} -> {this.size=${this.size}, others.size=${others.size}}")
            result
        }
    }

    @JvmStatic
    fun tickerFlow(period: Duration, initialDelay: Duration = Duration.ZERO): Flow<Unit> = flow {
        delay(initialDelay)
        while (true) {
            emit(Unit)
            delay(period)
        }
    }

    /**
     * From API 30 the width is the current window's bounds. Earlier versions use the default
     * display's width.
     */
    fun getWindowWith(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wm.currentWindowMetrics.bounds.width()
        } else {
            wm.defaultDisplay.width
        }
    }

    /**
     * dp to int px
     */
    fun dp2Px(dp: Float, context: Context): Int {
        // Scales by display density and truncates the result, e.g. 10 dp at density 2.625 gives
        // 26.25, then 26.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources?.displayMetrics)
            .toInt()
    }

    /**
     * Loads the image at [imageUri] into a bitmap with Coil,
     * throwing if it could not be loaded.
     */
    fun loadBitmap(
        imageUri: Uri,
        context: Context
    ): Bitmap {
        // Any failure inside loadBitmapFromUri arrives here as null and is rethrown as
        // IllegalArgumentException.
        val imageMediaProvider = loadBitmapFromUri(context, imageUri)
        return imageMediaProvider ?: throw IllegalArgumentException("Loaded image was null!")
    }

    private fun loadBitmapFromUri(
        context: Context,
        imageUri: Uri
    ): Bitmap? {
        return try {
            // A new ImageLoader is built on every call, and executeBlocking holds the calling
            // thread until the request finishes.
            val imageLoader = ImageLoader(context)
            // allowHardware(false) asks Coil for a software-backed bitmap rather than a hardware
            // one.
            val request = ImageRequest.Builder(context)
                .data(imageUri)
                .allowHardware(false)
                .build()
            // Error results fail the cast and yield null.
            val result = (imageLoader.executeBlocking(request) as? SuccessResult)?.drawable
            result?.toBitmap()
        } catch (e: Exception) {
            KTLOG.error("Failed to load image from uri $imageUri")
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun rotateImageIfNeeded(
        context: Context,
        imageUri: Uri
    ): Bitmap? {
        // Returns the bitmap as Coil loads it only when EXIF reports an orientation other than
        // normal or undefined. Otherwise it returns null.
        return if (needsRotation(context, imageUri)) {
            loadBitmap(imageUri, context)
        } else null
    }

    private fun needsRotation(context: Context, imageUri: Uri): Boolean {
        return try {
            // A null stream from the resolver means no rotation.
            val stream = context.contentResolver.openInputStream(imageUri) ?: return false
            val orientation = stream.use {
                val exif = ExifInterface(it)
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
            // Both ORIENTATION_NORMAL and ORIENTATION_UNDEFINED (the latter when the tag is absent
            // but set explicitly) count as upright.
            orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED
        } catch (e: Exception) {
            KTLOG.error("Failed to check image orientation from uri $imageUri")
            e.printStackTrace()
            false
        }
    }

    /**
     * @param quality Hint to the compressor, 0-100.The value is interpreted differently depending on the [Bitmap.CompressFormat].
     */
    @JvmStatic
    fun compressBitmapToFile(bitmap: Bitmap, fromDisk: File, @IntRange(from = 0L, to = 100L) quality: Int): File {
        // An out-of-range quality throws IllegalArgumentException before the file is opened.
        require(quality in 0..100) { "Image quality must be between 0 and 100. Provided value $quality" }
        // An IOException is logged and swallowed, and the same File is still returned, so callers
        // cannot tell from the return value whether writing succeeded.
        try {
            FileOutputStream(fromDisk).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                out.flush()
            }
        } catch (e: IOException) {
            KTLOG.error("Failed to compress bitmap to file")
            e.printStackTrace()
        }
        return fromDisk
    }

    fun isConnectedToWifi(context: Context): Boolean {
        // Returns false if the service is unavailable or there is no active network with
        // capabilities.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    @JvmStatic
    fun exitAPP(context: Context) {
        // Finishes and removes every task listed for this app, along with the activities in each
        // task.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = activityManager.appTasks
        for (task in tasks) {
            // finishAndRemoveTask 与当前task所有相关的Activity都被清除
            task.finishAndRemoveTask()
        }
    }

    @JvmStatic
    val unsupportedRegion: List<String> = listOf(
        "BY",
        "IR",
        "KP",
        "RU",
        "SY"
    )

    @JvmStatic
    @Throws(NumberParseException::class)
    fun parseAndFormatInputPhoneNumber(input: String, countryCode: String): Pair<Phonenumber.PhoneNumber, String> {
        // countryCode is the region used for numbers entered without a leading plus. Keeping the
        // raw input lets formatInOriginalFormat reproduce the user's own formatting. Unparsable
        // input throws NumberParseException to the caller.
        val phoneNumber = getPhoneNumberUtil().parseAndKeepRawInput(input, countryCode)
        val formattedPhone = getPhoneNumberUtil().formatInOriginalFormat(phoneNumber, countryCode)
        return Pair(phoneNumber, formattedPhone)
    }
}
