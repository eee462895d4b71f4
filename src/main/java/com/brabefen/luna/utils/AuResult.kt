package com.brabefen.luna.utils

/**
 * Result of an app operation: [Success] with its value or [Failure] with its error. Sealed, so a when
 * over it needs only the two; Failure extends AuResult<Nothing>, so it fits any AuResult<V>.
 */
sealed class AuResult<out V : Any?> {
    data class Success<out V : Any?>(val value: V) : AuResult<V>()

    data class Failure(val error: Throwable) : AuResult<Nothing>()

    /** The result [block] makes of a success's value; a failure as it is. */
    inline fun <R> flatMap(block: (V) -> AuResult<R>): AuResult<R> = when (this) {
        is Success -> block(value)
        is Failure -> this
    }

    /** Runs [block] with a success's value; the result as it is. */
    inline fun onSuccess(block: (V) -> Unit): AuResult<V> = also { if (it is Success) block(it.value) }

    /** Runs [block] with a failure's error; the result as it is. */
    inline fun onFailure(block: (Throwable) -> Unit): AuResult<V> = also { if (it is Failure) block(it.error) }
}

/** The value of a success, or null for a failure. */
fun <V> AuResult<V>.valueOrNull(): V? = (this as? AuResult.Success<V>)?.value

/** The value of a success, or [default] for a failure. */
fun <V> AuResult<V>.valueOr(default: V): V = if (this is AuResult.Success) value else default

/** The app's form of a result of the device library. */
fun <V : Any> adapt(result: com.quabevan.network.AuResult<V>): AuResult<V> = when (result) {
    is com.quabevan.network.AuResult.Success -> AuResult.Success(result.value)
    is com.quabevan.network.AuResult.Failure -> AuResult.Failure(result.error)
}

/** Whether [result] is a success. */
fun isSuccessFul(result: AuResult<*>): Boolean = result is AuResult.Success

/** [onSuccess] with the value of a success, else [onFailure] with the error. */
inline fun <V, R> AuResult<V>.fold(onSuccess: (V) -> R, onFailure: (Throwable) -> R): R = when (this) {
    is AuResult.Success -> onSuccess(value)
    is AuResult.Failure -> onFailure(error)
}
