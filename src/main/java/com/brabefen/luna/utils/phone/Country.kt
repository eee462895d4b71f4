package com.brabefen.luna.utils.phone

import com.brabefen.luna.utils.BrabeFenUtils

/** A country a phone number can be given in: its two-letter [code], [name] and dialling code. */
data class Country(val code: String, val name: String, val dialCode: String) {

    /** An example mobile number of the country, for a field's hint. */
    fun getFormattedExample(): String = BrabeFenUtils.getFormattedExampleFromCountryCode(code)
}
