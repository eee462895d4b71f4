package com.quabevan.util

import com.quabevan.Log
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.base.util.bytesToHex
import com.quabevan.base.util.hexToBytes
import com.quabevan.base.util.toDataString as dataStringOf
import com.quabevan.base.util.toMaskedString as maskedStringOf
import com.quabevan.error.BrabeFenError
import com.quabevan.error.AuResultHandler
import com.quabevan.network.AuResult
import com.quabevan.sdkConfig
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.EnumSet
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import retrofit2.Response
import kotlin.reflect.KClass

private val logger: Logger = BrabeFenLogging.getLogger("DefaultDeviceDataProvider")

/**
 * Suspends this Flow until the given [value] is emitted to the flow.
 */
suspend fun<T> Flow<T>.awaitValue(value: T) {
    // Collection stops at the first match. If the flow completes without the value,
    // NoSuchElementException is thrown.
    this.first { it == value }
}

/**
 * Suspends this Flow until a value matching a given [predicate] is emitted to the flow if possible
 * before a timeout.
 */
suspend fun<T> Flow<T>.awaitWithTimeout(timeoutMillis:Long, predicate: suspend (T) -> Boolean): T? =
        withTimeout(timeoutMillis) { this@awaitWithTimeout.first(predicate) }

/**
 * Suspends this Flow until a value matching a given [predicate] is emitted to the flow or completion
 * of the Flow has been reached. If a timeout occurs or no matching value was emitted, null is
 * returned.
 */
suspend fun<T> Flow<T>.awaitWithTimeoutOrNull(timeoutMillis:Long, predicate: suspend (T) -> Boolean) =
        withTimeoutOrNull(timeoutMillis) { this@awaitWithTimeoutOrNull.firstOrNull(predicate) }

internal val serialNumberPattern = Regex("[^A-Za-z0-9]")
internal val firmwareVersionPattern = Regex("[^A-Za-z0-9.]")

/**
 * Checks if a collection contains any values from another group.
 */
inline fun <reified T> Collection<T>.containsAny(values: Collection<T>): Boolean {
    // An empty values throws IllegalArgumentException, so containsNone throws on empty input as
    // well.
    require(values.isNotEmpty())
    return values.any { it in this }
}

internal fun String.fixSerialNumber(log: Logger) : String {
    // Keeps only ASCII letters and digits, so "AB-12 3" becomes "AB123". The change is logged only
    // when scan-record tracing is on.
    val filteredSN = replace(serialNumberPattern, "")
    if ((sdkConfig.traceDeviceScanRecords) && (filteredSN.length != length)) log.v(
            "Serial number '$this' was scrubbed to '$filteredSN'"
    )
    return filteredSN
}

internal fun String.fixFirmwareVersion(log: Logger) : String {
    // Dots survive, so "v1.2-beta" becomes "v1.2beta".
    val filteredFw = replace(firmwareVersionPattern, "")
    if ((sdkConfig.traceDeviceScanRecords) && (filteredFw.length != length)) log.v(
            "Firmware version '$this' was scrubbed to '$filteredFw'"
    )
    return filteredFw
}

/**
 * Checks if a collection has no elements from another group in it.
 */
inline fun <reified T> Collection<T>.containsNone(values: Collection<T>) = !containsAny(values)

/**
 * Awaits the first not null value of a [Flow]. May suspend indefinitely.
 */
suspend fun <T: Any> Flow<T?>.firstNotNull(): T = this.first { it != null } as T

/**
 * Flattens a list of iterables to a collection.
 */
fun <T,C: MutableCollection<T>>Iterable<Iterable<T>>.flattenTo(destination: C): C {
    // Duplicates are kept unless destination rejects them, and the same destination instance is
    // returned.
    forEach { destination.addAll(it) }
    return destination
}

/**
 * Creates a [ByteArray] from a [ByteBuffer] after setting its position back to zero.
 */
fun ByteBuffer.toByteArray(): ByteArray {
    (this as Buffer).rewind()
    // The rewind makes remaining() equal the limit, so everything up to the limit is copied even
    // if it was read before. The position is left at the limit afterwards.
    return ByteArray(remaining()).also { get(it) }
}

/**
 * Creates a direct [ByteBuffer] holding the bytes of a [ByteArray].
 */
fun ByteArray.toByteBuffer() = ByteBuffer.allocateDirect(size).put(this)!!

/**
 * Creates a direct [ByteBuffer] holding the UTF-8 bytes of a [String].
 */
fun String.toByteBuffer(): ByteBuffer {
    val bytes = toByteArray(Charsets.UTF_8)
    // After put the position equals the size, so remaining() is 0. Readers must flip or rewind
    // first; toByteArray rewinds, so a round trip through it gives back the same bytes.
    return ByteBuffer.allocateDirect(bytes.size).put(bytes)
}

/**
 * Creates a hex encoded [String] from a [ByteArray]
 */
fun ByteArray.toHexString() = bytesToHex(this)!!

/**
 * Creates a hex encoded [String] from a [ByteArray]
 * @param offset - offset in bytes array to start to print data
 * @param length - size of data to print
 */
fun ByteArray.toHexString(offset: Int, length: Int) = bytesToHex(this, offset, length)!!

/**
 * Creates a hex encoded [String] from a [ByteArray], or "null".
 */
fun ByteArray?.toDataString(): String = this?.toHexString() ?: "null"

/**
 * Creates a data representation of any object, or "null".
 */
fun Any?.toDataString(): String = if (this == null) "null" else dataStringOf(this)

/**
 * Creates a masked representation of any object, or "null".
 */
fun Any?.toMaskedString(): String = if (this == null) "null" else maskedStringOf(this)

/**
 * Creates [ByteArray] from a hex encoded [String].
 */
fun String.hexToByteArray() = hexToBytes(this)

/**
 * Converts an integer into a hex string and adds padding if required so the value is byte aligned.
 */
fun Int.toHexString(): String {
    // The string is padded to an even length, so 255 gives "ff", 15 gives "0f" and 256 gives
    // "0100". Negative values use two's complement, so -1 gives "ffffffff".
    return Integer.toHexString(this).let { if (it.length % 2 == 0) it else "0$it" } }

/**
 * java.lang.String.trim strips every char up to U+0020, including control chars. Kotlin's trim
 * instead strips what isWhitespace accepts.
 */
fun String.javaTrim() = (this as java.lang.String).trim() as String

/**
 *  GSON syntactic sugar, since we use Kotlin classes for type reference.
 */
fun GsonBuilder.registerTypeAdapter(type: KClass<out Any>, typeAdapter: Any): GsonBuilder = registerTypeAdapter(type.java, typeAdapter)

/**
 * Indicates is the current Comparable is greater that the reference one.
 */
infix fun<T: Comparable<T>> T.isGreaterThan(other: T): Boolean = compareTo(other) > 0

/**
 * An offset in the text is honoured. Text without one is read in the JVM default zone, and the
 * result is expressed in that zone.
 */
fun CharSequence.parseAsJodaTime(): DateTime =
        ISODateTimeFormat.dateTimeParser().parseDateTime(toString())

/**
 * Text without an offset is read as UTC, and the result is always expressed in UTC.
 */
fun CharSequence.parseAsJodaTimeUTC(): DateTime =
        ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(toString())

@Suppress("DEPRECATION")
inline fun<reified T : Enum<T>> Set<T>.plus(elements: Collection<T>): EnumSet<T> {
    // EnumSet.noneOf needs the enum class, hence reified T. The result is a new set and the
    // receiver is left unchanged.
    val set: EnumSet<T> = EnumSet.noneOf(T::class.java)
    set.addAll(this)
    set.addAll(elements)
    return set
}

/**
 * Returns the receiver if it's not null, otherwise a [RuntimeException] with the given message.
 */
fun Throwable?.orDefault(message: String) : Throwable {
    return this ?: RuntimeException(message)
}

infix fun<T> Collection<T>.notContains(element: T) = !contains(element)

fun <T> Result<T>.log(tag: String, operationName: String? = null): Result<T> {
    // Nothing is logged without an operationName. The receiver is returned as is for chaining.
    operationName?.let {
        if (isFailure) {
            Log.w(tag, "$it failure", exceptionOrNull())
        } else {
            Log.i(tag, "$it success")
        }
    }
    return this
}


/**
 * Boolean to byte conversion.
 */
val Boolean.byteValue: Byte get() = if (this) 1 else 0

/**
 * Boolean to int conversion.
 */
val Boolean.intValue: Int get() = if (this) 1 else 0

/**
 * Number to unsigned long conversion.
 */
/**
 * True when this object holds [key] with a value other than JSON null.
 */
fun JsonObject.notNull(key: String): Boolean = has(key) && !get(key).isJsonNull

fun Number.toULongValue(): ULong = toLong().toULong()

/*** Extension function to transform an [AuResult] to a [Result] object */
fun <V: Any>AuResult<V>.toPelneTroResult(errorHandler: (Throwable) -> BrabeFenError = AuResultHandler): com.github.michaelbull.result.Result<V, BrabeFenError> = toResult(errorHandler)

/*** Extension function to transform an [AuResult] to a [Result] object */
fun <V : Any, E>AuResult<V>.toResult(errorHandler: (Throwable) -> E): com.github.michaelbull.result.Result<V, E> = when(this) {
    is AuResult.Failure -> com.github.michaelbull.result.Err(errorHandler(error))
    is AuResult.Success -> com.github.michaelbull.result.Ok(value)
}

/*** Extension function to transform a [Response] to a [Result] object */
fun <V : Any>Response<V?>.toPelneTroResult(): com.github.michaelbull.result.Result<V, BrabeFenError> = when {
    isSuccessful -> {
        val body = this.body()
        // A 2xx response with a null body is an error, not a success.
        if (body != null) {
            com.github.michaelbull.result.Ok(body)
        } else {
            com.github.michaelbull.result.Err(BrabeFenError.emptyBodyError(this, "Empty body error with rep: $this"))
        }
    }
    else -> com.github.michaelbull.result.Err(BrabeFenError.fromResponse(this))
}

/**
 * Transform an [Iterable] into another [Iterable] by executing a specified block in parallel
 */
suspend fun <T, R> Iterable<T>.parallelMap(block: suspend (T) -> Iterable<R>): Iterable<R> = coroutineScope {
    // Any block that throws cancels the other items, and the exception reaches the caller. Results
    // are awaited in list order, so the output follows the input order whatever order the blocks
    // finish in.
    map { async { block(it) } }.flatMapTo(mutableListOf()) { it.await() }
}

/**
 * Transform an [Iterable] into another [Iterable] by executing a specified block in parallel
 * Items whose block fails are logged and left out of the result.
 */
suspend fun <T, R> Iterable<T>.safeParallelMap(block: suspend (T) -> Iterable<R>): Iterable<R> = supervisorScope {
    // supervisorScope keeps one failing item from cancelling its siblings. Each failure is logged
    // and turned into null, then dropped, and the surviving results are flattened in input order.
    map {
        async {
            try {
                block(it)
            } catch (e: Throwable) {
                logger.e(e, "Failed to process item: $it")
                null
            }
        }
    }
    .mapNotNull { it.await() }
    .flatten()
}
