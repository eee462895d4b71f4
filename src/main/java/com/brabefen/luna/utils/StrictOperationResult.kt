/*
 * Wraps an operation outcome as either data or an error code with its cause, and dispatches to
 * success or error handlers. Each method returns the result as BasicOperationResult so calls can
 * be chained.
 */
package com.brabefen.luna.utils

// Usages:
// val strictCallback : StrictOperationResult
// callback.operate(myErrorHandler, mySuccessHandler)
//      or
// callback.doOnSuccess(mySuccessHandler).doOnError(myErrorHandler)

class StrictOperationResult<DATA, ERROR_CODE, ERROR : Throwable> : BasicOperationResult<DATA, ERROR_CODE, ERROR> {

    constructor(data: DATA) : super(data, null, null)

    /**
     * The error code may be null, even though cause is always required.
     */
    constructor(errorCode: ERROR_CODE?, cause: ERROR) : super(null, errorCode, cause)

    @JvmName("doOnStrictError")
    fun doOnError(errorHandler: (ERROR_CODE, ERROR) -> Unit): BasicOperationResult<DATA, ERROR_CODE, ERROR> {
        // Runs only when an error code is set; an error built with a null code does not reach the
        // handler here.
        this.errorCode?.let { code -> errorHandler(code, this.error!!) }
        return this as BasicOperationResult<DATA, ERROR_CODE, ERROR>
    }

    override fun doOnSuccess(successHandler: (DATA) -> Unit): BasicOperationResult<DATA, ERROR_CODE, ERROR> {
        this.data?.let { successHandler(it) }
        return this as BasicOperationResult<DATA, ERROR_CODE, ERROR>
    }

    fun operate(
        errorHandler: (ERROR_CODE, ERROR) -> Unit,
        successHandler: (DATA) -> Unit
    ): BasicOperationResult<DATA, ERROR_CODE, ERROR> {
        // Exactly one handler runs, selected by isError.
        when (this.isError) {
            true -> errorHandler(this.errorCode!!, this.error!!)
            false -> successHandler(this.data!!)
        }
        return this as BasicOperationResult<DATA, ERROR_CODE, ERROR>
    }
}
