package com.brabefen.luna.orchestra.util

import com.brabefen.luna.utils.AuResult

/**
 * Map over the [AuResult.Success], passing an [AuResult.Failure] through unchanged
 */
inline fun <T, U> AuResult<T>.map(block: (AuResult.Success<T>) -> U): AuResult<U> = mapBoth(
    onSuccess = { AuResult.Success(block(it)) },
    onFailure = { it }
)

/**
 * Map either the [AuResult.Success] or the [AuResult.Failure] to a single value
 */
inline fun <T, U> AuResult<T>.mapBoth(
    onSuccess: (AuResult.Success<T>) -> U,
    onFailure: (AuResult.Failure) -> U
): U = when (this) {
    is AuResult.Success<T> -> onSuccess(this)
    is AuResult.Failure -> onFailure(this)
}

/**
 * Map over [AuResult.Success.value] or [AuResult.Failure.error]
 */
inline fun <T, U> AuResult<T>.mapBothValue(
    onSuccess: (T) -> U,
    onFailure: (Throwable) -> U
): U = mapBoth(
    onSuccess = { onSuccess(it.value) },
    onFailure = { onFailure(it.error) }
)

/**
 * Map over the [AuResult.Failure] only and return the result unchanged if a success
 */
inline fun <T, F : Throwable> AuResult<T>.mapError(block: (AuResult.Failure) -> AuResult.Failure): AuResult<T> = when (this) {
    is AuResult.Failure -> block(this)
    is AuResult.Success<T> -> this
}

/**
 * Suspend version of map
 */
suspend inline fun <T, U> AuResult<T>.mapSus(block: suspend (AuResult.Success<T>) -> AuResult<U>): AuResult<U> = when (this) {
    is AuResult.Success<T> -> block(this)
    is AuResult.Failure -> this
}

/**
 * Block to run if [AuResult.Failure], no mapping returns input result
 */
inline fun <T> AuResult<T>.onError(block: (Throwable) -> Unit): AuResult<T> {
    // The block gets only the error, not the Failure wrapper, and whatever it returns is ignored;
    // a success never runs it.
    if (this is AuResult.Failure) block(this.error)

    // The receiver comes back unchanged whether or not block ran, so this can sit in the middle of
    // a chain of map or mapError calls.
    return this
}
