package com.quabevan.network

/**
 * Sealed, so a when over it needs only Success and Failure; Failure extends AuResult<Nothing>, so
 * it fits any AuResult<V>.
 */
sealed class AuResult<out V : Any> {
    /**
     * [Success] represents a successful result.
     */
    data class Success<out V : Any>(val value: V) : AuResult<V>()

    /**
     * [Failure] represents a failed result, with its error.
     */
    data class Failure(val error: Throwable) : AuResult<Nothing>()

    /**
     * Evaluates the given functions on the encapsulated result, dependent on whether [AuResult] is
     * a [Success] or [Failure].
     *
     * @param onSuccess the function to evaluate if this [AuResult] is a [Success].
     * @param onError the function to evaluate if this [AuResult] is a [Failure].
     */
    fun operate(onSuccess: (V) -> Unit, onError: (Throwable) -> Unit) {
        when (this) {
            is Success -> onSuccess(value)
            is Failure -> onError(error)
        }
    }
}
