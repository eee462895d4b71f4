/*
 * Works out which countries an app flow (sign-up, sign-in or forgot password) may offer and which
 * one to preselect. invoke uses the response cached in SupportedCountryCode, or else fetches it
 * from the repository at the supported-country link. The flow's enabled codes filter the full
 * country list. Each name is then replaced by a localized string resource when one exists. The
 * default country is chosen from that filtered list, and a failed fetch yields null to null.
 */
package com.brabefen.luna.onboard.usecase

import android.content.Context
import android.text.TextUtils
import com.brabefen.luna.R
import com.brabefen.luna.model.country.CountryCodeResponse
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.LocaleUtils
import com.brabefen.luna.utils.phone.AppFlowType
import com.brabefen.luna.utils.phone.CountryBean
import com.brabefen.luna.utils.phone.CountryCodeUtils
import com.brabefen.luna.utils.phone.SupportedCountryCode
import javax.inject.Inject
import org.jetbrains.annotations.VisibleForTesting

class FetchAllCountriesUseCase @Inject constructor(private val repository: UserSettingRepository) {

    /**
     * The link is only resolved when countryLink is first read, which happens only when no cached
     * response exists.
     */
    private val countryLinkLazy = lazy { CountryCodeUtils.getSupportedCountryLink() }
    protected val countryLink: String by countryLinkLazy

    companion object {
        const val IDENTIFIER_FORMAT = "country_code_%s"
    }

    @VisibleForTesting
    fun getCountriesByAppFeatures(context: Context, response: CountryCodeResponse, featureType: AppFlowType): List<CountryBean> = when (featureType) {
        AppFlowType.FORGOT_PASSWORD -> response.forgotPassword
        AppFlowType.SIGN_UP -> response.signUp
        AppFlowType.SIGN_IN -> response.signIn
    }
        .let { enabledCountries ->
            CountryCodeUtils.getAllCounties(context)
                .filter {
                    // Keeps the full list's order; enabled codes with no matching country are
                    // dropped.
                    it.code in enabledCountries.toSet()
                }
        }
        .map {
            // For example, code "SE" gives the resource name country_code_se.
            val identifier = IDENTIFIER_FORMAT.format(it.code.lowercase())
            it.copy(name = localizedCountryName(context, identifier, it.name))
        }

    @VisibleForTesting
    fun getDefaultCountry(countries: List<CountryBean>, context: Context): CountryBean {
        // Prefers the country matching the country_code_default string; if it is not enabled, a
        // fixed fallback is used that depends on the flavor.
        val defaultCountry = countries.firstOrNull {
            it.code == context.getString(R.string.country_code_default)
        } ?: if (BrabeFenUtils.isGatemanFlavor()) CountryCodeUtils.skr else CountryCodeUtils.sweden

        // For the Gateman flavor the device locale is ignored.
        if (BrabeFenUtils.isGatemanFlavor())
            return defaultCountry

        val localeCode = LocaleUtils.currentLocale().country
        // An enabled country matching the locale's region code overrides the default.
        return countries.firstOrNull { TextUtils.equals(it.code, localeCode) } ?: defaultCountry
    }

    suspend operator fun invoke(context: Context, flowType: AppFlowType): Pair<List<CountryBean>?, CountryBean?> {
        // Only a successful result is cached, so a failure is retried on the next call.
        val response = SupportedCountryCode.countryCodeResponse ?: repository.getCountriesByUrl(countryLink).let {
            when (it) {
                is AuResult.Success -> it.value.also { value ->
                    SupportedCountryCode.countryCodeResponse = value
                }
                is AuResult.Failure -> null
            }
        }

        if (response != null) {
            val enabledCountries = getCountriesByAppFeatures(context, response, flowType)
            val defaultCountry = getDefaultCountry(enabledCountries, context)
            return enabledCountries to defaultCountry
        }
        return null to null
    }

    @VisibleForTesting
    fun localizedCountryName(context: Context, resourceName: String, defaultName: String): String =
        context.resources.getIdentifier(resourceName, "string", context.packageName).let {
            // getIdentifier returns 0 when the resource is missing, so the list's own name is
            // kept.
            if (it != 0) {
                context.getString(it)
            } else defaultName
        }
}
