/*
 * Wraps failures of view-model operations in one runtime exception type, and converts API
 * responses and AuResult values into ViewModelResult objects. On success, each converter runs the
 * caller's success handler on the payload. On failure, it builds a ViewModelException carrying the
 * operation type, a supplemental code from a mapper and an optional tag, passes it to a failure
 * callback and returns it as a Failure. The toEventResult and toInitializationResult overloads
 * only fix the operation type and, by default, the mapper, then delegate to one of the two
 * toViewModelResult functions; handleResult and buildViewModelResult wrap these for callers that
 * only need callbacks. Exceptions thrown while handling a success are caught and become failures
 * too.
 */
package com.brabefen.luna.utils.viewmodel

import com.brabefen.luna.utils.AuResult
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import org.slf4j.LoggerFactory

/**
 * The exception is its own error info: error returns this, so it serves wherever a
 * ViewModelErrorInfo is expected, with the operation type, supplemental code and tag that every
 * constructor sets.
 */
class ViewModelException : RuntimeException, ViewModelErrorInfo {
    override val operationType: OperationType
    /**
     * Supplemental error code, 0 unless given; the converters below fill it by applying a mapper
     * to the underlying throwable.
     */
    override val suplErrCode: Int
    /**
     * Any value the caller attaches; it is not read here, and the converters put the same tag on
     * successful results.
     */
    override val tag: Any?

    override val error: ViewModelException
        get() = this

    /**
     * With neither msg nor cause, the message is generated from the operation type and code, for
     * example ending in "suplErr=0" when no code is passed.
     */
    constructor(
        operationType: OperationType,
        suplErrCode: Int = 0,
        tag: Any? = null
    ) : super(buildErrorMessage(operationType, suplErrCode)) {
        this.operationType = operationType
        this.suplErrCode = suplErrCode
        this.tag = tag
    }

    /**
     * A null msg falls back to the generated message; the exception has no cause.
     */
    constructor(
        operationType: OperationType,
        msg: String?,
        suplErrCode: Int = 0,
        tag: Any? = null
    ) : super(msg ?: buildErrorMessage(operationType, suplErrCode)) {
        this.operationType = operationType
        this.suplErrCode = suplErrCode
        this.tag = tag
    }

    /**
     * msg has no default, so a call naming only operationType and cause resolves to the last
     * constructor instead. A null msg here uses the generated message even when a cause is
     * present.
     */
    constructor(
        operationType: OperationType,
        msg: String?,
        cause: Throwable? = null,
        suplErrCode: Int = 0,
        tag: Any? = null
    ) : super(msg ?: buildErrorMessage(operationType, suplErrCode), cause) {
        this.operationType = operationType
        this.suplErrCode = suplErrCode
        this.tag = tag
    }

    // The message falls back to the cause's message, then to the generated one.
    /** A failure of [operation] caused by [error]. */
    constructor(operation: OperationType, error: Throwable) : this(operationType = operation, cause = error)

    /**
     * With cause IllegalStateException("Operation not allowed"), the message is "Operation not
     * allowed"; with no cause, or a cause whose message is null, it is the generated one.
     */
    constructor(
        operationType: OperationType,
        cause: Throwable? = null,
        suplErrCode: Int = 0,
        tag: Any? = null
    ) : super(cause?.message ?: buildErrorMessage(operationType, suplErrCode), cause) {
        this.operationType = operationType
        this.suplErrCode = suplErrCode
        this.tag = tag
    }

    companion object {
        /**
         * Interpolates the operation type through its toString together with the code, giving the
         * form "Operation error: opType=..., suplErr=N".
         */
        fun buildErrorMessage(operationType: OperationType, suplErrCode: Int) =
            "Operation error: opType=$operationType, suplErr=$suplErrCode"

        /**
         * Goes through the cause-taking constructor, so the message is msg or "Operation not
         * allowed", taken from the wrapped IllegalStateException, and the supplemental code is 5.
         */
        fun eventOperationNotAllowed(msg: String? = null, tag: Any? = null) =
            ViewModelException(
                operationType = OperationType.EVENT,
                cause = IllegalStateException(msg ?: "Operation not allowed"),
                suplErrCode = 5,
                tag = tag
            )

        /**
         * Converts with operation type EVENT and DefaultSupplementalErrorCodeMapper; T must be
         * reified because the delegate requires it.
         */
        inline fun <reified T : Any, R> ApiResponse<out T>.toEventResult(
            tag: Any? = null,
            failureCallback: (ViewModelException) -> Unit = {},
            successHandler: (T) -> R
        ): ViewModelResult<R> =
            toViewModelResult(
                operationType = OperationType.EVENT,
                suplErrMapper = DefaultSupplementalErrorCodeMapper,
                tag = tag,
                apiSuccessHandler = successHandler,
                apiFailureCallback = failureCallback
            )

        /**
         * Same as the EVENT variant above, but results and errors are marked INITIALIZATION.
         */
        inline fun <reified T : Any, R> ApiResponse<out T>.toInitializationResult(
            tag: Any? = null,
            failureCallback: (ViewModelException) -> Unit = {},
            successHandler: (T) -> R
        ): ViewModelResult<R> =
            toViewModelResult(
                operationType = OperationType.INITIALIZATION,
                suplErrMapper = DefaultSupplementalErrorCodeMapper,
                tag = tag,
                apiSuccessHandler = successHandler,
                apiFailureCallback = failureCallback
            )

        /**
         * Takes a caller-supplied mapper from the failure's throwable to the supplemental code in
         * place of the default mapper.
         */
        inline fun <reified T : Any, R> ApiResponse<T>.toEventResult(
            tag: Any? = null,
            suplErrMapper: (Throwable) -> Int,
            failureCallback: (ViewModelException) -> Unit = {},
            successHandler: (T) -> R
        ): ViewModelResult<R> =
            toViewModelResult(
                operationType = OperationType.EVENT,
                suplErrMapper = suplErrMapper,
                tag = tag,
                apiSuccessHandler = successHandler,
                apiFailureCallback = failureCallback
            )

        /**
         * INITIALIZATION counterpart of the overload above, with the mapper passed as
         * suplErrorCodeMapper.
         */
        inline fun <reified T : Any, R> ApiResponse<out T>.toInitializationResult(
            tag: Any? = null,
            suplErrorCodeMapper: (Throwable) -> Int,
            failureCallback: (ViewModelException) -> Unit = {},
            successHandler: (T) -> R
        ): ViewModelResult<R> =
            toViewModelResult(
                operationType = OperationType.INITIALIZATION,
                suplErrMapper = suplErrorCodeMapper,
                tag = tag,
                apiSuccessHandler = successHandler,
                apiFailureCallback = failureCallback
            )

        /**
         * Without a successHandler, the value is cast to the reified R. A value that is not an R
         * throws inside toViewModelResult's try block and comes back as a Failure rather than
         * escaping.
         */
        inline fun <T : Any, reified R> AuResult<out T>.toEventResult(
            tag: Any? = null,
            failureCallback: (ViewModelException) -> Unit = {},
            successHandler: (T) -> R = { res -> res as R },
        ): ViewModelResult<R> =
            toViewModelResult(
                operationType = OperationType.EVENT,
                suplErrMapper = DefaultSupplementalErrorCodeMapper,
                tag = tag,
                apiSuccessHandler = successHandler,
                failureCallback = failureCallback
            )

        /**
         * INITIALIZATION counterpart of the AuResult EVENT converter, with the same default cast
         * to R.
         */
        inline fun <T: Any, reified R> AuResult<out T>.toInitializationResult(
            tag: Any? = null,
            failureCallback: (ViewModelException) -> Unit = {},
            successHandler: (T) -> R = { res -> res as R },
        ): ViewModelResult<R> =
            toViewModelResult(
                operationType = OperationType.INITIALIZATION,
                suplErrMapper = DefaultSupplementalErrorCodeMapper,
                tag = tag,
                apiSuccessHandler = successHandler,
                failureCallback = failureCallback
            )

        /**
         * Same default cast as above, but the supplemental code comes from the given mapper.
         */
        inline fun <T : Any, reified R> AuResult<out T>.toEventResult(
            tag: Any? = null,
            suplErrMapper: (Throwable) -> Int,
            failureCallback: (ViewModelException) -> Unit = {},
            successHandler: (T) -> R = { res -> res as R },
        ): ViewModelResult<R> =
            toViewModelResult(
                operationType = OperationType.EVENT,
                suplErrMapper = suplErrMapper,
                tag = tag,
                apiSuccessHandler = successHandler,
                failureCallback = failureCallback
            )

        /**
         * Combines the INITIALIZATION type with a caller-supplied mapper; the cast default applies
         * as in the other AuResult overloads.
         */
        inline fun <T : Any, reified R> AuResult<out T>.toInitializationResult(
            tag: Any? = null,
            suplErrorCodeMapper: (Throwable) -> Int,
            failureCallback: (ViewModelException) -> Unit = {},
            successHandler: (T) -> R = { res -> res as R }
        ): ViewModelResult<R> =
            toViewModelResult(
                operationType = OperationType.INITIALIZATION,
                suplErrMapper = suplErrorCodeMapper,
                tag = tag,
                apiSuccessHandler = successHandler,
                failureCallback = failureCallback
            )

        // Maps an API response to a view model result; every failure is also reported to apiFailureCallback.
        inline fun <reified T : Any, R> ApiResponse<out T>.toViewModelResult(
            operationType: OperationType,
            apiSuccessHandler: (T) -> R,
            apiFailureCallback: (ViewModelException) -> Unit = {},
            suplErrMapper: (Throwable) -> Int,
            tag: Any?,
        ): ViewModelResult<R> {
            // The try covers the success handler and the mapper calls in the branches, so an
            // exception from them ends in the catch below as a Failure of the same operation type.
            try {
                return when (this) {
                    is ApiEmptyResponse -> {
                        // An empty response has no throwable, so the mapper is fed a fresh
                        // NullPointerException to choose the code. The exception itself gets the
                        // fixed message and no cause.
                        val error = ViewModelException(
                            operationType = operationType,
                            msg = "Response body is null",
                            tag = tag,
                            suplErrCode = suplErrMapper(
                                NullPointerException("Response body is empty")
                            )
                        )
                        apiFailureCallback(error)
                        ViewModelResult.Failure(error)
                    }
                    is ApiSuccessResponse -> {
                        // This is the only branch that skips apiFailureCallback; the handler's
                        // return value becomes the payload, alongside operationType and tag.
                        ViewModelResult.Success(operationType, apiSuccessHandler(this.body), tag)
                    }
                    is ApiErrorResponse -> {
                        // The response's error becomes the cause, so its message, when non-null,
                        // becomes the exception's message.
                        val error = ViewModelException(
                            operationType = operationType,
                            cause = this.error,
                            tag = tag,
                            suplErrCode = suplErrMapper(this.error)
                        )
                        apiFailureCallback(error)
                        ViewModelResult.Failure(error)
                    }
                    else -> {
                        // Any other ApiResponse subtype is logged under a logger named after the
                        // simple class name, then handled like an error response.
                        val exception = IllegalStateException("Unknown ApiResponseType found: $this")
                        LoggerFactory.getLogger(ViewModelException::class.java.simpleName).error(exception.message, exception)
                        val error = ViewModelException(
                            operationType = operationType,
                            cause = exception,
                            tag = tag,
                            suplErrCode = suplErrMapper(exception)
                        )
                        apiFailureCallback(error)
                        ViewModelResult.Failure(error)
                    }
                }
            } catch (e: Exception) {
                // The mapper and callback run here outside any try, so an exception they throw
                // leaves this function.
                val error = ViewModelException(
                    operationType = operationType,
                    cause = e,
                    tag = tag,
                    suplErrCode = suplErrMapper(e)
                )
                apiFailureCallback(error)
                return ViewModelResult.Failure(error)
            }
        }

        /**
         * Hands the value of a success to [onSuccess]; a failure, or an exception that [onSuccess] throws, goes to
         * [onFailure] as an exception of operation [type].
         */
        inline fun <T : Any> handleResult(
            result: AuResult<out T>,
            type: OperationType,
            onSuccess: (T) -> Unit,
            onFailure: (ViewModelException) -> Unit,
        ) {
            // The returned ViewModelResult is discarded; tag is null and codes come from the
            // default mapper.
            result.toViewModelResult(type, onSuccess, onFailure, DefaultSupplementalErrorCodeMapper, null)
        }

        /**
         * Hands the value of a successful [response] to [onSuccess]; a failure, or an exception that [onSuccess]
         * throws, goes to [doOnFailure] (callers name it [onError] too) as an exception of operation [opType].
         */
        inline fun <T : Any> buildViewModelResult(
            response: AuResult<out T>,
            opType: OperationType,
            noinline doOnFailure: (ViewModelException) -> Unit = {},
            noinline onError: (ViewModelException) -> Unit = {},
            onSuccess: (T) -> Unit,
        ): ViewModelResult<Unit> =
            response.toViewModelResult(opType, onSuccess, { doOnFailure(it); onError(it) }, DefaultSupplementalErrorCodeMapper, null)

        /**
         * Same as the AuResult version above, except that T must be reified because the
         * ApiResponse converter is. On failure, doOnFailure runs before onError.
         */
        inline fun <reified T : Any> buildViewModelResult(
            response: ApiResponse<out T>,
            opType: OperationType,
            noinline doOnFailure: (ViewModelException) -> Unit = {},
            noinline onError: (ViewModelException) -> Unit = {},
            onSuccess: (T) -> Unit,
        ): ViewModelResult<Unit> =
            response.toViewModelResult(opType, onSuccess, { doOnFailure(it); onError(it) }, DefaultSupplementalErrorCodeMapper, null)

        /**
         * Unlike the ApiResponse converter, T is not reified and the when has no else, so Success
         * and Failure are the only AuResult cases.
         */
        inline fun <T: Any, R> AuResult<out T>.toViewModelResult(
            operationType: OperationType,
            apiSuccessHandler: (T) -> R,
            failureCallback: (ViewModelException) -> Unit = {},
            suplErrMapper: (Throwable) -> Int,
            tag: Any?,
        ): ViewModelResult<R> {
            try {
                return when(this) {
                    is AuResult.Success -> ViewModelResult.Success(operationType, apiSuccessHandler(this.value), tag)
                    is AuResult.Failure -> {
                        val error = ViewModelException(
                            operationType = operationType,
                            cause = this.error,
                            tag = tag,
                            suplErrCode = suplErrMapper(this.error)
                        )
                        // The callback receives the same instance that is returned inside the
                        // Failure.
                        failureCallback(error)
                        ViewModelResult.Failure(error)
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown in the try, for example by apiSuccessHandler, are wrapped with
                // the same operation type and tag and reported through failureCallback.
                val error = ViewModelException(
                    operationType = operationType,
                    cause = e,
                    tag = tag,
                    suplErrCode = suplErrMapper(e)
                )
                failureCallback(error)
                return ViewModelResult.Failure(error)
            }
        }
    }
}
