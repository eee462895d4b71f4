package com.brabefen.luna.utils

import com.brabefen.luna.model.Lock
import org.slf4j.LoggerFactory

/*
 * For check lock pin code length
 */

private val logger = LoggerFactory.getLogger("LockExtensions")

/**
 *resolve the pin length, falling back to the default one
 */
fun Lock.resolvePinLength(defaultPinLength: Int): Int {
    var ret = defaultPinLength
    // Null or non-positive pinLength counts as unset and yields defaultPinLength unchanged. The
    // default is not validated here, so callers check it first.
    pinLength?.let {
        ret = if (it <= 0) {
            logger.warn("do not have pinLength, use the default pinLength")
            ret
        } else {
            it
        }
    } ?: logger.debug("pinLength is null, use the default length $defaultPinLength")
    return ret
}

/**
 *check the default length
 */
@Throws(IllegalArgumentException::class)
fun checkDefaultPinLength(defaultPinLength: Int) {
    if (defaultPinLength <= 0) {
        logger.error("default pin length illegal")
        throw IllegalArgumentException("defaultPinLength must above zero")
    }
}

/**
 *resolve the max value
 */
@Throws(IllegalArgumentException::class)
fun Lock.getPinLengthMaxByDefault(defaultPinLength: Int): Int {
    // Validation runs before the lock is read, so a non-positive default throws even when
    // pinLengthMax is set.
    checkDefaultPinLength(defaultPinLength)

    var ret = defaultPinLength
    // A positive pinLengthMax wins. Otherwise the resolved pin length is used, e.g. pinLengthMax
    // 0, pinLength 6 and default 4 give 6.
    pinLengthMax?.let {
        ret =
            if (it <= 0) {
                logger.warn("don't have pinLengthMax,so check the pin length")
                resolvePinLength(ret)
            } else {
                it
            }
    } ?: logger.debug("pinLengthMax is null, check the pin length value").also {
        ret = resolvePinLength(ret)
    }
    logger.debug("Conclusion:the max length is $ret")
    return ret
}

/**
 *resolve the min value
 */
@Throws(IllegalArgumentException::class)
fun Lock.getPinLengthMinByDefault(defaultPinLength: Int): Int {
    checkDefaultPinLength(defaultPinLength)

    var ret = defaultPinLength
    // Same fallback as the max: a positive pinLengthMin wins, otherwise the resolved pin length is
    // used.
    pinLengthMin?.let {
        ret =
            if (it <= 0) {
                logger.warn("don't have pinLengthMin,so check the pin length")
                resolvePinLength(ret)
            } else {
                it
            }
    } ?: logger.debug("pinLengthMin is null, check the pin length value").also {
        ret = resolvePinLength(ret)
    }
    logger.debug("Conclusion:the min length is $ret")
    return ret
}

/**
 *resolve the pin code range
 */
@Throws(IllegalArgumentException::class)
fun Lock.getPinLengthRange(defaultPinLength: Int): Pair<Int, Int> {
    logger.debug("get pin range")
    checkDefaultPinLength(defaultPinLength)

    var pair = Pair(defaultPinLength, defaultPinLength)
    resolvePinLength(defaultPinLength).also {
        logger.warn("the default length is $it")
    }.let {
        // With only min set the result is (min, resolved), e.g. min 4 and pinLength 8 give (4, 8).
        // Without min, max is ignored. Only both zero falls back; any other pair is returned as
        // is, including one with a single zero side.
        pair = pinLengthMin?.let { min ->
            pinLengthMax?.let { max ->
                if (min == 0 && max == 0) {
                    logger.warn("min and max are zero, use the default value")
                    Pair(it, it)
                } else {
                    Pair(min, max)
                }
            } ?: Pair(min, it)
        } ?: Pair(it, it)
    }
    logger.debug("Conclusion: pin code range is pair<min,max> {$pair}")
    return pair
}

/**
 * A PIN pattern with the length it asks for: the pattern itself and the count of its first `{n}` quantifier, e.g.
 * "^[0-9]{4}$" gives ("^[0-9]{4}$", 4); a pattern without one asks for no set length (-1).
 */
fun String.getPinPatternConditions(): Pair<String, Int> =
    this to (Regex("""\{(\d+)}""").find(this)?.groupValues?.get(1)?.toInt() ?: -1)
