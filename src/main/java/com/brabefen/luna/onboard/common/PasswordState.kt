/*
 * Compose helpers that create password field state and keep it across recompositions. The savable
 * variant also survives configuration changes and process recreation by storing only the password
 * string. The reset-password state pairs two single states.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * The remember call has no keys, so the first pair of states passed in is kept even if later calls
 * pass different ones.
 */
@Composable
fun rememberResetPasswordState(
    newPwdState: SinglePasswordState,
    confirmPwdState: SinglePasswordState
): ResetPasswordState = remember {
    ResetPasswordState(
        pwdState = newPwdState,
        confirmPwdState = confirmPwdState
    )
}

/**
 * On restore, a new state is built and updatePwd is replayed, so nothing but the password carries
 * over.
 */
val SinglePasswordStateSaver = Saver<SinglePasswordState, String>(
    save = { it.password },
    restore = { SinglePasswordState().also { s -> s.updatePwd(it) } }
)

@Composable
fun rememberSavableSinglePasswordState() =
    rememberSaveable(saver = SinglePasswordStateSaver) {
        SinglePasswordState()
    }

@Composable
fun rememberSinglePasswordState() = remember { SinglePasswordState() }
