package com.brabefen.luna.onboard.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * The phone number being typed and the region (ISO code) it belongs to. Both are Compose state, so
 * screens that read them recompose on change.
 */
class PhoneState(private val phoneNumberUtil: PhoneNumberUtil) {
    var phoneNumber by mutableStateOf("")
    var regionCode by mutableStateOf("")
        private set

    val phoneInputText: String get() = phoneNumber
    val hasRegionCode: Boolean get() = regionCode.isNotEmpty()

    fun onPhoneNumberChange(number: String) = updatePhoneNumber(number)

    fun updatePhoneNumber(number: String) {
        phoneNumber = number
    }

    fun updateRegionCode(code: String) {
        regionCode = code
    }

    fun clearPhoneNumber() {
        phoneNumber = ""
    }

    /** A parse error counts as not valid. */
    fun isPhoneNumberValid(): Boolean = try {
        phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(phoneNumber, regionCode))
    } catch (e: Exception) {
        false
    }

    fun phoneStatus(): PhoneStatus = if (isPhoneNumberValid()) PhoneStatus.Valid else PhoneStatus.NotValid
}
