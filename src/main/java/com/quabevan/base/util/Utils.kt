package com.quabevan.base.util

import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.MacAddress
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.exception.UnsupportedDeviceTypeArgumentException
import com.quabevan.sdkConfig
import com.quabevan.util.toHexString

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.lang.reflect.ParameterizedType
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.EnumMap
import java.util.EnumSet
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

import kotlin.random.Random

internal val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

/**
 * Creates a [Thread] whose name has every # replaced by the next value of [counter].
 */
fun createNamedThread(
    name: String,
    counter: AtomicInteger,
    runnable: Runnable
): Thread {
    // Every # gets the same number, and the counter advances once per thread. For example,
    // "worker-#" gives "worker-1", then "worker-2".
    return Thread(runnable, name.replace("#", counter.incrementAndGet().toString()))
}

/**
 * The reified key type supplies the Class that EnumMap needs, even when no pairs are given.
 */
inline fun <reified K: Enum<K>, V : Any> enumMapOf(vararg pairs: Pair<K, V>): EnumMap<K, V> {
    return pairs.toMap(EnumMap<K, V>())
}

inline fun <reified K: Enum<K>, V : Any> EnumMap(): EnumMap<K, V> {
    return EnumMap<K, V>(K::class.java)
}

inline fun <reified T : Enum<T>> enumSetOf(vararg values: T): EnumSet<T> {
    return values.toCollection(EnumSet<T>())
}

inline fun <reified T : Enum<T>> EnumSet(): EnumSet<T> {
    return EnumSet.noneOf(T::class.java)
}

/**
 * Returns suggested working back-off delay.
 *
 * @throws IllegalArgumentException if [attempt] is negative, or [base] or [max] is equal or less than zero.
 */
fun backOffDelay(
    policy: BackoffPolicy,
    attempt: Int,
    base: Long,
    max: Long
) : Long {
    return when (policy) {
        BackoffPolicy.BINARY_EXPONENTIAL -> binaryExponentialBackoff(attempt, base, max)
        BackoffPolicy.FULL_JITTER -> fullJitterBackoff(attempt, base, max)
        BackoffPolicy.EQUAL_JITTER -> equalJitterBackoff(attempt, base, max)
    }
}

/**
 * Returns `2^this`, or [Long.MAX_VALUE] when [this] is 64 or more.
 *
 * @throws IllegalArgumentException if [this] is negative
 */
@Suppress("EXPERIMENTAL_API_USAGE_ERROR")
internal fun Int.binaryExponential(): Long = when {
    this < 0 ->
        throw IllegalArgumentException("Exponent must be non-negative: $this")

    // A Long shift count only uses its low 6 bits, so 1L shl 64 would give 1 instead of
    // overflowing. The value is capped at Long.MAX_VALUE (-1L ushr 1) here instead.
    this >= 64 ->
        // Stop here to avoid quirky behaviour.
        -1L ushr 1

    else -> 1L shl this
}

/**
 * Using binary exponential backoff algorithm calculates wait interval using the following formula:
 * min(2^attempt * base, max)
 */
fun binaryExponentialBackoff(
    attempt: Int,
    base: Long,
    max: Long
): Long {
    require(attempt >= 0) { "attempt must be positive or zero, but was $attempt" }
    require(base > 0) { "base must be positive, but was $base" }
    require(max > 0) { "max must be positive, but was $max" }

    // For example, attempt = 3, base = 100, max = 500 gives min(500, 8 * 100) = 500.
    return minOf(max, attempt.binaryExponential().saturatedMultiply(base))
}

/**
 * Constructs [ByteArray] based on DSL.
 *
 * @param size to be initializes as underlying array.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun buildByteArray(
    size: Int = 32,
    strictSize: Boolean = false,
    block: DataOutputStream.() -> Unit
) : ByteArray {
    return ByteArrayOutputStream(size)
        .also { DataOutputStream(it).block() }
        .toByteArray()
        .also {
            // Without strictSize, size is only the initial capacity and the result may be longer
            // or shorter.
            check(!strictSize || it.size == size) {
                "Size doesn't match: expected=$size, actual=${it.size}"
            }
        }
}

/**
 * Constructs [String] based on DSL.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun buildByteString(
    charset: Charset = StandardCharsets.UTF_8,
    block: DataOutputStream.() -> Unit
) : String {
    return ByteArrayOutputStream()
        .also { DataOutputStream(it).block() }
        .toByteArray()
        .let { String(it, charset) }
}

/**
 * Convert the given array of bytes into a HEX string
 *
 * @param bytes the byte array to convert
 * @param offset offset of the byte array
 * @param length length of the byte array
 * @return a HEX string of the given range of [bytes] or an empty string if [length] is zero
 */
fun bytesToHex(
    bytes: ByteArray,
    offset: Int,
    length: Int
): String {
    when {
        // offset == bytes.size is accepted so that an empty range at the end returns "".
        offset < 0 || offset > bytes.size ->
            throw IndexOutOfBoundsException("Offset is out of bounds: $offset")
        length < 0 || offset + length > bytes.size ->
            throw IndexOutOfBoundsException("Length or offset + length is out of bounds: $length, ${offset + length}")
        length == 0 -> return ""
    }

    return with(StringBuilder(length * 2)) {
        for (index in 0 until length) {
            val byte = bytes[index + offset].toInt()
            // toInt sign-extends negative bytes, and masking brings each index back into 0..15.
            // For example, 0xAB (-85) becomes "AB".
            append(HEX_DIGITS[(byte and 0xF0) ushr 4])
            append(HEX_DIGITS[byte and 0x0F])
        }

        toString()
    }
}

/**
 * Convert the given array of bytes into a HEX string
 *
 * @param bytes the byte array to convert
 * @return a HEX string of [bytes] or an empty string if [bytes] is empty
 */
fun bytesToHex(bytes: ByteArray): String {
    if (bytes.isEmpty()) {
        return ""
    }

    return bytesToHex(bytes, 0, bytes.size)
}

fun createHandler(threadName: String): Handler {
    // The thread must be started before its looper is read for the Handler.
    return HandlerThread(threadName)
        .apply{ start() }
        .let { Handler(it.looper) }
}

/**
 * Returns suggested backoff delay from zero up to [max] with specified [random] and
 * exponentially increasing upper limit depending on [attempt] and [base].
 *
 * This algorithm might be the most efficient in terms of completing work while minimizing
 * contention. The only significant disadvantage is that it makes it difficult to reason about the
 * length of time a client might have to wait.
 *
 * USE WITH CAUTION: due to nature of minimal backOff of zero - workload storms might appear due to
 * such micro-delays. Consider using [equalJitterBackoff] instead.
 *
 * @throws IllegalArgumentException if [attempt] is negative, or [base] or [max] is equal or less than zero.
 */
fun fullJitterBackoff(
    attempt: Int,
    base: Long,
    max: Long,
    random: Random = Random.Default
): Long {
    require(attempt >= 0) { "attempt must be positive or zero, but was $attempt" }
    require(base > 0) { "base must be positive, but was $base" }
    require(max > 0) { "max must be positive, but was $max" }

    val upper = minOf(max, base.saturatedMultiply(attempt.binaryExponential()))
    // nextLong's bound is exclusive, so + 1 lets upper itself be drawn. saturatedAdd keeps the
    // bound positive when upper is already MAX.
    val duration = random.nextLong(upper.saturatedAdd(1))

    if (duration == 0L) {
        return 0L
    }

    return duration
}

/**
 * Functions that calculates wait interval containing some random component
 * and growing roughly exponentially, but never below half of the theoretical maximum wait time.
 * wait = min(2^attempt * base, max)/2 + random([0; min(2^attempt * base, max) / 2])
 *
 * Considering the average time taken by random method, the expected (average) sleep time of this
 * algorithm is 3/4 of the theoretical maximum wait time.
 * USE WITH CAUTION:
 * - implementation does not differentiate between local and remote contention,
 * - has a potentially unacceptably long delay of completion.
 *
 * @throws IllegalArgumentException if [attempt] is negative, or [base] or [max] is equal or less than zero.
 */
fun equalJitterBackoff(
    attempt: Int,
    base: Long,
    max: Long,
    random: Random = Random.Default
): Long {
    require(attempt >= 0) { "attempt must be positive or zero, but was $attempt" }
    require(base > 0) { "min must be positive, but was $base" }
    require(max > 0) { "max must be positive, but was $max" }

    // This is half of the capped delay. For example, attempt = 3, base = 100, max = 10000 gives
    // 800 / 2 = 400.
    val upper = minOf(max, base.saturatedMultiply(attempt.binaryExponential())).div(2)

    // The result lies in [upper, 2 * upper]. With the example above it is 400..800. An odd capped
    // value loses one, so 801 gives 400..800.
    return upper.saturatedAdd(random.nextLong(upper.saturatedAdd(1)))
}

/**
 * Returns `this + other`, or [Long.MAX_VALUE] on overflow.
 *
 * @throws IllegalArgumentException if [this] or [other] is negative
 */
@Suppress("EXPERIMENTAL_API_USAGE_ERROR")
internal fun Long.saturatedAdd(other: Long): Long {
    require(this >= 0 && other >= 0) {
        "saturatedAdd is optimized for non-negative longs: $this + $other"
    }

    // This uses other <= MAX - this instead of adding, so the sum can never wrap negative. For
    // example, (MAX - 1) + 5 returns MAX.
    return if (this == 0L || other <= (-1L ushr 1) - this) this + other else -1L ushr 1
}

/**
 * Returns `this * other`, or [Long.MAX_VALUE] on overflow.
 *
 * @throws IllegalArgumentException if [this] or [other] is negative
 */
@Suppress("EXPERIMENTAL_API_USAGE_ERROR")
internal fun Long.saturatedMultiply(other: Long): Long {
    require(this >= 0 && other >= 0) {
        "saturatedMultiply is optimized for non-negative longs: $this x $other"
    }

    return when {
        this == 0L || other == 0L ->
            // Anything times zero is zero; this check also ensures we never divide by zero.
            0

        // Floor division makes this bound exact: other * this fits in a Long only when other <=
        // MAX / this. For example, 3 x (MAX / 3) fits, but 3 x (MAX / 3 + 1) saturates.
        other <= (-1L ushr 1) / this ->
            // Optimized case for non-overflow.
            this * other

        else ->
            // Overflow.
            -1L ushr 1
    }
}

/**
 * With a single pair this overload is chosen over the vararg one and returns a plain map, not an
 * EnumMap.
 */
inline fun <K: Enum<K>, V : Any> mapOf(pair: Pair<K, V>): Map<K, V> {
    return kotlin.collections.mapOf(pair)
}

inline fun <reified K: Enum<K>, V : Any> mapOf(vararg pairs: Pair<K, V>): Map<K, V> {
    return pairs.toMap(EnumMap<K, V>())
}

/**
 * Function which formats description for given device. Depends on which data is presented we change
 * the format.
 *
 * @return
 * - deviceId / deviceType
 * - mac / deviceType
 * - serialNumber / deviceType
 * - deviceId - mac / deviceType
 * - mac - serialNumber / deviceType
 * - deviceId - serialNumber / deviceType
 */
fun formatDescription(
    deviceId: DeviceId,
    mac: MacAddress?,
    serialNumber: String?,
    full: Boolean
) : String {
    // A serial number takes precedence over mac. full swaps the leading part for the device id.
    // For example, mac and serial with full = false give "mac - serial / type".
    return when {
        serialNumber != null -> {
            when {
                full -> "${deviceId.id} - $serialNumber / ${deviceId.type}"
                mac != null -> "$mac - $serialNumber / ${deviceId.type}"
                else -> "$serialNumber / ${deviceId.type}"
            }
        }
        mac != null -> {
            when {
                full -> "${deviceId.id} - $mac / ${deviceId.type}"
                else -> "$mac / ${deviceId.type}"
            }
        }
        else -> "${deviceId.id} / ${deviceId.type}"
    }
}

/**
 * With a single value this overload is chosen over the vararg one and returns a plain set, not an
 * EnumSet.
 */
fun <T: Enum<T>> setOf(values: T): Set<T> {
    return kotlin.collections.setOf(values)
}

inline fun <reified T: Enum<T>> setOf(vararg values: T): Set<T> {
    return values.toCollection(EnumSet<T>())
}

@Suppress("SpreadOperator")
fun threadFactory(name: String): ThreadFactory {
    // Each factory owns its counter, so numbering starts at 1 for every factory.
    val counter = AtomicInteger()

    return ThreadFactory { createNamedThread(name, counter, it) }
}

fun <T: Any> unsafeLazy(initializer: () -> T): Lazy<T> {
    // NONE skips synchronization, so the value must only be accessed from one thread.
    return lazy(LazyThreadSafetyMode.NONE, initializer)
}

/**
 * Function which check is [context] is an [Application] or not
 */
fun requireApplicationContext(context: Context) {
    // Only the type is checked, and the context is neither returned nor stored.
    context.takeIf { it is Application } ?: throw IllegalArgumentException("Application context is required")
}

fun requireDeviceType(deviceId: DeviceId, deviceType: PeripheralType) {
    if (deviceId.type != deviceType) {
        throw UnsupportedDeviceTypeArgumentException(deviceId)
    }
}

fun requireDeviceTypeOrNull(deviceId: DeviceId?, deviceType: PeripheralType) {
    // A null id passes, and only a present id must match the type.
    if (deviceId != null && deviceId.type != deviceType) {
        throw UnsupportedDeviceTypeArgumentException(deviceId)
    }
}

/**
 * Returns [value] as a data string, or `<hidden>` when sensitive data is masked.
 */
fun toMaskedString(value: Any): String {
    // The flag is read on every call, so a change to sdkConfig applies to later calls.
    if (sdkConfig.maskSensitiveData) {
        return "<hidden>"
    }

    return toDataString(value)
}

/**
 * Converts [value] to a [String]; a [ByteArray] becomes its HEX representation.
 */
fun toDataString(value: Any): String {
    return if (value is ByteArray) {
        // A ByteArray's own toString shows no contents, so its HEX form is used instead.
        return value.toHexString()
    } else {
        value.toString()
    }
}

/**
 * Packs the 4 digits of [credentialCode] into 8 bytes, one digit per nibble, padded with 0xFF.
 * Returns 8 bytes of 0xFF if [credentialCode] is null.
 */
fun getCredentialCodeBytesForString(credentialCode: String?): ByteArray {
    if (credentialCode == null) {
        // A null code gives all 8 bytes set to 0xFF, the same padding used for unused nibbles.
        return ByteArray(8)
            .also { it.fill(255.toByte()) }
    }

    require(credentialCode.length == 4) {
        "The code $credentialCode has ${credentialCode.length} characters. " +
                "It should have 4 characters."
    }

    var byteArray: ByteArray

    try {
        byteArray = ByteArray(8)
        byteArray.fill(255.toByte())
        for (i in 0 until credentialCode.length) {
            val value = credentialCode.substring(i, i + 1)
            // A non-digit character throws here and is rethrown below as IllegalArgumentException.
            val numerical = value.toInt()
            val index = i / 2

            // An even position fills the high nibble and an odd one the low nibble. For example,
            // "1234" gives 12 34 FF FF FF FF FF FF.
            if (i % 2 == 0) {
                val byteI = (byteArray[index].toInt() and 0x0F)
                byteArray[index] = (byteI or (numerical shl 4)).toByte()
            } else {
                val byteI = (byteArray[index].toInt() and 0xF0)
                byteArray[index] = (byteI or numerical).toByte()
            }
        }
    } catch (ex: Exception) {
        throw IllegalArgumentException(
            String.format(
                "Could not convert credential Code '%s' to a byte array\n%s",
                credentialCode,
                ex
            )
        )
    }
    return byteArray
}

/**
 * Packs the 4 to 8 digits of [keycode] into 7 bytes, one digit per nibble, padded with 0xFF.
 */
fun String.getKeycodeBytesForString(): ByteArray {
    val keycode = this
    // At most 8 digits fill 4 of the 7 bytes, and the rest stay 0xFF. For example, "12345" gives
    // 12 34 5F FF FF FF FF.
    require(4 <= keycode.length && keycode.length < 9) {
        "Wrong keycode length: ${keycode.length}"
    }

    var byteArray: ByteArray

    try {
        byteArray = ByteArray(7)
        byteArray.fill(255.toByte())

        for (i in 0 until keycode.length) {
            val value = keycode.substring(i, i + 1)
            val numerical = value.toInt()
            val index = i / 2

            if (i % 2 == 0) {
                val byteI = byteArray[index].toInt() and 0x0F
                byteArray[index] = (byteI or (numerical shl 4)).toByte()
            } else {
                val byteI = byteArray[index].toInt() and 0xF0
                byteArray[index] = (byteI or numerical).toByte()
            }
        }
    } catch (ex: Exception) {
        throw IllegalArgumentException(
            String.format(
                "Could not convert keycode '%s' to a byte array\n%s",
                keycode, ex
            )
        )
    }

    return byteArray
}

/**
 * Returns generic parameter type of given by [index] from [clazz]'s superclass.
 *
 * Example:
 * Suppose we have a class `class MyList : ArrayList<String>()`, then:
 * ```
 * assertEquals(String::class.java,
 *   MyList::class.java.getSuperclassGenericTypeArgument<String>(0)
 * )
 * ```
 */
fun <T> Class<*>.getSuperclassGenericTypeArgument(index: Int): Class<T> {
    val clazz = this
    // Only the direct superclass is examined, and a non-generic superclass is rejected.
    val ancestor = clazz.genericSuperclass as? ParameterizedType ?: throw IllegalArgumentException(
        "Class $clazz does not have a generic superclass"
    )

    val actualArgs = ancestor.actualTypeArguments

    require(index in actualArgs.indices) {
        "Invalid type argument index: $index"
    }

    @Suppress("UNCHECKED_CAST")
    return when (val paramType = actualArgs[index]) {
        is Class<*> ->  paramType as Class<T>
        is ParameterizedType ->  paramType.rawType as Class<T>
        else -> throw IllegalArgumentException("Unexpected type argument: $paramType")
    }
}

fun hexToBytes(value: String): ByteArray {

    if (value.isEmpty()) { return ByteArray(0) }
    // Each byte needs two characters, so an odd length cannot be decoded.
    require(value.length % 2 == 0) { "Hex string must have an even length" }

    val byteArray = ByteArray(value.length / 2)

    for (i in value.indices step 2) {
        // digitToInt(16) throws IllegalArgumentException for a non-hex character. For example,
        // "0aFF" gives [0x0A, 0xFF].
        val highNibble = value[i].uppercaseChar().digitToInt(16)
        val lowNibble = value[i + 1].uppercaseChar().digitToInt(16)
        require(highNibble in 0..15 && lowNibble in 0..15) { "Invalid hexadecimal character in input string" }
        byteArray[i / 2] = (highNibble shl 4 or lowNibble).toByte()
    }

    return byteArray
}
