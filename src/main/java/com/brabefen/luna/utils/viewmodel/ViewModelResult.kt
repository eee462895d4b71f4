/*
 * A sealed result type for view-model state. Processing, Success and Failure each carry an
 * OperationType and a tag, and their Factory companions fix the OperationType by name. Failure
 * wraps a ViewModelException and reads every error field from it. The top-level helpers read a
 * success value, or throw for a result that a branch must not receive.
 */
package com.brabefen.luna.utils.viewmodel

/**
 * The state a view model hands to its screen: the operation is running, has succeeded with a value, or has failed.
 */
sealed class ViewModelResult<out T> {
    abstract val operationType: OperationType
    abstract val tag: Any?

    class Success<out T>(
        override val operationType: OperationType,
        val value: T,
        override val tag: Any? = null
    ) : ViewModelResult<T>() {
        // Alias of value for callers that read data.
        val data: T get() = value

        override fun toString() = "Success(operationType=$operationType, value=$value, tag=$tag)"

        companion object Factory {
            /** The same success, for callers that name the arguments operation and data. */
            operator fun <T> invoke(operation: OperationType, data: T, tag: Any? = null) = Success(operation, data, tag)

            fun <T> forEvent(value: T, tag: Any? = null) = Success(OperationType.EVENT, value, tag)

            fun <T> forInitialization(value: T, tag: Any? = null) =
                Success(OperationType.INITIALIZATION, value, tag)
        }
    }

    class Processing<out T>(
        override val operationType: OperationType,
        val progress: Float? = null,
        val max: Float? = null,
        override val tag: Any? = null,
        /** What the screen shows while the operation runs, if anything. */
        val value: T? = null
    ) : ViewModelResult<T>() {
        override fun toString() = "Processing(operationType=$operationType, progress=$progress, max=$max, tag=$tag, value=$value)"

        companion object Factory {
            fun <T> forEvent(operationTag: Any? = null) = Processing<T>(OperationType.EVENT, tag = operationTag)

            /**
             * Numbers are stored as Float. For example, forEvent(3, 10) gives progress 3.0 and max
             * 10.0, and a null max stays null.
             */
            fun <T> forEvent(progress: Number, max: Number? = null, tag: Any? = null) =
                Processing<T>(OperationType.EVENT, progress.toFloat(), max?.toFloat(), tag)

            fun <T> forInitialization(operationTag: Any? = null) =
                Processing<T>(OperationType.INITIALIZATION, tag = operationTag)

            fun <T> forInitialization(progress: Number, max: Number? = null, tag: Any? = null) =
                Processing<T>(OperationType.INITIALIZATION, progress.toFloat(), max?.toFloat(), tag)
        }
    }

    /**
     * Each error field is read through from the exception, so a Failure and its ViewModelException
     * always agree.
     */
    class Failure<out T>(override val error: ViewModelException) : ViewModelResult<T>(), ViewModelErrorInfo {
        override val operationType: OperationType get() = error.operationType
        override val suplErrCode: Int get() = error.suplErrCode
        override val tag: Any? get() = error.tag
        override val message: String? get() = error.message
        override val cause: Throwable? get() = error.cause

        override fun toString() = "Failure(error=$error, tag=$tag)"

        companion object Factory {
            fun <T> forEvent(message: String? = null, exception: Any? = null, tag: Any? = null) =
                create<T>(OperationType.EVENT, message, exception, 0, tag)

            /**
             * A Throwable argument picks this overload, and it builds the same failure as the Any?
             * one.
             */
            fun <T> forEvent(message: String? = null, error: Throwable?, tag: Any? = null) =
                create<T>(OperationType.EVENT, message, error, 0, tag)

            fun <T> forEvent(message: String?, suplErrCode: Int, tag: Any? = null) =
                create<T>(OperationType.EVENT, message, null, suplErrCode, tag)

            /**
             * A lone error value: a Throwable becomes the cause, and anything else, such as an
             * enum, becomes the tag.
             */
            fun <T> forEvent(errorType: Any?) = create<T>(OperationType.EVENT, null, errorType, 0, null)

            fun <T> forInitialization(message: String? = null, exception: Any? = null, tag: Any? = null) =
                create<T>(OperationType.INITIALIZATION, message, exception, 0, tag)

            fun <T> forInitialization(message: String?, suplErrCode: Int, tag: Any? = null) =
                create<T>(OperationType.INITIALIZATION, message, null, suplErrCode, tag)

            /**
             * A Throwable becomes the cause; any other error value (an enum, a type marker) becomes the tag
             * unless a tag is given.
             */
            private fun <T> create(
                operationType: OperationType,
                message: String?,
                error: Any?,
                suplErrCode: Int,
                tag: Any?
            ): Failure<T> {
                // Worked cases. forEvent("Timeout", IOException()) gives message "Timeout", the
                // IOException as cause, and code 0 from the mapper. forEvent(null,
                // IOException("boom")) takes "boom" as the message. forEvent(SomeEnum.X) gives no
                // cause, a null message and SomeEnum.X as the tag. A ViewModelException passed
                // with no message and no tag is reused as it is, keeping its own operation type
                // and code.
                val cause = error as? Throwable
                val exception = when {
                    error is ViewModelException && message == null && tag == null -> error
                    else -> ViewModelException(
                        operationType = operationType,
                        msg = message ?: cause?.message,
                        cause = cause,
                        suplErrCode = if (suplErrCode == 0 && cause != null) DefaultSupplementalErrorCodeMapper(cause) else suplErrCode,
                        tag = tag ?: error.takeIf { cause == null }
                    )
                }
                return Failure(exception)
            }
        }
    }

    companion object {
        /**
         * An event-type Processing with no tag and no progress.
         */
        fun <T> loading(): ViewModelResult<T> = Processing.forEvent<T>()
    }
}

/**
 * The value of a successful result, or null for any other state.
 */
fun <T> ViewModelResult<T>?.successOrNull(): T? = (this as? ViewModelResult.Success<T>)?.value

/**
 * For a branch of a when that the state machine never reaches.
 */
fun throwNotAllowed(result: ViewModelResult<*>): Nothing =
    throw ViewModelException.eventOperationNotAllowed("Result not allowed here: $result", result.tag)

/**
 * Gives the JVM method its own name, since this extension and the top-level function above would
 * otherwise compile to the same static signature in one file class.
 */
@JvmName("throwNotAllowedExt")
fun ViewModelResult<*>.throwNotAllowed(): Nothing = throwNotAllowed(this)
