/*
 * Error codes that a failed unlock reports through PartnerUnlockResult.Failure.
 */
package com.quabevan.partner

public enum class UnlockErrorCode {
    PARAMS_IS_INVALID,
    API_KEY_INVALID,
    LOCK_DISABLED,
    LOCK_NOT_READY,
    SERVER_BUSY,
    SERVER_ERROR,
    UNLOCK_ERROR,
    UNKNOWN_ERROR
}
