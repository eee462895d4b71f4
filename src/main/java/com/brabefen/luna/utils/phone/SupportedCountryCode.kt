package com.brabefen.luna.utils.phone

import com.brabefen.luna.model.country.CountryCodeResponse

/** The supported countries once fetched, kept for the rest of the run. */
object SupportedCountryCode {
    var countryCodeResponse: CountryCodeResponse? = null
}
