package com.brabefen.luna.onboard.forgotpwd.ui

import com.brabefen.luna.onboard.common.SinglePasswordState

/**
 * Updates the password in the state with the value it is invoked with.
 *
 * @param receiver The state whose password is updated.
 */
class PasswordUpdateReference(private val receiver: SinglePasswordState) : Function1<String, Unit> {
    /**
     * Forwards each value as-is to the state; nothing is trimmed or checked here.
     */
    override fun invoke(pwd: String) {
        receiver.updatePwd(pwd)
    }
}
