/*
 * No-argument callback that empties the phone number of whichever PhoneState the mutable state
 * holds at call time.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.runtime.MutableState

import com.brabefen.luna.onboard.common.PhoneState

internal class ClearPhoneNumberAction(
    private val state: MutableState<PhoneState>
) : () -> Unit {

    override fun invoke() {
        state.value.updatePhoneNumber("")
    }

}
