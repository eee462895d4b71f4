package com.brabefen.luna.utils

/**
 * A class to represent result of an operation with easy to use API to do an action when result is successful or error.
 * It's alternative for both [kotlin.Result] and if we want to get the error code.
 *
 * @constructor restricted to subclasses; exactly one of data and error code must be set.
 */
sealed class OperationResult<out DATA : Any, out ERROR_CODE : Any, out ERROR : Throwable>(
    val data: DATA?,
    val errorCode: ERROR_CODE?,
    val error: ERROR?
) {

    /**
     * Invariant: exactly one of data and errorCode is non-null. The error cause is optional. DATA
     * is non-null, so a success always carries a value.
     */
    init {
        // fail if both values are null or there are both values.
        if ((data != null && errorCode != null) || (data == null && errorCode == null)) {
            throw IllegalAccessError("Illegal usage of the internal constructor")
        }
    }

    /**
     * Create success result
     * @param data the value created during successful operation.
     */
    constructor(data: DATA) : this(data, null, null)

    /**
     * @param errorCode the error code as a result of the operation.
     * @param cause the error that caused the failure.
     */
    constructor(errorCode: ERROR_CODE, cause: ERROR) : this(null, errorCode, cause)

    /**
     * Indicate if the operation failed, the opposite of [isSuccess]
     */
    fun isError(): Boolean = !isSuccess()

    /**
     * Indicate if the operation was successful, the opposite of [isError]
     */
    fun isSuccess(): Boolean = data != null

    /**
     * The handler runs only for an error result. This is returned either way so calls can be
     * chained.
     */
    fun baseDoOnError(errorHandler: (ERROR_CODE, ERROR?) -> Unit): OperationResult<DATA, ERROR_CODE, ERROR> {
        errorCode?.let { errorHandler(it, error) }
        return this
    }

    fun baseDoOnSuccess(successHandler: (DATA) -> Unit): OperationResult<DATA, ERROR_CODE, ERROR> {
        data?.let { successHandler(it) }
        return this
    }

    fun baseOperate(
        errorHandler: (ERROR_CODE, ERROR?) -> Unit,
        successHandler: (DATA) -> Unit
    ): OperationResult<DATA, ERROR_CODE, ERROR> {
        // isError() means data is null, so by the init invariant errorCode is non-null here.
        when (isError()) {
            true -> errorHandler(errorCode!!, error)
            false -> successHandler(data!!)
        }
        return this
    }

    /**
     * Invoke [errorHandler] with the error code if any and return this result.
     */
    @PublishedApi
    internal fun <T : OperationResult<@UnsafeVariance DATA, @UnsafeVariance ERROR_CODE, @UnsafeVariance ERROR>> doOnErrorInternal(
        errorHandler: (ERROR_CODE, ERROR?) -> Unit
    ): T {
        errorCode?.let { errorHandler(it, error) }
        // This cast is unchecked because T is erased. If the caller picks a T that does not match
        // the real subclass, the failure shows up where the caller uses the result.
        return this as T
    }

    /**
     * Invoke [successHandler] with the data if any and return this result.
     */
    @PublishedApi
    internal fun <T : OperationResult<@UnsafeVariance DATA, @UnsafeVariance ERROR_CODE, @UnsafeVariance ERROR>> doOnSuccessInternal(
        successHandler: (DATA) -> Unit
    ): T {
        data?.let {
            successHandler(it)
        }
        return this as T
    }

    /**
     * Notify either with success or error and return this result.
     */
    @PublishedApi
    internal fun <T : OperationResult<@UnsafeVariance DATA, @UnsafeVariance ERROR_CODE, @UnsafeVariance ERROR>> operateInternal(
        errorHandler: (ERROR_CODE, ERROR?) -> Unit,
        successHandler: (DATA) -> Unit
    ): T {
        when (isError()) {
            true -> errorHandler(errorCode!!, error)
            false -> successHandler(data!!)
        }
        return this as T
    }

    /**
     * Return the success data value, or throws exception on error assuming you do exactly know that it's will be a success case
     */
    fun requireSuccess(): DATA {
        // Throws NullPointerException on an error result.
        return data!!
    }

    /**
     * Return the data value, or the non-null result of [errorHandler] on error.
     * By default an error throws an [IllegalStateException].
     * @param errorHandler to handle error as an exception if need.
     */
    fun requireValue(
        errorHandler: (errorCode: ERROR_CODE, cause: ERROR?) -> @UnsafeVariance DATA? = { errorCode, cause ->
            throw IllegalStateException("Error Code=$errorCode, errorMsg=${cause?.message}", cause)
        }
    ): DATA {
        // The trailing !! also throws if a custom errorHandler returns null.
        return when (isError()) {
            true -> errorHandler(errorCode!!, error)
            false -> data
        }!!
    }

    /**
     * Transform this [OperationResult] into any desired type with providing handlers for both cases.
     */
    fun <R> transform(
        errorHandlerResult: (errorCode: ERROR_CODE, cause: ERROR?) -> R,
        successHandlerResult: (DATA) -> R
    ): R {
        return when (isError()) {
            true -> errorHandlerResult(errorCode!!, error)
            false -> successHandlerResult(data!!)
        }
    }

    /**
     * Return the data in success case or call errorHandler with the error. this method used to match behaviour of [Result.getOrNull]
     */
    fun value(
        errorHandler: (errorCode: ERROR_CODE, cause: ERROR?) -> @UnsafeVariance DATA? = { _, _ -> null }
    ): DATA? {
        // The default handler gives null on error, like Result.getOrNull.
        return when (isError()) {
            true -> errorHandler(errorCode!!, error)
            false -> data
        }
    }
}
