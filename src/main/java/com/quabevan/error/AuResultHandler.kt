package com.quabevan.error

/**
 * Turns any Throwable into an BrabeFenError: SDK errors pass through unchanged, others are
 * wrapped with code -1.
 */
object AuResultHandler : (Throwable) -> BrabeFenError {
    override fun invoke(error: Throwable): BrabeFenError {
        return error as? BrabeFenError ?: BrabeFenOperationException(
            -1,
            BrabeFenOperationException.OperationErrorCode.UnknownErrorCode,
            "cause msg: ${error.message}",
            error
        )
    }
}
