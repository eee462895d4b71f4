package com.brabefen.luna.utils

/**
 * The result of an operation: its data on success, or an error code with the error that caused it.
 * A result without an error code is a success, so a success may carry null data.
 */
open class BasicOperationResult<DATA, ERROR_CODE, ERROR : Throwable>(
    val data: DATA?,
    val errorCode: ERROR_CODE?,
    val error: ERROR?
) {
    constructor(data: DATA) : this(data, null, null)

    constructor(errorCode: ERROR_CODE, error: ERROR?) : this(null, errorCode, error)

    val isSuccess: Boolean
        get() = errorCode == null

    val isError: Boolean
        get() = !isSuccess

    @JvmName("isErrorResult")
    fun isError(): Boolean = isError

    /** The data of a success; an error result throws. */
    @Suppress("UNCHECKED_CAST")
    fun requireSuccess(): DATA {
        check(isSuccess) { "Error Code=$errorCode, errorMsg=${error?.message}" }
        return data as DATA
    }

    fun doOnError(errorHandler: (ERROR_CODE, ERROR?) -> Unit): BasicOperationResult<DATA, ERROR_CODE, ERROR> {
        errorCode?.let { errorHandler(it, error) }
        return this
    }

    open fun doOnSuccess(successHandler: (DATA) -> Unit): BasicOperationResult<DATA, ERROR_CODE, ERROR> {
        if (isSuccess) successHandler(requireSuccess())
        return this
    }
}
