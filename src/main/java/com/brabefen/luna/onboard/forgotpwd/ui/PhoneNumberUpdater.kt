/*
 * Callback that passes each new phone number string to the PhoneState fixed at construction.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import com.brabefen.luna.onboard.common.PhoneState

internal class PhoneNumberUpdater(
    private val phoneState: PhoneState
) : (String) -> Unit {

    override fun invoke(phoneNumber: String) {
        phoneState.updatePhoneNumber(phoneNumber)
    }

}
