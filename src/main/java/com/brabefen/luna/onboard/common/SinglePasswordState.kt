/*
 * Holds one password field's text as Compose state and rates it by the PasswordUtils strength
 * score.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.brabefen.luna.utils.password.PasswordUtils

/** One password field; a password scoring below 4 is not strong. */
class SinglePasswordState {
    var password by mutableStateOf("")

    /**
     * Built anew on each read from the text alone, so cursor and selection are not kept.
     */
    val input: TextFieldValue get() = TextFieldValue(password)
    /**
     * Recomputes the strength score on every read.
     */
    val validVariable: Boolean get() = passwordStatus() == SinglePasswordStatus.Valid

    fun updatePwd(pwd: String) {
        password = pwd
    }

    /**
     * Both handlers are aliases of updatePwd and set the same state.
     */
    fun onPasswordChange(pwd: String) = updatePwd(pwd)

    fun onPasswordChanged(pwd: String) = updatePwd(pwd)

    /**
     * A score of 3 gives NotStrong; a score of 4 or more gives Valid.
     */
    fun passwordStatus(): SinglePasswordStatus =
        if (PasswordUtils.passwordStrength(password) < 4) SinglePasswordStatus.NotStrong else SinglePasswordStatus.Valid
}
