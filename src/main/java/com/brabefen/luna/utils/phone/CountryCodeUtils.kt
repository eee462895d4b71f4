/*
 * Reads the bundled country JSON resource, picks a default country and maps the API root to a
 * country-list link. getLocaleDefaultCountry calls getAllCounties with filtering on and looks up
 * the configured default code, falling back to sweden or skr. Outside the Gateman flavor, it then
 * lets the device locale's country replace that choice.
 */
package com.brabefen.luna.utils.phone

import android.content.Context
import android.text.TextUtils
import com.brabefen.luna.R
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.LocaleUtils
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Deprecated("Should get default country from country list response from API")
object CountryCodeUtils {
    val sweden = CountryBean("Sweden", "+46", "SE",true)
    val skr = CountryBean("Korea, Republic of", "+82", "KR",true)

    /**
     * Decodes the whole raw resource on each call; with needFilter true, only entries whose
     * supported flag is true remain.
     */
    fun getAllCounties(
        context: Context,
        needFilter: Boolean = true
    ): List<CountryBean> {
        val list = Json.decodeFromString(
            ListSerializer(CountryBean.serializer()),
            context.resources.openRawResource(R.raw.countrycodes).bufferedReader().use { it.readText() }
        )
        return if (needFilter) list.filter { it.supported } else list
    }

    @Deprecated("Should get default country from country list response from API")
    fun getLocaleDefaultCountry(context: Context): CountryBean {

        val list = getAllCounties(context)

        // Null when the configured code is not among the supported entries.
        val local = list.find { it.code == context.getString(R.string.luna_default_country_code) }

        var defaultCountry = when {
            local == null -> {
                if (BrabeFenUtils.isGatemanFlavor()) skr else sweden
            }
            else -> local
        }

        // The Gateman flavor ignores the device locale.
        if (BrabeFenUtils.isGatemanFlavor()) return defaultCountry

        val locale = LocaleUtils.currentLocale().country
        // The first entry whose code equals the locale's country wins, so a locale country of KR
        // picks the KR entry if it is supported; no match keeps the earlier default.
        for (country in list) {
            if (TextUtils.equals(country.code, locale)) {
                defaultCountry = country
                break
            }
        }

        return defaultCountry
    }

    fun getSupportedCountryLink(): String {
        val root = BrabeFenAPIRestAdapter.getApiRoot()

        // Matches the root exactly, trailing slash included; any other root gets the production
        // list.
        return when (root) {
            "https://api-stage.app.example/" -> "https://brandflow-stage.app.example/countriesList/brand/brand_flow_countries.json"
            "https://api.app.example/" -> "https://brandflow.app.example/countriesList/brand/brand_flow_countries.json"
            "https://api-dev.app.example/" -> "https://brandflow-dev.app.example/countriesList/brand/brand_flow_countries.json"
            // Return default for any other case
            else -> "https://brandflow.app.example/countriesList/brand/brand_flow_countries.json"
        }
    }
}
