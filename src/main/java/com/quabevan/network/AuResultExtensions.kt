package com.quabevan.network

import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result

/**
 * Passes null as the default, so a Failure gives null.
 */
fun <V : Any> AuResult<V>.getOrNull() = getOrDefault(null)

/**
 * V is non-null, so a null result here means Failure with a null default.
 */
fun <V : Any> AuResult<V>.getOrDefault(default: V?): V? {
    return when (this) {
        is AuResult.Success<V> -> {
            this.value
        }
        is AuResult.Failure -> {
            default
        }
    }
}

/**
 * Converts a [Result] to an [AuResult] of the same type. If the [Result] was an [Ok] result, the returned
 * [AuResult] will capture its value in [AuResult.Success]. If the [Result] was an [Err], the returned
 * [AuResult] will capture its error in [AuResult.Failure].
 *
 * @return an [AuResult] of a value, or its error.
 */
fun <V : Any> Result<V, Throwable>.toAuResult(): AuResult<V> {
    // Err already holds a Throwable, so the error goes into Failure unchanged.
    return when (this) {
        is Ok<V> -> AuResult.Success(value)
        is Err<Throwable> -> AuResult.Failure(error)
    }
}

/**
 * Converts an [AuResult] to a [Result] of the same type. If the [AuResult] was an [AuResult.Success] result, the returned
 * [Result] will capture its value in [Ok]. If the [AuResult] was an [AuResult.Failure], the returned
 * [Result] will capture its error in [Err].
 *
 * @return [Result] of a value, or its error.
 */
fun <V : Any> AuResult<V>.convert(): Result<V, Throwable> {
    // Failure is matched with a star projection because its error type parameter is separate from
    // V.
    return when (this) {
        is AuResult.Success<V> -> Ok(value)
        is AuResult.Failure -> Err(error)
    }
}

/**
 * Calls the given function with this [AuResult]'s encapsulated error if this is a [AuResult.Failure],
 * or evaluates it to the encapsulated value if this is a [AuResult.Success].
 *
 * @param transform the function to call with this [AuResult]'s encapsulated error if this is a
 * [AuResult.Failure].
 *
 * @return this [AuResult]'s encapsulated value if this is a [AuResult.Success], or the value to which
 * [transform] evaluates to if this an [AuResult.Failure].
 */
inline fun <V : Any> AuResult<V>.getOrElse(transform: (Throwable) -> V): V {
    // transform must return a non-null V, so this never returns null; being inline, transform may
    // also return from the caller.
    return when (this) {
        is AuResult.Success -> value
        is AuResult.Failure -> transform(error)
    }
}

/**
 * Calls the given function with this [AuResult]'s encapsulated error if this is a [AuResult.Failure],
 * or evaluates it to the encapsulated value if this is a [AuResult.Success].
 *
 * @param transform the function to call with this [AuResult]'s encapsulated error if this is a
 * [AuResult.Failure].
 *
 * @return this [AuResult]'s encapsulated value if this is a [AuResult.Success], or the value to which
 * [transform] evaluates to if this an [AuResult.Failure].
 */
inline fun <V : Any> AuResult<V>.getOrNull(transform: (Throwable) -> V?): V? {
    // Same as getOrElse, but transform may return null; differs from getOrNull() by taking a
    // lambda.
    return when (this) {
        is AuResult.Success -> value
        is AuResult.Failure -> transform(error)
    }
}

/**
 * Executes the given function if this is a [AuResult.Failure], and returns this [AuResult].
 *
 * @param action the function to execute if this [AuResult] is a [AuResult.Failure].
 *
 * @return this [AuResult].
 */
inline infix fun <V : Any> AuResult<V>.onFailure(action: (Throwable) -> Unit): AuResult<V> {
    // Success is a no-op; returning this lets calls chain, e.g. r.onSuccess { }.onFailure { }.
    when (this) {
        is AuResult.Success -> Unit
        is AuResult.Failure -> action(error)
    }
    return this
}

/**
 * Executes the given function if this is a [AuResult.Success], and returns this [AuResult].
 *
 * @param action the function to execute if this [AuResult] is a [AuResult.Success].
 *
 * @return this [AuResult].
 */
inline infix fun <V : Any> AuResult<V>.onSuccess(action: (V) -> Unit): AuResult<V> {
    when (this) {
        is AuResult.Success -> action(value)
        is AuResult.Failure -> Unit
    }
    return this
}
