/*
 * Checks a new password against its confirmation before it is sent.
 */
package com.brabefen.luna.onboard.common

/** A new password and its confirmation. */
class ResetPasswordState(val pwdState: SinglePasswordState, val confirmPwdState: SinglePasswordState) {
    /**
     * Only checks that both fields hold text; matching is checked separately.
     */
    fun canSubmitNewPwd(): Boolean = pwdState.password.isNotEmpty() && confirmPwdState.password.isNotEmpty()

    /**
     * Exact string comparison, so even a trailing space makes the two differ.
     */
    fun resetPasswordStatus(): ResetPasswordStatus =
        if (pwdState.password == confirmPwdState.password) ResetPasswordStatus.Valid else ResetPasswordStatus.NotMatch
}
