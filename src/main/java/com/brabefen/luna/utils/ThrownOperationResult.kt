/*
 * A result that holds either data or a Throwable, using Unit as its error code. It offers
 * chainable success and error hooks, or an operate call that runs exactly one of two handlers.
 */
package com.brabefen.luna.utils

// Usages:
// val thrownCallback : ThrownOperationResult
// callback.operate(myErrorHandler, mySuccessHandler)
//      or
// callback.doOnSuccess(mySuccessHandler).doOnError(myErrorHandler)

class ThrownOperationResult<DATA : Any> : OperationResult<DATA, Unit, Throwable> {

    constructor(data: DATA) : super(data)

    /**
     * Passes Unit as the error code, so any error result has a non-null code.
     */
    constructor(cause: Throwable) : super(Unit, cause)

    fun doOnError(errorHandler: (Throwable) -> Unit): ThrownOperationResult<DATA> {
        // The code check separates error results from success results before the cause is passed
        // on.
        if (this.errorCode != null) {
            this.error?.let { errorHandler(it) }
        }
        return this
    }

    fun doOnSuccess(successHandler: (DATA) -> Unit): ThrownOperationResult<DATA> {
        this.data?.let { successHandler(it) }
        return this
    }

    fun operate(
        errorHandler: (Throwable) -> Unit,
        successHandler: (DATA) -> Unit
    ): ThrownOperationResult<DATA> {
        when (this.isError()) {
            true -> {
                this.errorCode!!
                errorHandler(this.error!!)
            }
            false -> successHandler(this.data!!)
        }
        return this
    }
}
