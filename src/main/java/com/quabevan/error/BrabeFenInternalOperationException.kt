/*
 * Reports failures that arise in the app around device operations, each tied to one enum code. The
 * enum gives both the numeric code and the error string that go up to BrabeFenError. Every entry
 * keeps its own description and suggested user action, and its properties name the lock as the
 * only possible source.
 */
package com.quabevan.error

/** An operation that failed inside the app, before or after talking to the device. */
class BrabeFenInternalOperationException @JvmOverloads constructor(
    val errorCode: InternalOperationErrorCode,
    msg: String?,
    cause: Throwable? = null
) : BrabeFenError(errorCode.getInternalCode(), errorCode.getErrorString(), msg, cause) {

    /**
     * Each entry's internalCode is distinct, from 1000 through 1008, and it is reported as both
     * the internal and the external code.
     */
    enum class InternalOperationErrorCode(
        private val internalCode: Int,
        private val description: String,
        private val userMessageAction: String
    ) : ErrorCode<InternalOperationErrorCode.Key, SdkErrorSource, SdkErrorProperties<InternalOperationErrorCode.Key, SdkErrorSource>> {
        LOCK_UNKNOWN_ERROR(1000, "The lock answered with an unknown error", "Try again near the lock"),
        SETTING_VALUE_IS_NULL(1001, "A value the command needs is missing", "Try again"),
        UNSUPPORTED_COMMAND(1002, "The lock does not support this command", "Update the lock firmware"),
        LOCK_EVENT_COUNT_READ_FAILURE(1003, "The lock's event count could not be read", "Try again near the lock"),
        LOCK_EVENT_READ_FAILURE(1004, "The lock's events could not be read", "Try again near the lock"),
        HANDSHAKE_KEY_WRITE_FAILURE(1005, "The handshake key could not be written", "Try again near the lock"),
        HANDSHAKE_KEY_DELETE_FAILURE(1006, "The handshake key could not be deleted", "Try again near the lock"),
        CMD_KEYCODE_SET_FAILED(1007, "The entry code could not be set", "Try again near the lock"),
        CMD_KEYCODE_SCHEDULE_FAILED(1008, "The entry code schedule could not be set", "Try again near the lock");

        class Key(val name: String) : ErrorKey

        override fun getInternalCode(): Int = internalCode
        override fun getExternalCode(): Int = internalCode
        /**
         * The error string is the constant's own name, for example "UNSUPPORTED_COMMAND", so
         * renaming a constant changes the string callers see.
         */
        override fun getErrorString(): String = name
        /**
         * A new Key and a new properties object are built on every call; the key carries the same
         * name as the error string.
         */
        override fun getProperties() = SdkErrorProperties(Key(name), listOf(SdkErrorSource.LOCK), description, userMessageAction)
    }
}
