/*
 * Carries a refused operation's numeric code and optional code string, and resolves them to an
 * [OperationErrorCode] when the exception is built. The code string wins when it names a known
 * entry; otherwise the numeric code decides through fromHttpCode. Both constructors pass through
 * that same resolution.
 */
package com.quabevan.error

/**
 * An operation that the server or a device refused: [code] is the HTTP status or device code,
 * [errorCode] what it means.
 */
class BrabeFenOperationException(
    code: Int,
    codeStr: String?,
    msg: String?,
    cause: Throwable?
) : BrabeFenError(code, codeStr, msg, cause) {

    /**
     * The error code's string is passed as codeStr, so it resolves back to the same entry, except
     * UnknownErrorCode, which falls through to the numeric code.
     */
    constructor(code: Int, errorCode: OperationErrorCode, msg: String?, cause: Throwable?) :
        this(code, errorCode.getErrorString(), msg, cause)

    /**
     * Example: code 403 with codeStr "SOMETHING" resolves to NotAuthorized through the HTTP code,
     * and code 500 with codeStr "NOT_AUTHORIZED" resolves to NotAuthorized through the string.
     */
    val errorCode: OperationErrorCode =
        codeStr?.let { OperationErrorCode.resolveErrorString(it) }?.takeIf { it != OperationErrorCode.UnknownErrorCode }
            ?: OperationErrorCode.fromHttpCode(code)

    enum class OperationErrorCode(
        private val internalCode: Int,
        private val externalCode: Int,
        private val errorString: String,
        private val description: String,
        private val userMessageAction: String,
        private val source: SdkErrorSource
    ) : ErrorCode<OperationErrorCode.Key, SdkErrorSource, SdkErrorProperties<OperationErrorCode.Key, SdkErrorSource>> {
        NotAuthorized(401, 401, "NOT_AUTHORIZED", "The user is not authorized for this operation", "Sign in again or ask the owner for access", SdkErrorSource.SERVER),
        UnknownErrorCode(-1, -1, "UNKNOWN_ERROR", "Unknown error", "Try again", SdkErrorSource.APP);

        class Key(val name: String) : ErrorKey

        override fun getInternalCode(): Int = internalCode
        override fun getExternalCode(): Int = externalCode
        override fun getErrorString(): String = errorString
        override fun getProperties() = SdkErrorProperties(Key(name), listOf(source), description, userMessageAction)

        companion object {
            @JvmStatic
            fun resolveErrorString(errorString: String): OperationErrorCode =
                entries.firstOrNull { it.errorString == errorString } ?: UnknownErrorCode

            @JvmStatic
            fun fromHttpCode(code: Int): OperationErrorCode = when (code) {
                // 403 maps to NotAuthorized as well, even though that entry's own codes are 401.
                401, 403 -> NotAuthorized
                else -> UnknownErrorCode
            }
        }
    }
}
